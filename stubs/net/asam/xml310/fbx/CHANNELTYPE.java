// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:CHANNEL with its frame triggerings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHANNEL-TYPE")
@XmlSeeAlso(net.asam.xml310.fbx.flexray.CHANNELTYPE.class)
public class CHANNELTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SHORT-NAME", namespace = "http://www.asam.net/xml")
	protected String shortname;

	@XmlElement(name = "FRAME-TRIGGERINGS")
	protected CHANNELTYPE.FRAMETRIGGERINGS frametriggerings;

	public String getSHORTNAME() {
		return shortname;
	}

	/**
	 * @return the frame triggerings; a channel without fx:FRAME-TRIGGERINGS gets an empty one
	 */
	public CHANNELTYPE.FRAMETRIGGERINGS getFRAMETRIGGERINGS() {
		// This stub fills in an empty FRAME-TRIGGERINGS when the element is absent, unlike the
		// published JAXB class, whose getter returns the field as unmarshalled, which is null in
		// that case.
		if (frametriggerings == null) {
			frametriggerings = new CHANNELTYPE.FRAMETRIGGERINGS();
		}
		return frametriggerings;
	}

	/**
	 * fx:FRAME-TRIGGERINGS of a channel.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FRAMETRIGGERINGS {

		@XmlElement(name = "FRAME-TRIGGERING")
		protected List<FRAMETRIGGERINGTYPE> frametriggering;

		public List<FRAMETRIGGERINGTYPE> getFRAMETRIGGERING() {
			if (frametriggering == null) {
				frametriggering = new ArrayList<FRAMETRIGGERINGTYPE>();
			}
			return frametriggering;
		}
	}
}
