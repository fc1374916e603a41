package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Gives access to the reading, changing and refactoring model API.
 */
public interface HasRefactorModelAPI extends HasChangeModelAPI {

	/**
	 * @return the model API for refactoring model elements
	 */
	IRefactorModelAPI refactorModelAPI();
}
