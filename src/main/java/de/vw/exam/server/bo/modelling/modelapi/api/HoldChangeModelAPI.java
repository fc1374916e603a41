/*
 * Keeps a changing model API next to the reading one held by HoldModelAPI and returns it unchanged
 * from changeModelAPI.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Holds a reading and a changing model API.
 */
public class HoldChangeModelAPI extends HoldModelAPI implements HasChangeModelAPI {

	private final IChangeModelAPI changeModelAPI;

	public HoldChangeModelAPI(IModelAPI modelAPI, IChangeModelAPI changeModelAPI) {
		super(modelAPI);
		this.changeModelAPI = changeModelAPI;
	}

	@Override
	public IChangeModelAPI changeModelAPI() {
		return changeModelAPI;
	}
}
