/*
 * Maps the MetaData element, with a SchemaVersion string, a SchemaType value and a CreationInfo
 * block, all three declared required. The getters and setters only pass values through.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder lets the three child elements appear in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetaData_Type", propOrder = {

})
public class MetaDataType {

    // The required flags describe the schema, but the fields are object references and stay null
    // when an element is missing from the input. Callers reading them should check for null.
    @XmlElement(name = "SchemaVersion", required = true)
    protected String schemaVersion;
    @XmlElement(name = "SchemaType", required = true)
    protected SchemaTypeType schemaType;
    @XmlElement(name = "CreationInfo", required = true)
    protected CreationInfoType creationInfo;

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(final String value) {
        this.schemaVersion = value;
    }

    public SchemaTypeType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(final SchemaTypeType value) {
        this.schemaType = value;
    }

    public CreationInfoType getCreationInfo() {
        return creationInfo;
    }

    public void setCreationInfo(final CreationInfoType value) {
        this.creationInfo = value;
    }

}
