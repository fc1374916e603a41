// Stand-in for the JAXB class of the published ASAM FIBEX 2.0 schema (only what the bus-mapping parsers use).
package net.asam.xml200;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:CHANNEL: holds the frame triggerings that the ECU ports refer to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHANNEL-TYPE")
public class CHANNELTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	/**
	 * This stub has no getter for the frame triggerings; an xjc-generated class has one for each
	 * property.
	 */
	@XmlElementWrapper(name = "FRAME-TRIGGERINGS")
	@XmlElement(name = "FRAME-TRIGGERING")
	protected List<FRAMETRIGGERINGTYPE> frametriggerings;
}
