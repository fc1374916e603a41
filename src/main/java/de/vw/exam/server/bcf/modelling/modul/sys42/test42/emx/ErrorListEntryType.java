/*
 * Maps one ErrorListEntry: the optional PCode, EMService, Description and CodingValues child
 * elements, a required Index attribute and an optional Timestamp attribute. The fields are bound
 * directly, and the child elements may appear in any order because propOrder is empty. The
 * accessors only pass values through.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorListEntry_Type", propOrder = {

})
public class ErrorListEntryType {

    @XmlElement(name = "PCode")
    protected String pCode;
    @XmlElement(name = "EMService")
    protected String emService;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "CodingValues")
    protected CodingValuesType codingValues;
    // Index is a primitive long, so when the attribute is missing from the input the field keeps
    // its default of 0. A reader cannot tell that case apart from an explicit Index of 0.
    @XmlAttribute(name = "Index", required = true)
    protected long index;
    // Timestamp uses the xs:dateTime lexical form through XMLGregorianCalendar and stays null when
    // the attribute is absent.
    @XmlAttribute(name = "Timestamp")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;

    // Accessor names keep the uppercase letters of the XML names, for example getPCode for field
    // pCode and getEMService for emService.
    public String getPCode() {
        return pCode;
    }

    public void setPCode(final String value) {
        this.pCode = value;
    }

    public String getEMService() {
        return emService;
    }

    public void setEMService(final String value) {
        this.emService = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String value) {
        this.description = value;
    }

    public CodingValuesType getCodingValues() {
        return codingValues;
    }

    public void setCodingValues(final CodingValuesType value) {
        this.codingValues = value;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(final long value) {
        this.index = value;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final XMLGregorianCalendar value) {
        this.timestamp = value;
    }

}
