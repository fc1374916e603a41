package de.vw.exam.server.data.design.so.gen;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface GenMeta {

	/** the factory creating the serialized objects of this package */
	GenFactory FACTORY = GenFactory.eINSTANCE;
}
