package de.vw.exam.server.data.design.so.pt;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface PtMeta {

	/** the factory creating the serialized objects of this package */
	PtFactory FACTORY = PtFactory.eINSTANCE;
}
