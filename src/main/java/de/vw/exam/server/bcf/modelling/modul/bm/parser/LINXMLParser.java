package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.BMLINXMLParser;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * BM parser for LIN *.xml files.
 * 
 */
public class LINXMLParser extends AbstractCanLinXMLParser<BMLINXMLParser> {

	/**
	 * Simple constructor setting the strategy to be used by this parser.
	 * 
	 * @param delegate
	 *            The strategy
	 */
	public LINXMLParser(BMLINXMLParser delegate) {
		super(delegate);
	}

	@Override
	public String[] getContainedBusTypes() {
		String[] result = { Helper.BUS_TYPE_LIN };
		return result;
	}
	

	
	@Override
	protected void checkMessage(String nodeName, String messageName) {
		try {
			// Select all messages with the identical message name which are not contained in this node
			XPath xPath = XPath.newInstance("/Network/Node[Name!=$nodeName]/TxMessage[Name=$messageName]");
			xPath.setVariable("nodeName", String.valueOf(nodeName));
			xPath.setVariable("messageName", String.valueOf(messageName));
			List<Element> messageNodes = xPath.selectNodes(delegate.getDocument());
			
			if (messageNodes != null) {
				for (Element messageNode : messageNodes) {
					// A TxMessage's parent is its Node, so this reads the Name of the other node.
					String parentNodeName = messageNode.getParentElement().getChildText("Name");
					String msg = "Message " + getNodeName(messageNode) + " is also contained in node " + parentNodeName;
					ExamLogger logger = ExamLogger.getLogger(getClass());
					// A duplicate only produces a warning; the message is still imported.
					logger.warn(LogCode.BASE_MODUL_BM, msg);		
				}
			}
		} catch (JDOMException e) {
			// XPath failures go to the delegate's logger, while duplicate warnings go to
			// ExamLogger.
			delegate.getLogger().error("checkMessage " + nodeName + " - " + messageName, e);
		}
	}
	
	
	/**
	 * Returns all sub elements of node which shall be treated like a
	 * {@link CommunicationTxMessage} with their name as key.
	 * 
	 * @param node
	 *            <code>Node</code> to retrieve sub nodes from
	 * @return <code>Map<String,Element></code> key: String value: Element
	 */
	@Override
	public Map<String, Element> getTxMessages(Element node) {
		// The map is sorted by message name. A second TxMessage with the same name in this node
		// replaces the first one.
		Map<String, Element> messages = new TreeMap<String, Element>();
		String nodeName = node.getChildText("Name");
		
		// Get all message elements and store them in the return map
		try {
			List<Element> txMessageNodes = XPath.selectNodes(node, "TxMessage");
			
			for (Element txMessageNode : txMessageNodes) {
				String messageName = txMessageNode.getChildText("Name");
				checkMessage(nodeName, messageName);
				messages.put(messageName, txMessageNode);
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("getTxMessages " + node, e);
		}
		
		return messages;
	}
	
	private void checkSignal(String nodeName, String messageName, String signalName) {
		try {
			// Select all signals with the identical name in messages of the same name which are not contained in this node
			XPath xPath = XPath.newInstance("/Network/Node[Name!=$nodeName]/TxMessage[Name=$messageName]/Signal[Name=$signalName]");
			xPath.setVariable("nodeName", String.valueOf(nodeName));
			xPath.setVariable("messageName", String.valueOf(messageName));
			xPath.setVariable("signalName", String.valueOf(signalName));
			List<Element> messageNodes = xPath.selectNodes(delegate.getDocument());
			
			if (messageNodes != null) {
				for (Element messageNode : messageNodes) {
					// Signal -> TxMessage -> Node, so two steps up reach the node whose Name is
					// reported.
					String parentNodeName = messageNode.getParentElement().getParentElement().getChildText("Name");
					String msg = "Message " + getNodeName(messageNode) + " is also contained in node " + parentNodeName;
					ExamLogger logger = ExamLogger.getLogger(getClass());
					logger.warn(LogCode.BASE_MODUL_BM, msg);		
				}
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("checkSignal " + nodeName + " - " + messageName + " - " + signalName, e);
		}
	}
	
	/**
	 * returns all sub elements of node which shall be treated like a Signal
	 * 
	 * @param messageName
	 *            Name of the message to which these signal belongs to
	 * @param messageNode
	 *            <code>Element</code> to retrieve sub elements from
	 * @return <code>Map<String,Element></code> key: String value: Element
	 */
	@Override
	public Map<String, Element> getSignals(String messageName, Element messageNode) {
		Map<String, Element> signals = new TreeMap<String, Element>();
		
		// A null message node yields an empty map.
		if (messageNode != null) {
			// Get all signals and store them in the return map
			try {
				
				// Select all signal from last parsed message
				List<Element> signalNodes = XPath.selectNodes(messageNode, "Signal");
				for (Element signalNode : signalNodes) {
					String signalName = signalNode.getChildText("Name");
					String nodeName = messageNode.getParentElement().getChildText("Name");
					checkSignal(nodeName, messageName, signalName);
					// Signals with the same name in one message overwrite each other. The last one
					// wins.
					signals.put(signalName, signalNode);
				}
			} catch (JDOMException e) {
				delegate.getLogger().error("getSignals " + messageName + " - " + messageNode, e);
			}
		}
		
		return signals;
	}

}
