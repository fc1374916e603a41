// Stand-in for the JAXB class of the published ASAM FIBEX 2.0 schema (only what the bus-mapping parsers use).
package net.asam.xml200;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:CONNECTOR of an ECU with its input and output ports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CONNECTOR-TYPE")
public class CONNECTORTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "INPUTS")
	protected CONNECTORTYPE.INPUTS inputs;

	@XmlElement(name = "OUTPUTS")
	protected CONNECTORTYPE.OUTPUTS outputs;

	/**
	 * @return the inputs; a connector without fx:INPUTS gets an empty one
	 */
	public CONNECTORTYPE.INPUTS getINPUTS() {
		// Creating an empty INPUTS here is the stub's own behaviour; an xjc-generated getter of a
		// single element returns null when the element is absent.
		if (inputs == null) {
			inputs = new CONNECTORTYPE.INPUTS();
		}
		return inputs;
	}

	/**
	 * @return the outputs; a connector without fx:OUTPUTS gets an empty one
	 */
	public CONNECTORTYPE.OUTPUTS getOUTPUTS() {
		if (outputs == null) {
			outputs = new CONNECTORTYPE.OUTPUTS();
		}
		return outputs;
	}

	/**
	 * fx:INPUTS: the ports receiving frames.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class INPUTS {

		@XmlElement(name = "INPUT-PORT")
		protected List<ECUPORTTYPE> inputport;

		public List<ECUPORTTYPE> getINPUTPORT() {
			if (inputport == null) {
				inputport = new ArrayList<ECUPORTTYPE>();
			}
			return inputport;
		}
	}

	/**
	 * fx:OUTPUTS: the ports sending frames.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class OUTPUTS {

		@XmlElement(name = "OUTPUT-PORT")
		protected List<ECUPORTTYPE> outputport;

		public List<ECUPORTTYPE> getOUTPUTPORT() {
			if (outputport == null) {
				outputport = new ArrayList<ECUPORTTYPE>();
			}
			return outputport;
		}
	}
}
