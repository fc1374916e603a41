// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * CHANNEL-NAME of a FlexRay physical channel.
 */
@XmlType(name = "FLEXRAY-PHYSICAL-CHANNEL-NAME--SIMPLE")
@XmlEnum
public enum ChannelName {

	@XmlEnumValue("CHANNEL-A")
	CHANNEL_A,
	@XmlEnumValue("CHANNEL-B")
	CHANNEL_B
}
