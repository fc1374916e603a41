package de.vw.exam.server.data.design.so.tp;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface TpMeta {

	/** the factory creating the serialized objects of this package */
	TpFactory FACTORY = TpFactory.eINSTANCE;
}
