/*
 * Adds a refactoring API to the changing holder: the reading and changing APIs go to the
 * superclass constructor, and refactorModelAPI returns the third one as given.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Holds a reading, a changing and a refactoring model API.
 */
public class HoldRefactorModelAPI extends HoldChangeModelAPI implements HasRefactorModelAPI {

	private final IRefactorModelAPI refactorModelAPI;

	public HoldRefactorModelAPI(IModelAPI modelAPI, IChangeModelAPI changeModelAPI,
			IRefactorModelAPI refactorModelAPI) {
		super(modelAPI, changeModelAPI);
		this.refactorModelAPI = refactorModelAPI;
	}

	@Override
	public IRefactorModelAPI refactorModelAPI() {
		return refactorModelAPI;
	}
}
