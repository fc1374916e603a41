package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Gives access to the reading model API.
 */
public interface HasModelAPI {

	/**
	 * @return the model API for reading model elements
	 */
	IModelAPI modelAPI();
}
