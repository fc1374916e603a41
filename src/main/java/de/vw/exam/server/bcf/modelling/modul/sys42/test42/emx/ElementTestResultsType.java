/*
 * Binds one element-test result to and from XML: optional Evaluations and TestCaseActivities child
 * elements and TestState and PersonRef attributes. The getters and setters only pass values
 * through, with no checks.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB reads and writes the protected fields directly rather than calling the
 * accessors. The empty propOrder imposes no order on the child elements, so either may come first
 * in the input.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementTestResults_Type", propOrder = {

})
public class ElementTestResultsType {

    @XmlElement(name = "Evaluations")
    protected EvaluationsType evaluations;
    @XmlElement(name = "TestCaseActivities")
    protected TestCaseActivitiesType testCaseActivities;
    @XmlAttribute(name = "TestState")
    protected String testState;
    // As an IDREF, PersonRef is unmarshalled into the object in the same document whose @XmlID
    // value matches the attribute text, and it is marshalled back as that object's ID. Any object
    // set here therefore needs an @XmlID property.
    @XmlAttribute(name = "PersonRef")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object personRef;

    public EvaluationsType getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(final EvaluationsType value) {
        this.evaluations = value;
    }

    public TestCaseActivitiesType getTestCaseActivities() {
        return testCaseActivities;
    }

    public void setTestCaseActivities(final TestCaseActivitiesType value) {
        this.testCaseActivities = value;
    }

    public String getTestState() {
        return testState;
    }

    public void setTestState(final String value) {
        this.testState = value;
    }

    public Object getPersonRef() {
        return personRef;
    }

    public void setPersonRef(final Object value) {
        this.personRef = value;
    }

}
