package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VehicleProjects_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VehicleProjects_Type"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VehicleProject" type="{http://test42.sys42.vwg/emx}VehicleProject_Type" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VehicleProjects_Type", propOrder = {
    "vehicleProject"
})
public class VehicleProjectsType {

    // The schema requires at least one VehicleProject. An empty list marshals to output that fails
    // validation.
    @XmlElement(name = "VehicleProject", required = true)
    protected List<VehicleProjectType> vehicleProject;

    /**
     * Gets the value of the vehicleProject property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vehicleProject property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getVehicleProject().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link VehicleProjectType }
     * 
     * 
     */
    public List<VehicleProjectType> getVehicleProject() {
        // Created lazily, so callers never get null. Items added to the returned list are
        // marshalled.
        if (vehicleProject == null) {
            vehicleProject = new ArrayList<VehicleProjectType>();
        }
        return this.vehicleProject;
    }


}
