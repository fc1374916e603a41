/*
 * Emits four Python assignments in order. The parent service's ID, major version and minor version
 * go to the iServiceId, iMajorVersion and iMinorVersion arguments, then the implementation's
 * configuration dictionary goes to dSerialData.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.exammodel.ImplInitProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Map;

public class PythonBodyGeneratorInfo extends PythonBodyGenerator {

	private ImplInitProto impl;

	protected PythonBodyGeneratorInfo(Map<String, String> args, Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
			OperationProto operationData) {
		super(args, attributes, operations, operationData);
		// Only the configuration is used from the implementation, supplying the dictionary
		// assigned last. Service ID and versions come from the parent class instead.
		this.impl = operationData.getImplementation();
	}

	@Override
	public String generatePythonBody() {
		StringBuilder sb = new StringBuilder();
		// Service ID
		assignVariable(sb, getArgRef("iServiceId"), operationData.getParentClass().getServiceId());
		// major Version
		assignVariable(sb, getArgRef("iMajorVersion"), operationData.getParentClass().getMajorVersion());
		// minor Version
		assignVariable(sb, getArgRef("iMinorVersion"), operationData.getParentClass().getMinorVersion());
		// config dict
		assignVariable(sb, getArgRef("dSerialData"), impl.getConfig().getConfigDictionary(), false);
		return sb.toString();
	}

}
