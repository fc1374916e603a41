package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VPProductionSchedules_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VPProductionSchedules_Type"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VPProductionSchedule" type="{http://test42.sys42.vwg/emx}VPProductionSchedule_Type" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VPProductionSchedules_Type", propOrder = {
    "vpProductionSchedule"
})
public class VPProductionSchedulesType {

    // The schema requires at least one VPProductionSchedule. An empty list still marshals, but the
    // output then fails schema validation.
    @XmlElement(name = "VPProductionSchedule", required = true)
    protected List<VPProductionScheduleType> vpProductionSchedule;

    /**
     * Gets the value of the vpProductionSchedule property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vpProductionSchedule property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getVPProductionSchedule().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link VPProductionScheduleType }
     * 
     * 
     */
    public List<VPProductionScheduleType> getVPProductionSchedule() {
        // Created lazily. An empty list here means no schedules were read or added, not an absent
        // object.
        if (vpProductionSchedule == null) {
            vpProductionSchedule = new ArrayList<VPProductionScheduleType>();
        }
        return this.vpProductionSchedule;
    }


}
