package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *         A node on a communication bus.
 * 
 */
public class CommunicationBusNode {

	private String id;
	private String name;
	private final Map<String, String> attributes;
	private final List<CommunicationBusMessage> messages;

	/**
	 * The constructor
	 * 
	 * @param nodeId
	 *            is the ID of the node
	 * @param nodeName
	 *            is the name of the node
	 */
	public CommunicationBusNode(final String nodeId, final String nodeName) {
		super();
		this.id = nodeId;
		name = nodeName;
		// getAttributes and getCommunicationBusMessages return these collections themselves, so
		// callers' changes alter the node directly.
		attributes = new HashMap<String, String>();
		messages = new ArrayList<CommunicationBusMessage>();
	}

	/**
	 * @return the nodes ID
	 */
	public String getID() {
		return id;
	}

	/**
	 * Set the ID of the node
	 * 
	 * @param newId
	 *            is the new ID of the node
	 */
	public void setID(final String newId) {
		this.id = newId;
	}

	/**
	 * @return the nodes name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the communication node
	 * 
	 * @param nodeName
	 *            is the name to set
	 */
	public void setName(final String nodeName) {
		this.name = nodeName;
	}

	/**
	 * @return the attributes of this node, mapped by name
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * @param attributeName
	 *            the name of the attribute to retrieve.
	 * @return the attribute's value, or an empty String if the attribute is unknown for this node.
	 */
	public String getAttributeValue(final String attributeName) {
		// An attribute stored with a null value returns null here, not the empty String.
		if (attributes.containsKey(attributeName)) {
			return attributes.get(attributeName);
		}
		return "";
	}

	/**
	 * Stores the given attribute name with the given value for this node
	 * 
	 * @param attributeName
	 *            is the name of the attribute
	 * @param attributeValue
	 *            is value of the attribute
	 */
	public void setAttributeValue(final String attributeName, final String attributeValue) {
		// Unlike CommunicationBusMessage, storing an "ID" attribute here leaves the node ID
		// unchanged.
		attributes.put(attributeName, attributeValue);
	}

	/**
	 * @return the nodes messages
	 */
	public List<CommunicationBusMessage> getCommunicationBusMessages() {
		return messages;
	}

	/**
	 * Add a message to this node
	 * 
	 * @param msg
	 *            is the node's child object to store
	 */
	public void addCommunicationBusMessage(final CommunicationBusMessage msg) {
		// The same message may be added more than once. The list keeps insertion order.
		messages.add(msg);
	}

	/**
	 * Does nothing; no duplicate check is done on node level.
	 * 
	 * @param ids
	 *            are already stored IDs
	 * @param result
	 *            contains the list of erroneous messages
	 */
	public void checkDuplicateIDs(final Map<String, String> ids, final List<String> result) {

	}
}
