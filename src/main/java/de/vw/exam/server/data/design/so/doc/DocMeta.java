package de.vw.exam.server.data.design.so.doc;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface DocMeta {

	/** the factory creating the serialized objects of this package */
	DocFactory FACTORY = DocFactory.eINSTANCE;
}
