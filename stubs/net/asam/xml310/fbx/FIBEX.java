// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element fx:FIBEX of a FIBEX 3.1 file with the element lists the parsers read.
 */
@XmlRootElement(name = "FIBEX")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FIBEX {

	@XmlElement(name = "ELEMENTS")
	protected FIBEX.ELEMENTS elements;

	public FIBEX.ELEMENTS getELEMENTS() {
		return elements;
	}

	/**
	 * fx:ELEMENTS: channels, frames, PDUs and signals.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ELEMENTS {

		@XmlElementWrapper(name = "CHANNELS")
		@XmlElement(name = "CHANNEL")
		protected List<CHANNELTYPE> channels;

		@XmlElementWrapper(name = "FRAMES")
		@XmlElement(name = "FRAME")
		protected List<FRAMETYPE> frames;

		@XmlElementWrapper(name = "PDUS")
		@XmlElement(name = "PDU")
		protected List<PDUTYPE> pdus;

		@XmlElementWrapper(name = "SIGNALS")
		@XmlElement(name = "SIGNAL")
		protected List<SIGNALTYPE> signals;

		public List<CHANNELTYPE> getCHANNELS() {
			if (channels == null) {
				channels = new ArrayList<CHANNELTYPE>();
			}
			return channels;
		}
	}
}
