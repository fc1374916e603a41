package de.vw.exam.server.data.design.so.op;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface OpMeta {

	/** the factory creating the serialized objects of this package */
	OpFactory FACTORY = OpFactory.eINSTANCE;
}
