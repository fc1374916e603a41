/*
 * For one operation declaration, lists the implementing operations of classes derived from its
 * owner, as class/operation pairs in a reference context. Derived classes are found through
 * inheritance relations. A class without its own operation of that name uses the one from the
 * nearest implementation base along its first-base chain. Browser TOs for all involved classes are
 * built in one batch, and each implementing operation is paired with its class TO.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.ElementPairTO;
import de.vw.exam.shared.ws1.anyeditor.ElementPairsCTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ClassOperationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImplementationsAssembler extends ElementTOAssembler {

	/**
	 * Relations followed downwards to find the types derived from the interface. The upward walk
	 * for inherited operations uses implementation inheritance only.
	 */
	private static final Set<RelationKind> RELATION_KINDS = EnumSet.of(RelationKind.IMPLEMENTATION_INHERITANCE, RelationKind.INTERFACE_IMPLEMENTATION,
			RelationKind.INTERFACE_INHERITANCE);

	/**
	 * Field initializers run after the superclass constructor, so modelAPI, sessionId and
	 * hasModelAPI are already set here.
	 */
	private InheritanceUtil inheritanceUtil = new InheritanceUtil(modelAPI);
	private BrowserElementTOAssembler betoAss = new BrowserElementTOAssembler(sessionId, hasModelAPI);

	public ImplementationsAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * For an interface method, returns method implementations in implementing classes.
	 */
	public RefContextTO assemble(String opId) {

		RefContextTO context = AnyEditorMeta.FACTORY.createRefContextTO();
		ElementPairsCTO cto = AnyEditorMeta.FACTORY.createElementPairsCTO();
		context.setContextResident(cto);

		Long opPOId = IdUtil.asPO(opId);
		AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(opPOId));
		IElement opDeclarationPO = modelAPI.getElementById(opPOId, ElementKind.OPERATION_DECLARATION, false);
		Long interfaceId = opDeclarationPO.getParentId();

		assembleCls2OperationImplementations(cto, opDeclarationPO.getName(), interfaceId);

		return context;
	}

	/**
	 * Adds nothing to the context when no derived relations are found.
	 */
	private void assembleCls2OperationImplementations(ElementPairsCTO cto, String opDeclarationName, Long interfaceID) {

		Set<Long> parentIds = new HashSet<>();
		parentIds.add(interfaceID);
		List<XmElementRelationPO> subRels = inheritanceUtil.collectDerived(parentIds, RELATION_KINDS);
		if (subRels.isEmpty()) {
			return;
		}

		// Operations with the declaration's name whose parent is in parentIds. Their parents are
		// the classes that define the operation themselves.
		Map<Long, IElement> operations = modelAPI.findElementsByParentIdAndName(parentIds, opDeclarationName, ElementKindUtil.ELEMENT_OPERATION_PERSISTENT,
				true);
		Set<Long> clsIds = new HashSet<>(operations.size());
		for (IElement po : operations.values()) {
			clsIds.add(po.getParentId());
		}
		// The IDs left in parentIds own no operation of that name; only these are resolved through
		// their bases.
		parentIds.removeAll(clsIds);

		List<XmElementRelationPO> baseRels = inheritanceUtil.collectBases(new HashSet<>(parentIds), RelationKind.IMPLEMENTATION_INHERITANCE.getSingleton());
		Map<Long, IElement> baseOperations = modelAPI.findElementsByParentIdAndName(IdUtilPO.toAsPOSet1(baseRels), opDeclarationName,
				ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, true);
		Map<Long, IElement> classOperations = new HashMap<>(baseOperations.size());
		for (IElement element : baseOperations.values()) {
			classOperations.put(element.getParentId(), element);
		}

		Map<Long, List<Long>> toBaseMap = new HashMap<>(baseRels.size());
		IdUtilPO.idAsFrom1ToNMap0(baseRels, toBaseMap);
		for (Long parentId : parentIds) {
			Long pId = parentId;
			// Follows the first base only, one level at a time, until a base owns the operation or
			// no base is left. For example, if C lacks the operation, its base B lacks it too, and
			// B's base A has it, then A's operation is added and A joins clsIds.
			for (List<Long> parents = toBaseMap.get(pId); parents != null && !parents.isEmpty(); parents = toBaseMap.get(pId)) {
				pId = parents.get(0);
				IElement element = classOperations.get(pId);
				if (element != null) {
					clsIds.add(pId);
					// Keyed by PO ID, so a base operation reached from several subclasses is
					// stored once.
					operations.put(element.getPOId(), element);
					break;
				}
			}
		}

		// All class TOs are assembled in one call. Operations whose class has no TO are skipped
		// below.
		List<BrowserElementTO> classTOs = betoAss.assembleFromIds(IdUtil.poAsXMLList0(clsIds));

		for (IElement opElement : operations.values()) {
			Long clsId = opElement.getParentId();
			BrowserElementTO clsTO = findById(classTOs, clsId);
			if (clsTO == null) {
				continue;
			}

			ElementKind opKind = opElement.getElementKind();
			// Only implementations are paired, so same-named declarations found under derived
			// types are left out.
			if (opKind == ElementKind.OPERATION_IMPLEMENTATION) {
				assembleElementPair(cto, opElement, clsTO);
			}
		}
	}

	/**
	 * Linear search comparing XML IDs; returns null when no TO matches.
	 */
	private static BrowserElementTO findById(List<BrowserElementTO> browserTOs, Long clsId) {
		String clsTOID = IdUtil.asXML(clsId);
		for (BrowserElementTO browserTO : browserTOs) {
			if (browserTO.getId().equals(clsTOID)) {
				return browserTO;
			}
		}
		return null;
	}

	/**
	 * Returns early when the context already contains the class TO. Otherwise fills an operation
	 * TO from the implementation, sets its implementation type from the detail's implemented-as
	 * kind, and pairs it with the class.
	 */
	private void assembleElementPair(ElementPairsCTO cto, IElement opImplementation, BrowserElementTO main) {
		if (cto.getContext().contains(main)) {
			return;
		}

		ClassOperationTO opTO = BaseMeta.FACTORY.createClassOperationTO();
		fillElementTO(opTO, ElementKind.OPERATION_IMPLEMENTATION, opImplementation);
		XmOperationPO xmOpPO = (XmOperationPO) opImplementation.getDetail();
		opTO.setImplementationType(ImplementedAsKindMapper.map2ImplementationType(xmOpPO.getImplementedAs()));

		ElementPairTO pair = AnyEditorMeta.FACTORY.createElementPairTO();
		pair.setMainElement(main);
		pair.setAdditionalElement(opTO);
		cto.getPairs().add(pair);

		// Both elements of the pair are also added to the context's pool of contained elements.
		cto.getContext().getContainedElementsPool().add(main);
		cto.getContext().getContainedElementsPool().add(opTO);
	}

}
