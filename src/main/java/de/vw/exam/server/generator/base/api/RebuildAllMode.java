package de.vw.exam.server.generator.base.api;

/**
 * How a RebuildAll (the generator processing a whole model configuration again) treats the
 * version pickers of the configuration.
 */
public enum RebuildAllMode {
	/** regenerate everything, no picker's earlier results are reused */
	AVOID_ALL_PICKERS;
}
