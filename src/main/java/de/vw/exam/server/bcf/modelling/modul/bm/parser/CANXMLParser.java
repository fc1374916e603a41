/*
 * Adapts a CAN bus-mapping XML document, held by a BMCANXMLParser delegate, to the parser
 * interface used by the import: it hands out a node's transmit messages and a message's signals as
 * maps of JDOM elements sorted by name. While collecting a node's messages, getTxMessages also
 * checks each one against the whole document. Same-named messages sent by other nodes are added to
 * the delegate's double-messages element, together with the signals those nodes do not all share,
 * and ID or name clashes are logged as warnings. The double-messages document is then written to
 * errors.xml. XPath and IO failures are logged through the delegate's logger and not rethrown, so
 * callers get whatever was gathered up to the failure.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.BMCANXMLParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * 
 * A parser for an XML file containing a CAN busmapping
 *
 */
public class CANXMLParser extends AbstractCanLinXMLParser<BMCANXMLParser> {
  
  
  public CANXMLParser(final BMCANXMLParser parser) {
    super(parser);
  }

  private void writeDoubleMessagesDocument() {
    final XMLOutputter outputter = new XMLOutputter();
    // The relative name resolves against the process working directory, and the file is
    // overwritten on every call, so it holds the document's state as of the latest getTxMessages
    // call.
    try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream("errors.xml"),
        StandardCharsets.UTF_8);) {
      outputter.setFormat(Format.getPrettyFormat());
      outputter.output(delegate.getDoubleMessagesDocument(), out);
    }
    catch (final IOException e) {
      delegate.getLogger().error("writeDoubleMessagesDocument", e);
    }
    
  }

  @Override
  public String[] getContainedBusTypes() {
    // A new array is built on each call, so callers may change it without affecting later results.
    final String[] result = { "CAN" };

    return result;
  }

  @SuppressWarnings("unchecked")
  private void checkSignals(final Element msgElementCheckFor, final String nodeCheckFor,
      final String msgNameCheckFor, final int numberOfNodesCheckFor, final Element errorNodeElement) {

    try {
      final List<Element> signalsOfMessage2CheckFor =
          (List<Element>) XPath.selectNodes(msgElementCheckFor, "Signal");
      
      for (final Element signalOfMessage2CheckFor : signalsOfMessage2CheckFor) {
        final String signalName2CheckFor = signalOfMessage2CheckFor.getChildText("Name");
        
        // Counts how many nodes other than the checked one send this message with a signal of the
        // same name; nodeName is the checked node, not the node owning msgElementCheckFor.
        final XPath xpath =
            XPath.newInstance("/Network/Node[Name!=$nodeName]/TxMessage[Name=$msgName]/Signal[Name=$signalName]");
        xpath.setVariable("nodeName", String.valueOf(nodeCheckFor));
        xpath.setVariable("msgName", String.valueOf(msgNameCheckFor));
        xpath.setVariable("signalName", String.valueOf(signalName2CheckFor));
        final List<Element> signalsInOtherNodes = xpath.selectNodes(delegate.getDocument());
        // numberOfNodesCheckFor is the number of other nodes sending the message, so a lower count
        // means some sender lacks the signal. Example: A is checked and B and C also send M; for
        // B's signal S, if C has no S the query finds 1, not 2, and S is listed under B's Node
        // element.
        if (signalsInOtherNodes != null && signalsInOtherNodes.size() != numberOfNodesCheckFor) {
          final Element signalNameElement = new Element("Signal");
          errorNodeElement.addContent(signalNameElement);

          final Element signalNameElementInner = new Element("Name");
          signalNameElement.addContent(signalNameElementInner);

          signalNameElementInner.addContent(signalName2CheckFor);
        }
      }
    }
    catch (final JDOMException e) {
      delegate.getLogger().error("checkSignals", e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void checkMessage(final String nodeNameCheckFor, final String msgNameCheckFor) {
    try {
      // Finds the same-named message in every other node; an empty result adds nothing to the
      // double-messages element.
      final XPath xpathCheckFor =
          XPath.newInstance("/Network/Node[Name!=$nodeName]/TxMessage[Name=$msgName]");
      // String.valueOf turns a missing name into the text "null", so the query then matches only
      // elements literally named "null".
      xpathCheckFor.setVariable("nodeName", String.valueOf(nodeNameCheckFor));
      xpathCheckFor.setVariable("msgName", String.valueOf(msgNameCheckFor));
      final List<Element> msgListCheckFor = xpathCheckFor.selectNodes(delegate.getDocument());
      if (msgListCheckFor != null && msgListCheckFor.size() > 0) {

        final Element txMessageElement = new Element("TxMessage");
        delegate.getDoubleMessagesRootElement().addContent(txMessageElement);

        final Element nameElement = new Element("Name");
        txMessageElement.addContent(nameElement);
        nameElement.addContent(msgNameCheckFor);

        final Element nodeElementCheckFor = new Element("Node");
        txMessageElement.addContent(nodeElementCheckFor);

        final Element nodeNameElementCheckFor = new Element("Name");
        nodeElementCheckFor.addContent(nodeNameElementCheckFor);
        nodeNameElementCheckFor.addContent(nodeNameCheckFor);

        // Each other sender gets its own Node entry under the TxMessage element, and its signals
        // are compared with those of all the other senders.
        for (final Element msgCheckFor : msgListCheckFor) {
          final Element nodeCheckFor = msgCheckFor.getParentElement();
          final String nodeNameMultipleCheckFor = nodeCheckFor.getChildText("Name");

          final String text =
              "Message " + getNodeName(msgCheckFor) + " is also contained in node "
                  + nodeNameMultipleCheckFor;
          ExamLogger.getLogger(getClass()).warn(LogCode.BASE_MODUL_BM, text, new Object[0]);

          final Element nodeElementError = new Element("Node");
          txMessageElement.addContent(nodeElementError);

          final Element nodeNameElementCheckError = new Element("Name");
          nodeElementError.addContent(nodeNameElementCheckError);
          nodeNameElementCheckError.addContent(nodeNameMultipleCheckFor);

          checkSignals(msgCheckFor, nodeNameCheckFor, msgNameCheckFor, msgListCheckFor.size(),
              nodeElementError);

        }
      }
    }
    catch (final JDOMException e) {
      // write logging
      delegate.getLogger().error("checkMessage " + nodeNameCheckFor + " - " + msgNameCheckFor, e);
    }
  }

  @SuppressWarnings("unchecked")
  private void checkMessageIDsAndNames(final Element txMessageCheckFor,
      final String msgNameCheckFor) {
    final String msgIDCheckFor = txMessageCheckFor.getChildText("ID");
    try {
      // The first query finds messages with the same ID but another name, in any node including
      // the checked one; the second finds the same name with another ID.
      XPath xsp = XPath.newInstance("/Network/Node/TxMessage[Name!=$msgName][ID=$msgId]");
      xsp.setVariable("msgName", String.valueOf(msgNameCheckFor));
      xsp.setVariable("msgId", String.valueOf(msgIDCheckFor));
      final List<Element> msgListCheckFor = xsp.selectNodes(delegate.getDocument());
      if (msgListCheckFor != null && msgListCheckFor.size() > 0) {
        for (final Element msg : msgListCheckFor) {
          final String text =
              "Message <" + msgNameCheckFor + ">: ID " + msgIDCheckFor
                  + " is also used by message " + msg.getChildText("Name") + " in node "
                  + msg.getParentElement().getChildText("Name");
          ExamLogger.getLogger(getClass()).warn(LogCode.BASE_MODUL_BM, text, new Object[0]);
        }
      }

      xsp = XPath.newInstance("/Network/Node/TxMessage[Name=$msgName][ID!=$msgId]");
      xsp.setVariable("msgName", String.valueOf(msgNameCheckFor));
      xsp.setVariable("msgId", String.valueOf(msgIDCheckFor));
      final List<Element> msgListCheckFor2 = xsp.selectNodes(delegate.getDocument());
      if (msgListCheckFor2 != null && msgListCheckFor2.size() > 0) {
        for (final Element msg : msgListCheckFor2) {
          final String text =
              "Message " + msgNameCheckFor + " exists also with ID " + msg.getChildText("ID")
                  + " in node " + msg.getParentElement().getChildText("Name");
          ExamLogger.getLogger(getClass()).warn(LogCode.BASE_MODUL_BM, text, new Object[0]);
        }
      }
    }
    catch (final JDOMException e) {
      delegate.getLogger().error(
          "checkMessageIDsAndNames " + txMessageCheckFor + " - " + msgNameCheckFor, e);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Element> getTxMessages(final Element ndeElement) {
    // TreeMap keeps messages sorted by name, and a second TxMessage with the same name in this
    // node replaces the first; a TxMessage without a Name child gives a null key, which TreeMap
    // rejects with a NullPointerException.
    final Map<String, Element> result = new TreeMap<String, Element>();
    final String nodeNameCheckFor = ndeElement.getChildText("Name");
    try {
      final List<Element> txMessageElements =
          (List<Element>) XPath.selectNodes(ndeElement, "TxMessage");

      for (final Element element : txMessageElements) {
        final String msgNameCheckFor = element.getChildText("Name");
        
        // check if this message also exists in other nodes
        checkMessage(nodeNameCheckFor, msgNameCheckFor);
        // check if this message's ID or name is also used with a different name or ID
        checkMessageIDsAndNames(element, msgNameCheckFor);
        
        result.put(msgNameCheckFor, element);
      }
    }
    catch (final JDOMException e) {
      delegate.getLogger().error("getTxMessages " + ndeElement, e);
    }
    
    // Written even after a JDOMException, so the file reflects all the checks that did complete.
    writeDoubleMessagesDocument();
    
    return result;
    
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Element> getSignals(final String txMsgElementName, final Element txMsgElement) {
    final Map<String, Element> result = new TreeMap<String, Element>();
    // A null message element yields an empty map instead of an exception.
    if (txMsgElement != null) {
      try {
        final List<Element> signalElementList =
            (List<Element>) XPath.selectNodes(txMsgElement, "Signal");
        for (final Element signalElement : signalElementList) {
          final String signalName = signalElement.getChildText("Name");
          // A repeated signal name keeps only the last Signal element, and a Signal without a Name
          // child gives a null key, which TreeMap rejects with a NullPointerException.
          result.put(signalName, signalElement);
        }
      }
      catch (final JDOMException e) {
        delegate.getLogger().error("getSignals " + txMsgElementName + " - " + txMsgElement, e);
      }
    }
    return result;
  }
}
