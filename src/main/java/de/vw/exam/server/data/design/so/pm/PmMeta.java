package de.vw.exam.server.data.design.so.pm;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface PmMeta {

	/** the factory creating the serialized objects of this package */
	PmFactory FACTORY = PmFactory.eINSTANCE;
}
