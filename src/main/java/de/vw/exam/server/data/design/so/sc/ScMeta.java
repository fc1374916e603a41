package de.vw.exam.server.data.design.so.sc;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface ScMeta {

	/** the factory creating the serialized objects of this package */
	ScFactory FACTORY = ScFactory.eINSTANCE;
}
