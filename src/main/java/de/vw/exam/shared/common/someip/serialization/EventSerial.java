/*
 * Wire description of one SOME/IP event or field notifier: its event id, its AUTOSAR path, whether
 * it goes over UDP and the single payload element it carries. Everything is fixed at construction
 * except the event group ids, which callers add through the returned list.
 */
package de.vw.exam.shared.common.someip.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * How a SOME/IP event (or field notifier) is sent on the wire: its event id, its full name in the
 * service description, its transport and the element of its payload.
 */
public class EventSerial {

	private final int eventId;

	private final String fullname;

	private final boolean usesUDP;

	/**
	 * An event carries exactly one payload element, unlike a method, which carries lists of them.
	 */
	private final MethodElemSerial data;

	/**
	 * Filled after construction; an event may belong to several groups, and duplicates are not
	 * rejected.
	 */
	private final List<Integer> eventGroupIds = new ArrayList<Integer>();

	/**
	 * @param eventId
	 *            the SOME/IP event id
	 * @param fullname
	 *            the AUTOSAR path of the event or field
	 * @param usesUDP
	 *            whether the event is sent over UDP rather than TCP
	 * @param data
	 *            the payload element
	 */
	public EventSerial(int eventId, String fullname, boolean usesUDP, MethodElemSerial data) {
		this.eventId = eventId;
		this.fullname = fullname;
		this.usesUDP = usesUDP;
		this.data = data;
	}

	public int getEventId() {
		return eventId;
	}

	public String getFullname() {
		return fullname;
	}

	public boolean isUsesUDP() {
		return usesUDP;
	}

	public MethodElemSerial getData() {
		return data;
	}

	/**
	 * @return the ids of the event groups the event belongs to (live list)
	 */
	public List<Integer> getEventGroupIds() {
		return eventGroupIds;
	}
}
