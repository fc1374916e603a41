// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element AUTOSAR of an AUTOSAR 4.0 file.
 */
@XmlRootElement(name = "AUTOSAR")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Autosar {

	@XmlElementWrapper(name = "AR-PACKAGES")
	@XmlElement(name = "AR-PACKAGE")
	protected List<ArPackage> arPackages;

	public List<ArPackage> getArPackages() {
		if (arPackages == null) {
			arPackages = new ArrayList<ArPackage>();
		}
		return arPackages;
	}
}
