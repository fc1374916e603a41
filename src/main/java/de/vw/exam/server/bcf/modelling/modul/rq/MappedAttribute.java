package de.vw.exam.server.bcf.modelling.modul.rq;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps Exam and Tool attributes, including a default value
 * 
 * <p>
 * Java class for MappedAttribute complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content
 * contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MappedAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="exam" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="tool" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="visibleExam" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="visibleTool" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="critical" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappedAttribute", namespace = "http://sync.config.example", propOrder = {
    "exam", "tool", "defaultValue", "visibleExam", "visibleTool",
    "critical", "type"})
public class MappedAttribute {

    // With FIELD access, JAXB binds these fields directly, not the getters. Every field must also
    // appear in propOrder, or creating the JAXB context fails. The required flag only affects the
    // schema; the setters accept null.
    @XmlElement(required = true)
    protected String exam;
    @XmlElement(required = true)
    protected String tool;
    @XmlElement(required = true)
    protected String defaultValue;
    // Missing boolean elements unmarshal to false.
    protected boolean visibleExam;
    protected boolean visibleTool;
    protected boolean critical;
    // The type is a raw int with no range check here.
    protected int type;

    /**
     * Gets the value of the exam property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExam() {
        return exam;
    }

    /**
     * Sets the value of the exam property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExam(String value) {
        this.exam = value;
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
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the visibleExam property.
     * 
     */
    public boolean isVisibleExam() {
        return visibleExam;
    }

    /**
     * Sets the value of the visibleExam property.
     * 
     */
    public void setVisibleExam(boolean value) {
        this.visibleExam = value;
    }

    /**
     * Gets the value of the visibleTool property.
     * 
     */
    public boolean isVisibleTool() {
        return visibleTool;
    }

    /**
     * Sets the value of the visibleTool property.
     * 
     */
    public void setVisibleTool(boolean value) {
        this.visibleTool = value;
    }

    /**
     * Gets the value of the critical property.
     * 
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Sets the value of the critical property.
     * 
     */
    public void setCritical(boolean value) {
        this.critical = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(int value) {
        this.type = value;
    }

}
