package de.vw.exam.server.data.design.so.rd;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface RdMeta {

	/** the factory creating the serialized objects of this package */
	RdFactory FACTORY = RdFactory.eINSTANCE;
}
