package de.vw.exam.server.data.design.so.ad;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface AdMeta {

	/** the factory creating the serialized objects of this package */
	AdFactory FACTORY = AdFactory.eINSTANCE;
}
