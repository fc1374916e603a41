package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * A class that represents a communication bus.
 *
 */
public class CommunicationBus {

  private final String vehicleProject;
  private final String busType;
  private String name;
  private final Map<String, String> attributes;
  private final List<CommunicationBusNode> nodes;

  
  /**
   * The constructor
   * @param vehicleProject is the name of the vehicle project
   * @param busType is the bus kind (CAN, LIN, NFLEXRAY, etc.)
   * @param busName is the name of the busmapping
   */
  public CommunicationBus(final String vehicleProject, final String busType, final String busName) {
    super();
    this.vehicleProject = vehicleProject;
    this.busType = busType;
    name = busName;
    // getAttributes and getCommunicationNodes return these collections themselves, so changes made
    // by callers alter the bus directly.
    attributes = new HashMap<String, String>();
    nodes = new ArrayList<CommunicationBusNode>();
  }

  /**
   * @return the vehicle project
   */
  public String getVehicleProject() {
    return vehicleProject;
  }

  /**
   * @return the bus type
   */
  public String getBusType() {
    return busType;
  }

  /**
   * @return the bus name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name to set
   */
  public void setName(final String name) {
    this.name = name;
  }

  /**
   * @param attributeName
   *          the name of the attribute to retrieve.
   * @return the attribute's value, or an empty String if the attribute is unknown for this bus.
   */
  public String getAttributeValue(final String attributeName) {
    // The containsKey test means an attribute stored with a null value returns null, not the empty
    // String.
    if (attributes.containsKey(attributeName)) {
      return attributes.get(attributeName);
    }
    return "";
  }

  /**
   * @return the attributes of this bus, mapped by name
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * Stores the given attribute name with the given value for this CommunicationBus
   * 
   * @param attributeName
   *          is the name of the attribute
   * @param attributeValue
   *          is value of the attribute
   */
  public void setAttributeValue(final String attributeName, final String attributeValue) {
    attributes.put(attributeName, attributeValue);
  }
  
  
  /**
   * Adds the child node
   * @param node
   *        is the communication bus node to add
   */
  public void addCommunicationNode(final CommunicationBusNode node) {
    nodes.add(node);
  }

  /**
   * @return a list of all nodes
   */
  public List<CommunicationBusNode> getCommunicationNodes() {
    return nodes;
  }

  /**
   * Lets every node of this bus check for duplicated IDs
   * @param ids
   *            are already stored IDs
   * @param result
   *            contains the list of erroneous messages
   */
  public void checkDuplicateIDs(final Map<String, String> ids, final List<String> result) {
    System.out.println("CommunicationBus<" + name + ">: checking for duplicated IDs...");
    
    // The same ids map and result list are handed to every node in the order the nodes were added,
    // so all nodes share one set of stored IDs.
    for (final Iterator<CommunicationBusNode> it = nodes.iterator(); it.hasNext();) {
      final CommunicationBusNode node = it.next();
      node.checkDuplicateIDs(ids, result);
    }
  }
  
  
  /**
   * Only prints a notice; the names are not compared.
   * 
   * @param names
   *          are already stored names
   * @param result
   *          the list for storing the erroneous messages
   */
  public void checkDuplicateNames(final Map<String, String> names, final List<String> result) {
    System.out.println("checking duplicated Names...");
  }


}
