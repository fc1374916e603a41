package de.vw.exam.server.data.design.so.rq;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface RqMeta {

	/** the factory creating the serialized objects of this package */
	RqFactory FACTORY = RqFactory.eINSTANCE;
}
