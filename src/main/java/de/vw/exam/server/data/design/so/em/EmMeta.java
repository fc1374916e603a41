package de.vw.exam.server.data.design.so.em;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface EmMeta {

	/** the factory creating the serialized objects of this package */
	EmFactory FACTORY = EmFactory.eINSTANCE;
}
