/*
 * Maps one FunctionHierarchy element: a required Name, an optional CreationDate and several
 * attributes. The Id attribute makes the object a target for IDREF attributes elsewhere in the
 * document, and VPProductionScheduleRef is itself such a reference. The accessors only pass values
 * through.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The empty propOrder lets Name and CreationDate appear in either order, and FIELD access binds
 * the protected fields without going through the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionHierarchy_Type", propOrder = {

})
public class FunctionHierarchyType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    // CollapsedStringAdapter trims the value and reduces each inner run of whitespace to one
    // space, so an input of "  H  1 " is stored as "H 1". IDREF attributes that match this object
    // must use the collapsed form, and the value is expected to be unique among the document's
    // IDs.
    @XmlAttribute(name = "Id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // This reference is resolved when unmarshalling to whichever object in the same document
    // carries the matching @XmlID. It is marshalled as that object's ID.
    @XmlAttribute(name = "VPProductionScheduleRef")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object vpProductionScheduleRef;
    @XmlAttribute(name = "SourceSystem", required = true)
    protected String sourceSystem;
    // Both FT42 attributes use Long rather than long, so a missing attribute reads as null instead
    // of 0. Unboxing them without a null check throws NullPointerException.
    @XmlAttribute(name = "FT42FunctionHierarchyId")
    protected Long ft42FunctionHierarchyId;
    @XmlAttribute(name = "FT42FunctionHierarchyVersionId")
    protected Long ft42FunctionHierarchyVersionId;

    public String getName() {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getId() {
        return id;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public Object getVPProductionScheduleRef() {
        return vpProductionScheduleRef;
    }

    public void setVPProductionScheduleRef(final Object value) {
        this.vpProductionScheduleRef = value;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(final String value) {
        this.sourceSystem = value;
    }

    public Long getFT42FunctionHierarchyId() {
        return ft42FunctionHierarchyId;
    }

    public void setFT42FunctionHierarchyId(final Long value) {
        this.ft42FunctionHierarchyId = value;
    }

    public Long getFT42FunctionHierarchyVersionId() {
        return ft42FunctionHierarchyVersionId;
    }

    public void setFT42FunctionHierarchyVersionId(final Long value) {
        this.ft42FunctionHierarchyVersionId = value;
    }

}
