package de.vw.exam.server.data.design.so;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface SerializedDataMeta {

	/** the factory creating the serialized objects of this package */
	SerializedDataFactory FACTORY = SerializedDataFactory.eINSTANCE;
}
