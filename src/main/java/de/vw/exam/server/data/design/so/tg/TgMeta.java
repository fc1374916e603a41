package de.vw.exam.server.data.design.so.tg;

/**
 * Entry point to the serialized objects of this package: the factory of the EMF package.
 */
public interface TgMeta {

	/** the factory creating the serialized objects of this package */
	TgFactory FACTORY = TgFactory.eINSTANCE;
}
