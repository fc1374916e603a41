package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.common.bm.BMAutosar40XMLParser;
import de.vw.exam.shared.common.bm.ClusterMap;
import de.vw.exam.shared.common.bm.ParserLogger;
import de.vw.exam.shared.ws1.basetypes.BusType;

import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.autosar._40.AutosarUnmarshaller;
import org.autosar._40.ChannelName;
import org.autosar._40.Cluster;
import org.autosar._40.ClusterConditional;
import org.autosar._40.CommConnectors;
import org.autosar._40.Connector;
import org.autosar._40.DynamicPart;
import org.autosar._40.DynamicPartAlternative;
import org.autosar._40.EcuInstance;
import org.autosar._40.Frame;
import org.autosar._40.FrameTriggering;
import org.autosar._40.ISignal;
import org.autosar._40.ISignalIPdu;
import org.autosar._40.ISignalToIPduMapping;
import org.autosar._40.MultiplexedIPdu;
import org.autosar._40.NmPdu;
import org.autosar._40.Pdu;
import org.autosar._40.PduToFrameMapping;
import org.autosar._40.PduTriggering;
import org.autosar._40.PhysicalChannel;
import org.autosar._40.Reference;
import org.autosar._40.SecuredIPdu;
import org.autosar._40.StaticPart;
import org.autosar._40.SystemSignal;

/**
 * Parser to parse AUTOSAR 4.0 XML extracts into communication busses.
 *
 */
public class AutosarXml40Parser extends BMAutosar40XMLParser implements IAutosarXmlParser {

	/**
	 * Attribute key under which a dynamic-part selector code is stored on a signal. checkSignals
	 * reads the same key as a literal.
	 */
	private static final String MUX_CODE = "MUX_code";

	/**
	 * Name of the FlexRay channel attribute.
	 */
	private static final String CHANNEL_NAME = "ChannelName";

	/**
	 * Set with {@link BusType} identifier relevant signals will have an
	 * id-number as alias: {@link BusType#CAN} and {@link BusType#LIN} .
	 */
	private static final Set<BusType> ID_BUSTYPES = EnumSet.of(BusType.CAN, BusType.LIN);

	public AutosarXml40Parser(final File inputFile, final ParserLogger lParserLogger) {
		super(inputFile, lParserLogger);
	}

	public AutosarXml40Parser(final List<File> inputFiles, final ParserLogger lParserLogger) {
		super(inputFiles, lParserLogger);
	}

	public AutosarXml40Parser(final ZipInputStream stream, final ParserLogger lParserLogger) {
		super(stream, lParserLogger);
	}

	/**
	 * Creates the selected busses and merges them with the given merger if
	 * more than one extract was parsed.
	 */
	public Set<CommunicationBus> createBusses(final String vehicleProjectID, final Set<String> selectedBusnames,
			final ECUExtractMerger merger) {
		// A selected name can match clusters under several bus types, which then yields one bus
		// per type.
		final Set<CommunicationBus> busses = new HashSet<>();
		for (final String busName : selectedBusnames) {
			for (final BusType busType : bustypeClusters.keySet()) {
				final ClusterMap clusters = bustypeClusters.get(busType);
				createBus(vehicleProjectID, busses, busName, busType, clusters);
			}
		}

		// Second pass rebuilds every bus so that each node keeps only the first message of a given
		// name. checkMessages must run on the original node first, because the duplicates it
		// compares are dropped by createNode.
		final Set<CommunicationBus> newBusses = new HashSet<>();
		for (final CommunicationBus bus : busses) {
			final String project = bus.getVehicleProject();
			final String type = bus.getBusType();
			final String name = bus.getName();
			final CommunicationBus newBus = new CommunicationBus(project, type, name);
			for (final CommunicationBusNode node : bus.getCommunicationNodes()) {
				// Check signal parameter (MUX_code ,start_bit = id) by redundancy
				checkMessages(node);
				createNode(newBus, node);
			}
			newBusses.add(newBus);
		}

		// Merge created busses if there are more than one extract
		if (unmarshallers.size() <= 1) {
			// A single extract has nothing to merge with.
			return newBusses;
		} else {
			return merger.mergeBusData(newBusses);
		}
	}

	@Override
	public Set<CommunicationBus> createBusses(final String vehicleProjectID, final Set<String> selectedBusnames) {
		return createBusses(vehicleProjectID, selectedBusnames, new ECUExtractMerger());
	}

	/**
	 * Copies only ID and name of the node. For FlexRay the channel suffix is already part of the
	 * name at this point. Of several messages with the same name, only the first one is kept.
	 */
	private static void createNode(final CommunicationBus bus, final CommunicationBusNode node) {
		final CommunicationBusNode newNode = new CommunicationBusNode(node.getID(), node.getName());
		for (final CommunicationBusMessage message : node.getCommunicationBusMessages()) {
			boolean createMessage = true;
			for (final CommunicationBusMessage cleanMessage : newNode.getCommunicationBusMessages()) {
				if (message.getName().equals(cleanMessage.getName())) {
					createMessage = false;
					break;
				}
			}
			if (createMessage) {
				createMessageAndSignals(newNode, message);
			}
		}
		bus.addCommunicationNode(newNode);
	}

	/**
	 * Of several signals with the same name in one message, only the first one is kept.
	 */
	private static void createMessageAndSignals(final CommunicationBusNode node,
			final CommunicationBusMessage message) {
		final CommunicationBusMessage newMessage = new CommunicationBusMessage(message.getID(), message.getName());
		newMessage.setArUuid(message.getArUuid());
		for (final CommunicationBusSignal signal : message.getCommunicationBusSignals()) {
			boolean createSignal = true;
			for (final CommunicationBusSignal newSignal : newMessage.getCommunicationBusSignals()) {
				if (signal.getName().equals(newSignal.getName())) {
					createSignal = false;
					break;
				}
			}
			if (createSignal) {
				newMessage.addCommunicationSignal(signal);
			}
		}
		node.addCommunicationBusMessage(newMessage);
	}

	/**
	 * Every ordered pair of unequal messages with the same name is checked, so each pair is
	 * checked twice. A conflict aborts the whole import.
	 */
	private static void checkMessages(final CommunicationBusNode node) {
		for (final CommunicationBusMessage message1 : node.getCommunicationBusMessages()) {
			for (final CommunicationBusMessage message2 : node.getCommunicationBusMessages()) {
				final boolean isRedundandMessage = !message1.equals(message2);
				final boolean isSameName = message1.getName().equals(message2.getName());

				if (isRedundandMessage && isSameName) {
					checkSignals(message1, message2);
				}
			}
		}
	}

	/**
	 * Redundant messages must have the same signal count. A same-named signal may sit at a
	 * different ID (start bit on CAN/LIN) only if its MUX_code also matches. Example: signal "S"
	 * at bit 8 with code "1" and at bit 16 with code "2" throws, while at the same bit differing
	 * codes pass.
	 */
	private static void checkSignals(final CommunicationBusMessage message1, final CommunicationBusMessage message2) {
		final List<CommunicationBusSignal> signals1 = message1.getCommunicationBusSignals();
		final List<CommunicationBusSignal> signals2 = message2.getCommunicationBusSignals();
		if (signals1.size() != signals2.size()) {
			final String reason = "Signal count of redundant messages '" + message1.getName() + "' is different.";
			throw new ImportNotPossibleException(reason, null);
		}
		for (final CommunicationBusSignal signal1 : signals1) {
			for (final CommunicationBusSignal signal2 : signals2) {
				final boolean equalName = signal1.getName().equals(signal2.getName());
				final boolean unequalId = signal1.getID() != signal2.getID();
				final String muxCode1 = signal1.getAttributeValue("MUX_code");
				final String muxCode2 = signal2.getAttributeValue("MUX_code");
				final boolean unequalMuxCode = !muxCode1.equals(muxCode2);
				if (equalName && unequalId && unequalMuxCode) {
					final String reason = "MUX_code of redundant signals '" + signal1.getName() + "' is different.";
					throw new ImportNotPossibleException(reason, null);
				}
			}
		}
	}

	/**
	 * Creates a bus from every element of the ECUextracts and filters all
	 * defined collision domains by data bus types with the same name.
	 *
	 * @param vehicleProjectID The ID of the used vehicle project.
	 * @param busses The bus collection
	 * @param busName The busname filter
	 * @param busType The bustype filter
	 * @param clusters The collision domains
	 */
	private void createBus(final String vehicleProjectID, final Set<CommunicationBus> busses, final String busName,
			final BusType busType, final ClusterMap clusters) {
		// Every key of bustypeClusters is expected to map to a cluster map.
		if (clusters == null) {
			throw new ImportNotPossibleException("Should never be thrown.", null);
		}
		for (final List<Cluster> clusterList : clusters.getClusterGroups()) {
			for (final Cluster cluster : clusterList) {
				createBus(vehicleProjectID, busses, busName, busType, cluster);
			}
		}
	}

	/**
	 * Creates a bus by using the given collision domain.
	 *
	 * @param vehicleProjectID The ID of the used vehicle project.
	 * @param busses Bus collection
	 * @param busName The busname filter
	 * @param busType The bustype filter
	 * @param cluster The collision domain
	 */
	private void createBus(final String vehicleProjectID, final Set<CommunicationBus> busses, final String busName,
			final BusType busType, final Cluster cluster) {
		final String clusterName = cluster.getShortName();

		// Exact, case-sensitive match of the cluster short name against the selected bus name.
		if (busName.equals(clusterName)) {
			final CommunicationBus bus = new CommunicationBus(vehicleProjectID, busType.getName(), clusterName);

			for (final ClusterConditional clusterConditional : cluster.getClusterConditionals()) {
				createNode(bus, clusterConditional, busType);
			}

			// Runs after all nodes exist, because createNode stores the channel attribute that
			// decides the suffix.
			if (busType == BusType.FLEXRAY) {
				updateFlexrayNodeName(bus);
			}

			busses.add(bus);
		}
	}

	/**
	 * FlexRay: Attach suffix to node to discriminate channels.
	 *
	 * @param bus The considered flexray bus
	 */
	private static void updateFlexrayNodeName(final CommunicationBus bus) {
		for (final CommunicationBusNode node : bus.getCommunicationNodes()) {
			final String nodeName = node.getName();

			// A missing channel attribute counts as channel A. A value other than A or B leaves
			// the name unchanged. Example: "FR_1" on CHANNEL_B becomes "FR_1_Kanal B".
			final String channelName = (String) node.getAttributes().get(CHANNEL_NAME);
			if (channelName == null) {
				node.setName(nodeName + "_" + "Kanal A");
			} else {
				if (channelName.equals(ChannelName.CHANNEL_A.name())) {
					node.setName(nodeName + "_" + "Kanal A");
				} else if (channelName.equals(ChannelName.CHANNEL_B.name())) {
					node.setName(nodeName + "_" + "Kanal B");
				}
			}
		}
	}

	/**
	 * Creates a node and its messages for every data bus using the relevant.
	 * {@link PhysicalChannel}. The search is using all
	 * {@code ECUInstance}s.
	 *
	 * @param bus The bus related to the node
	 * @param clusterConditional The cluster conditional holding the physical channels
	 * @param busType The bustype of the node
	 */
	private void createNode(final CommunicationBus bus, final ClusterConditional clusterConditional,
			final BusType busType) {
		for (final PhysicalChannel physicalChannel : clusterConditional.getPhysicalChannels()) {
			final CommConnectors commConnectors = physicalChannel.getCommConnectors();

			// Channels without communication connectors produce no node.
			if (commConnectors != null) {
				final CommunicationBusNode node = new CommunicationBusNode(null, physicalChannel.getShortName());

				final ChannelName channelName = physicalChannel.getChannelName();
				if (channelName != null) {
					node.setAttributeValue(CHANNEL_NAME, channelName.name());
				}

				// Each connector owned by an ECU instance adds all messages of the channel again.
				// These repeats are what the deduplication in createBusses removes.
				for (final Reference<Connector> connectorRef : commConnectors.getCommunicationConnectorRefs()) {
					final Connector connector = connectorRef.getInstance();
					fillNode(physicalChannel, node, connector, busType);
				}

				bus.addCommunicationNode(node);
			}
		}
	}

	/**
	 * Creates a node (and related messages and signals) if there exists a
	 * connector and an ECU instance using this connector.
	 *
	 * @param physicalChannel
	 * @param node
	 * @param connector
	 * @param busType
	 */
	private void fillNode(final PhysicalChannel physicalChannel, final CommunicationBusNode node,
			final Connector connector, final BusType busType) {
		// Every extract is searched, and a connector found in several ECU instances fills the node
		// once per instance.
		for (final AutosarUnmarshaller unmarshaller : unmarshallers) {
			for (final EcuInstance ecuInstance : unmarshaller.getEcuInstances()) {
				if (ecuInstance.getConnectors().contains(connector)) {
					fillNode(physicalChannel, node, busType);
				}
			}
		}
	}

	/**
	 * Creates a node (and related messages and signals) for a given
	 * {@link BusType}.
	 *
	 * @param physicalChannel The considered physical channel
	 * @param node The node receiving the messages
	 * @param busType The bustype of the bus
	 */
	private static void fillNode(final PhysicalChannel physicalChannel, final CommunicationBusNode node,
			final BusType busType) {
		// Bus types other than CAN, LIN, FlexRay and Ethernet add no messages.
		if (EnumSet.of(BusType.CAN, BusType.LIN, BusType.FLEXRAY).contains(busType)) {
			for (final FrameTriggering frameTriggering : physicalChannel.getFrameTriggerings()) {
				createMessages(node, frameTriggering, busType);
			}
		} else if (EnumSet.of(BusType.ETHERNET).contains(busType)) {
			for (final PduTriggering pduTriggering : physicalChannel.getPduTriggerings()) {
				if (pduTriggering.getIPduRef() != null) {
					final Pdu pdu = pduTriggering.getIPduRef().getInstance();
					if (pdu != null) {
						// Ethernet passes no frame triggering. This is safe only because Ethernet
						// is not in ID_BUSTYPES, so createMessage never reads the identifier.
						createMessage(node, pdu, null, busType);
					}
				}
			}
		}
	}

	/**
	 * Creates (relevant) messages and their signals from a given
	 * {@link FrameTriggering}.
	 *
	 * @param node
	 * @param frameTriggering
	 * @param busType
	 */
	private static void createMessages(final CommunicationBusNode node, final FrameTriggering frameTriggering,
			final BusType busType) {
		final Frame frame = frameTriggering.getFrameRef().getInstance();

		if (frame == null) {
			return;
		}

		for (final PduToFrameMapping pduToFrameMapping : frame.getPduToFrameMappings()) {
			final Pdu pdu = resolvePduRef(pduToFrameMapping);
			if (pdu != null) {
				createMessage(node, pdu, frameTriggering, busType);
			}
		}
	}

	/**
	 * A secured PDU is replaced by its payload PDU, reached through the payload triggering. If any
	 * link on that path is missing, the secured PDU itself is returned.
	 */
	private static Pdu resolvePduRef(final PduToFrameMapping mapping) {
		final Pdu pdu = mapping.getPduRef().getInstance();

		if ((pdu instanceof SecuredIPdu)) {
			final SecuredIPdu secured = (SecuredIPdu) pdu;
			final Reference<PduTriggering> payloaddRef = secured.getPayLoadRef();

			if (payloaddRef == null) {
				return pdu;
			}

			final PduTriggering pduTriggering = payloaddRef.getInstance();
			if (pduTriggering == null) {
				return pdu;
			}

			final Reference<Pdu> pduRef = pduTriggering.getIPduRef();
			if (pduRef == null) {
				return pdu;
			}

			return pduRef.getInstance();
		} else {
			return pdu;
		}
	}

	/**
	 * Adds a single message and its relevant signals to the given node.
	 *
	 * @param node The node which will receive the message
	 * @param pdu The PDU from which the message will be extracted
	 * @param frameTriggering The frame from which the message will be extracted
	 * @param busType The bustype of the node
	 */
	private static void createMessage(final CommunicationBusNode node, final Pdu pdu,
			final FrameTriggering frameTriggering, final BusType busType) {
		// Keeps the part before the first "_XIX_". Example: "Msg_1_XIX_A" becomes "Msg_1". A name
		// without the marker is kept whole.
		final String messageName = pdu.getShortName().split("_XIX_")[0];

		CommunicationBusMessage msg;
		// CAN/LIN messages are keyed by the frame identifier and take the frame triggering UUID.
		// Other bus types use the name as ID and take the PDU UUID.
		if (ID_BUSTYPES.contains(busType)) {
			final String messageId = frameTriggering.getIdentifier();

			if (messageId == null) {
				final String reason = "Identifier in FrameTriggering '" + frameTriggering.getShortName()
						+ "' not defined.";
				throw new ImportNotPossibleException(reason, null);
			}

			msg = new CommunicationBusMessage(messageId, messageName);
			msg.setArUuid(frameTriggering.getUuid());
		} else {
			msg = new CommunicationBusMessage(messageName, messageName);
			msg.setArUuid(pdu.getUuid());
		}

		// PDU types other than these three produce a message without signals.
		if ((pdu instanceof ISignalIPdu) || (pdu instanceof NmPdu)) {
			createSignals(pdu.getISignalToIPduMappings(), null, msg, busType, null);
		} else if (pdu instanceof MultiplexedIPdu) {
			final MultiplexedIPdu muxIPdu = (MultiplexedIPdu) pdu;

			final List<StaticPart> staticParts = muxIPdu.getStaticParts();
			for (final StaticPart part : staticParts) {
				// Static-part signals carry no selector code.
				createSignals(part.getIPduRef().getInstance().getISignalToIPduMappings(), null, msg, busType, null);
			}

			final List<DynamicPart> dynamicParts = muxIPdu.getDynamicParts();
			for (final DynamicPart dynamicPart : dynamicParts) {
				final List<DynamicPartAlternative> alternatives = dynamicPart.getDynamicPartAlternatives();
				for (final DynamicPartAlternative alternate : alternatives) {
					// Each alternative contributes its signals tagged with its selector code. The
					// selector field start position is passed on so the selector signal itself
					// stays untagged.
					createSignals(alternate.getIPduRef().getInstance().getISignalToIPduMappings(),
							alternate.getSelectorfieldcode(), msg, busType, muxIPdu.getSelectorFieldStartPosition());
				}
			}
		}

		node.addCommunicationBusMessage(msg);
	}

	/**
	 * Adds relevant signals to the given message. For {@link BusType#CAN} and
	 * LIN busses the start position is used as signal id, otherwise the
	 * signal name is stored as ID attribute.
	 *
	 * @param iSignalToIPduMappings The considered mappings to add the signals
	 * from
	 * @param muxCode The muxcode of the signal which is stored as signal
	 * attribute
	 * @param message The message to which the signals will be added
	 * @param busType The bustype is determining related signals
	 * @param muxBitPosition Start position of the selector field; signals at
	 * this position get no muxcode
	 */
	private static void createSignals(final List<ISignalToIPduMapping> iSignalToIPduMappings, final String muxCode,
			final CommunicationBusMessage message, final BusType busType, final String muxBitPosition) {
		for (final ISignalToIPduMapping iSignalToIPduMapping : iSignalToIPduMappings) {
			final Reference<ISignal> iSignalRef = iSignalToIPduMapping.getISignalRef();

			if (iSignalRef != null) {
				final ISignal iSignal = iSignalRef.getInstance();

				final SystemSignal systemSignal = iSignal.getSystemSignalRef().getInstance();
				final String signalName = systemSignal.getShortName();

				// -1 marks signals without a bit-position ID. These get their name as "ID"
				// attribute instead.
				int bitPosition = -1;

				if (ID_BUSTYPES.contains(busType)) {
					final String startPosition = iSignalToIPduMapping.getStartPosition();
					// A non-numeric start position throws NumberFormatException and aborts the
					// import.
					bitPosition = Integer.parseInt(startPosition);
				}

				final CommunicationBusSignal signal = new CommunicationBusSignal(bitPosition, signalName);
				signal.setArUuid(systemSignal.getUuid());

				if (bitPosition == -1) {
					signal.setAttributeValue("ID", signalName);
				}

				// Start positions are compared as strings.
				if (muxCode != null && !iSignalToIPduMapping.getStartPosition().equals(muxBitPosition)) {
					signal.setAttributeValue(MUX_CODE, muxCode);
				}
				message.addCommunicationSignal(signal);
			}
		}
	}
}
