/*
 * Keeps one reading model API, given at construction, and returns it unchanged through
 * HasModelAPI.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Holds a reading model API.
 */
public class HoldModelAPI implements HasModelAPI {

	private final IModelAPI modelAPI;

	public HoldModelAPI(IModelAPI modelAPI) {
		this.modelAPI = modelAPI;
	}

	@Override
	public IModelAPI modelAPI() {
		return modelAPI;
	}
}
