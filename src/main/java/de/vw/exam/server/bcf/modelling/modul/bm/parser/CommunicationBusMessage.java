package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Represents a message on a communication bus.
 *
 */
public class CommunicationBusMessage {

  private String id;
  private String name;
  private final Map<String, String> attributes;
  private final List<CommunicationBusSignal> signals;
  private boolean isReceiveMessage;
  private String arUuid;
  private String pvUuid;
  
  /**
   * The Constructor.
   * 
   * @param msgId is the id of the message
   * @param msgName is the name of the message
   */
  public CommunicationBusMessage(final String msgId, final String msgName) {
    super();
    id = msgId;
    name = msgName;
    // A new message is not a receive message. arUuid and pvUuid stay null until set.
    isReceiveMessage = false;
    attributes = new HashMap<String, String>();
    signals = new ArrayList<CommunicationBusSignal>();
  }

  /**
   * @return the ID of the message
   */
  public String getID() {
    return id;
  }

  /**
   * Set the ID of the message
   * @param newId
   *              is the new ID for the message
   */
  public void setID(final String newId) {
    id = newId;
  }
  
  /**
   * gets the Autosar UUID 
   * @return the UUID
   */
  public String getArUuid() {
    return arUuid;
  }
  
  /**
   * store the Autosar UUID
   * @param uuid is the UUID to store
   */
  public void setArUuid(final String uuid) {
	  arUuid = uuid;
  }

  /**
   * gets the Physical Vehicle UUID 
   * @return the UUID
   */
  public String getPvUuid() {
    return pvUuid;
  }

  /**
   * stores the Physical Vehicle UUID
   * @param uuid is the UUID to store
   */
  public void setPvUuid(final String uuid) {
          pvUuid = uuid;
  }

  
  /**
   * @return the name of the message
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the message
   * @param newName
   *                is the next name of the message
   */
  public void setName(final String newName) {
    name = newName;
  }
  
  /**
   * @return if this message is a receive message
   */
  public boolean getIsReceiveMessage() {
    return isReceiveMessage;
  }
  
  /**
   * Sets the reveive attribute
   * @param isRx
   *             is the new value for the receive attribute
   */
  public void setIsReceiveMessage(final boolean isRx) {
    isReceiveMessage = isRx;
  }

  /**
   * @param attributeName
   *          the name of the attribute to retrieve.
   * @return the attribute's value, or an empty String if the attribute is unknown for this message.
   */
  public String getAttributeValue(final String attributeName) {
    // An attribute stored with a null value returns null here, not the empty String.
    if (attributes.containsKey(attributeName)) {
      return attributes.get(attributeName);
    }
    return "";
  }


  /**
   * Stores the given attribute name with the given value for this communication message
   * 
   * @param attributeName
   *          is the name of the attribute
   * @param attributeValue
   *          is value of the attribute
   */
  public void setAttributeValue(final String attributeName, final String attributeValue) {
    // Storing "ID" in any letter case also replaces the message ID. For example,
    // setAttributeValue("id", "0x1A") makes getID() return "0x1A". setID does not update the map,
    // so the two can differ.
    attributes.put(attributeName, attributeValue);
    if(attributeName.equalsIgnoreCase("ID")) {
      setID(attributeValue);
    }
  }
  
  /**
   * @return the communication message's signals
   */
  public List<CommunicationBusSignal> getCommunicationBusSignals() {
    // The list itself is returned, so callers can add or remove signals without going through
    // addCommunicationSignal.
    return signals;
  }
  
  /**
   * adds a new signal to the message
   * @param signal
   *             is the child signal to store
   */
  public void addCommunicationSignal(final CommunicationBusSignal signal) {
    signals.add(signal);
  }

  /**
   * Does nothing; no duplicate check is done on message level.
   */
  public void checkDuplicateIDs(final Map<String, String> ids, final List<String> result) {
    
  }

}
