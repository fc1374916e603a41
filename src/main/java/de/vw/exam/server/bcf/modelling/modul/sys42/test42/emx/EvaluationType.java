/*
 * Maps one Evaluation element: an optional Remark child element, a required VDSEvaluation
 * attribute and an optional ECUConfigurationRef attribute that points by ID at another element of
 * the same document.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Evaluation_Type", propOrder = {

})
public class EvaluationType {

    @XmlElement(name = "Remark")
    protected String remark;
    // Although the attribute is marked required, the field is a String, so it is simply left null
    // if the input omits the attribute.
    @XmlAttribute(name = "VDSEvaluation", required = true)
    protected String vdsEvaluation;
    // The IDREF is resolved against @XmlID values in the same document when unmarshalling. When
    // marshalling, it is written as the referenced object's ID, so a value set here must have an
    // @XmlID property.
    @XmlAttribute(name = "ECUConfigurationRef")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object ecuConfigurationRef;

    public String getRemark() {
        return remark;
    }

    public void setRemark(final String value) {
        this.remark = value;
    }

    public String getVDSEvaluation() {
        return vdsEvaluation;
    }

    public void setVDSEvaluation(final String value) {
        this.vdsEvaluation = value;
    }

    public Object getECUConfigurationRef() {
        return ecuConfigurationRef;
    }

    public void setECUConfigurationRef(final Object value) {
        this.ecuConfigurationRef = value;
    }

}
