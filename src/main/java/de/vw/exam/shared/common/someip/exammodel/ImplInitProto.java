/*
 * Operation body kind that carries the service's serialization configuration for the init and
 * getServiceInformation operations.
 */
package de.vw.exam.shared.common.someip.exammodel;

import de.vw.exam.shared.common.someip.serialization.ServiceSerial;

/**
 * An operation that hands the serialization configuration of the service to the Python side:
 * init and getServiceInformation.
 */
public class ImplInitProto extends OpImplementationProto {

	private final ServiceSerial config;

	/**
	 * @param config
	 *            the serialization configuration of the service
	 */
	public ImplInitProto(ServiceSerial config) {
		this.config = config;
	}

	/**
	 * The same configuration object that was passed in is returned, without a copy.
	 */
	public ServiceSerial getConfig() {
		return config;
	}
}
