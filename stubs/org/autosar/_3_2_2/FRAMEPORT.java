// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FRAME-PORT of a connector with its communication direction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FRAMEPORT extends IDENTIFIABLE {

	@XmlElement(name = "COMMUNICATION-DIRECTION")
	protected COMMUNICATIONDIRECTIONTYPE communicationdirection;

	public COMMUNICATIONDIRECTIONTYPE getCOMMUNICATIONDIRECTION() {
		return communicationdirection;
	}
}
