package de.vw.exam.server.data.design.so.tag;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface TagMeta {

	/** the factory creating the serialized objects of this package */
	TagFactory FACTORY = TagFactory.eINSTANCE;
}
