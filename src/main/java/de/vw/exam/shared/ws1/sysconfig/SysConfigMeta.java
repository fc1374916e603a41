package de.vw.exam.shared.ws1.sysconfig;

/**
 * Entry point to the EMF package "sysconfig" of the transfer objects: its factory.
 */
public interface SysConfigMeta {

	/** The factory of the package. */
	SysConfigFactory FACTORY = SysConfigFactory.eINSTANCE;
}
