/*
 * Wire description of one SOME/IP method: its method id, its AUTOSAR path, whether it is
 * fire-and-forget and whether it goes over UDP, fixed at construction. Request and response
 * elements are added by callers through the returned lists, and their order is the payload order.
 */
package de.vw.exam.shared.common.someip.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * How a SOME/IP method is called on the wire: its method id, its full name in the service
 * description and the elements of its request (input) and response (output).
 */
public class MethodSerial {

	private final int methodId;

	private final String fullname;

	/**
	 * A fire-and-forget method has no response, so its output list is expected to stay empty.
	 */
	private final boolean fireForget;

	private final boolean usesUDP;

	/**
	 * The lists are returned live, so callers fill them in payload order after construction.
	 */
	private final List<MethodElemSerial> input = new ArrayList<MethodElemSerial>();

	private final List<MethodElemSerial> output = new ArrayList<MethodElemSerial>();

	/**
	 * @param methodId
	 *            the SOME/IP method id
	 * @param fullname
	 *            the AUTOSAR path of the method, e.g. "/Services/Speed/SetTarget"
	 * @param fireForget
	 *            whether the method has no response
	 * @param usesUDP
	 *            whether the method is called over UDP rather than TCP
	 */
	public MethodSerial(int methodId, String fullname, boolean fireForget, boolean usesUDP) {
		this.methodId = methodId;
		this.fullname = fullname;
		this.fireForget = fireForget;
		this.usesUDP = usesUDP;
	}

	public int getMethodId() {
		return methodId;
	}

	public String getFullname() {
		return fullname;
	}

	public boolean isFireForget() {
		return fireForget;
	}

	public boolean isUsesUDP() {
		return usesUDP;
	}

	/**
	 * @return the request elements in payload order (live list)
	 */
	public List<MethodElemSerial> getInput() {
		return input;
	}

	/**
	 * @return the response elements in payload order (live list)
	 */
	public List<MethodElemSerial> getOutput() {
		return output;
	}
}
