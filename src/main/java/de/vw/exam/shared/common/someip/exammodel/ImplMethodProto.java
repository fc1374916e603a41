/*
 * Operation body kind for a SOME/IP method call, pairing the wire description of the method with
 * an optional event whose transporter the call also registers. The fire-and-forget and UDP flags
 * are read from the method, not from the event.
 */
package de.vw.exam.shared.common.someip.exammodel;

import de.vw.exam.shared.common.someip.serialization.EventSerial;
import de.vw.exam.shared.common.someip.serialization.MethodSerial;

/**
 * A call of a SOME/IP method (also a field getter or setter).
 */
public class ImplMethodProto extends OpImplementationProto {

	private final MethodSerial methodSerial;

	/**
	 * Null when the call registers no event; callers must check for null before using it.
	 */
	private final EventSerial eventSerial;

	/**
	 * @param methodSerial
	 *            the method on the wire
	 * @param eventSerial
	 *            the event whose transporter the call registers (the notifier of a field), or null
	 */
	public ImplMethodProto(MethodSerial methodSerial, EventSerial eventSerial) {
		this.methodSerial = methodSerial;
		this.eventSerial = eventSerial;
	}

	public MethodSerial getMethodSerial() {
		return methodSerial;
	}

	/**
	 * @return the event registered by the call, or null
	 */
	public EventSerial getEventSerial() {
		return eventSerial;
	}

	/**
	 * Both flags delegate to the method description, so they need a non-null method.
	 */
	public boolean isFireForget() {
		return methodSerial.isFireForget();
	}

	public boolean isUsesUDP() {
		return methodSerial.isUsesUDP();
	}
}
