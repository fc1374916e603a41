// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of an AUTOSAR 3.2.2 file.
 */
@XmlRootElement(name = "AUTOSAR")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class AUTOSAR {

	@XmlElementWrapper(name = "TOP-LEVEL-PACKAGES")
	@XmlElement(name = "AR-PACKAGE")
	protected List<ARPACKAGE> toplevelpackages;

	public List<ARPACKAGE> getTOPLEVELPACKAGES() {
		if (toplevelpackages == null) {
			toplevelpackages = new ArrayList<ARPACKAGE>();
		}
		return toplevelpackages;
	}
}
