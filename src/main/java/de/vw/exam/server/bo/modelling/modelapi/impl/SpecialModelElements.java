/*
 * Gives static access to elements every model has: getRootPackageId asks the given model element
 * for the root package id and turns a missing id into an exception naming the root package.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;

/**
 * Elements every model has.
 */
public final class SpecialModelElements {

	private SpecialModelElements() {
	}

	/**
	 * @return id of the hidden root package of the model
	 * @throws NonExistentElementException if the caller's configuration shows no root package
	 */
	public static Long getRootPackageId(ModelElement modelElement) {
		Long id = modelElement.findRootPackageId();
		if (id == null) {
			throw new NonExistentElementException(FullnameUtil.ROOT_PACKAGE_NAME);
		}
		return id;
	}
}
