/*
 * Holds the repeated ErrorListEntry elements of an error list in a list that is created on first
 * access, in document order.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorListEntries_Type", propOrder = {
        "errorListEntry"
})
public class ErrorListEntriesType {

    @XmlElement(name = "ErrorListEntry", required = true)
    protected List<ErrorListEntryType> errorListEntry;

    // Returns the live list and creates an empty one when the field is null, so this never returns
    // null. Callers add or remove entries through the returned list, since there is no setter.
    public List<ErrorListEntryType> getErrorListEntry() {
        if (errorListEntry == null) {
            errorListEntry = new ArrayList<>();
        }
        return this.errorListEntry;
    }

}
