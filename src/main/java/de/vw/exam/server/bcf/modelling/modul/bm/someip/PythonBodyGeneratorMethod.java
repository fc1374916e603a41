/*
 * Generates the Python body of a SOME/IP method call. generatePythonBody writes the settings,
 * packs the input arguments into a dict and serializes it into a message. It then sends the
 * message over UDP or TCP, either as fire-and-forget or as a call with a response, and for calls
 * with a response it deserializes the reply into the output arguments. When the implementation has
 * an event serial, the body also registers the transporter for that event in dEventTransporters.
 * Later sections read Python names set by earlier ones, so the section order is fixed.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Map;

public class PythonBodyGeneratorMethod extends PythonBodyGenerator {

	/**
	 * Method settings. Its fire-and-forget and UDP flags choose the message type, the send call
	 * and whether a response is read.
	 */
	private ImplMethodProto implementation;

	// ##########################################
	// Constants
	// ##########################################

	private static final String SID_VAR = "serviceID";

	/**
	 * Variable names in the generated Python. message, response, outputData and emsg carry data
	 * from serializing through sending to deserializing.
	 */
	private static final String MAJOR_VAR = "serviceMajor";

	private static final String MINOR_VAR = "serviceMinor";

	private static final String MID_VAR = "methodID";

	private static final String METHODFN_VAR = "methodFN";

	private static final String TIMEOUT_VAR = "timeout";

	private static final String INARG_VAR = "inputData";

	private static final String SERIAL_VAR = "message";

	private static final String RESP_VAR = "response";

	private static final String OUTARG_VAR = "outputData";

	private static final String ERR_VAR = "emsg";

	// ##########################################
	// Constructor
	// ##########################################

	protected PythonBodyGeneratorMethod(Map<String, String> args, Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
			OperationProto operationData) {
		super(args, attributes, operations, operationData);
		this.implementation = operationData.getImplementation();
	}

	// ##########################################
	// Main
	// ##########################################

	@Override
	public String generatePythonBody() {
		StringBuilder sb = new StringBuilder();
		// 1. some method specifics
		generateMethodSettingsSection(sb);
		sb.append("\n");
		// 2. get infos and serialize
		generateSerializeSection(sb);
		sb.append("\n");
		// 3. send and receive
		generateSendSection(sb);
		sb.append("\n");
		// 4. deserialize result
		if (!implementation.isFireForget()) {
			// Fire-and-forget sends assign no response, so there is nothing to deserialize.
			generateDeserializeSection(sb);
		}
		// 5. register event class to receive event
		if (implementation.getEventSerial() != null) {
			// On the synchronous path this registration comes last. The async branch of the
			// deserialize section emits its own copy before returning.
			generateEventClass2Section(sb);
		}
		return sb.toString();
	}

	private void generateMethodSettingsSection(StringBuilder sb) {
		// Service ID
		assignVariable(sb, SID_VAR, operationData.getParentClass().getServiceId());
		// major Version
		assignVariable(sb, MAJOR_VAR, operationData.getParentClass().getMajorVersion());
		// minor Version
		assignVariable(sb, MINOR_VAR, operationData.getParentClass().getMinorVersion());
		sb.append("\n");
		// get method parameters
		assignVariable(sb, MID_VAR, implementation.getMethodSerial().getMethodId());
		assignVariable(sb, METHODFN_VAR, implementation.getMethodSerial().getFullname(), true);
		sb.append("\n");
		// check for optional timeouts
		String ref = getElementRef("dAdditionalSettings");
		// timeout falls back to 10 when dAdditionalSettings lacks 'fTimeout'.
		assignVariableFromDictionaryWithDefault(sb, TIMEOUT_VAR, ref, "'fTimeout'", "10");
	}

	private void generateSerializeSection(StringBuilder sb) {
		// make python dict and assign it
		boolean isFirst = true;
		// For two input arguments this builds e.g. inputData = {'speed': <ref>, 'mode': <ref>},
		// keyed by base name. isFirst puts ", " before every entry but the first, and no inputs
		// give {}.
		sb.append(INARG_VAR).append(" = {");
		for (ArgumentProto arg : operationData.getArguments()) {
			// iAsync is left out because this body uses it only for the async check and, negated,
			// as the send call's last argument.
			if (arg.isInArg() && !"iAsync".equals(arg.getTypedName())) {
				if (!isFirst) {
					sb.append(", ");
				} else {
					isFirst = false;
				}
				sb.append("'").append(arg.getBaseName()).append("': ");
				// The value is the argument reference found by the Python-conformant typed name.
				sb.append(getArgRef(NameUtil.makePythonConformant(arg.getTypedName(), true)));
			}
		}
		sb.append("}\n");
		// make serialisationMessage
		String messageType = "";
		if (implementation.isFireForget()) {
			messageType = getElementRef("97e267fe-8e3c-479c-b4a2-4017fdfb0d52");
		} else {
			messageType = getElementRef("3c195752-3a58-4f42-931f-34782c68b406");
		}
		// Order: identity fields, then message type, then the input dict.
		String[] inArgs = new String[] { SID_VAR, MAJOR_VAR, MINOR_VAR, MID_VAR, METHODFN_VAR, messageType, INARG_VAR };
		String createMsgStr = getOpCallRef("dc6e1cc9-d9e5-4c7e-aaa8-11b782f040d8");
		createOperationCall(sb, createMsgStr, new String[] { SERIAL_VAR }, inArgs);
	}

	private void generateSendSection(StringBuilder sb) {
		// send transaction
		if (implementation.isFireForget()) {
			// fire and forget
			if (implementation.isUsesUDP()) {
				// send udp
				String udpFireForgetSTr = getOpCallRef("fd90d342-c130-4950-b18d-3dab005d5e8f");
				// UDP sends also pass the tUDPTarget tuple, while TCP sends pass only the
				// transporter and message.
				createOperationCall(sb, udpFireForgetSTr, new String[] {},
						new String[] { getElementRef("aUDPTransporter"), getElementRef("tUDPTarget"), SERIAL_VAR });
			} else {
				String tcpFireForgetStr = getOpCallRef("1384f25a-0b85-4a94-a84b-db430f9a6547");
				// send tcp
				createOperationCall(sb, tcpFireForgetStr, new String[] {}, new String[] { getElementRef("aTCPTransporter"), SERIAL_VAR });
			}
		} else {
			// method call
			if (implementation.isUsesUDP()) {
				// send udp
				String udpMethodCallStr = getOpCallRef("6d944f39-1494-44ad-940c-e04feee56648");
				// The last argument negates iAsync, so an async call passes False. The deserialize
				// section reads response only when iAsync is false.
				createOperationCall(sb, udpMethodCallStr, new String[] { RESP_VAR },
						new String[] { getElementRef("aUDPTransporter"), getElementRef("tUDPTarget"), SERIAL_VAR, TIMEOUT_VAR, "not " + getArgRef("iAsync") });
			} else {
				// send tcp
				String tcpMethodCall = getOpCallRef("6eb2321a-6945-4e44-a83f-a0fbc14359a2");
				createOperationCall(sb, tcpMethodCall, new String[] { RESP_VAR }, new String[] { getElementRef("aTCPTransporter"), SERIAL_VAR, TIMEOUT_VAR,
						"not " + getArgRef("iAsync") });
			}
		}

	}

	private void generateDeserializeSection(StringBuilder sb) {
		// in case of async, set variables and return
		sb.append("if ").append(getArgRef("iAsync")).append(":\n");
		// With iAsync set, every output argument, sErrorMessage included, becomes None. The body
		// then registers the event, if any, and returns before touching response.
		for (ArgumentProto arg : operationData.getArguments()) {
			if (!arg.isInArg()) {
				sb.append("\t");
				assignVariable(sb, getArgRef(NameUtil.makePythonConformant(arg.getTypedName(), true)), "None", false);
			}
		}
		if (implementation.getEventSerial() != null) {
			sb.append("\t");
			generateEventClass2Section(sb);
		}
		// Returning ends the generated body on the async path, so what follows runs only for
		// synchronous calls.
		sb.append("\treturn\n\n");

		// transform input serial data
		String dserialStr = getOpCallRef("32bf0511-f26a-4d11-b90c-909773841998");
		createOperationCall(sb, dserialStr, new String[] { OUTARG_VAR, ERR_VAR }, new String[] { RESP_VAR });
		sb.append("\n");
		// create method assignments
		for (ArgumentProto arg : operationData.getArguments()) {
			// Each output except sErrorMessage is read from outputData by base name, defaulting to
			// None if the key is missing. sErrorMessage takes emsg instead.
			if (!arg.isInArg() && !"sErrorMessage".equals(arg.getTypedName())) {
				assignVariableFromDictionaryWithDefault(sb, getArgRef(NameUtil.makePythonConformant(arg.getTypedName(), true)), OUTARG_VAR,
						"'" + arg.getBaseName() + "'", "None");
			}
		}
		// write error
		assignVariable(sb, getArgRef("sErrorMessage"), ERR_VAR, false);
	}

	/**
	 * For event ID 5 over TCP this emits one line such as dEventTransporters[5] = [(<TCP
	 * transporter>, 'tcp')], inlining the ID as a literal and replacing any earlier list. Because
	 * it is one line, the single tab from the async branch indents it fully.
	 */
	private void generateEventClass2Section(StringBuilder sb) {
		// get eid
		int eid = implementation.getEventSerial().getEventId();
		// assign eid and tuple
		sb.append(getElementRef("dEventTransporters")).append("[").append(eid).append("] = [(");
		if (this.implementation.isUsesUDP()) {
			// udp
			sb.append(getElementRef("aUDPTransporter")).append(", ").append("'udp'").append(")]");
		} else {
			sb.append(getElementRef("aTCPTransporter")).append(", ").append("'tcp'").append(")]");
		}
		sb.append("\n");
	}

}
