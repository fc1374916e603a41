/*
 * Generates the Python body of a SOME/IP event operation that subscribes or, when the
 * implementation is not a subscription, unsubscribes. generatePythonBody writes three sections
 * into one StringBuilder in a fixed order. The settings section assigns serviceID, serviceMajor,
 * eventGroupID and instanceID, plus timeout and ttl for subscriptions. Service discovery passes
 * those names to the subscribe or unsubscribe call, and the last section fills or clears the
 * dEventTransporters entry for the event. Later sections refer to Python names set by earlier
 * ones, so reordering them breaks the generated code.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Arrays;
import java.util.Map;

public class PythonBodyGeneratorEventSub extends PythonBodyGenerator {

	/**
	 * Subscription settings from the operation data. Its subscription and UDP flags decide every
	 * branch below, and its event serial supplies the event ID.
	 */
	private ImplSubscriptionProto implementation;

	// ##########################################
	// Constants
	// ##########################################

	private static final String SID_VAR = "serviceID";

	/**
	 * These constants are variable names in the generated Python, not values. A name assigned in
	 * one section is read by that name in a later one.
	 */
	private static final String VERSION_VAR = "serviceMajor";

	private static final String EID_VAR = "eventGroupID";

	private static final String TIMEOUT_VAR = "timeout";

	private static final String INSTID_VAR = "instanceID";

	private static final String TTL_VAR = "ttl";

	private static final String UDP_ADD_VAR = "client_udp_addr";

	private static final String TCP_ADD_VAR = "client_tcp_addr";

	private static final String TRANS_VAR = "transporter";

	private static final String TRANS_TYPE_VAR = "transporter_type";

	private static final String SUBSCR_VAR = "aSubscription";

	private static final String MC_ADD_VAR = "multicast_address";

	private static final String MC_TRANS_VAR = "multicast_transporter";

	private static final String IP_VAR = "ip";

	private static final String PORT_VAR = "port";

	// ####################################
	// Constructor
	// ####################################

	protected PythonBodyGeneratorEventSub(Map<String, String> args, Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
			OperationProto operationData) {
		super(args, attributes, operations, operationData);
		this.implementation = operationData.getImplementation();
	}

	// ####################################
	// Python Body Generation
	// ####################################

	@Override
	public String generatePythonBody() {
		StringBuilder sb = new StringBuilder();
		generateSettingsSection(sb);
		sb.append("\n");
		generateServiceDiscoverySection(sb);
		generateSaveClearSubscriptionSection(sb);
		return sb.toString();
	}

	private void generateSettingsSection(StringBuilder sb) {
		// class specific attributes
		assignVariable(sb, SID_VAR, this.operationData.getParentClass().getServiceId());
		assignVariable(sb, VERSION_VAR, this.operationData.getParentClass().getMajorVersion());
		sb.append("\n");
		assignVariable(sb, EID_VAR, this.implementation.getEventSerial().getEventId());
		sb.append("\n");
		// get instance ID
		String configRef = getElementRef("aServiceConfiguration");
		String getSIDStr = getOpCallRef("1993100a-9ad4-4d93-8f33-4cc86857b1eb");
		createOperationCall(sb, getSIDStr, new String[] { INSTID_VAR }, new String[] { configRef }, true);
		// The [1] continues the call just emitted, so instanceID takes the second element of the
		// call's result, not the whole result.
		sb.append("[1]\n");
		// When the configuration gives no instance ID, the generated code falls back to 0xFFFF.
		// The tab places that assignment inside the if block.
		sb.append("if ").append(INSTID_VAR).append(" is None:\n");
		sb.append("\t");
		assignVariable(sb, INSTID_VAR, "0xFFFF", false);
		// check if this is surely a subscription
		if (implementation.isSubscription()) {
			String addSettingsRef = getElementRef("dAdditionalSettings");
			// timeout and ttl come from dAdditionalSettings with defaults 10 and 0xFFFFFF. They
			// exist only for subscriptions, which is the only case whose discovery call reads
			// them.
			assignVariableFromDictionaryWithDefault(sb, TIMEOUT_VAR, addSettingsRef, "'fTimeout'", "10");
			assignVariableFromDictionaryWithDefault(sb, TTL_VAR, addSettingsRef, "'iTTL'", "0xFFFFFF");
		}
	}

	private void generateServiceDiscoverySection(StringBuilder sb) {
		// udp or tcp
		if (implementation.isUsesUDP()) {
			// udp
			String udpAddStr = getOpCallRef("a4d9da0a-6969-498f-a00a-856a0f074e1f");
			// In the UDP case the client UDP address comes from the UDP transporter and the TCP
			// address is None, so both address names exist for the discovery call. The TCP branch
			// mirrors this.
			createOperationCall(sb, udpAddStr, new String[] { UDP_ADD_VAR }, new String[] { getElementRef("aUDPTransporter") });
			assignVariable(sb, TCP_ADD_VAR, "None", false);
			assignVariable(sb, TRANS_VAR, getElementRef("aUDPTransporter"), false);
			assignVariable(sb, TRANS_TYPE_VAR, "'udp'", false);
		} else {
			String transporterRef = getElementRef("aTCPTransporter");
			assignVariable(sb, UDP_ADD_VAR, "None", false);
			String findIpStr = getOpCallRef("e599ce19-f3ff-4f94-973a-695450ee9996");
			createOperationCall(sb, findIpStr, new String[] { TCP_ADD_VAR }, new String[] { transporterRef });
			assignVariable(sb, TRANS_VAR, transporterRef, false);
			assignVariable(sb, TRANS_TYPE_VAR, "'tcp'", false);
		}
		sb.append("\n");
		// do sd
		if (implementation.isSubscription()) {
			// Positions follow the called operation's parameters: a literal 0 after eventGroupID,
			// then ttl, both addresses, timeout and a literal 1.
			String[] inArgs = new String[] { getElementRef("aSDClient"), getElementRef("tSDTarget"), SID_VAR, INSTID_VAR, VERSION_VAR, EID_VAR,
					"0", TTL_VAR, UDP_ADD_VAR, TCP_ADD_VAR, TIMEOUT_VAR, "1" };
			// sub
			String subSDStr = getOpCallRef("c1f9e479-4fc3-4576-a0ec-89da7f8f9b81");
			// The result goes to aSubscription because the multicast check in the last section
			// takes it as input.
			createOperationCall(sb, subSDStr, new String[] { SUBSCR_VAR }, inArgs);
		} else {
			// unsubscribe
			String[] inArgs = new String[] { getElementRef("aSDClient"), getElementRef("tSDTarget"), SID_VAR, INSTID_VAR, VERSION_VAR, EID_VAR, "0",
					UDP_ADD_VAR, TCP_ADD_VAR };
			String offerSDStr = getOpCallRef("bfdea984-f24a-489d-af1c-390b02d0c5be");
			createOperationCall(sb, offerSDStr, new String[] {}, inArgs);
		}
		sb.append("\n");

	}

	private void generateSaveClearSubscriptionSection(StringBuilder sb) {
		String eventTransAttrRef = getElementRef("dEventTransporters");
		if (implementation.isSubscription()) {
			// set to transporter
			accessDictValueByKey(sb, eventTransAttrRef, EID_VAR);
			// Replaces the event's entry with a one-element list holding the (transporter,
			// transporter_type) tuple, so subscribing again overwrites the entry rather than
			// adding to it.
			sb.append(" = [(").append(TRANS_VAR).append(", ").append(TRANS_TYPE_VAR).append(")]\n");
			// check for multicast
			String checkStr = getOpCallRef("ac481762-93f1-408a-9278-bc74ca5f45dc");
			createOperationCall(sb, checkStr, new String[] { MC_ADD_VAR }, new String[] { SUBSCR_VAR });
			// Only a non-None multicast address adds a second transporter.
			sb.append("if ").append(MC_ADD_VAR).append(" is not None:\n");
			sb.append("\t");
			// ip and port take the first two elements of multicast_address, and *_ absorbs any
			// further ones.
			assignVariable(sb, StringUtil.concat(Arrays.asList(IP_VAR, PORT_VAR, "*_")), MC_ADD_VAR, false);
			sb.append("\n");
			// set to multicast transporter
			sb.append("\t");
			String infoStr = getOpCallRef("ef9f28c6-228e-43b3-82d0-84710367e5fe");
			createOperationCall(sb, infoStr, new String[] { MC_TRANS_VAR }, new String[] { getElementRef("aServiceConfiguration"), IP_VAR, PORT_VAR });
			// append
			sb.append("\t");
			accessDictValueByKey(sb, eventTransAttrRef, EID_VAR);
			// The multicast transporter is appended as a UDP entry after the unicast one, leaving
			// two tuples for the event.
			sb.append(".append((").append(MC_TRANS_VAR).append(", ").append("'udp'").append("))\n");
		} else {
			// unsubscribe, clear the dictionary entry
			accessDictValueByKey(sb, eventTransAttrRef, EID_VAR);
			// Unsubscribing empties the list in place, and the event ID key stays in the
			// dictionary.
			sb.append(".clear()\n");
		}
	}

}
