// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

import net.asam.xml310.DESC;

/**
 * fx:MULTIPLEXER of a PDU: the switch signal, the switched PDUs of the dynamic part and the PDU
 * of the static part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MULTIPLEXER-TYPE")
public class MULTIPLEXERTYPE {

	@XmlElement(name = "SWITCH")
	protected MULTIPLEXERTYPE.SWITCH _switch;

	@XmlElement(name = "DYNAMIC-PART")
	protected MULTIPLEXERTYPE.DYNAMICPART dynamicpart;

	@XmlElement(name = "STATIC-PART")
	protected MULTIPLEXERTYPE.STATICPART staticpart;

	public MULTIPLEXERTYPE.SWITCH getSWITCH() {
		return _switch;
	}

	public MULTIPLEXERTYPE.DYNAMICPART getDYNAMICPART() {
		return dynamicpart;
	}

	public MULTIPLEXERTYPE.STATICPART getSTATICPART() {
		return staticpart;
	}

	/**
	 * fx:SWITCH: the selector signal of the multiplexer.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SWITCH {

		@XmlAttribute(name = "ID")
		@XmlID
		protected String id;

		@XmlElement(name = "SHORT-NAME", namespace = "http://www.asam.net/xml")
		protected String shortname;

		@XmlElement(name = "DESC", namespace = "http://www.asam.net/xml")
		protected List<DESC> desc;

		public String getSHORTNAME() {
			return shortname;
		}

		public List<DESC> getDESC() {
			if (desc == null) {
				desc = new ArrayList<DESC>();
			}
			return desc;
		}
	}

	/**
	 * fx:DYNAMIC-PART: the PDUs chosen by the switch code.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DYNAMICPART {

		@XmlAttribute(name = "ID")
		@XmlID
		protected String id;

		@XmlElement(name = "SWITCHED-PDU-INSTANCES")
		protected MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES switchedpduinstances;

		public MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES getSWITCHEDPDUINSTANCES() {
			return switchedpduinstances;
		}

		/**
		 * fx:SWITCHED-PDU-INSTANCES of a dynamic part.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class SWITCHEDPDUINSTANCES {

			@XmlElement(name = "SWITCHED-PDU-INSTANCE")
			protected List<MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES.SWITCHEDPDUINSTANCE> switchedpduinstance;

			public List<MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES.SWITCHEDPDUINSTANCE> getSWITCHEDPDUINSTANCE() {
				if (switchedpduinstance == null) {
					switchedpduinstance = new ArrayList<MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES.SWITCHEDPDUINSTANCE>();
				}
				return switchedpduinstance;
			}

			/**
			 * fx:SWITCHED-PDU-INSTANCE: one PDU and its switch code.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class SWITCHEDPDUINSTANCE {

				@XmlAttribute(name = "ID")
				@XmlID
				protected String id;

				@XmlElement(name = "PDU-REF")
				protected PDUREF pduref;

				public PDUREF getPDUREF() {
					return pduref;
				}
			}
		}
	}

	/**
	 * fx:STATIC-PART: the PDU sent with every switch code.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class STATICPART {

		@XmlAttribute(name = "ID")
		@XmlID
		protected String id;

		@XmlElement(name = "STATIC-PDU-INSTANCE")
		protected MULTIPLEXERTYPE.STATICPART.STATICPDUINSTANCE staticpduinstance;

		public MULTIPLEXERTYPE.STATICPART.STATICPDUINSTANCE getSTATICPDUINSTANCE() {
			return staticpduinstance;
		}

		/**
		 * fx:STATIC-PDU-INSTANCE of a static part.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class STATICPDUINSTANCE {

			@XmlAttribute(name = "ID")
			@XmlID
			protected String id;

			@XmlElement(name = "PDU-REF")
			protected PDUREF pduref;

			public PDUREF getPDUREF() {
				return pduref;
			}
		}
	}
}
