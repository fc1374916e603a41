/*
 * Plugs FIBEX 3.1 into the generic parser, with channels as the nodes. Names come from the
 * channel's short name, and getUseName adds a channel suffix for FlexRay channels. A channel's
 * events are the PDU instances of the frames its triggerings point to.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.asam.xml310.fbx.CHANNELTYPE;
import net.asam.xml310.fbx.FIBEX;
import net.asam.xml310.fbx.FRAMETRIGGERINGTYPE;
import net.asam.xml310.fbx.FRAMETYPE;

/**
 * Reads a FIBEX 3.1 file. The channels are the nodes; a FlexRay channel is imported under its
 * short name followed by "_Kanal A" or "_Kanal B" after its channel name.
 */
public class BMFibex310XMLParser extends BMGenericXMLParser<Object> {

	private FIBEX fibex;

	/**
	 * @param logger
	 *            receives read problems
	 */
	public BMFibex310XMLParser(ParserLogger logger) {
		super(logger);
	}

	@Override
	protected void readFile(File f) {
		fibex = unmarshal(f, FIBEX.class, "FIBEX 3.1");
	}

	@Override
	protected boolean isFileRead() {
		return fibex != null;
	}

	@Override
	public String getNodeName(Object node) {
		return ((CHANNELTYPE) node).getSHORTNAME();
	}

	/**
	 * "A" and "B" (also written "CHANNEL-A", "Kanal B" and the like) give the suffixes the FlexRay
	 * import sorts channels by; a channel of any other name keeps its short name.
	 */
	@Override
	protected String getUseName(Object node) {
		String name = getNodeName(node);
		// Only the FlexRay channel subtype carries a channel name; other channels keep their short
		// name.
		if (node instanceof net.asam.xml310.fbx.flexray.CHANNELTYPE) {
			String channelName = ((net.asam.xml310.fbx.flexray.CHANNELTYPE) node).getFLEXRAYCHANNELNAME();
			if (channelName != null) {
				// Only the last character counts after trimming and upper-casing; e.g. "Kanal b "
				// gives "_Kanal B" and "CHANNEL-A" gives "_Kanal A".
				String trimmed = channelName.trim().toUpperCase();
				if (trimmed.endsWith("A")) {
					return name + "_Kanal A";
				}
				if (trimmed.endsWith("B")) {
					return name + "_Kanal B";
				}
			}
		}
		return name;
	}

	@Override
	public List<Object> loadContainedNodes() {
		if (fibex == null || fibex.getELEMENTS() == null) {
			return Collections.emptyList();
		}
		return new ArrayList<Object>(fibex.getELEMENTS().getCHANNELS());
	}

	/**
	 * Counts the PDU instances in the frames triggered on the channel: each is one message.
	 */
	@Override
	public int calculateEventsInNode(Object node) {
		int events = 0;
		for (FRAMETRIGGERINGTYPE triggering : ((CHANNELTYPE) node).getFRAMETRIGGERINGS().getFRAMETRIGGERING()) {
			// Triggerings without a frame reference, or whose reference resolves to something
			// other than a frame, add nothing; e.g. two frames with three and one PDU instances
			// give four.
			if (triggering.getFRAMEREF() != null && triggering.getFRAMEREF().getIDREF() instanceof FRAMETYPE) {
				events += ((FRAMETYPE) triggering.getFRAMEREF().getIDREF()).getPDUINSTANCES().getPDUINSTANCE().size();
			}
		}
		return events;
	}
}
