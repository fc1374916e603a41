/*
 * Builds and refreshes the implementation element of an operation. Besides the shared arguments,
 * stereotype and ordinal, it carries a generated Python body. PythonBodyGenerator builds the body
 * from three lookups: argument name to XML argument id, attribute name or constant key to element
 * id, and operation UUID to a pair of interface id and operation id. updateElement regenerates the
 * body and writes it only if the text differs, calling prepareModify at most once across the name,
 * argument and body steps.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceOperationHelper extends ServiceOpElementHelper<XmOperationPO> {

	/**
	 * Fixed pointer text; only the method or event id line below it varies between operations.
	 */
	private static final String DESC = "The description can be found in the associated interface-method.";

	/**
	 * getPythonBody reads each helper's element name and id, so their elements must already be set
	 * before this helper creates or updates its own.
	 */
	private List<ServiceClsAttributeHelper> attrHelpers;

	public ServiceOperationHelper(ServiceXmPOManager creator, OperationProto proto,
			List<ServiceClsAttributeHelper> attributes) {
		super(creator, proto, ElementKind.OPERATION_IMPLEMENTATION, XmOperationPO.class);
		this.attrHelpers = attributes;
	}

	@Override
	public void createNewElement(long parentId) {
		XmOperationPO opImplPO = creator.createOperation(getName(), parentId, getDescription());

		addArguments(opImplPO);
		addStereotype(opImplPO);
		addOrdinal(opImplPO);

		IFullNameFetcher fnf = creator.getFullNameFetcher(opImplPO);
		// getPythonBody reads argument ids from the PO, so it runs after addArguments has written
		// them.
		SOGetterSetter.setPythonBody(fnf, opImplPO, getPythonBody(opImplPO));

		setElement(opImplPO);
	}

	@Override
	public boolean updateElement() {
		XmOperationPO opImplPO = getElement();
		boolean updatedNameDesc = updateNameAndDescription(getName(), getDescription());
		boolean updatedArgs = updateArguments(updatedNameDesc, opImplPO.getArgumentListSerialized());

		IFullNameFetcher fnf = creator.getFullNameFetcher(opImplPO);
		String oldPb = SOGetterSetter.getPythonBody(fnf, opImplPO);
		String newPb = getPythonBody(opImplPO);
		// updateArguments has already run, so the regenerated body reflects the updated argument
		// list. It is compared as plain text.
		boolean updatePy = !oldPb.equals(newPb);

		if (updatePy) {
			// prepareModify is needed only if neither earlier step already prepared the element.
			if (!updatedNameDesc && !updatedArgs) {
				creator.prepareModify(opImplPO);
			}
			SOGetterSetter.setPythonBody(fnf, opImplPO, newPb);
		}

		return updatedNameDesc || updatedArgs || updatePy;
	}

	private String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(DESC).append("\n\n");

		if (proto.getImplementation() instanceof ImplMethodProto) {
			addMethodIdToDescription(sb, (ImplMethodProto) proto.getImplementation());
		} else if (proto.getImplementation() instanceof ImplSubscriptionProto) {
			addEventIdToDescription(sb, (ImplSubscriptionProto) proto.getImplementation());
		}
		RichTextConverter rc = new RichTextConverter();
		return rc.getRichText(sb.toString());
	}

	private String getPythonBody(XmOperationPO opImplPO) {
		Map<String, String> argMap = new HashMap<String, String>();

		IFullNameFetcher fnf = creator.getFullNameFetcher(opImplPO);
		OpOperationSO operationSO = SOGetterSetter.getOperationSO(fnf, opImplPO);
		for (OpArgumentSO argSO : operationSO.getArgs()) {
			// Keys are argument names; values are XML ids built from this element's id and the
			// argument.
			argMap.put(argSO.getName(), IdUtilSO.convertArgumentId2XML(opImplPO.getId().getElementId(), argSO));
		}

		Map<String, Long> attrLitMap = new HashMap<String, Long>();
		for (ServiceClsAttributeHelper aHelper : attrHelpers) {
			attrLitMap.put(aHelper.getElement().getName(), aHelper.getElementId());
		}
		// This map mixes attribute names with the UUID strings of three constants as keys, since
		// getIdsForUUIDConsts keys its result by UUID, as the base class getters show. A key
		// present in both keeps the constant's id.
		attrLitMap.putAll(creator.getIdsForUUIDConsts(
				"3c195752-3a58-4f42-931f-34782c68b406",
				"97e267fe-8e3c-479c-b4a2-4017fdfb0d52",
				"2a393853-9898-455b-a835-6e4aab6b1a6b"));

		Map<String, Pair<Long, Long>> opMap = generateOperationMap();
		PythonBodyGenerator generator = PythonBodyGenerator.createGenerator(argMap, attrLitMap, opMap, proto);

		String pythonCode = generator.generatePythonBody();

		return pythonCode;
	}

	/**
	 * Rebuilt on each getPythonBody call. Keys are operation UUIDs, and the first argument of each
	 * call below is the interface UUID.
	 */
	private Map<String, Pair<Long, Long>> generateOperationMap() {
		Map<String, Pair<Long, Long>> opMap = new HashMap<String, Pair<Long, Long>>();

		// each call maps the operations of one interface to (interface id, operation id)
		addInterfaceOpsToMap(opMap, "3f6cb33e-ccc8-4d2c-8515-29c85ade8c48", "32bf0511-f26a-4d11-b90c-909773841998",
				"dc6e1cc9-d9e5-4c7e-aaa8-11b782f040d8", "389df27d-afab-465e-8d5e-d48aaf140083");

		addInterfaceOpsToMap(opMap, "f8a1635c-a9ac-4be9-9436-f98cf758d56f", "6d944f39-1494-44ad-940c-e04feee56648",
				"fd90d342-c130-4950-b18d-3dab005d5e8f", "a4d9da0a-6969-498f-a00a-856a0f074e1f",
				"91fea32c-7877-49c4-87a2-018f8ae25046", "cbb5c1bc-8446-49c6-acf8-3b8b5ca4cc43",
				"1f9cc0ff-b897-4fd9-8968-8f8148688f1e", "58142389-cfc7-40a4-954f-98df5da1f6a6");

		addInterfaceOpsToMap(opMap, "8a1dcff4-f2ab-44e0-9107-67df29f0d525", "6eb2321a-6945-4e44-a83f-a0fbc14359a2",
				"1384f25a-0b85-4a94-a84b-db430f9a6547", "e599ce19-f3ff-4f94-973a-695450ee9996",
				"7f341995-937c-442b-9a0a-a894f60ff4f2", "cde309d0-f9f2-49da-b765-755dd45ff0d7");

		addInterfaceOpsToMap(opMap, "ad182cec-dfc1-4772-bd49-c5f4083ae01e", "e39c4929-95b6-473e-bc0e-49d306fbd9d2");

		addInterfaceOpsToMap(opMap, "6e4c4d32-766f-42a3-a721-a7ebf8031396", "a128463f-8ed6-4d2a-b930-e323cb53ffd3");

		addInterfaceOpsToMap(opMap, "ccf16c9f-16f9-4708-9c87-506343efc992", "c1f9e479-4fc3-4576-a0ec-89da7f8f9b81",
				"bfdea984-f24a-489d-af1c-390b02d0c5be", "350f83fc-b8de-45cc-8753-b6154a934f95");

		addInterfaceOpsToMap(opMap, "39b423e4-8eb1-4dfe-a4ff-af9bf988aad3", "b2c6b060-e069-46d8-b95b-a8ec337e959c");

		addInterfaceOpsToMap(opMap, "744a9006-d4d8-4a30-a966-d9f6b3f1ae10", "12e172a1-41a0-4401-a13c-e19c7acf9fb6",
				"4cebfe36-90e0-47e7-adc5-640f376abe5e", "b5e42d1b-9b68-4f56-9d2a-820117515ec8",
				"ef9f28c6-228e-43b3-82d0-84710367e5fe");

		addInterfaceOpsToMap(opMap, "d61ab51e-89d4-4f78-8b57-61c740b7587b", "9e0bb77c-023a-4ba8-8d00-7bd8d5969761",
				"7829d38f-b228-4edf-b435-47ef0604f3f2", "f9dfbad7-28cb-4308-8446-f3e7be6be99f",
				"1993100a-9ad4-4d93-8f33-4cc86857b1eb");

		addInterfaceOpsToMap(opMap, "4ffb48db-d5c4-41f7-952a-2a891631ea35", "ac481762-93f1-408a-9278-bc74ca5f45dc");
		return opMap;
	}

	/**
	 * The interface UUID is resolved once and paired with every operation id. If an operation UUID
	 * were listed under two interfaces, the later call would overwrite the earlier entry.
	 */
	private void addInterfaceOpsToMap(Map<String, Pair<Long, Long>> map, String ifaceUUID, String... opUUIDs) {
		Long serialCls = creator.getIdForUUIDConst(ifaceUUID);
		Map<String, Long> opIds = creator.getIdsForUUIDConsts(opUUIDs);

		for (Map.Entry<String, Long> e : opIds.entrySet()) {
			map.put(e.getKey(), new Pair<Long, Long>(serialCls, e.getValue()));
		}
	}

	@Override
	public Map<Long, RelationKind> getExpectedRelations() {
		// Operation implementations expect no relations to other elements.
		return Collections.EMPTY_MAP;
	}
}
