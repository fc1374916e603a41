/*
 * Generates the Python body that sets up shared service elements from a service configuration
 * argument and loads the service's serialization config. createClassAttributeSection stores the
 * configuration and derives from it dAdditionalSettings, aSDClient, the UDP and TCP transporters,
 * the tSDTarget and tUDPTarget tuples and an empty dEventTransporters. The other generators in
 * this package read these elements through getElementRef. createSerializationConfigSection then
 * assigns the configuration dictionary and service identity to local names, loads a config from
 * them and hands it to a final call.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.exammodel.ImplInitProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Map;

public class PythonBodyGeneratorInit extends PythonBodyGenerator {

	// ####################################
	// Constants
	// ####################################

	private static final String VAR_SD_REMOTE_IP = "sdRemoteIP";

	/**
	 * Local names that receive address parts from the configuration before being joined into
	 * target tuples.
	 */
	private static final String VAR_SD_REMOTE_PORT = "sdRemotePort";

	private static final String VAR_UDP_REMOTE_IP = "udpRemoteIP";

	private static final String VAR_UDP_REMOTE_PORT = "udpRemotePort";

	private static final String SERIAL_DICT = "elemDict";

	private static final String SERVICE_FN = "serviceFn";

	private static final String SERVICE_ID = "serviceID";

	private static final String MAJOR = "majorVersion";

	private static final String MINOR = "minorVersion";

	/**
	 * config receives the loaded configuration, which the final call takes as its only argument.
	 */
	private static final String SERIAL_CONFIG = "config";

	// ####################################
	// Attributes
	// ####################################

	/** impl object **/
	private ImplInitProto impl;

	// ####################################
	// Constructor
	// ####################################
	protected PythonBodyGeneratorInit(Map<String, String> args, Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
			OperationProto operationData) {
		super(args, attributes, operations, operationData);
		this.impl = operationData.getImplementation();
	}

	// ####################################
	// Python Body Generation
	// ####################################
	@Override
	public String generatePythonBody() {
		// do common stuff and delegate
		StringBuilder sb = new StringBuilder();
		createClassAttributeSection(sb);
		createSerializationConfigSection(sb);
		return sb.toString();
	}

	private void createClassAttributeSection(StringBuilder sb) {
		// set this
		String argRefSvcConfig = getArgRef("aServiceConfiguration");
		// The argument is copied into the aServiceConfiguration element so the event body can read
		// it later without it being passed again.
		sb.append(getElementRef("aServiceConfiguration")).append(" = ");
		sb.append(argRefSvcConfig).append("\n");
		// get Additional settings
		String extractAddSettingsStr = getOpCallRef("9e0bb77c-023a-4ba8-8d00-7bd8d5969761");
		createOperationCall(sb, extractAddSettingsStr, new String[] { getElementRef("dAdditionalSettings") }, new String[] { argRefSvcConfig });
		// get client for this
		String asSDClientStr = getOpCallRef("4cebfe36-90e0-47e7-adc5-640f376abe5e");
		createOperationCall(sb, asSDClientStr, new String[] { getElementRef("aSDClient") }, new String[] { argRefSvcConfig });
		// get udp and tcp transporter from this
		String asTransporterStr = getOpCallRef("b5e42d1b-9b68-4f56-9d2a-820117515ec8");
		// The first two results are the UDP and TCP transporters, and *_ absorbs any further ones.
		createOperationCall(sb, asTransporterStr, new String[] { getElementRef("aUDPTransporter"), getElementRef("aTCPTransporter"), "*_" },
				new String[] { argRefSvcConfig });
		// getSD target and Adress info
		String sdTargetStr = getOpCallRef("7829d38f-b228-4edf-b435-47ef0604f3f2");
		// Three underscores skip the first results, so the fourth and fifth become the SD remote
		// IP and port.
		createOperationCall(sb, sdTargetStr, new String[] { "_", "_", "_", VAR_SD_REMOTE_IP, VAR_SD_REMOTE_PORT, "*_" }, new String[] { argRefSvcConfig });
		// get Transmission target
		String serverAddressStr = getOpCallRef("f9dfbad7-28cb-4308-8446-f3e7be6be99f");
		// Only two results are skipped here, so the third and fourth become the UDP remote IP and
		// port.
		createOperationCall(sb, serverAddressStr, new String[] { "_", "_", VAR_UDP_REMOTE_IP, VAR_UDP_REMOTE_PORT, "*_" }, new String[] { argRefSvcConfig });
		// assign remote ip and ports
		assignVariable(sb, getElementRef("tSDTarget"), VAR_SD_REMOTE_IP + ", " + VAR_SD_REMOTE_PORT, false);
		assignVariable(sb, getElementRef("tUDPTarget"), VAR_UDP_REMOTE_IP + ", " + VAR_UDP_REMOTE_PORT, false);
		// dictionary for events
		assignVariable(sb, getElementRef("dEventTransporters"), "{}", false);
	}

	private void createSerializationConfigSection(StringBuilder sb) {
		// get config from data
		sb.append("\n\n");
		assignVariable(sb, SERIAL_DICT, impl.getConfig().getConfigDictionary(), false);
		sb.append("\n\n");
		assignVariable(sb, SERVICE_FN, operationData.getParentClass().getServiceFullname(), true);
		assignVariable(sb, SERVICE_ID, operationData.getParentClass().getServiceId());
		assignVariable(sb, MAJOR, operationData.getParentClass().getMajorVersion());
		assignVariable(sb, MINOR, operationData.getParentClass().getMinorVersion());
		// load config method call
		String loadConfigStr = getOpCallRef("b2c6b060-e069-46d8-b95b-a8ec337e959c");
		// Inputs follow the order service full name, ID, major, minor, dictionary, and the call's
		// result is kept in config.
		createOperationCall(sb, loadConfigStr, new String[] { SERIAL_CONFIG },
				new String[] { SERVICE_FN, SERVICE_ID, MAJOR, MINOR, SERIAL_DICT });
		// do deserialisation
		String doSerialStr = getOpCallRef("389df27d-afab-465e-8d5e-d48aaf140083");
		createOperationCall(sb, doSerialStr, new String[] {}, new String[] { SERIAL_CONFIG });
	}

}
