/*
 * Groups what is generated for one service: the client class, the enumeration of its events and
 * the enumeration data types it uses, all fixed at construction.
 */
package de.vw.exam.shared.common.someip.exammodel;

import java.util.Collections;
import java.util.List;

/**
 * Everything imported for one SOME/IP service: the client class, the enumeration of its events and
 * the enumeration data types it uses.
 */
public class ServiceStructure {

	private final ClientClassProto clientClass;

	private final EnumProto events;

	private final List<EnumProto> enumDataTypes;

	/**
	 * @param clientClass
	 *            the client class
	 * @param events
	 *            the events of the service
	 * @param enumDataTypes
	 *            the enumeration data types
	 */
	public ServiceStructure(ClientClassProto clientClass, EnumProto events, List<EnumProto> enumDataTypes) {
		this.clientClass = clientClass;
		this.events = events;
		this.enumDataTypes = enumDataTypes;
	}

	public ClientClassProto getClientClass() {
		return clientClass;
	}

	public EnumProto getEvents() {
		return events;
	}

	public List<EnumProto> getEnumDataTypes() {
		// The list is wrapped in a read-only view, not copied, so changes the caller makes to the
		// list it passed in still show through.
		return Collections.unmodifiableList(enumDataTypes);
	}
}
