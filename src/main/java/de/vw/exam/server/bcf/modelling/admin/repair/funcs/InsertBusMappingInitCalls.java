/*
 * Inserts a call of Bus_Setup_Base.initBusMapping in front of calls to implementations of
 * Platform.initMapping in the model's stored implementations. repairViaSql resolves four fixed
 * elements and finds the classes implementing Platform and their operations named like
 * initMapping. It then groups the implementations that refer to those operations by calling
 * element version. For each caller it sets calledIdsToLookFor and passes the version to
 * patchImplementation, and the four-argument override picks a Python, activity diagram or sequence
 * diagram patcher by implementation kind. Each patcher returns text that already references
 * initBusMapping unchanged, and adds relations to the inserted interface and operation when it
 * changes something.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.ad.ADActionNodeSO;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.ad.ADCommentNodeSO;
import de.vw.exam.server.data.design.so.ad.ADEdgeSO;
import de.vw.exam.server.data.design.so.ad.ADNodeSO;
import de.vw.exam.server.data.design.so.ad.ADRegionSO;
import de.vw.exam.server.data.design.so.ad.AdMeta;
import de.vw.exam.server.data.design.so.ad.devel.ADNodeSOTreeIterator;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.server.data.design.so.sd.devel.SDStepSOTreeIterator;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

public class InsertBusMappingInitCalls extends AbstractPatchImplFunction {
	/**
	 * Fixed element UUIDs this repair works on; repairViaSql looks up all four and returns the
	 * collected warnings without patching anything if warnNow reports any.
	 */
	private static final String UUID_INTERFACE_PLATFORM = "d56f2780-e9cf-42a5-9529-9eeab1fa7c2b";//Platform
	private static final String UUID_OP_INIT_MAPPING = "41ca9cc4-da69-4fc0-ba08-e7a000bb0246";//Platform.initMapping
	private static final String UUID_INTERFACE_TO_INSERT = "bc51b6c4-0380-4073-93ae-a3348c846006";//Bus_Setup_Base
	private static final String UUID_OP_TO_INSERT = "9f56ca74-6d45-46be-a996-aa328bd37497";//Bus_Setup_Base.initBusMapping

	/**
	 * Marker text written into every patch: the Python comment line, the activity diagram comment
	 * node and the step text of inserted sequence calls. getOrCreateCommentNode also uses it to
	 * find its own earlier comment node.
	 */
	private static final String COMMENT = "inserted by RepairModelFunction InsertBusMappingInitCalls";

	/**
	 * Callers whose element UUID is in this set are skipped with a warning instead of being
	 * patched.
	 */
	private static final Set<String> UUIDS_TO_IGNORE = CollectionUtil.newSet("ec12ab15-a7fc-4940-ac2e-a3aba45e1c12",
			"edce9afbe82d5023e040007f010052aa",
			"61b5e00a2b3b5d9ae04400144f6890f0",
			"556ef966-0f4c-4a63-b244-c5c9423e8f3d",
			"384000f7-9d74-4686-a97b-7b359ef9caac");

	/**
	 * Accepted indentation in front of a patched call: an optional newline
	 * followed by spaces only.
	 */
	private static final Pattern ACCEPTED_INDENT = Pattern.compile("^\n? *$");

	/**
	 * Filled during repairViaSql.
	 */
	private String interfaceToInsert = "";
	/**
	 * XML id of initBusMapping; the patchers compare call ids with it to detect an already patched
	 * implementation, and each inserted call uses it.
	 */
	private String operationToInsert = "";
	/**
	 * XML ids of the initMapping implementations called by the current caller; repairViaSql
	 * replaces it before each caller is patched, so the patchers always match against that
	 * caller's own targets.
	 */
	private Set<String> calledIdsToLookFor = CollectionUtil.newSet(0);

	/**
	 * Registers display names for the four fixed UUIDs.
	 */
	public InsertBusMappingInitCalls(EntityManager em, String modelId) {
		super(modelId, em);
		this.setName(UUID_INTERFACE_TO_INSERT, "Bus_Setup_Base");
		this.setName(UUID_OP_TO_INSERT, "Bus_Setup_Base.initBusMapping");
		this.setName(UUID_OP_INIT_MAPPING, "Platform.initMapping");
		this.setName(UUID_INTERFACE_PLATFORM, "Platform");
	}

	public String getFunctionName() {
		return "InsertBusMappingInitCalls";
	}

	@Override
	public void checkPreconditions() {
		checkHasConnection();
	}

	@Override
	public String repairViaSql() throws SQLException {
		// Each lookup records a warning when its element is absent, which is why the results are
		// used only after the warnNow check.
		XmElementPO interfacePOToInsert = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_TO_INSERT);
		XmElementPO operationPOToInsert = findElementByUUIDAndWarn("Operation", UUID_OP_TO_INSERT);
		XmElementPO opInitMapping = findElementByUUIDAndWarn("Operation", UUID_OP_INIT_MAPPING);
		XmElementPO ifPlatform = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_PLATFORM);

		String warnings = warnNow("Success (did nothing) with warnings");

		if (warnings != null) {
			return warnings;
		}

		// These XML id forms are what the patchers store in calls and lifelines and pass to
		// addRelationIfNotExists.
		interfaceToInsert = IdUtilPO.asXML(interfacePOToInsert);
		operationToInsert = IdUtilPO.asXML(operationPOToInsert);

		// All versions of initMapping must share one name, because the implementing operations are
		// found by that name; differing names abort the run with a failure.
		Collection<ElementVersion> opInitMappings = findVersions(IdUtilPO.asVAL(opInitMapping));
		String opInitMappingName = null;
		for (ElementVersion v : opInitMappings) {
			String name = v.getName();
			if (opInitMappingName != null && !opInitMappingName.equals(name)) {
				throw this.fail(null, "%s (%s) has two names: %s and %s", //$NON-NLS-1$
						"Platform.initMapping" , UUID_OP_INIT_MAPPING, name, opInitMappingName);
			}
			opInitMappingName = name;
		}
		// Still null here only when findVersions returned no versions at all.
		if (null == opInitMappingName) {
			return LOGGER.warn(LOGCODE,
					"%s %s (%s) not found. Did not do anything.", //$NON-NLS-1$
					"Operation", UUID_OP_INIT_MAPPING, "Platform.initMapping");
		}

		// Interface-implementation relations from Platform give the implementing classes; their
		// from-element ids are searched for children.
		Collection<IdRelation> relsToPlatformImplementations = findRelations(RelationKind.INTERFACE_IMPLEMENTATION,
				IdUtilPO.asVAL(ifPlatform));
		if (relsToPlatformImplementations.isEmpty()) {
			return LOGGER.warn(LOGCODE,
					"%s (%s) not implemented %s. Did not do anything.", //$NON-NLS-1$
					"Interface", "Platform", "by any Class");
		}

		// Every child named like initMapping, across all implementing classes, counts as an
		// implementation of Platform.initMapping.
		Collection<Long> initMappingImplIds = CollectionUtil.newSet(relsToPlatformImplementations.size());
		for (IdRelation r : relsToPlatformImplementations) {
			Collection<ElementVersion> children = getChildrenNamed(r.getFromElementId(), opInitMappingName);
			for (ElementVersion child : children) {
				Long id = child.getId().getElementId();
				initMappingImplIds.add(id);
				remember(id, child);
			}
		}
		if (initMappingImplIds.isEmpty()) {
			return LOGGER.warn(LOGCODE,
					"%s (%s) not implemented %s. Did not do anything.", //$NON-NLS-1$
					"Operation", "Platform.initMapping", "anywhere");
		}

		// Maps each calling element version to the element ids of the initMapping implementations
		// it refers to.
		Map<IdObjBranchVersion, Set<Long>> jobs = CollectionUtil.newMap(0);
		Collection<IdRelation> rels = findRelations(
				RelationKindUtil.IMPLEMENTATION_REFERS_ANY_BUT_PLACEHOLDER,
				initMappingImplIds);

		for (IdRelation rel : rels) {
			long toElementId = rel.getToElementId();
			// A relation whose source and target are the same element is skipped, so an
			// implementation is never recorded as calling itself.
			if (toElementId == rel.getFromElementId()) {
				continue;
			}
			Long to = Long.valueOf(toElementId);

			IdObjBranchVersion from = IdUtilPO.fromAsVersion(rel);
			// Callers referring to several implementations end up with one entry holding all their
			// target ids.
			CollectionUtil.getSet(jobs, from, 2).add(to);
		}

		if (jobs.isEmpty()) {
			return LOGGER.warn(LOGCODE,
					"%s is not called anywhere. Did not do anything.", //$NON-NLS-1$
					"Platform.initMapping");
		}

		// Counts the patched implementations reported by patchImplementation over all callers.
		int count = 0;
		for (Map.Entry<IdObjBranchVersion, Set<Long>> entry : jobs.entrySet()) {
			IdObjBranchVersion callingId = entry.getKey();
			// Converts this caller's target ids to the XML form in which calls appear inside
			// implementations.
			calledIdsToLookFor = IdUtil.poAsXMLSet0(entry.getValue());

			// requireNonNull throws if the base class has no remembered element or version for the
			// caller, ending the run.
			XmElementPO patchedE = Checks.requireNonNull(findRememberedElement(IdUtilPO.asPO(callingId), true));
			ElementVersion patchedV = Checks.requireNonNull(findRememberedVersions(callingId, true));

			if (UUIDS_TO_IGNORE.contains(patchedE.getUuid())) {
				LOGGER.warn(LOGCODE,
						"Skipping %s %s %s, as it is on the blacklist.", //$NON-NLS-1$
						patchedV.getElementKind(), patchedV.getName(), callingId);
				continue;
			}

			count += patchImplementation(patchedV);
		}

		return "Successfully patched " + count + " implementations";
	}

	@Override
	protected String patchImplementation(ElementVersion patchedV, ImplRow implRow, int implAs, String impl) throws SQLException {
		// Implementation kinds other than these three are returned unchanged.
		if (implAs == XmImplementedAsKind.SEQUENCE_DIAGRAM.getValue()) {
			return patchSequenceDiagram(implRow, patchedV, impl);
		}
		if (implAs == XmImplementedAsKind.PYTHON_BODY.getValue()) {
			return patchPythonBody(implRow, patchedV, impl);
		}
		if (implAs == XmImplementedAsKind.ACTIVITY_DIAGRAM.getValue()) {
			return patchActivityDiagram(implRow, patchedV, impl);
		}
		return impl;
	}

	/**
	 * Deserializes the diagram and returns impl untouched when the diagram is empty or already has
	 * an action calling initBusMapping, so repeated runs do not insert twice.
	 */
	private String patchActivityDiagram(ImplRow implRow, ElementVersion patchedV, String impl) throws SQLException {
		IdObjBranchVersion patchedVId = patchedV.getId();
		ADActivityDiagramSO dgmSO = (ADActivityDiagramSO) soConverter.deserializeSO(impl, implRow.getPOClass(), patchedVId.getElementId(),
				ADActivityDiagramSO.class);
		if (null == dgmSO) {
			LOGGER.warn(LOGCODE,
					"%s is empty: %s %s", //$NON-NLS-1$
					"ActivityDiagram", patchedV.getElementKind(), patchedVId);
			return impl;
		}

		ADNodeSOTreeIterator it = new ADNodeSOTreeIterator(dgmSO.getRoot());
		while (it.hasNext()) {
			ADNodeSO step = (ADNodeSO) it.next();
			if (!(step instanceof ADActionNodeSO)) {
				continue;
			}
			ADActionNodeSO action = (ADActionNodeSO) step;
			String calledId = action.getOperationId();
			if (operationToInsert.equals(calledId)) {
				LOGGER.warn(LOGCODE,
						"Already contains a reference to %s: %s %s", //$NON-NLS-1$
						"Bus_Setup_Base.initBusMapping", patchedV.getElementKind(), patchedVId);
				return impl;
			}
		}

		return patchActivityDiagramSO(dgmSO, implRow, impl, patchedV);
	}

	private String patchActivityDiagramSO(ADActivityDiagramSO dgmSO, ImplRow implRow, String impl, ElementVersion patchedV)
			throws SQLException {

		// Matching actions are collected first and changed only after the walk, so addAction never
		// alters the tree while the iterator traverses it.
		List<ADActionNodeSO> toModify = CollectionUtil.newList(0);
		ADNodeSOTreeIterator it = new ADNodeSOTreeIterator(dgmSO.getRoot());
		while (it.hasNext()) {
			ADNodeSO step = (ADNodeSO) it.next();
			if (!(step instanceof ADActionNodeSO)) {
				continue;
			}
			ADActionNodeSO action = (ADActionNodeSO) step;
			String calledId = action.getOperationId();
			if (!calledIdsToLookFor.contains(calledId)) {
				continue;
			}

			toModify.add(action);
		}

		for (ADActionNodeSO action : toModify) {
			addAction(dgmSO, action);
		}

		try {
			String newImpl = soConverter.doSerializeSO(dgmSO);

			RelationKind rel = implRow.getRelToFirst();
			IdObjBranchVersion patchedVId = patchedV.getId();

			// The serialized text is returned even when nothing matched; relations to the
			// interface and operation are added only when at least one action was inserted.
			if (!toModify.isEmpty()) {
				LOGGER.warn(LOGCODE,
						"%s patched: %s %s", //$NON-NLS-1$
						"ActivityDiagram", patchedV.getElementKind(), patchedVId);

				addRelationIfNotExists(patchedVId, rel, interfaceToInsert, maxBatchRel);
				addRelationIfNotExists(patchedVId, rel, operationToInsert, maxBatchRel);
			} else {
				LOGGER.warn(LOGCODE,
						"%s not patched: %s %s, did not find call of %s", //$NON-NLS-1$
						"ActivityDiagram", patchedV.getElementKind(), patchedVId, calledIdsToLookFor);
			}

			return newImpl;
		} catch (IOException e) {
			e.getClass();
			// ignore failure and return unpatched input
			return impl;
		}
	}

	/**
	 * Places a new initBusMapping action in front of action: it joins the same region, takes over
	 * the action's incoming flow and gets an edge leading into action.
	 */
	private void addAction(ADActivityDiagramSO dgmSO, ADActionNodeSO action) {
		ADActionNodeSO newAction = AdMeta.FACTORY.createADActionNodeSO();
		newAction.setLocalId(dgmSO.createNextLocalId());
		newAction.setClazzId(interfaceToInsert);
		newAction.setOperationId(operationToInsert);

		newAction.setHeight(-1);
		newAction.setWidth(-1);
		newAction.setX(action.getX());
		// The new node keeps the x position and sits 50 units above the original; for example an
		// action at y 300 gets a new node at y 250.
		newAction.setY(action.getY() - 50);
		newAction.setOrientation(action.getOrientation());

		newAction.setDocumentStepInReport(action.isDocumentStepInReport());
		newAction.setShowClassName(action.getShowClassName());
		newAction.setShowFullname(action.getShowFullname());

		// The action's container must be a region; the new node is added to that region's passage
		// nodes.
		ADRegionSO region = (ADRegionSO) Checks.requireNonNull(action.eContainer());
		region.getPassageNodes().add(newAction);

		// re-attach edges from action to newAction -- except from comment
		ADEdgeSO[] array = action.getInEdges().toArray(new ADEdgeSO[action.getInEdges().size()]);
		// Loops over a copy of the incoming edges, so redirecting them to newAction cannot disturb
		// the iteration.
		for (ADEdgeSO edge : array) {
			// Comment edges stay on the original action so its annotation is kept; only control
			// flow is moved.
			if (edge.getFromNode() instanceof ADCommentNodeSO) {
				continue;
			}
			edge.setToNode(newAction);
		}

		// add an edge from newAction -> act
		ADEdgeSO edge = AdMeta.FACTORY.createADEdgeSO();
		edge.setFromNode(newAction);
		edge.setToNode(action);
		edge.setLocalId(dgmSO.createNextLocalId());

		// add a comment
		ADCommentNodeSO commentSO = getOrCreateCommentNode(dgmSO);
		ADEdgeSO commentEdge = AdMeta.FACTORY.createADEdgeSO();
		commentEdge.setFromNode(commentSO);
		commentEdge.setToNode(newAction);
		commentEdge.setLocalId(dgmSO.createNextLocalId());
	}

	/**
	 * Reuses a comment whose text equals COMMENT, so every action inserted into one diagram, even
	 * over several runs, links to a single comment node, which is otherwise created at position
	 * 50, 50.
	 */
	private static ADCommentNodeSO getOrCreateCommentNode(ADActivityDiagramSO dgmSO) {
		for (ADCommentNodeSO commentSO : dgmSO.getComments()) {
			if (COMMENT.equals(commentSO.getText())) {
				return commentSO;
			}
		}

		ADCommentNodeSO commentSO = AdMeta.FACTORY.createADCommentNodeSO();
		commentSO.setLocalId(dgmSO.createNextLocalId());
		commentSO.setText(COMMENT);
		commentSO.setHeight(-1);
		commentSO.setWidth(-1);
		commentSO.setX(50);
		commentSO.setY(50);
		dgmSO.getComments().add(commentSO);
		return commentSO;
	}

	/**
	 * Inserts an initBusMapping call line before each matching call in Python text and returns
	 * impl unchanged when the body already references initBusMapping or no call qualifies.
	 */
	private String patchPythonBody(ImplRow implRow, ElementVersion patchedV, String impl)
			throws SQLException {

		IdObjBranchVersion patchedVId = patchedV.getId();

		// The loop below reads ids from odd positions, with the text between them at even
		// positions.
		List<String> split = TextWithLinksUtil.splitPythonCodeAtTypedIds(impl);
		int size = split.size();

		List<Integer> indexOfCalledIdToLookFor = CollectionUtil.newList(0);

		for (int i = 1; i < size; i += 2) {
			String calledId = split.get(i);
			if (operationToInsert.equals(calledId)) {
				LOGGER.warn(LOGCODE,
						"Already contains a reference to %s: %s %s", //$NON-NLS-1$
						"Bus_Setup_Base.initBusMapping", patchedV.getElementKind(), patchedV.getId());
				return impl;
			}
			if (calledIdsToLookFor.contains(calledId)) {
				// A match is kept only if positions i-3 and i+1 exist, because the patch reads the
				// text before the caller's interface id and the text after the operation id.
				if (3 <= i && i < size - 1) {
					indexOfCalledIdToLookFor.add(Integer.valueOf(i));
				}
			}
		}

		// Index of the last kept match; negative when none qualified.
		int j = indexOfCalledIdToLookFor.size() - 1;

		if (j < 0) {
			LOGGER.warn(LOGCODE,
					"%s not patched: %s %s, did not find call of %s", //$NON-NLS-1$
					"PythonBody", patchedV.getElementKind(), patchedVId, calledIdsToLookFor);
			return impl;
		}

		boolean modified = false;

		// iterate backwards, to ensure that indexOfCalledIdToLookFor is still valid
		for (; j >= 0; --j) {
			// For a call written as interface id, ".", operation id, "(...", positions i-2, i-1, i
			// and i+1 hold those parts, and i-3 holds the preceding text.
			int i = indexOfCalledIdToLookFor.get(j).intValue();
			String before = split.get(i - 3);
			String point = split.get(i - 1);
			String after = split.get(i + 1);

			// Skips ids that are not used as interface.operation(...) calls.
			if (!".".equals(point) || !after.startsWith("(")) {
				continue;
			}
			// The indent is the text after the last newline in before. For example, "x = 1\n    "
			// yields "\n    ". If before has no newline, "\n" followed by before is used.
			int index = before.lastIndexOf('\n');
			String indent = index < 0 ? "\n" + before : before.substring(index);
			// Only calls on a line of their own qualify, preceded by spaces only; code such as "y
			// = " before the call gives an indent that fails the pattern.
			if (!ACCEPTED_INDENT.matcher(indent).matches()) {
				continue;
			}
			modified = true;

			// With before "x = 1\n    " the text becomes "x = 1\n    # <COMMENT>\n    " followed
			// by the new interface id, ".", the operation id and "()\n    ", and the original
			// interface id follows at i+2.
			split.set(i - 3, before + "# " + COMMENT + indent);
			split.addAll(i - 2, Arrays.asList(interfaceToInsert, ".", operationToInsert, "()" + indent));
		}

		if (!modified) {
			LOGGER.warn(LOGCODE,
					"%s not patched: %s %s, did not find call of %s", //$NON-NLS-1$
					"PythonBody", patchedV.getElementKind(), patchedVId, calledIdsToLookFor);
			return impl;
		}

		LOGGER.warn(LOGCODE,
				"Python Body patched: %s %s", //$NON-NLS-1$
				patchedV.getElementKind(), patchedVId);

		RelationKind rel = implRow.getRelToFirst();
		addRelationIfNotExists(patchedVId, rel, interfaceToInsert, maxBatchRel);
		addRelationIfNotExists(patchedVId, rel, operationToInsert, maxBatchRel);

		// Relations to the inserted interface and operation are added before the split text is
		// joined back into one body.
		return TextWithLinksUtil.mergeSplittedPythonCode(split);
	}

	/**
	 * Deserializes the diagram and returns impl untouched when it is empty or already contains a
	 * call of initBusMapping, so repeated runs do not insert twice.
	 */
	private String patchSequenceDiagram(ImplRow implRow, ElementVersion patchedV, String impl)
			throws SQLException {
		IdObjBranchVersion patchedVId = patchedV.getId();
		SDSequenceDiagramSO dgmSO = (SDSequenceDiagramSO) soConverter.deserializeSO(impl, implRow.getPOClass(), patchedVId.getElementId(),
				SDSequenceDiagramSO.class);
		if (null == dgmSO) {
			LOGGER.warn(LOGCODE,
					"%s is empty: %s %s", //$NON-NLS-1$
					"SequenceDiagram", patchedV.getElementKind(), patchedVId);
			return impl;
		}

		SDStepSOTreeIterator it = new SDStepSOTreeIterator(dgmSO.getRootStep());
		while (it.hasNext()) {
			SDStepSO step = it.next();
			if (!(step instanceof SDOperationCallSO)) {
				continue;
			}
			SDOperationCallSO opCall = (SDOperationCallSO) step;
			String calledId = opCall.getOperation();
			if (operationToInsert.equals(calledId)) {
				LOGGER.warn(LOGCODE,
						"Already contains a reference to %s: %s %s", //$NON-NLS-1$
						"Bus_Setup_Base.initBusMapping", patchedV.getElementKind(), patchedVId);
				return impl;
			}
		}

		return patchSequenceDiagramSO(dgmSO, implRow, impl, patchedV);
	}

	private String patchSequenceDiagramSO(SDSequenceDiagramSO dgmSO, ImplRow implRow, String impl,
			ElementVersion patchedV) throws SQLException {
		// Reuses the lifeline of Bus_Setup_Base if one exists, and otherwise creates one at x
		// position 0 and records that it did.
		boolean addClass = false;
		SDLifelineSO lifelineSO = null;
		for (SDLifelineSO llSO : dgmSO.getLifelines()) {
			if (interfaceToInsert.equals(llSO.getClazz())) {
				lifelineSO = llSO;
				break;
			}
		}

		if (lifelineSO == null) {
			addClass = true;
			lifelineSO = SdMeta.FACTORY.createSDLifelineSO();
			lifelineSO.setXPos(0);
			lifelineSO.setClazz(interfaceToInsert);
			lifelineSO.setLocalId(dgmSO.createNextLocalId());
			dgmSO.getLifelines().add(lifelineSO);
		}

		// True only if at least one new call was inserted.
		boolean addOperation = addOpCalls(dgmSO, lifelineSO);

		RelationKind rel = implRow.getRelToFirst();
		IdObjBranchVersion patchedVId = patchedV.getId();
		try {

			// Serializes only when something was inserted; otherwise the original impl is returned
			// even if a lifeline was added to the deserialized diagram.
			if (addOperation) {
				String newImpl = soConverter.doSerializeSO(dgmSO);
				LOGGER.warn(LOGCODE,
						"%s patched: %s %s", //$NON-NLS-1$
						"SequenceDiagram", patchedV.getElementKind(), patchedVId);
				// The interface relation is added only for a newly created lifeline, while the
				// operation relation is always added after a patch.
				if (addClass) {
					addRelationIfNotExists(patchedVId, rel, interfaceToInsert, maxBatchRel);
				}
				addRelationIfNotExists(patchedVId, rel, operationToInsert, maxBatchRel);

				return newImpl;
			} else {
				LOGGER.warn(LOGCODE,
						"%s not patched: %s %s, did not find call of %s", //$NON-NLS-1$
						"SequenceDiagram", patchedV.getElementKind(), patchedVId, calledIdsToLookFor);
			}
		} catch (IOException e) {
			e.getClass();
			// ignore failure and return unpatched input
		}
		return impl;
	}

	/**
	 * Collects every call of a looked-for operation before inserting, so the step tree is not
	 * changed during iteration, then tries to insert before each.
	 */
	private boolean addOpCalls(SDSequenceDiagramSO dgmSO, SDLifelineSO lifelineSO) {

		List<SDOperationCallSO> toModify = CollectionUtil.newList(0);
		SDStepSOTreeIterator it = new SDStepSOTreeIterator(dgmSO.getRootStep());
		while (it.hasNext()) {
			SDStepSO step = it.next();
			if (!(step instanceof SDOperationCallSO)) {
				continue;
			}
			SDOperationCallSO opCall = (SDOperationCallSO) step;
			String calledId = opCall.getOperation();
			if (!calledIdsToLookFor.contains(calledId)) {
				continue;
			}

			toModify.add(opCall);
		}

		boolean addOperation = false;
		for (SDOperationCallSO opCall : toModify) {
			if (addOpCall(dgmSO, opCall, lifelineSO)) {
				addOperation = true;
			}
		}

		return addOperation;
	}

	/**
	 * Inserts a new initBusMapping call right before opCall in its container's step list,
	 * targeting lifelineSO.
	 */
	private boolean addOpCall(SDSequenceDiagramSO dgmSO, SDOperationCallSO opCall, SDLifelineSO lifelineSO) {
		SDContainerStepSO container = (SDContainerStepSO) opCall.eContainer();
		// A call without a container cannot get a sibling inserted before it and is reported as
		// not patched.
		if (container == null) {
			return false;
		}
		List<SDStepSO> list = container.getContainedSteps();
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			SDStepSO step = list.get(i);
			if (step != opCall) {
				continue;
			}
			// found the op call; now insert new at i (-> before this call)
			SDOperationCallSO newCall = SdMeta.FACTORY.createSDOperationCallSO();
			newCall.setLocalId(dgmSO.createNextLocalId());
			// Copying the commented-out and report flags keeps the inserted call as active, and as
			// documented, as the call it precedes.
			newCall.setCommentedOut(opCall.isCommentedOut());
			newCall.setDocumentStepInReport(opCall.isDocumentStepInReport());
			newCall.setOperation(operationToInsert);
			newCall.setStepText(COMMENT);
			newCall.setTargetLifeline(lifelineSO);
			// Inserting at i shifts opCall to i+1; the method returns right away, so the stale
			// size never matters.
			list.add(i, newCall);

			return true;
		}
		return false;
	}
}
