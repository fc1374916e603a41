/*
 * Holds the repeated FunctionHierarchy elements in a list that is created on first access, keeping
 * their document order.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionHierarchies_Type", propOrder = {
        "functionHierarchy"
})
public class FunctionHierarchiesType {

    @XmlElement(name = "FunctionHierarchy", required = true)
    protected List<FunctionHierarchyType> functionHierarchy;

    // Returns the live list, so any change made to it is what gets marshalled. The list is created
    // empty when the field is null, so callers never receive null.
    public List<FunctionHierarchyType> getFunctionHierarchy() {
        if (functionHierarchy == null) {
            functionHierarchy = new ArrayList<>();
        }
        return this.functionHierarchy;
    }

}
