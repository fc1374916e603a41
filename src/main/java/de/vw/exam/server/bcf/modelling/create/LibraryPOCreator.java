/*
 * Creates library elements, reusing all package creation steps with the kind LIBRARY.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

public class LibraryPOCreator extends PackagePOCreator {

	public LibraryPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.LIBRARY);
	}

}
