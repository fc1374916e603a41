package de.vw.exam.server.data.design.so.cp;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface CpMeta {

	/** the factory creating the serialized objects of this package */
	CpFactory FACTORY = CpFactory.eINSTANCE;
}
