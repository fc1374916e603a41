// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Communication connector of an ECU instance (CAN-COMMUNICATION-CONNECTOR and the like).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Connector extends Identifiable {
}
