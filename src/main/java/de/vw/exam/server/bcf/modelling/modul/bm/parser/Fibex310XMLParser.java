/*
 * Maps a FIBEX 3.1 channel object onto the generic bus import as a FLEXRAY bus: a channel is a
 * node, and its messages are the PDUs reached through its frame triggerings, frames and PDU
 * instances. For each PDU, getSignals flattens the multiplexing hierarchy with collectSubPDUs,
 * then collects the real signals and multiplexer switches of every PDU it reaches. It also
 * synthesizes placeholder signals for PDUs of type TPL or XCP_PRE_CONFIGURED. getSignalAttributes
 * tells real signals and switches apart by their runtime type. The only state is the delegate held
 * by the superclass.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.shared.common.bm.BMFibex310XMLParser;
import de.vw.exam.shared.common.bm.BMGenericXMLParser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.asam.xml310.DESC;
import net.asam.xml310.LONGNAME;
import net.asam.xml310.fbx.CHANNELTYPE;
import net.asam.xml310.fbx.FRAMETRIGGERINGTYPE;
import net.asam.xml310.fbx.FRAMETYPE;
import net.asam.xml310.fbx.MULTIPLEXERTYPE;
import net.asam.xml310.fbx.ObjectFactory;
import net.asam.xml310.fbx.PDUINSTANCETYPE;
import net.asam.xml310.fbx.PDUREF;
import net.asam.xml310.fbx.PDUTYPE;
import net.asam.xml310.fbx.SIGNALINSTANCETYPE;
import net.asam.xml310.fbx.SIGNALREF;
import net.asam.xml310.fbx.SIGNALTYPE;

/**
 * Canoe specific FIBEX310 XML parser.
 * 
 *
 */
public class Fibex310XMLParser extends GenericXMLParser<Object, BMFibex310XMLParser> {

	/** TPL tp signale in fibex 4 canoe */
	private static final String TPL_PDU_TYPE = "TPL";

	/** XCP STB specific signal in fibex 4 canoe */
	private static final String XCP_PDU_TYPE = "XCP_PRE_CONFIGURED";

	/** TPL src signal in fibex 4 canoe */
	private static final String SRC_SIGNAL_NAME = "Src";

	/** TPL target signal in fibex 4 canoe */
	private static final String TGT_SIGNAL_NAME = "Tgt";

	/** generic data signal in fibex 4 canoe */
	private static final String DATA_SIGNAL_NAME = "ISO_signal";
	
	/** STB specific XCP Signal for STB in fibex 4 canoe */
	private static final String XCP_SIGNAL_NAME = "XCP_signal";
	
	/** name of the ISO Signal for flash data transmission */
	private static final String ISO_FLASH_NAME = "ISO_Flash";

	/**
	 * Constructor.
	 * 
	 * @param bmFibexXMLParser
	 *            instance of bmFibexXMLParser
	 */
	public Fibex310XMLParser(final BMFibex310XMLParser bmFibexXMLParser) {
		// The delegate is kept by the superclass, which uses it for the file, the node list and
		// the node names.
		super(bmFibexXMLParser);
	}

	@Override
	public String[] getContainedBusTypes() {
		// Only one bus type is reported, so any caller iterating this array sees just FLEXRAY.
		final String[] result = new String[1];
		result[0] = "FLEXRAY";
		return result;
	}

	@Override
	public Map<String, String> getBusAttributes() {
		// NO attributes for buses
		return new TreeMap<>();
	}

	/**
	 * Every channel gets the same constant, so the node ID cannot tell two imported channels
	 * apart.
	 */
	@Override
	public String getNodeID(final Object node) {
		// fibex has no IDs for channels
		return "dummyID";
	}

	@Override
	public Map<String, String> getNodeAttributes(final Object node) {
		// NO attributes for nodes
		return new TreeMap<>();
	}

	@Override
	public Map<String, Object> getTxMessages(final Object node) {
		final TreeMap<String, Object> messages = new TreeMap<>();
		// The node must be a CHANNELTYPE or the cast throws; each frame triggering resolves its
		// IDREF to a frame, and each PDU instance in that frame resolves to its PDU.
		final CHANNELTYPE channel = (CHANNELTYPE) node;
		for (FRAMETRIGGERINGTYPE frameTrigger : channel.getFRAMETRIGGERINGS().getFRAMETRIGGERING()) {
			final FRAMETYPE frame = (FRAMETYPE) frameTrigger.getFRAMEREF().getIDREF();
			for (PDUINSTANCETYPE pduInst : frame.getPDUINSTANCES().getPDUINSTANCE()) {
				final PDUTYPE pdu = (PDUTYPE) pduInst.getPDUREF().getIDREF();
				// Do not put switched or static Pdus (see getSignals).
				if (pdu.getID() != null && (pdu.getID().startsWith("muxSwitchedPDU") || pdu.getID().startsWith("muxStaticPDU"))) {
					// Switched and static multiplexed PDUs are left out here because getSignals
					// reaches them as sub-PDUs of the PDU that multiplexes them; a PDU with a null
					// ID is always kept.
					continue;
				}
				// Messages are keyed by short name in a TreeMap, so they come out sorted, and a
				// PDU whose name appears in several frames ends up as a single entry.
				messages.put(pdu.getSHORTNAME(), pdu);
			}
		}
		return messages;
	}

	/**
	 * The returned map is the same as the TX map; importSelectedNode in the generic parser
	 * requests TX messages only.
	 */
	@Override
	public Map<String, Object> getRxMessages(final Object node) {
		// fibex has no RX messages, so duplicate TX messages
		return getTxMessages(node);
	}

	@Override
	public Map<String, String> getMessageAttributes(final String messageName, final Object messageNode) {
		final TreeMap<String, String> attributes = new TreeMap<>();
		if (messageNode != null) {
			final PDUTYPE pdu = (PDUTYPE) messageNode;
			attributes.put("ID", pdu.getSHORTNAME());
			try {
				// Any failure, such as an empty or null LONGNAME list or a first element of
				// another type, gives an empty LongName instead of aborting the import.
				attributes.put("LongName", ((LONGNAME) pdu.getLONGNAME().get(0)).getValue());
			} catch (final Throwable t) {
				attributes.put("LongName", "");
			}
			attributes.put("ByteLength", String.valueOf(pdu.getBYTELENGTH()));
			// FrameType carries the PDU-TYPE string, the same value getSignals compares against
			// TPL and XCP_PRE_CONFIGURED.
			attributes.put("FrameType", pdu.getPDUTYPE());
		}
		return attributes;
	}

	/**
	 * Generates signals from a given PDU and its sub PDUs.
	 * This method also adds "fake" signals for Canoe to complete the PDUs. 
	 */
	@Override
	public Map<String, Object> getSignals(final String messageName, final Object messageNode) {
		final TreeMap<String, Object> signals = new TreeMap<>();
		if (messageNode == null) {
			return signals;
		}
		final PDUTYPE pdu = (PDUTYPE) messageNode;
		
		final Set<PDUTYPE> foundSubPDUs = new HashSet<>();
		// Sub-PDUs are gathered first and the root is added afterwards, so one loop handles root
		// and subs alike; the HashSet gives no defined visiting order.
		collectSubPDUs(foundSubPDUs, pdu);
		foundSubPDUs.add(pdu);
		for (PDUTYPE sub : foundSubPDUs) {
			if (sub.getSIGNALINSTANCES() != null) {
				for (SIGNALINSTANCETYPE signalinst : sub.getSIGNALINSTANCES().getSIGNALINSTANCE()) {
					final SIGNALREF signalref = signalinst.getSIGNALREF();
					if (signalref != null) {
						final SIGNALTYPE signal = (SIGNALTYPE) signalref.getIDREF();
						if (signal != null) {
							// Signals are keyed by short name, so a signal that occurs in several
							// sub-PDUs collapses into one entry.
							signals.put(signal.getSHORTNAME(), signal);
						}
					}
				}
			}
			final List<MULTIPLEXERTYPE> multiplexer = sub.getMULTIPLEXER();
			if (multiplexer != null) {
				for (MULTIPLEXERTYPE multiplexertype : multiplexer) {
					final MULTIPLEXERTYPE.SWITCH swtch = multiplexertype.getSWITCH();
					if (swtch != null) {
						// The multiplexer switch is returned as a signal; getSignalAttributes
						// recognises it by its SWITCH type.
						signals.put(swtch.getSHORTNAME(), swtch);
					}
				}
			}

			//Canoe specific
			if (sub.getPDUTYPE() != null) {
				// fake signal in TPL packets
				if (sub.getPDUTYPE().equalsIgnoreCase(Fibex310XMLParser.TPL_PDU_TYPE)) {
					// A TPL PDU gets three synthesized signals that carry only a short name, for
					// example Src, Tgt and ISO_signal_3 for a PDU named ISO_Flash_3; the continue
					// skips only the XCP check.
					final ObjectFactory factory = new ObjectFactory();
					final SIGNALTYPE srcSignal = factory.createSIGNALTYPE();
					srcSignal.setSHORTNAME(Fibex310XMLParser.SRC_SIGNAL_NAME);
					signals.put(Fibex310XMLParser.SRC_SIGNAL_NAME, srcSignal);

					final SIGNALTYPE tgtSignal = factory.createSIGNALTYPE();
					tgtSignal.setSHORTNAME(Fibex310XMLParser.TGT_SIGNAL_NAME);
					signals.put(Fibex310XMLParser.TGT_SIGNAL_NAME, tgtSignal);

					final SIGNALTYPE dataSignal = factory.createSIGNALTYPE();
					String shortname = createDataSignalName(sub);
					dataSignal.setSHORTNAME(shortname);
					signals.put(shortname, dataSignal);
					continue;
				}
				// fake signal for XCP STB PDU
				if (sub.getPDUTYPE().equalsIgnoreCase(Fibex310XMLParser.XCP_PDU_TYPE)) {
					// PDU types are compared case-insensitively, and an XCP PDU keeps its real
					// signals plus one added XCP_signal.
					final ObjectFactory factory = new ObjectFactory();
					final SIGNALTYPE tgtSignal = factory.createSIGNALTYPE();
					tgtSignal.setSHORTNAME(Fibex310XMLParser.XCP_SIGNAL_NAME);
					signals.put(Fibex310XMLParser.XCP_SIGNAL_NAME, tgtSignal);
				}
			}
		}
		return signals;
	}

	/**
	 * Builds the data signal name from the PDU short name. ISO_Flash_12 ends in the numeric
	 * postfix 12 and gives ISO_signal_12. ISO_Flash_ has an empty postfix and ISO_FlashX gives
	 * FlashX; neither parses, so both keep ISO_signal. Names without the ISO_Flash prefix always
	 * keep the base name.
	 */
	private static String createDataSignalName(PDUTYPE pdu) {
		String name = Fibex310XMLParser.DATA_SIGNAL_NAME;
		
		String pduName = pdu.getSHORTNAME();
		if (pduName.startsWith(Fibex310XMLParser.ISO_FLASH_NAME)){
			int index = pduName.lastIndexOf("_");
			if (index >= 0) {
				try {
					String postfix = pduName.substring(index + 1);
					// The parse only checks the postfix; the text is appended unchanged, so 007
					// stays 007 and -1 gives ISO_signal_-1.
					Integer.parseInt(postfix);
					
					name = name + "_" + postfix;
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					//just don't append the postfix
				}
			}
		}
		
		return name;
	}

	/**
	 * Recursively collects sub pdu's:
	 *  MULTIPLEXER-TYPE points to PDU-TYPES (SWITCHEDPDUINSTANCES|STATICPDUINSTANCE).
	 *  These in turn have either SIGNALTYPES, which are handled via getSignals or 
	 * MULTIPLEXER-TYPES which indicate sub PDU's for further multiplexing
	 * Thus we need to visit all sub PDU to get the flat hierarchy
	 * @param foundSubPDUs
	 * 		the collection, where new PDU's are stored
	 * @param pdu
	 * 		the PDU we inspect
	 */
	private void collectSubPDUs(final Set<PDUTYPE> foundSubPDUs, final PDUTYPE pdu) {
		// A PDU enters foundNewSub only while it is absent from foundSubPDUs, and it is added
		// there before any recursion, so each sub-PDU is expanded at most once and reference
		// cycles end.
		if (pdu.getMULTIPLEXER() == null) {
			return;
		}
		final Set<PDUTYPE> foundNewSub =new HashSet<>();
		for (MULTIPLEXERTYPE multiplexertype : pdu.getMULTIPLEXER()) {
			MULTIPLEXERTYPE.DYNAMICPART  dynamicpart = multiplexertype.getDYNAMICPART();
			
			collectSubPDUsDynamicPart(dynamicpart, foundSubPDUs, foundNewSub);
			
			MULTIPLEXERTYPE.STATICPART  staticpart = multiplexertype.getSTATICPART();
			
			collectSubPDUsStaticPart(staticpart, foundSubPDUs, foundNewSub);
		}
		
		// Adding the whole level before descending is what prevents sibling branches from
		// expanding the same PDU again.
		foundSubPDUs.addAll(foundNewSub);
		for (PDUTYPE sub : foundNewSub) {
			collectSubPDUs(foundSubPDUs, sub);
		}
	}


	private static void collectSubPDUsDynamicPart(final MULTIPLEXERTYPE.DYNAMICPART dynamicpart, final Set<PDUTYPE> foundSubPDUs, final Set<PDUTYPE> foundNewSub) {
		// A missing dynamic part or switched instance list adds nothing; instances with a null
		// reference or an unresolved target are skipped.
		if (dynamicpart == null || dynamicpart.getSWITCHEDPDUINSTANCES() == null) {
			return;
		}
		final MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES  switchedpduinstances = dynamicpart.getSWITCHEDPDUINSTANCES();
		for (MULTIPLEXERTYPE.DYNAMICPART.SWITCHEDPDUINSTANCES.SWITCHEDPDUINSTANCE  switchedpduinstance : switchedpduinstances.getSWITCHEDPDUINSTANCE()) {
			PDUREF pduref = switchedpduinstance.getPDUREF();
			if (pduref == null) {
				continue;
			}
			PDUTYPE pduType = (PDUTYPE) pduref.getIDREF();
			if (pduType != null) {
				if (!foundSubPDUs.contains(pduType)) {
					foundNewSub.add(pduType);
				}
			}
		}
	}


	private static void collectSubPDUsStaticPart(final MULTIPLEXERTYPE.STATICPART staticpart, final Set<PDUTYPE> foundSubPDUs, final Set<PDUTYPE> foundNewSub) {
		// The static part holds a single PDU instance rather than a list, so at most one PDU is
		// added here.
		if (staticpart == null || staticpart.getSTATICPDUINSTANCE() == null) {
			return;
		}
		PDUREF pduref = staticpart.getSTATICPDUINSTANCE().getPDUREF();
		if (pduref == null) {
			return;
		}
		PDUTYPE pduType = (PDUTYPE) pduref.getIDREF();
		if (pduType != null) {
			if (!foundSubPDUs.contains(pduType)) {
				foundNewSub.add(pduType);
			}
		}
	}

	@Override
	public Map<String, String> getSignalAttributes(final String signalName, final Object signalNode) {
		final TreeMap<String, String> attributes = new TreeMap<>();

		// Objects that are neither a SIGNALTYPE nor a SWITCH yield an empty map; synthesized
		// signals fall back to an empty Comment.
		if (signalNode instanceof SIGNALTYPE) {
			final SIGNALTYPE signal = (SIGNALTYPE) signalNode;
			attributes.put("ID", signal.getSHORTNAME());
			try {
				final String descr = ((DESC) signal.getDESC().get(0)).getValue();
				attributes.put("Comment", descr);
			} catch (final Throwable t) {
				attributes.put("Comment", "");
			}
			try {
				// A missing default value or a failed read stores a null InitialValue, which a
				// TreeMap accepts as a value.
				attributes.put("InitialValue",
						signal.getDEFAULTVALUE() == null ? null : String.valueOf(signal.getDEFAULTVALUE().getValue()));
			} catch (Exception e) {
				// default value could not be read
				attributes.put("InitialValue", null);
			}
		} else if (signalNode instanceof MULTIPLEXERTYPE.SWITCH ) {
			final MULTIPLEXERTYPE.SWITCH signal = (MULTIPLEXERTYPE.SWITCH) signalNode;
			attributes.put("ID", signal.getSHORTNAME());
			try {
				final String descr = ((DESC) signal.getDESC().get(0)).getValue();
				attributes.put("Comment", descr);
			} catch (final Throwable t) {
				attributes.put("Comment", "");
			}
			// Switches never carry an initial value.
			attributes.put("InitialValue", null);
		}

		return attributes;
	}

	@Override
	public Map<String, String> getValueDescriptionsForSignal(final Object signalNode) {
		// Value descriptions are never supplied, so importValueDescriptions sets none for FIBEX
		// signals.
		final TreeMap<String, String> valueDescriptions = new TreeMap<>();
		return valueDescriptions;
	}
}
