/*
 * Collects the repeated Function elements into a list that is created on first access, in document
 * order.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Functions_Type", propOrder = {
        "function"
})
public class FunctionsType {

    @XmlElement(name = "Function", required = true)
    protected List<FunctionType> function;

    // Creates an empty list when the field is null and returns the live list, never null. There is
    // no setter, so entries are added or removed through this result.
    public List<FunctionType> getFunction() {
        if (function == null) {
            function = new ArrayList<>();
        }
        return this.function;
    }

}
