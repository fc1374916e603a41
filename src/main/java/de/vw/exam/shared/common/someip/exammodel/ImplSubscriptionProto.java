/*
 * Operation body kind for subscribing to or unsubscribing from an event; one class serves both,
 * chosen by the boolean flag, and the transport comes from the event.
 */
package de.vw.exam.shared.common.someip.exammodel;

import de.vw.exam.shared.common.someip.serialization.EventSerial;

/**
 * A subscription or unsubscription of a SOME/IP event (also a field notifier). The generated body
 * subscribes with the event id of {@link #getEventSerial()}.
 */
public class ImplSubscriptionProto extends OpImplementationProto {

	private final EventSerial eventSerial;

	private final boolean subscription;

	/**
	 * @param eventSerial
	 *            the event
	 * @param subscription
	 *            true to subscribe, false to unsubscribe
	 */
	public ImplSubscriptionProto(EventSerial eventSerial, boolean subscription) {
		this.eventSerial = eventSerial;
		this.subscription = subscription;
	}

	public EventSerial getEventSerial() {
		return eventSerial;
	}

	public boolean isSubscription() {
		return subscription;
	}

	/**
	 * The transport is read from the event, so the event must not be null.
	 */
	public boolean isUsesUDP() {
		return eventSerial.isUsesUDP();
	}
}
