// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates FIBEX 3.1 objects.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return a new, empty fx:SIGNAL
	 */
	public SIGNALTYPE createSIGNALTYPE() {
		return new SIGNALTYPE();
	}
}
