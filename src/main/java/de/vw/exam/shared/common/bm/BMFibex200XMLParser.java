/*
 * Plugs FIBEX 2.0 into the generic parser. readFile unmarshals the root through the shared JAXB
 * helper, which leaves the model null on failure, and the nodes are the ECU elements, handed out
 * as Object.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.asam.xml200.CONNECTORTYPE;
import net.asam.xml200.ECUTYPE;
import net.asam.xml200.FIBEX;

/**
 * Reads a FIBEX 2.0 file (an ECU extract). The ECUs are the nodes; their connector ports refer to
 * the frame triggerings of the frames they send and receive.
 */
public class BMFibex200XMLParser extends BMGenericXMLParser<Object> {

	private FIBEX fibex;

	/**
	 * @param logger
	 *            receives read problems
	 */
	public BMFibex200XMLParser(ParserLogger logger) {
		super(logger);
	}

	@Override
	protected void readFile(File f) {
		fibex = unmarshal(f, FIBEX.class, "FIBEX 2.0");
	}

	@Override
	protected boolean isFileRead() {
		return fibex != null;
	}

	@Override
	public String getNodeName(Object node) {
		return ((ECUTYPE) node).getSHORTNAME();
	}

	@Override
	public List<Object> loadContainedNodes() {
		// No file, an unreadable file or a file without an ELEMENTS section gives no nodes.
		if (fibex == null || fibex.getELEMENTS() == null) {
			return Collections.emptyList();
		}
		return new ArrayList<Object>(fibex.getELEMENTS().getECUS());
	}

	/**
	 * Counts the input and output ports of the ECU: each carries one frame.
	 */
	@Override
	public int calculateEventsInNode(Object node) {
		// E.g. one connector with two input ports and three output ports counts five; missing
		// connectors, inputs or outputs count zero.
		ECUTYPE ecu = (ECUTYPE) node;
		int events = 0;
		if (ecu.getCONNECTORS() != null) {
			for (CONNECTORTYPE connector : ecu.getCONNECTORS().getCONNECTOR()) {
				if (connector.getINPUTS() != null) {
					events += connector.getINPUTS().getINPUTPORT().size();
				}
				if (connector.getOUTPUTS() != null) {
					events += connector.getOUTPUTS().getOUTPUTPORT().size();
				}
			}
		}
		return events;
	}
}
