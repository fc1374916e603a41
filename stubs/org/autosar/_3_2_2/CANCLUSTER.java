// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * CAN-CLUSTER with its physical channels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class CANCLUSTER extends IDENTIFIABLE {

	@XmlElementWrapper(name = "PHYSICAL-CHANNELS")
	@XmlElement(name = "PHYSICAL-CHANNEL")
	protected List<PHYSICALCHANNEL> physicalchannels;

	public List<PHYSICALCHANNEL> getPHYSICALCHANNELS() {
		if (physicalchannels == null) {
			physicalchannels = new ArrayList<PHYSICALCHANNEL>();
		}
		return physicalchannels;
	}
}
