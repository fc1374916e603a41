/*
 * Holds the repeated Evaluation elements of an Evaluations block in a lazily created list, kept in
 * document order.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Evaluations_Type", propOrder = {
        "evaluation"
})
public class EvaluationsType {

    @XmlElement(name = "Evaluation", required = true)
    protected List<EvaluationType> evaluation;

    // Creates the list on first call if it is null and returns the live list, never null. Entries
    // are added or removed through it, as no setter exists.
    public List<EvaluationType> getEvaluation() {
        if (evaluation == null) {
            evaluation = new ArrayList<>();
        }
        return this.evaluation;
    }

}
