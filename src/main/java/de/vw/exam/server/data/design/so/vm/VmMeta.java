package de.vw.exam.server.data.design.so.vm;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface VmMeta {

	/** the factory creating the serialized objects of this package */
	VmFactory FACTORY = VmFactory.eINSTANCE;
}
