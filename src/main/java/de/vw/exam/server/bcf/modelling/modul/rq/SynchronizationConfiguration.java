package de.vw.exam.server.bcf.modelling.modul.rq;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SynchronizationConfiguration complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SynchronizationConfiguration">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="beschreibung" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="history" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="tool" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="copyTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="processTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="mapping" type="MappedAttribute" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="assignedStereotype" type="Stereotype" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="uuid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="parent" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="generator" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SynchronizationConfiguration", namespace = "http://sc.tss.example", propOrder = {
    "description",
    "beschreibung",
    "history",
    "tool",
    "copyTemplate",
    "processTemplate",
    "mapping",
    "assignedStereotype"
    })
public class SynchronizationConfiguration {

  // Fields are bound directly, so each element's XML name comes from its field name. Renaming a
  // field renames the element and must be matched in propOrder.
  protected String description;
  // description and beschreibung are both optional and independent. Nothing here keeps them
  // consistent.
  protected String beschreibung;
  protected String history;
  // tool is the only element without minOccurs="0", so it is the only element the schema requires.
  @XmlElement(required = true)
  protected String tool;
  protected String copyTemplate;
  protected String processTemplate;

  // Both lists stay null until they are unmarshalled or their getter is called. There is no
  // setter, so callers change them only through the list the getter returns.
  protected List<MappedAttribute> mapping;
  protected List<Stereotype> assignedStereotype;
  // uuid, name and generator are required attributes, but nothing in this class checks that they
  // are set.
  @XmlAttribute(name = "uuid", required = true)
  protected String uuid;
  @XmlAttribute(name = "name", required = true)
  protected String name;
  // parent is optional and is null when the attribute is absent.
  @XmlAttribute(name = "parent")
  protected String parent;
  // generator is a primitive int. An unset value reads as 0 and cannot be told apart from an
  // explicit 0.
  @XmlAttribute(name = "generator", required = true)
  protected int generator;

  /**
   * Gets the value of the description property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the value of the description property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setDescription(String value) {
    this.description = value;
  }

  /**
   * Gets the value of the beschreibung property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getBeschreibung() {
    return beschreibung;
  }

  /**
   * Sets the value of the beschreibung property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setBeschreibung(String value) {
    this.beschreibung = value;
  }

  /**
   * Gets the value of the history property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getHistory() {
    return history;
  }

  /**
   * Sets the value of the history property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setHistory(String value) {
    this.history = value;
  }

  /**
   * Gets the value of the tool property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getTool() {
    return tool;
  }

  /**
   * Sets the value of the tool property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setTool(String value) {
    this.tool = value;
  }

  /**
   * Gets the value of the copyTemplate property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getCopyTemplate() {
    return copyTemplate;
  }

  /**
   * Sets the value of the copyTemplate property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setCopyTemplate(String value) {
    this.copyTemplate = value;
  }

  /**
   * Gets the value of the processTemplate property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getProcessTemplate() {
    return processTemplate;
  }

  /**
   * Sets the value of the processTemplate property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setProcessTemplate(String value) {
    this.processTemplate = value;
  }

  /**
   * Gets the value of the mapping property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the mapping property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getMapping().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link MappedAttribute }
   * 
   * 
   */
  public List<MappedAttribute> getMapping() {
    // The list is created lazily, so calling this getter on an object without mappings leaves an
    // empty list behind. Items added to the returned list stay in this object.
    if (mapping == null) {
      mapping = new ArrayList<MappedAttribute>();
    }
    return this.mapping;
  }

  /**
   * Gets the value of the assignedStereotype property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the assignedStereotype property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getAssignedStereotype().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link Stereotype }
   * 
   * 
   */
  public List<Stereotype> getAssignedStereotype() {
    // Same lazy creation as getMapping. Changes to the returned list are kept in this object.
    if (assignedStereotype == null) {
      assignedStereotype = new ArrayList<Stereotype>();
    }
    return this.assignedStereotype;
  }

  /**
   * Gets the value of the uuid property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * Sets the value of the uuid property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setUuid(String value) {
    this.uuid = value;
  }

  /**
   * Gets the value of the name property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setName(String value) {
    this.name = value;
  }

  /**
   * Gets the value of the parent property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getParent() {
    return parent;
  }

  /**
   * Sets the value of the parent property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setParent(String value) {
    this.parent = value;
  }

  /**
   * Gets the value of the generator property.
   * 
   */
  public int getGenerator() {
    return generator;
  }

  /**
   * Sets the value of the generator property.
   * 
   */
  public void setGenerator(int value) {
    this.generator = value;
  }

}
