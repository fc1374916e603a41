/*
 * Holds the client class generated for one SOME/IP service: its name, interface path, description,
 * service id and interface version, fixed at construction, plus operations and attributes that are
 * added afterwards. Adding an operation also sets the operation's parent link, so every operation
 * reached through getOperations points back to this class. Both lists keep the order of adding and
 * are handed out as read-only views.
 */
package de.vw.exam.shared.common.someip.exammodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client class of an imported SOME/IP service: the service's ids and its operations and
 * attributes.
 */
public class ClientClassProto {

	private final String name;

	private final String serviceFullname;

	private final String serviceDescription;

	/**
	 * The service id and the versions are stored as plain ints without any range check.
	 */
	private final int serviceId;

	private final int majorVersion;

	private final int minorVersion;

	private final List<OperationProto> operations = new ArrayList<OperationProto>();

	private final List<AttributeProto> attributes = new ArrayList<AttributeProto>();

	/**
	 * @param name
	 *            short name of the service interface
	 * @param serviceFullname
	 *            AUTOSAR path of the service interface, e.g. "/Services/Speed"
	 * @param serviceDescription
	 *            description of the service, never null
	 * @param serviceId
	 *            the SOME/IP service id
	 * @param majorVersion
	 *            major interface version
	 * @param minorVersion
	 *            minor interface version
	 */
	public ClientClassProto(String name, String serviceFullname, String serviceDescription, int serviceId,
			int majorVersion, int minorVersion) {
		this.name = name;
		this.serviceFullname = serviceFullname;
		this.serviceDescription = serviceDescription;
		this.serviceId = serviceId;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getName() {
		return name;
	}

	public String getServiceFullname() {
		return serviceFullname;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public int getServiceId() {
		return serviceId;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Adds an operation and makes this class its parent.
	 *
	 * @param operation
	 *            the operation
	 */
	public void addOperation(OperationProto operation) {
		// The parent link is set before the operation is stored, so the operation already points
		// to this class once it is in the list.
		operation.setParentClass(this);
		operations.add(operation);
	}

	/**
	 * @return the operations in the order they were added
	 */
	public List<OperationProto> getOperations() {
		// The result is a read-only view, so callers see later additions but cannot add to it
		// themselves; adding goes through addOperation so that the parent link is set.
		return Collections.unmodifiableList(operations);
	}

	/**
	 * @param attribute
	 *            an attribute of the class
	 */
	public void addAttribute(AttributeProto attribute) {
		// No parent link is kept for attributes, and the same attribute may be added twice.
		attributes.add(attribute);
	}

	/**
	 * @return the attributes in the order they were added
	 */
	public List<AttributeProto> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}
}
