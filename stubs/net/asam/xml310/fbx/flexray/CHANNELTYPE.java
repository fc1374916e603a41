// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx.flexray;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FlexRay channel (xsi:type flexray:CHANNEL-TYPE) naming its channel, A or B.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHANNEL-TYPE")
public class CHANNELTYPE extends net.asam.xml310.fbx.CHANNELTYPE {

	@XmlElement(name = "FLEXRAY-CHANNEL-NAME")
	protected String flexraychannelname;

	public String getFLEXRAYCHANNELNAME() {
		return flexraychannelname;
	}
}
