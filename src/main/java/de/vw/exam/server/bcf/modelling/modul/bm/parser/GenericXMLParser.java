package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.BMGenericXMLParser;
import de.vw.exam.shared.common.bm.DataRow;
import de.vw.exam.shared.ws1.basetypes.BusType;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Generic XML parser delivers the correct data from XML elements from different
 * XML formats like ARXML and FIBEX.
 * 
 * 
 * @param <T>
 *            the Java type to use as context for the methods
 * @param <D>
 *            the type of the delegate
 */
public abstract class GenericXMLParser<T, D extends BMGenericXMLParser<T>> implements IFileParser<T> {

	/** delegate */
	protected D delegate;

	/**
	 * Constructor.
	 * 
	 * @param delegate
	 *            delegate to use during implementation
	 */
	public GenericXMLParser(D delegate) {
		// All file, meta-information and node-list calls are forwarded to this delegate.
		this.delegate = delegate;
	}

	/**
	 * Initialised the data source for this parser.
	 * 
	 * @param f
	 *            the file parameter
	 */
	public void setFile(final File f) {
		this.delegate.setFile(f);
	}

	public File getFile() {
		return this.delegate.getFile();
	}

	/**
	 * Get meta information of xml file.
	 * 
	 * @param container
	 *            container to fill with meta information
	 */
	@Override
	public IStatus getMetaInformation(final List<DataRow> container) {
		return this.delegate.getMetaInformation(container);
	}

	/**
	 * @param node
	 *            the node
	 * @return the name of the node
	 */
	public String getNodeName(T node) {
		return this.delegate.getNodeName(node);
	}

	/**
	 * All nodes in the XML e.g. nodes, buses, ...
	 * 
	 * @return all nodes
	 */
	public List<T> loadContainedNodes() {
		return this.delegate.loadContainedNodes();
	}

	/**
	 * Calculates the events sent and received in the given node.
	 * 
	 * @param node
	 *            The node to calculate the events from
	 * @return events send / received in node
	 */
	public int calculateEventsInNode(T node) {
		return this.delegate.calculateEventsInNode(node);
	}

	/**
	 * Returns the node having the given node name.
	 * 
	 * @param nodeName
	 *            name of the node to find
	 */
	private T getNode(String nodeName) {
		// The node list is reloaded on every lookup. The first case-insensitive name match wins,
		// and null is returned when nothing matches.
		for (T e : loadContainedNodes()) {
			if (getNodeName(e).equalsIgnoreCase(nodeName)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public CommunicationBus createCommunicationBus(final String projectTitle, final String busType,
			final String busName) {
		final CommunicationBus bus = new CommunicationBus(projectTitle, busType, busName);

		final Map<String, String> attributes = getBusAttributes();

		for (final String key : attributes.keySet()) {
			// Bus Type and Bus Name is already set here
			final String value = attributes.get(key);
			bus.setAttributeValue(key, value);
		}
		return bus;
	}

	@Override
	public void importSelectedNode(final CommunicationBus bus, final String nodeName, final String useName) {
		final T node = getNode(nodeName);
		if (node == null) {
			delegate.getLogger().error("Node with name " + nodeName + " not found in XML!" );
			return;
		}
		
		// The helper returns "__Invalid__" for unusable names. FlexRay channel names ending in
		// "Kanal A" or "Kanal B" are accepted unchanged despite this. Any other invalid name is
		// logged and the node is not added to the bus.
		String correctedNodeName = Helper.checkNameAndReplaceSpecialCharacter("Node", useName, this.delegate.getSpecialCharacterDocument());
		if (correctedNodeName.equalsIgnoreCase("__Invalid__")) {
			if (BusType.FLEXRAY.getLiteral().equals(bus.getBusType()) && (useName.endsWith("Kanal A") || useName.endsWith("Kanal B"))) {
				correctedNodeName = useName;
			}
			else {
				delegate.getLogger().error("Node Name " + useName + "is invalid!");
				return;
			}
		}
		
		final String nodeID = getNodeID(node);
		final CommunicationBusNode communicationBusNode = new CommunicationBusNode(nodeID, correctedNodeName);
		this.fillNodesAttributeList(node, communicationBusNode);

		// Import Messages
		this.importMessages(node, communicationBusNode, true, false);

		// The node is added to the bus only after its messages and signals are attached.
		bus.addCommunicationNode(communicationBusNode);
	}

	/**
	 * Writes node attributes to the new node.
	 */
	private void fillNodesAttributeList(final T node, final CommunicationBusNode communicationBusNode) {
		final Map<String, String> attributes = getNodeAttributes(node);
		for (final String key : attributes.keySet()) {
			final String value = attributes.get(key);
			communicationBusNode.setAttributeValue(key, value);
		}
	}

	/**
	 * Imports the messages of the node. 
	 * 
	 * @param node
	 *            the node to get the message attributes from
	 * @param newNode
	 *            the newNode to add the message to
	 */
	private void importMessages(final T node, final CommunicationBusNode newNode, final boolean importTxMessages,
			final boolean importRxMessages) {
		if (importTxMessages) {
			final Map<String, T> messages = getTxMessages(node);
			importMessages(messages, newNode, MessageType.TX);
		}
		if (importRxMessages) {
			final Map<String, T> messages = getRxMessages(node);
			importMessages(messages, newNode, MessageType.RX);
		}
	}

	private void importMessages(final Map<String, T> messages, final CommunicationBusNode newNode, final MessageType messageType) {
		final String messageTypeName = messageType.getLiteral();
		// Messages are visited in the map's key order, which is sorted by name for TreeMap
		// results.
		for (final String messageName : messages.keySet()) {
			final String messageID = "0";
			final String correctedMessageName = Helper.checkNameAndReplaceSpecialCharacter(messageTypeName + "Message", messageName, this.delegate.getSpecialCharacterDocument());
			if (correctedMessageName.equalsIgnoreCase("__Invalid__")) {
				delegate.getLogger().error("Message Name " + messageName + " of Node " + newNode.getName() + " is invalid!");
				continue;
			}
			final CommunicationBusMessage busMessage = new CommunicationBusMessage(messageID, correctedMessageName);
			busMessage.setIsReceiveMessage(messageType == MessageType.RX);

			// The lookup uses the original name, since the map is keyed by it, not by the
			// corrected name.
			final T messageNode = messages.get(messageName);

			final Map<String, String> attributes = getMessageAttributes(messageName, messageNode);
			for (final String key : attributes.keySet()) {
				final String value = attributes.get(key);
				busMessage.setAttributeValue(key, value);
			}

			newNode.addCommunicationBusMessage(busMessage);

			// Signals are attached to the message object already added to the node.
			importSignals(messageNode, busMessage);
		}
	}

	private void importSignals(final T messageNode, final CommunicationBusMessage communicationBusMessage) {
		final String messageName = communicationBusMessage.getName();
		// The message node may be null; implementations must return an empty map for it.
		final Map<String, T> signals = getSignals(messageName, messageNode);
		for (Iterator<String> iter = signals.keySet().iterator(); iter.hasNext();) {
			final String signalName = iter.next();
			final T signalNode = signals.get(signalName);

			final String correctedSignalName = Helper.checkNameAndReplaceSpecialCharacter("Signal", signalName, this.delegate.getSpecialCharacterDocument());
			if (correctedSignalName.equalsIgnoreCase("__Invalid__")) {
				final String msg = "Signal Name " + signalName + " of message " + messageName + " is invalid!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
				return;
			}
			final CommunicationBusSignal communicationBusSignal = new CommunicationBusSignal(0, correctedSignalName);
			final Map<String, String> attributes = getSignalAttributes(signalName, signalNode);
			for ( final Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();) {
				final String key = iterator.next();
				final String value = attributes.get(key);

				// Keys starting with "InnerSignalName" are not stored as attributes. Their value
				// names a signal whose sub-signals are fetched through getSignals and nested under
				// this signal.
				if (key.startsWith("InnerSignalName")) {
					importInnerSignals(communicationBusSignal, signalNode, value);
				}
				else {
					communicationBusSignal.setAttributeValue(key, value);
				}
			}
			communicationBusMessage.addCommunicationSignal(communicationBusSignal);
			// Value descriptions are set after the signal is added to the message.
			importValueDescriptions(signalNode, communicationBusSignal);
		}
	}

	private void importInnerSignals(final CommunicationBusSignal communicationBusSignal, final T signalNode, final String signalName) {
		// The signal node is passed in the message-node position, so getSignals must accept signal
		// nodes here.
		final Map<String, T> signals = getSignals(signalName, signalNode);
		for (Iterator<String> iter = signals.keySet().iterator(); iter.hasNext();) {
			final String innerSignalName = iter.next();
			final T innerSignalNode = signals.get(innerSignalName);

			final CommunicationBusSignal innerSignal = new CommunicationBusSignal(0, innerSignalName);
			final Map<String, String> attributes = getSignalAttributes(innerSignalName, innerSignalNode);
			for (final Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();) {
				final String key = iterator.next();
				final String value = attributes.get(key);
				
				if (key.startsWith("InnerSignalName")) {
					importInnerSignals(innerSignal, innerSignalNode, value);
				}
				else {
					innerSignal.setAttributeValue(key, value);
				}
			}
			communicationBusSignal.addCommunicationBusSignal(innerSignal);
		}
	}

	private void importValueDescriptions(final T signalNode, final CommunicationBusSignal communicationBusSignal) {
		final Map<String, String> valueDescriptions = getValueDescriptionsForSignal(signalNode);
		for (final Iterator<String> iterator = valueDescriptions.keySet().iterator(); iterator.hasNext();) {
			final String key = iterator.next();
			final String value = valueDescriptions.get(key);
			communicationBusSignal.setValueDescription(key, value);
		}
	}

	/**
	 * Get the ID of the node.
	 * 
	 * @param node
	 *            The node to get the ID from
	 * @return the ID
	 */
	public abstract String getNodeID(T node);

	/**
	 * @return a map containing the attributes of the bus.
	 */
	public abstract Map<String, String> getBusAttributes();

	/**
	 * @param node
	 *            The node to get the attributes from
	 * @return a map containing the attributes of the node.
	 */
	public abstract Map<String, String> getNodeAttributes(final T node);

	/**
	 * @param node
	 *            The node to get the TX messages from
	 * @return a map containing the node's TX messages
	 */
	public abstract Map<String, T> getTxMessages(final T node);

	/**
	 * @param node
	 *            The node to get the RX messages from
	 * @return a map containing the node's RX messages
	 */
	public abstract Map<String, T> getRxMessages(T node);

	/**
	 * @param messageName
	 *            Name of the message to get the message attributes from
	 * @param messageNode
	 *            Node representation of the message to get the message
	 *            attributes from; maybe null, requires care by implementing
	 *            classes
	 * @return a map containing the message attributes
	 */
	public abstract Map<String, String> getMessageAttributes(String messageName, T messageNode);

	/**
	 * Returns a map containing the signals.
	 * 
	 * @param messageName
	 *            name of the message to get the signals from
	 * @param messageNode
	 *            node representation of the message to get the signals from;
	 *            maybe null, requires care by implementing classes
	 * @return a map of the signals
	 */
	public abstract Map<String, T> getSignals(String messageName, T messageNode);

	/**
	 * Returns a map containing the attributes for the signal.
	 * 
	 * @param signalName
	 *            the signalName
	 * @param signalNode
	 *            the signal Node representation of the signal name
	 */
	public abstract Map<String, String> getSignalAttributes(String signalName, T signalNode);

	/**
	 * @param signalNode
	 *            Node representation of the signal
	 * @return the value descriptions of the signal
	 */
	public abstract Map<String, String> getValueDescriptionsForSignal(T signalNode);

	/**
	 * Puts the comma separated transmitter names of the message into the attributes.
	 */
	protected void getMessageAttributesFirstTransmitter(final Element messageNode, final TreeMap<String, String> attributes) {
		// Without any Transmitter child, the attributes are left untouched.
		final String firstTransmitter = messageNode.getChildText("Transmitter");
		if (firstTransmitter == null) {
			return;
		}
		final StringBuilder transmitterNames = new StringBuilder();
		try {
			@SuppressWarnings("unchecked")
			final List<Element> transmitterNodes = XPath.selectNodes(messageNode, "Transmitter");
			for (final Element transmitterNode : transmitterNodes) {
				final String transmitterNodeName = transmitterNode.getChildText("Name");
				// The separator goes only between names, never before the first one.
				if (transmitterNames.length() > 0) {
					transmitterNames.append(", ");
				}
				transmitterNames.append(transmitterNodeName);
			}
			attributes.put("Transmitter", transmitterNames.toString());
		} catch (final JDOMException e) {
			// When the query fails, it is logged and no Transmitter attribute is set.
			this.delegate.getLogger().error("getMessageAttributes " + messageNode, e);
		}
	}

}
