/*
 * Generates the Python body that collects event messages for the iEventID argument from each
 * transporter registered under that ID in dEventTransporters. The mode, wait or get, is chosen at
 * construction. In wait mode each transporter appends one call result to async_messages, a wait
 * call using fTimeout turns them into messages, and only the first is deserialized into dEvent. In
 * get mode each transporter's results extend messages, and every message is deserialized and
 * appended to lEvents.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.constants.Empty;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Map;

public class PythonBodyGeneratorWaitGet extends PythonBodyGenerator {

	private static final String SID_VAR = "serviceID";

	/**
	 * In wait mode, messages is assigned by the wait call rather than set to [] here.
	 */
	private static final String MSGS_VAR = "messages";

	private static final String ASYNC_MSGS_VAR = "async_messages";

	private static final String TRANS_VAR = "transporter";

	private static final String PROT_VAR = "protocol";

	private static final String GET_OUT = "messages";

	private static final String DESERIAL_VAR = "data";

	private static final String ERR_VAR = "emsg";

	private static final String LOOP_VAR = "message";

	/**
	 * Fixed for the generator's life, and both sections branch on it.
	 */
	private boolean isWait;

	protected PythonBodyGeneratorWaitGet(Map<String, String> args, Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
			OperationProto operationData, boolean isWait) {
		super(args, attributes, operations, operationData);
		this.isWait = isWait;
	}

	@Override
	public String generatePythonBody() {
		StringBuilder sb = new StringBuilder();
		// set service ID
		assignVariable(sb, SID_VAR, operationData.getParentClass().getServiceId());
		sb.append("\n");
		// set messages to empty list
		if (isWait) {
			assignVariable(sb, ASYNC_MSGS_VAR, "[]", false);
		} else {
			assignVariable(sb, MSGS_VAR, "[]", false);
		}
		// loop on events
		String evidRef = getArgRef("iEventID");
		// Loops over the (transporter, protocol) tuples that the subscribe and method bodies store
		// for this event ID.
		sb.append("for ").append(TRANS_VAR).append(", ").append(PROT_VAR).append(" in ");
		accessDictValueByKey(sb, getElementRef("dEventTransporters"), evidRef);
		sb.append(":");
		sb.append("\n");
		generateEventRetrievalSection(sb, evidRef);
		// The blank line closes the loop block, so deserialization runs once after every
		// transporter has been read.
		sb.append("\n");
		generateEventDeserializationSection(sb);
		return sb.toString();
	}

	private void generateEventRetrievalSection(StringBuilder sb, String eidArgRef) {
		String notiRef = getElementRef("2a393853-9898-455b-a835-6e4aab6b1a6b");
		// Only 'udp' is matched. Any other protocol, such as 'tcp', takes the else branch.
		sb.append("\t").append("if ").append(PROT_VAR).append(" == ").append("'udp'").append(":\n");
		sb.append("\t\t");
		if (isWait) {
			sb.append(ASYNC_MSGS_VAR).append(".append(");
			String oprefStr = getOpCallRef("1f9cc0ff-b897-4fd9-8968-8f8148688f1e");
			// The call is left open in the text so the ")" appended next closes append(...) or
			// extend(...).
			createOperationCall(sb, oprefStr, Empty.NO_STRING, new String[] { TRANS_VAR, SID_VAR, eidArgRef, "None", "None", notiRef, "None", "0" }, true);
		} else {
			// extend adds each item the call returns, so messages stays a flat list across
			// transporters.
			sb.append(MSGS_VAR).append(".extend(");
			String oprefStr = getOpCallRef("cbb5c1bc-8446-49c6-acf8-3b8b5ca4cc43");
			createOperationCall(sb, oprefStr, Empty.NO_STRING, new String[] { TRANS_VAR, SID_VAR, eidArgRef, "None", "None", notiRef }, true);
		}
		sb.append(")\n");
		sb.append("\telse:\n");
		sb.append("\t\t");
		if (isWait) {
			sb.append(ASYNC_MSGS_VAR).append(".append(");
			String oprefStr = getOpCallRef("7f341995-937c-442b-9a0a-a894f60ff4f2");
			createOperationCall(sb, oprefStr, Empty.NO_STRING, new String[] { TRANS_VAR, SID_VAR, eidArgRef, "None", "None", notiRef, "None", "0" }, true);
			sb.append(")\n");
		} else {
			sb.append(MSGS_VAR).append(".extend(");
			String oprefStr = getOpCallRef("cde309d0-f9f2-49da-b765-755dd45ff0d7");
			createOperationCall(sb, oprefStr, Empty.NO_STRING, new String[] { TRANS_VAR, SID_VAR, eidArgRef, "None", "None", notiRef }, true);
			sb.append(")\n");
			String messagesOpRefStr = getOpCallRef("a128463f-8ed6-4d2a-b930-e323cb53ffd3");
			// In get mode the TCP branch also emits a call that takes messages, with no output
			// assigned.
			createOperationCall(sb, messagesOpRefStr, Empty.NO_STRING, new String[] { MSGS_VAR });
		}
		sb.append("\n");
	}

	private void generateEventDeserializationSection(StringBuilder sb) {
		String deserialOpRef = getOpCallRef("32bf0511-f26a-4d11-b90c-909773841998");
		// Both modes deserialize with the same operation into data and emsg. For example, three
		// get-mode messages give three entries in lEvents, while wait mode uses only messages[0].
		String[] outVars = new String[] { DESERIAL_VAR, ERR_VAR };
		if (isWait) {
			// case wait or parse messages
			String opRefStr = getOpCallRef("e39c4929-95b6-473e-bc0e-49d306fbd9d2");
			createOperationCall(sb, opRefStr, new String[] { MSGS_VAR }, new String[] { ASYNC_MSGS_VAR, getArgRef("fTimeout") });
			// get first message
			createOperationCall(sb, deserialOpRef, outVars, new String[] { MSGS_VAR + "[0]" });
			// save to variable
			assignVariable(sb, getArgRef("dEvent"), DESERIAL_VAR, false);
		} else {
			// case almost wait and deserialize in one
			String listRef = getArgRef("lEvents");
			// set list to empty
			assignVariable(sb, listRef, "[]", false);
			// loop through messages
			sb.append("for ").append(LOOP_VAR).append(" in ").append(MSGS_VAR).append(":\n\t");
			// deserialize
			createOperationCall(sb, deserialOpRef, outVars, new String[] { LOOP_VAR });
			// append to list
			sb.append("\t").append(listRef).append(".append(").append(DESERIAL_VAR).append(")\n");
		}

	}

}
