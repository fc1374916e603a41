package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Gives access to the reading and the changing model API.
 */
public interface HasChangeModelAPI extends HasModelAPI {

	/**
	 * @return the model API for changing model elements
	 */
	IChangeModelAPI changeModelAPI();
}
