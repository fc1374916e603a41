package de.vw.exam.server.data.design.so.sd;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface SdMeta {

	/** the factory creating the serialized objects of this package */
	SdFactory FACTORY = SdFactory.eINSTANCE;
}
