package de.vw.exam.server.data.design.so.tu;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface TuMeta {

	/** the factory creating the serialized objects of this package */
	TuFactory FACTORY = TuFactory.eINSTANCE;
}
