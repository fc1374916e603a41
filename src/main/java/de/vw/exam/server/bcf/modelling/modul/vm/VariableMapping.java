/*
 * JAXB-bound data model for a variable mapping XML document, with a VariableMapping root element
 * holding metadata entries, an optional category and a list of mapping entries. Each Mapping pairs
 * element content (short name, simulation variable, unit, task, description) with attributes
 * naming a mapping variable and a mapping class by name and UUID. Each Metadata is a typed key
 * with an optional string value. Fields are bound directly, so the getters and setters serve Java
 * callers only, and the list properties are filled by adding to the live lists their getters
 * return.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields directly, and propOrder fixes the marshalled
 * order as Metadata, then Category, then Mapping elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "metadata", "category", "mapping" })
@XmlRootElement(name = "VariableMapping")
public class VariableMapping {

    // nillable lets a null entry in this list be written as an empty element marked xsi:nil
    // instead of being dropped.
    @XmlElement(name = "Metadata", nillable = true)
    protected List<Metadata> metadata;
    // A single optional element; it stays null when the document has no Category.
    @XmlElement(name = "Category")
    protected String category;
    @XmlElement(name = "Mapping", nillable = true)
    protected List<Mapping> mapping;

    // Returns the live list, creating it on first call so callers never see null; there is no
    // setter, so entries are added through this list.
    public List<Metadata> getMetadata() {
        if (metadata == null)
            metadata = new ArrayList<Metadata>();
        return this.metadata;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    // Same lazy creation as getMetadata: the returned list is the stored one, and changes to it
    // are what gets marshalled.
    public List<Mapping> getMapping() {
        if (mapping == null)
            mapping = new ArrayList<Mapping>();
        return this.mapping;
    }

    // Anonymous nested type for one Mapping element; its five child elements are written in the
    // propOrder sequence, and the remaining fields become attributes.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "shortName", "simulationVariable", "unit", "task", "description" })
    public static class Mapping {

        // required and nillable together mean the element is expected in the document but may
        // carry xsi:nil, which unmarshals to null.
        @XmlElement(name = "ShortName", required = true, nillable = true)
        protected String shortName;
        @XmlElement(name = "SimulationVariable", required = true, nillable = true)
        protected String simulationVariable;
        @XmlElement(name = "Unit", required = true, nillable = true)
        protected String unit;
        // Unlike the other four child elements, Task is neither required nor nillable, so a null
        // value simply omits it.
        @XmlElement(name = "Task")
        protected String task;
        @XmlElement(name = "Description", required = true, nillable = true)
        protected String description;
        // The attributes name the target mapping variable and mapping class by name and UUID; only
        // the two names are marked required.
        @XmlAttribute(name = "mappingVariableDefaultShortName")
        protected String mappingVariableDefaultShortName;
        @XmlAttribute(name = "mappingVariableUUID")
        protected String mappingVariableUUID;
        @XmlAttribute(name = "mappingVariableName", required = true)
        protected String mappingVariableName;
        @XmlAttribute(name = "mappingClassUUID")
        protected String mappingClassUUID;
        @XmlAttribute(name = "mappingClassName", required = true)
        protected String mappingClassName;

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String value) {
            this.shortName = value;
        }

        public String getSimulationVariable() {
            return simulationVariable;
        }

        public void setSimulationVariable(String value) {
            this.simulationVariable = value;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String value) {
            this.unit = value;
        }

        public String getTask() {
            return task;
        }

        public void setTask(String value) {
            this.task = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        public String getMappingVariableDefaultShortName() {
            return mappingVariableDefaultShortName;
        }

        public void setMappingVariableDefaultShortName(String value) {
            this.mappingVariableDefaultShortName = value;
        }

        public String getMappingVariableUUID() {
            return mappingVariableUUID;
        }

        public void setMappingVariableUUID(String value) {
            this.mappingVariableUUID = value;
        }

        public String getMappingVariableName() {
            return mappingVariableName;
        }

        public void setMappingVariableName(String value) {
            this.mappingVariableName = value;
        }

        public String getMappingClassUUID() {
            return mappingClassUUID;
        }

        public void setMappingClassUUID(String value) {
            this.mappingClassUUID = value;
        }

        public String getMappingClassName() {
            return mappingClassName;
        }

        public void setMappingClassName(String value) {
            this.mappingClassName = value;
        }

    }

    // Anonymous nested type for one Metadata element: a required type and key attribute plus an
    // optional value child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "value" })
    public static class Metadata {

        // Bound by element reference as a JAXBElement, so the value's element name and nil state
        // travel with the string; a null field means no value element at all.
        @XmlElementRef(name = "value", type = JAXBElement.class, required = false)
        protected JAXBElement<String> value;
        @XmlAttribute(name = "type", required = true)
        protected METADATATYPE type;
        @XmlAttribute(name = "key", required = true)
        protected String key;

        public JAXBElement<String> getValue() {
            return value;
        }

        public void setValue(JAXBElement<String> value) {
            this.value = value;
        }

        public METADATATYPE getType() {
            return type;
        }

        public void setType(METADATATYPE value) {
            this.type = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String value) {
            this.key = value;
        }

    }
}
