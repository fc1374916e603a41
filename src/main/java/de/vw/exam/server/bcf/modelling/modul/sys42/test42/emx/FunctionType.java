/*
 * Maps one Function element: a required Name, optional Version, CreationDate, ShortDescription and
 * PRNumber child elements, and the attributes Id, ObjectType, FT42ObjectId and
 * FT42ObjectVersionId. Id makes each instance a target for IDREF attributes in the same document.
 * The accessors store and return values with no checks or conversions.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The empty propOrder allows the child elements in any order, and FIELD access reads and writes
 * the fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Function_Type", propOrder = {

})
public class FunctionType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Version")
    protected String version;
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "ShortDescription")
    protected String shortDescription;
    @XmlElement(name = "PRNumber")
    protected String prNumber;
    // The adapter collapses whitespace before the value is stored, so an input of " F  7 " becomes
    // "F 7". References to this function must match that collapsed text.
    @XmlAttribute(name = "Id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // Marked required, but as a String it is simply left null when the input omits the attribute.
    @XmlAttribute(name = "ObjectType", required = true)
    protected String objectType;
    // These are wrappers so that an absent attribute stays null rather than becoming 0. Any caller
    // that unboxes them has to handle null.
    @XmlAttribute(name = "FT42ObjectId")
    protected Long ft42ObjectId;
    @XmlAttribute(name = "FT42ObjectVersionId")
    protected Long ft42ObjectVersionId;

    public String getName() {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String value) {
        this.version = value;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(final String value) {
        this.shortDescription = value;
    }

    // The accessor uses PRNumber where the field is prNumber, matching the XML element name.
    public String getPRNumber() {
        return prNumber;
    }

    public void setPRNumber(final String value) {
        this.prNumber = value;
    }

    public String getId() {
        return id;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(final String value) {
        this.objectType = value;
    }

    public Long getFT42ObjectId() {
        return ft42ObjectId;
    }

    public void setFT42ObjectId(final Long value) {
        this.ft42ObjectId = value;
    }

    public Long getFT42ObjectVersionId() {
        return ft42ObjectVersionId;
    }

    public void setFT42ObjectVersionId(final Long value) {
        this.ft42ObjectVersionId = value;
    }

}
