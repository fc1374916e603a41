/*
 * Groups a TestJobDefinition and a TestStructureDefinition child element into one header block.
 * Both are optional and are exposed through plain getters and setters.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This propOrder fixes a sequence, unlike the other types here. Marshalling writes
 * TestJobDefinition before TestStructureDefinition, and input is expected in that same order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderData_Type", propOrder = {
        "testJobDefinition",
        "testStructureDefinition"
})
public class HeaderDataType {

    @XmlElement(name = "TestJobDefinition")
    protected TestJobDefinitionType testJobDefinition;
    @XmlElement(name = "TestStructureDefinition")
    protected TestStructureDefinitionType testStructureDefinition;

    public TestJobDefinitionType getTestJobDefinition() {
        return testJobDefinition;
    }

    public void setTestJobDefinition(final TestJobDefinitionType value) {
        this.testJobDefinition = value;
    }

    public TestStructureDefinitionType getTestStructureDefinition() {
        return testStructureDefinition;
    }

    public void setTestStructureDefinition(final TestStructureDefinitionType value) {
        this.testStructureDefinition = value;
    }

}
