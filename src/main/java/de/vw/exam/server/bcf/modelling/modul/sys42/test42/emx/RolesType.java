package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Roles_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Roles_Type", propOrder = {
		"role"
})
public class RolesType {

	// required = true is not checked when marshalling without a schema. An empty list is written
	// with no Role element at all, which the schema would reject.
	@XmlElement(name = "Role", required = true)
	protected List<RoleType> role;

	/**
	 * Gets the value of the role property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the role property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRole().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link RoleType
	 * }
	 * 
	 * 
	 */
	public List<RoleType> getRole() {
		// The list is created on first access, so a document with no Role elements still yields an
		// empty list and never null.
		if (role == null) {
			role = new ArrayList<RoleType>();
		}
		return this.role;
	}

}
