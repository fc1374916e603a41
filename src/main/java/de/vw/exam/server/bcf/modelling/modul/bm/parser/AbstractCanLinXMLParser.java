package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.shared.common.bm.AbstractBMCanLinXMLParser;
import de.vw.exam.shared.common.bm.ParserLogger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Parser for CAN and LIN bus data in XML format.
 */
public abstract class AbstractCanLinXMLParser<T extends AbstractBMCanLinXMLParser> extends GenericXMLParser<Element, T> {

    /**
     * The constructor.
     * 
     * @param delegate Concrete parser 
     */
    public AbstractCanLinXMLParser(T delegate) {
        super(delegate); 
    }

    /**
     * Get the ID of the node.
     * 
     * @param node node to retrieve the ID for.
     * 
     * @return null, there is no node id in xml file.
     */
    @Override
    public String getNodeID(Element node) {
        return null;
    }

    /**
     * Get attributes for the bus.
     * 
     * @return Map cotaining name and value pairs for the attributes of the bus.
     */
    @Override
    public Map<String, String> getBusAttributes() {
        // Keys are kept sorted. A missing Network/@DB_ID or Name yields an empty string.
        TreeMap<String, String> attributes = new TreeMap<String, String>();
        try {
            XPath xPath = XPath.newInstance("Network/@DB_ID");
            String networkDBID = xPath.valueOf(delegate.getDocument());
            attributes.put("DB_ID", networkDBID);
            xPath = XPath.newInstance("Network/Name/text()");
            String networkName = xPath.valueOf(delegate.getDocument());
            attributes.put("Network Name", networkName);

            // Network/Attribute entries are read last, so one named "DB_ID" or "Network Name"
            // overwrites the value read above. An Attribute without a Name child gives a null key,
            // which TreeMap rejects.
            List<Element> attributeElements = XPath.selectNodes(delegate.getDocument(), "Network/Attribute");
            for (Element attributeElement : attributeElements) {
                String attributeName = attributeElement.getChildText("Name");

                String attributeValue = attributeElement.getChildText("Value");
                attributes.put(attributeName, attributeValue);
            }

        } catch (JDOMException e) {
            // On an XPath error the entries gathered so far are still returned.
            delegate.getLogger().error("getBusAttributes", e);
        }

        return attributes;
    }

    /**
     * Get attributes for the node.
     * 
     * @param node node to retrieve the attributes for.
     * 
     * @return A map containing name and value pairs for each attribute of the node.
     */
    @Override
    public Map<String, String> getNodeAttributes(Element node) {
        TreeMap<String, String> attributes = new TreeMap<String, String>();
        try {
            // Only attributes declared under //attributes/Node in the attributes document are
            // kept. Without that document the map stays empty.
            List<Element> attributeNodes = XPath.selectNodes(node, "Attribute");
            for (Element attributeNode : attributeNodes) {
                String attributeName = attributeNode.getChildText("Name");
                if (delegate.getAttributesDocument() != null) {
                    Object obj = XPath.selectSingleNode(delegate.getAttributesDocument(),
                            "//attributes/Node/attribute[@name=" + toXPathLiteral(attributeName) + "]");
                    if ((obj != null) && (obj instanceof Element)) {
                        String attributeValue = attributeNode.getChildText("Value");
                        attributes.put(attributeName, attributeValue);
                    }
                }
            }
        } catch (JDOMException e) {
            delegate.getLogger().error("getNodeAttributes " + node, e);
        }
        return attributes;
    }

    /**
     * Get the received messages for the given node.
     * 
     * @param node the node to get the received messages for.
     * 
     * @return A Map containing the messages received by the given node. Keys are the names of the messages, values are
     *         the message elements.
     */
    @Override
    public Map<String, Element> getRxMessages(Element node) {
        TreeMap<String, Element> messages = new TreeMap<String, Element>();
        String nodeName = node.getChildText("Name");
        try {
            // Keyed by message name, so a later RxMessage with the same Name replaces an earlier
            // one. checkMessage still runs for each, duplicates included.
            List<Element> rxMessageNodes = XPath.selectNodes(node, "RxMessage");
            for (Element rxMessageNode : rxMessageNodes) {
                String messageName = rxMessageNode.getChildText("Name");
                checkMessage(nodeName, messageName);
                messages.put(messageName, rxMessageNode);
            }
        } catch (JDOMException e) {
            delegate.getLogger().error("getRxMessages " + node, e);
        }
        return messages;
    }

    /**
     * Check a message received by the given node.
     * 
     * @param nodeName The node name
     * @param messageName The message name
     */
    protected abstract void checkMessage(String nodeName, String messageName);

    /**
     * Get message attributes. If message is multiplexed, add attributes "MUX_flag" (with value y), and
     * "MUX_signalName".
     * 
     * @param messageName the name of the message.
     * @param messageNode the message node.
     * 
     * @return A map containing name and value pairs for all message attributes.
     */
    @Override
    public Map<String, String> getMessageAttributes(String messageName, Element messageNode) {
        TreeMap<String, String> attributes = new TreeMap<String, String>();
        // A null node gives an empty map. Missing children are stored as null values.
        if (messageNode != null) {

            String messageID = messageNode.getChildText("ID");
            attributes.put("ID", messageID);
            String frametype = messageNode.getChildText("Frametype");
            attributes.put("Frametype", frametype);
            String dlc = messageNode.getChildText("DLC");
            attributes.put("DLC", dlc);
            String comment = messageNode.getChildText("Comment");
            attributes.put("Comment", comment);

            if (hasMultiplexerSignal(delegate.getLogger(), messageNode)) {
                attributes.put("MUX_flag", "y");
                try {
                    // Takes the first Signal descendant, in document order, that carries
                    // MultiplexerSignal.
                    Object obj = XPath.selectSingleNode(messageNode, "descendant::Signal/@MultiplexerSignal");
                    if (obj instanceof Attribute) {
                        Attribute muxSignalAttribute = (Attribute) obj;
                        String muxSignalName = muxSignalAttribute.getValue();
                        attributes.put("MUX_signalName", muxSignalName);
                    }
                } catch (JDOMException e) {

                    delegate.getLogger().error("getMessageAttributes " + messageNode, e);
                }

            }

            // This runs before the declared attributes are read, so those can overwrite any fixed
            // key set up to this point.
            getMessageAttributesFirstTransmitter(messageNode, attributes);

            try {
                List<Element> attributeNodes = XPath.selectNodes(messageNode, "Attribute");
                for (Element attributeNode : attributeNodes) {
                    String attributeName = attributeNode.getChildText("Name");
                    if (delegate.getAttributesDocument() == null) {
                        continue;
                    }
                    // Message attributes are always checked against the TxMessage declarations,
                    // also for messages obtained through getRxMessages.
                    Object obj = XPath.selectSingleNode(delegate.getAttributesDocument(),
                            "//attributes/TxMessage/attribute[@name=" + toXPathLiteral(attributeName) + "]");
                    if (obj instanceof Element) {
                        String attributeValue = attributeNode.getChildText("Value");
                        attributes.put(attributeName, attributeValue);
                    }
                }
            } catch (JDOMException e) {
                delegate.getLogger().error("getMessageAttributes " + messageNode, e);
            }
        }

        return attributes;

    }

    /**
     * Check if the message node has a multiplexer signal.
     * 
     * @param messageNode the message node.
     * 
     * @return 'true' if it has a multiplexer signal, 'false' otherwise.
     */
    private static boolean hasMultiplexerSignal(ParserLogger logger, Element messageNode) {
        boolean hasMultiplexer = false;
        try {
            // Every Signal descendant's Multiplexer attribute is checked. The comparison ignores case.
            XPath xPath = XPath.newInstance("descendant::Signal/@Multiplexer");
            List<?> multiplexers = xPath.selectNodes(messageNode);
            for (Object multiplexer : multiplexers) {
                if ((multiplexer instanceof Attribute) && ((Attribute) multiplexer).getValue().equalsIgnoreCase("true")) {
                    hasMultiplexer = true;
                }
            }
        } catch (JDOMException e) {
            logger.error("hasMultiplexerSignal", e);
        }

        return hasMultiplexer;
    }

    /**
     * Get signal attributes. If signal is multiplexed, add attribute "MUX_flag" (with values y or n), and
     * "MUX_code".
     * 
     * @param signalName the name of the signal.
     * @param signalNode the signal node.
     * 
     * @return A map containing name and value pairs for all signal attributes.
     */
    @Override
    public Map<String, String> getSignalAttributes(String signalName, Element signalNode) {
        TreeMap<String, String> attributes = new TreeMap<String, String>();
        if (signalNode != null) {
            String muxCode = signalNode.getAttributeValue("MultiplexerValue");
            // An empty MultiplexerValue counts as not multiplexed.
            if ((muxCode != null) && (!muxCode.isEmpty())) {
                attributes.put("MUX_flag", "y");
                attributes.put("MUX_code", muxCode);

            } else {
                attributes.put("MUX_flag", "n");
            }
            String bitposition = signalNode.getChildText("Bitposition");
            attributes.put("Bitposition", bitposition);
            String bitsize = signalNode.getChildText("Bitsize");
            attributes.put("Bitsize", bitsize);
            String byteorder = signalNode.getChildText("Byteorder");
            attributes.put("Byteorder", byteorder);
            String valuetype = signalNode.getChildText("Valuetype");
            attributes.put("Valuetype", valuetype);
            String factor = signalNode.getChildText("Factor");
            attributes.put("Factor", factor);
            String offset = signalNode.getChildText("Offset");
            attributes.put("Offset", offset);

            String minimum = signalNode.getChildText("Minimum");
            // A one-bit signal always gets the range 0..1, whatever the file says.
            if (bitsize != null && bitsize.equalsIgnoreCase("1")) {
                minimum = "0";
            }
            attributes.put("Minimum", minimum);

            String maximum = signalNode.getChildText("Maximum");
            if (bitsize != null && bitsize.equalsIgnoreCase("1")) {
                maximum = "1";
            }
            attributes.put("Maximum", maximum);

            String unit = signalNode.getChildText("Unit");
            attributes.put("Unit", unit);
            String comment = signalNode.getChildText("Comment");
            attributes.put("Comment", comment);
            try {

                List<Element> attributeNodes = XPath.selectNodes(signalNode, "Attribute");
                for (Element attributeNode : attributeNodes) {
                    String attributeName = attributeNode.getChildText("Name");
                    if (delegate.getAttributesDocument() != null) {

                        Object obj = XPath.selectSingleNode(delegate.getAttributesDocument(),
                                "//attributes/Signal/attribute[@name=" + toXPathLiteral(attributeName) + "]");
                        if ((obj != null) && (obj instanceof Element)) {
                            String attributeValue = attributeNode.getChildText("Value");
                            attributes.put(attributeName, attributeValue);
                        }
                    }
                }
            } catch (JDOMException e) {
                delegate.getLogger().error("getSignalAttributes " + signalName + " - " + signalNode, e);
            }

            try {
                // Read directly from the signal, independent of the attributes-document filter
                // above.
                XPath xPath = XPath.newInstance("Attribute[Name = 'GenSigInactiveValue']/Value/text()");
                String genSigInactiveValue = xPath.valueOf(signalNode);

                if ((genSigInactiveValue != null) && (!genSigInactiveValue.isEmpty()) && Helper.isDouble(genSigInactiveValue)
                        && Helper.isDouble(offset) && Helper.isDouble(factor)) {
                    double doubleGenSigInactiveValue = Double.valueOf(Helper.hexStringToDecimalString(genSigInactiveValue));
                    double doubleOffset = Double.valueOf(Helper.hexStringToDecimalString(offset));
                    double doubleFactor = Double.valueOf(Helper.hexStringToDecimalString(factor));
                    // Physical value = raw * factor + offset. With converted values 10, 0.5 and
                    // -20 this gives -15.0.
                    double initialValue = (doubleGenSigInactiveValue * doubleFactor) + doubleOffset;
                    attributes.put("InitialValue", Double.toString(initialValue));
                } else if (Helper.isDouble(minimum)) {
                    double doubleMinimum = Double.valueOf(Helper.hexStringToDecimalString(minimum));
                    attributes.put("InitialValue", Double.toString(doubleMinimum));
                } else {
                    attributes.put("InitialValue", "0");
                }

            } catch (JDOMException e) {
                delegate.getLogger().error("getSignalAttributes " + signalName + " - " + signalNode, e);
            }

        }

        return attributes;
    }

    /**
     * Get value descriptions for a signal. Value is the key, and description is the value.
     * 
     * @param signalNode the signal node.
     * 
     * @return A map containing the value descriptions of the given signal.
     */
    @Override
    public Map<String, String> getValueDescriptionsForSignal(Element signalNode) {
        TreeMap<String, String> valueDesciptions = new TreeMap<String, String>();
        if (signalNode != null) {
            try {
                // A repeated Value replaces the earlier description.
                List<Element> valDescNodes = XPath.selectNodes(signalNode, "ValueDescription");
                for (Element valDescNode : valDescNodes) {
                    String value = valDescNode.getChildText("Value");
                    String description = valDescNode.getChildText("Desc");
                    valueDesciptions.put(value, description);
                }
            } catch (JDOMException e) {
                delegate.getLogger().error("getValueDescriptionsForSignal " + signalNode, e);
            }
        }
        return valueDesciptions;
    }

    /**
     * Quote a value as an XPath string literal, so quotes in the value cannot alter the expression.
     * 
     * @param value the value to quote.
     * 
     * @return the XPath literal for the value.
     */
    private static String toXPathLiteral(String value) {
        // A null value becomes the text "null". XPath 1.0 literals have no escape, so a value with
        // both quote kinds is split: a'b"c gives concat('a',"'",'b"c').
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }

}
