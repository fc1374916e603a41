/*
 * Builds communication-bus models (buses, ECU nodes, transmitted messages and their signals) from
 * an AUTOSAR 3.2.2 system description, using lookup maps inherited from BMAutosar322XMLParser.
 * createBusses makes a bus for each selected CAN or LIN cluster name and fills it through fillBus.
 * fillBus then calls fillNode once per ECU. fillNode finds that ECU's connector for the bus and
 * collects the names of its outgoing frames. The first fillMessage matches each name to a frame
 * triggering on the connector's channel and gathers signal bit positions from the frame's PDUs.
 * The second fillMessage resolves the PDU's signals and attaches them with mux codes. A bus, node
 * or message is kept only if something below it was found.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.shared.common.bm.BMAutosar322XMLParser;
import de.vw.exam.shared.common.bm.ParserLogger;
import de.vw.exam.shared.ws1.basetypes.BusType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.autosar._3_2_2.CANCOMMUNICATIONCONNECTOR;
import org.autosar._3_2_2.CANFRAMETRIGGERING;
import org.autosar._3_2_2.COMMUNICATIONCONNECTOR;
import org.autosar._3_2_2.COMMUNICATIONDIRECTIONTYPE;
import org.autosar._3_2_2.DYNAMICPARTALTERNATIVE;
import org.autosar._3_2_2.ECUINSTANCE;
import org.autosar._3_2_2.FLEXRAYCOMMUNICATIONCONNECTOR;
import org.autosar._3_2_2.FRAME;
import org.autosar._3_2_2.FRAMEPORT;
import org.autosar._3_2_2.IPDUTRIGGERING;
import org.autosar._3_2_2.ISIGNAL;
import org.autosar._3_2_2.ISIGNALTOIPDUMAPPING;
import org.autosar._3_2_2.ISIGNALTRIGGERING;
import org.autosar._3_2_2.LINFRAMETRIGGERING;
import org.autosar._3_2_2.MULTIPLEXEDIPDU;
import org.autosar._3_2_2.NMPDU;
import org.autosar._3_2_2.PDUSUBTYPESENUM;
import org.autosar._3_2_2.PDUTOFRAMEMAPPING;
import org.autosar._3_2_2.PHYSICALCHANNEL;
import org.autosar._3_2_2.SIGNALIPDU;
import org.autosar._3_2_2.STATICPART;
import org.autosar._3_2_2.SYSTEMSIGNAL;

/**
 * Parses an AUTOSAR 3.2.2 .arxml source through its superclass and exposes the result as
 * CommunicationBus objects through IAutosarXmlParser.
 */
public class AutosarXml322Parser extends BMAutosar322XMLParser implements IAutosarXmlParser {

    /**
     * Short-name prefixes that link elements by naming convention: a frame triggering is
     * FT_<message>, a connector is CN_<bus>, and a frame port is FP_<message> optionally followed
     * by _<suffix>.
     */
    private static final String FRAME_TRIGGERING_PREFIX = "FT_";
    private static final String FRAME_PORT_PREFIX = "FP_";
    private static final String COMMUNICATION_CONNECTOR_PREFIX = "CN_";

    /**
     * Cuts the trailing suffix off frame port names, and separates the numeric mux-code suffix in
     * signal names inside reworkMUX.
     */
    private static final String SEPERATOR = "_";

    /**
     * @param inputFile The .arxml input file
     * @param logger The logger for the parser
     */
    public AutosarXml322Parser(File inputFile, ParserLogger logger) {
        // The logger passed here is the one fillMessage later uses to report unresolved signal
        // references.
        super(inputFile, logger);
    }

    /**
     * @param inputStream The .arxml input stream
     * @param logger The logger for the parser
     */
    public AutosarXml322Parser(InputStream inputStream, ParserLogger logger) {
        super(inputStream, logger);
    }

    /**
     * Returns one bus per selected name that is a known CAN or LIN cluster and that has at least
     * one node; an empty selection yields an empty set.
     */
    @Override
    public Set<CommunicationBus> createBusses(String vehicleProject, Set<String> selectedBusnames) {

        Set<CommunicationBus> busses = new HashSet<CommunicationBus>();
        for (String currentBusname : selectedBusnames) {

            // create new bus with type-check
            // Check if the busname is CAN or LIN
            BusType busType = null;
            // CAN clusters are checked first, so a name present in both maps becomes a CAN bus;
            // names in neither map are skipped without logging.
            if (canClusters.keySet().contains(currentBusname)) {
                busType = BusType.CAN;
            } else if (linClusters.keySet().contains(currentBusname)) {
                busType = BusType.LIN;
            } else {
                // Neither can nor lin, just continue with next clustername
                continue;
            }

            CommunicationBus bus = new CommunicationBus(vehicleProject, busType.getName(), currentBusname);
            // Buses without any transmitting ECU are dropped, so the returned set never contains
            // empty buses.
            if (fillBus(bus)) {
                busses.add(bus);
            }
        }
        return busses;
    }

    /**
     * Offers every ECU to the bus and returns true as soon as at least one ECU contributed a node
     * with messages.
     */
    private boolean fillBus(CommunicationBus bus) {

        boolean nodeWasAdded = false;
        String busname = bus.getName();
        for (ECUINSTANCE ecu : ecus) {

            // create new node, only added if it has messages on this bus
            CommunicationBusNode node = new CommunicationBusNode(null, ecu.getSHORTNAME());
            // The node is created up front but attached only if fillNode found at least one
            // message for it on this bus.
            if (fillNode(node, ecu, busname)) {

                bus.addCommunicationNode(node);
                nodeWasAdded = true;
            }
        }
        return nodeWasAdded;
    }

    /**
     * Adds to the node each frame this ECU transmits on the named bus, and returns whether any
     * message was added.
     */
    private boolean fillNode(CommunicationBusNode node, ECUINSTANCE ecu, String busname) {

        boolean messageWasAdded = false;
        Set<String> txMessages = new HashSet<String>();
        PHYSICALCHANNEL channel = null;

        // The connector is found by name convention: for bus "Body" the ECU's connector must be
        // named "CN_Body".
        String targetConnectorName = COMMUNICATION_CONNECTOR_PREFIX + busname;

        // Transmitting messages are inside datatypes of type CANCOMMUNICATIONCONNECTOR or COMMUNICATIONCONNECTOR
        for (Object connector : ecu.getCONNECTORS().getCANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS()) {

            if (connector instanceof CANCOMMUNICATIONCONNECTOR) {

                CANCOMMUNICATIONCONNECTOR canConnector = (CANCOMMUNICATIONCONNECTOR) connector;
                if (!targetConnectorName.equals(canConnector.getSHORTNAME())) {

                    continue;
                }

                txMessages.addAll(getTXMessages(canConnector.getECUCOMMPORTINSTANCES()));
                // The connector's channel reference is resolved to the physical channel whose
                // frame triggerings give message IDs and signals.
                channel = (PHYSICALCHANNEL) physicalChannels.get(canConnector.getCHANNELREF().getValue());
            } else if (connector instanceof COMMUNICATIONCONNECTOR) {

                COMMUNICATIONCONNECTOR linConnector = (COMMUNICATIONCONNECTOR) connector;
                if (!targetConnectorName.equals(linConnector.getSHORTNAME())) {

                    continue;
                }

                txMessages.addAll(getTXMessages(linConnector.getECUCOMMPORTINSTANCES()));
                channel = (PHYSICALCHANNEL) physicalChannels.get(linConnector.getCHANNELREF().getValue());
            } else {

                // Neither can nor lin, just continue with next connector
                continue;
            }

            // If this line is reached, an appropriate CommunicationConnector was found and not further searching for connectors is necessary
            break;
        }

        // If no connector matched, txMessages stays empty and this loop never runs, so a null
        // channel is never passed on.
        for (String txMessage : txMessages) {

            // create new message, only added if it is found on the channel
            CommunicationBusMessage message = new CommunicationBusMessage("0", txMessage);
            // The ID given to the constructor is replaced by the frame triggering's identifier
            // when fillMessage finds a match.
            if (fillMessage(message, channel)) {

                node.addCommunicationBusMessage(message);
                messageWasAdded = true;
            }
        }
        return messageWasAdded;
    }

    /**
     * Collects the names of frames the ECU sends: only FRAMEPORT entries with direction OUT count,
     * and IPDU or signal ports are ignored. The set removes duplicates.
     */
    private static Set<String> getTXMessages(FLEXRAYCOMMUNICATIONCONNECTOR.ECUCOMMPORTINSTANCES ports) {
        Set<String> messages = new HashSet<String>();

        for (Object port : ports.getFRAMEPORTSAndIPDUPORTSAndSIGNALPORTS()) {
            if (port instanceof FRAMEPORT) {
                FRAMEPORT framePort = (FRAMEPORT) port;
                if (COMMUNICATIONDIRECTIONTYPE.OUT.equals(framePort.getCOMMUNICATIONDIRECTION())) {

                    String messageName = framePort.getSHORTNAME();
                    messageName = messageName.replaceFirst(FRAME_PORT_PREFIX, "");
                    // Example: "FP_Motor_Tx" becomes "Motor_Tx" after removing "FP_", and the last
                    // "_" at index 5 cuts it to "Motor". A name with no underscore, or one whose
                    // only underscore is at index 0, is kept whole.
                    int suffixIndex = messageName.lastIndexOf(SEPERATOR);
                    if (suffixIndex > 0) {
                        messageName = messageName.substring(0, suffixIndex);
                    }
                    messages.add(messageName);
                }
            }
        }

        return messages;
    }

    /**
     * Searches the channel's frame triggerings for one named "FT_" plus the message name. On a
     * match it sets the message ID, builds a signal-name map from the frame's PDU mappings, and
     * attaches signals through the IPDU triggerings.
     */
    private boolean fillMessage(CommunicationBusMessage message, PHYSICALCHANNEL channel) {

        boolean messageFound = false;
        LINFRAMETRIGGERING.FRAMEREF frameRef = null;
        LINFRAMETRIGGERING.IPDUTRIGGERINGREFS iPduTriggeringRefs = null;

        // iterate over FRAMETRIGGERING, can be from type CANFRAMETRIGGERING or LINFRAMETRIGGERING
        for (Object frameTriggering : channel.getFRAMETRIGGERINGSS().getCANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS()) {
            if (frameTriggering instanceof CANFRAMETRIGGERING) {
                CANFRAMETRIGGERING canFrameTriggering = (CANFRAMETRIGGERING) frameTriggering;
                String messageName = canFrameTriggering.getSHORTNAME().replaceFirst(FRAME_TRIGGERING_PREFIX, "");
                // Only the first matching CAN or LIN triggering is used; FlexRay triggerings are
                // passed over.
                if (messageName != null && messageName.equals(message.getName())) {

                    // FRAME contains all Signals
                    message.setID(canFrameTriggering.getIDENTIFIER().toString());
                    frameRef = canFrameTriggering.getFRAMEREF();
                    iPduTriggeringRefs = canFrameTriggering.getIPDUTRIGGERINGREFS();

                    messageFound = true;
                    break;
                }
            } else if (frameTriggering instanceof LINFRAMETRIGGERING) {
                LINFRAMETRIGGERING linFrameTriggering = (LINFRAMETRIGGERING) frameTriggering;
                String messageName = linFrameTriggering.getSHORTNAME().replaceFirst(FRAME_TRIGGERING_PREFIX, "");
                if (messageName != null && messageName.equals(message.getName())) {

                    message.setID(linFrameTriggering.getIDENTIFIER().toString());
                    frameRef = linFrameTriggering.getFRAMEREF();
                    iPduTriggeringRefs = linFrameTriggering.getIPDUTRIGGERINGREFS();

                    messageFound = true;
                    break;
                }
            }
        }

        // Gets SIGNAL-TO-xxx-MAPPING
        Map<String, SignalInfo> signalName2Startposition = new HashMap<String, SignalInfo>();
        // Both references stay null when no triggering matched, so the message gets no signals and
        // false is returned.
        if (frameRef != null) {

            FRAME frame = (FRAME) frames.get(frameRef.getValue());
            signalName2Startposition.putAll(getSignalInfos(frame));
        }
        if (iPduTriggeringRefs != null) {

            // The map built above supplies each signal's bit position and mux code; it must be
            // complete before signals are resolved by name.
            fillMessage(message, iPduTriggeringRefs, signalName2Startposition);
        }
        return messageFound;
    }

    /**
     * Merges the signal info of every PDU mapped into the frame; if two PDUs map the same signal
     * name, the later one overwrites the earlier.
     */
    private Map<String, SignalInfo> getSignalInfos(FRAME frame) {
        Map<String, SignalInfo> signalName2SignalInfo = new HashMap<String, SignalInfo>();

        for (PDUTOFRAMEMAPPING pduToFrameMapping : frame.getPDUTOFRAMEMAPPINGS().getPDUTOFRAMEMAPPINGS()) {
            PDUTOFRAMEMAPPING.PDUREF pduref = pduToFrameMapping.getPDUREF();

            // PDUs mapped directly into the frame have no mux code
            signalName2SignalInfo.putAll(getSignalInfos(pduref.getDEST(), pduref.getValue(), -1));
        }

        return signalName2SignalInfo;
    }

    /**
     * Maps each signal-mapping short name in the referenced PDU to its start bit and the given mux
     * code. Multiplexed PDUs expand recursively into their static and dynamic signal PDUs.
     */
    private Map<String, SignalInfo> getSignalInfos(PDUSUBTYPESENUM type, String pduRef, int muxCode) {
        Map<String, SignalInfo> signalName2SignalInfo = new HashMap<String, SignalInfo>();

        // Handles ISIGNALTOPDUMAPPINGS of NM-PDU, SIGNAL-I-PDU or MULTIPLEXED-I-PDU
        switch (type) {
            case NM_PDU:
                NMPDU nmPdu = (NMPDU) nmPDUs.get(pduRef);

                for (ISIGNALTOIPDUMAPPING signalToPduMapping : nmPdu.getISIGNALTOIPDUMAPPINGS().getISIGNALTOIPDUMAPPINGS()) {

                    // The start position is converted to an int through its string form, so a
                    // value that is not a decimal integer throws NumberFormatException.
                    Integer startposition = new Integer(signalToPduMapping.getSTARTPOSITION().toString());
                    String signalName = signalToPduMapping.getSHORTNAME();
                    signalName2SignalInfo.put(signalName, new SignalInfo(startposition, muxCode));
                }
                break;
            case SIGNAL_I_PDU:
                SIGNALIPDU signalIPdu = (SIGNALIPDU) signalIPDUs.get(pduRef);

                for (ISIGNALTOIPDUMAPPING signalToPduMapping : signalIPdu.getSIGNALTOPDUMAPPINGS().getISIGNALTOIPDUMAPPINGS()) {

                    Integer startposition = new Integer(signalToPduMapping.getSTARTPOSITION().toString());
                    String signalName = signalToPduMapping.getSHORTNAME();
                    signalName2SignalInfo.put(signalName, new SignalInfo(startposition, muxCode));
                }
                break;
            case MULTIPLEXED_I_PDU:
                MULTIPLEXEDIPDU muxPdu = (MULTIPLEXEDIPDU) muxPDUs.get(pduRef);

                // A Mux-Code should not exist for static IPdu
                STATICPART.IPDUREF staticPduRef = muxPdu.getSTATICPART().getIPDUREF();
                // Signals of the static part are always present in the frame, so they get -1
                // rather than a selector code.
                signalName2SignalInfo.putAll(getSignalInfos(PDUSUBTYPESENUM.SIGNAL_I_PDU, staticPduRef.getValue(), -1));

                // Each dynamic alternative contributes its signals tagged with its selector field
                // code. For example, an alternative with code 3 gives all of its signals mux code
                // 3.
                for (DYNAMICPARTALTERNATIVE alternative : muxPdu.getDYNAMICPART().getDYNAMICPARTALTERNATIVES().getDYNAMICPARTALTERNATIVES()) {
                    // Mux-Code for dynamic Ipdu
                    int mux = new Integer(alternative.getSELECTORFIELDCODE().toString());
                    DYNAMICPARTALTERNATIVE.IPDUREF dynamicPduRef = alternative.getIPDUREF();
                    signalName2SignalInfo.putAll(getSignalInfos(PDUSUBTYPESENUM.SIGNAL_I_PDU, dynamicPduRef.getValue(), mux));
                }
                break;
            // Any other PDU type contributes no signals and yields an empty map.
            default:
                break;
        }
        return signalName2SignalInfo;
    }

    /**
     * Follows each IPDU triggering to its signal triggerings, then to the ISIGNAL and its
     * SYSTEM-SIGNAL. It then builds a bus signal from the SignalInfo stored under that system
     * signal's name.
     */
    private void fillMessage(CommunicationBusMessage message, LINFRAMETRIGGERING.IPDUTRIGGERINGREFS triggeringRefs,
                Map<String, SignalInfo> signalName2SignalInfo) {

        // Iterate PDUTriggerings from IPDUTRIGGERINGREFS
        for (LINFRAMETRIGGERING.IPDUTRIGGERINGREFS.IPDUTRIGGERINGREF pduTriggeringRef : triggeringRefs.getIPDUTRIGGERINGREVES()) {

            // A triggering that lacks signal references is skipped, so a PDU without signals adds
            // nothing.
            IPDUTRIGGERING iPduTriggering = (IPDUTRIGGERING) iPduTriggerings.get(pduTriggeringRef.getValue());

            // Get SIGNALTRIGGERINGREFS from PDUTriggering
            IPDUTRIGGERING.ISIGNALTRIGGERINGREFS iSignalTriggeringRefs = iPduTriggering.getISIGNALTRIGGERINGREFS();

            if (iSignalTriggeringRefs == null) {
                // PDU without signals
                continue;
            }

            // There may be more than one signal mapped to the same position.
            // Multiplexed and non-multiplexed signals are handled separately, so that
            // non-multiplexed signals at the same position get a mux code from their name suffix.
            Map<Integer, List<CommunicationBusSignal>> position2BusSignal = new HashMap<Integer, List<CommunicationBusSignal>>();

            // Iterate over signaltriggerings from SIGNALTRIGGERINGREFS
            for (IPDUTRIGGERING.ISIGNALTRIGGERINGREFS.ISIGNALTRIGGERINGREF signalTriggeringRef : iSignalTriggeringRefs.getISIGNALTRIGGERINGREVES()) {

                // Resolves signal triggering → ISIGNAL; only the SYSTEM-SIGNAL lookup below is
                // checked for null and logged.
                ISIGNALTRIGGERING iSignalTriggering = (ISIGNALTRIGGERING) iSignalTriggerings.get(signalTriggeringRef.getValue());
                ISIGNAL iSignal = (ISIGNAL) iSignals.get(iSignalTriggering.getSIGNALREF().getValue());

                String systemSignalReference = iSignal.getSYSTEMSIGNALREF().getValue();
                SYSTEMSIGNAL systemSignal = (SYSTEMSIGNAL) systemSignals.get(systemSignalReference);
                // A dangling system-signal reference is logged and the signal is skipped; the rest
                // of the PDU is still processed.
                if (systemSignal == null) {
                    logger.error("Cannot find SYSTEM-SIGNAL for Reference '" + systemSignalReference + "'");
                    continue;
                }

                String name = systemSignal.getSHORTNAME();
                // The lookup relies on the ISIGNAL-TO-I-PDU-MAPPING short name being equal to the
                // SYSTEM-SIGNAL short name; if they differ, the signal is logged and dropped.
                SignalInfo signalInfo = signalName2SignalInfo.get(name);
                if (signalInfo == null) {
                    logger.error("Cannot find ISIGNAL-TO-I-PDU-MAPPING for SYSTEM-SIGNAL '" + name + "'");
                    continue;
                }
                final int muxCode = signalInfo.getMuxCode();
                final int startposition = signalInfo.getBitPosition();

                // create new bus signal using the signal info found in signalToPduMappings
                CommunicationBusSignal busSignal = new CommunicationBusSignal(startposition, name);
                // Signals from a dynamic alternative carry their selector code directly. All
                // others go through reworkMUX, which may derive a code from their name when they
                // share a bit position.
                if (signalInfo.isMultiplexerSignal()) {
                    busSignal.setAttributeValue("MUX_code", String.valueOf(muxCode));
                } else {
                    reworkMUX(startposition, busSignal, position2BusSignal);
                }
                message.addCommunicationSignal(busSignal);
            }
        }
    }

    
    /**
     * Records the signal under its bit position, scoped to one IPDU triggering. When a second
     * signal arrives at a position, every signal there without a MUX_code takes one from a numeric
     * name suffix. Example: "Temp_1" at bit 8 is stored alone with no code. When "Temp_2" also
     * lands on bit 8, they get "1" and "2". A signal that stays alone at its position never gets a
     * code here.
     */
    private static void reworkMUX(final int position, final CommunicationBusSignal newSignal, final Map<Integer, List<CommunicationBusSignal>> position2existingSignals) {
        
        Integer pos = position;
        List<CommunicationBusSignal> existingSignals = position2existingSignals.get(pos);
        if (existingSignals == null) {
            
            existingSignals = new ArrayList<CommunicationBusSignal>();
            existingSignals.add(newSignal);
            position2existingSignals.put(pos, existingSignals);
        } else {
            
            existingSignals.add(newSignal);
            for (CommunicationBusSignal signal : existingSignals) {
                
                String muxCode = signal.getAttributeValue("MUX_code");
                // Signals already coded, whether directly or in an earlier collision, keep their
                // value.
                if (!muxCode.isEmpty()) {
                    
                    continue;
                }
                
                String signalName = signal.getName();
                int suffixIdx = signalName.lastIndexOf(SEPERATOR);
                // A suffix exists only if an underscore is present and is not the last character;
                // "Temp_" and "Temp" are left without a code.
                if (suffixIdx >= 0 && suffixIdx < signalName.length()-1) {
                    
                    String suffix = signalName.substring(suffixIdx+1);
                    try {
                        
                        Integer foundMuxCode = Integer.valueOf(suffix);
                        signal.setAttributeValue("MUX_code", foundMuxCode.toString());
                    } catch (NumberFormatException exception) {
                        
                        // Suffix is not numeric, so no mux code is set
                    }
                }
            }
        }
    }
    
    /**
     * Holds a signal's start bit within its PDU and its mux code. The value -1 means the signal is
     * not part of a dynamic multiplexed alternative.
     */
    private class SignalInfo {
        
        private final int bitPosition;
        
        /**
         * The mux code or -1
         */
        private final int muxCode;
        
        public SignalInfo(int bitPosition, int muxCode) {
            
            this.bitPosition = bitPosition;
            this.muxCode = muxCode;
        }

        public int getBitPosition() {
            return bitPosition;
        }

        public int getMuxCode() {
            return muxCode;
        }

        public boolean isMultiplexerSignal() {
            
            // Zero counts as a valid selector code, so only negative values mean non-multiplexed.
            return (muxCode >= 0);
        }
    }
}
