/*
 * Builds one RefContextTO for an operation: the operation TO, the declaring class plus every class
 * derived from it by inheritance that the auth model reports as visible, and the TOs those need.
 * The bulk machinery of SDOperationTOBulkAssembler is reused: getOrCreateTO registers ids with
 * this assembler and with the class assembler, and the assembleAll calls at the end fill every
 * registered TO before the pool is built.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDClassWithOpTO;
import de.vw.exam.shared.ws1.sd.SDClassesWithOperationCTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.sd.SequenceDiagramPackage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SDClassWithOpAssembler
		extends
		SDOperationTOBulkAssembler<SDOperationTO> {

	/**
	 * @param sessionId
	 * @param hasModelAPI
	 * @param classTOAssembler
	 */
	public SDClassWithOpAssembler(String sessionId, HasModelAPI hasModelAPI,
			SDClassTOBulkAssembler classTOAssembler) {
		super(sessionId, hasModelAPI, classTOAssembler);
	}

	/**
	 * Assembles the operation together with its declaring class and all
	 * visible classes derived from it.
	 */
	public RefContextTO assemble(String opId) {
		// The same operation TO is shared by every SDClassWithOpTO built below.
		SDOperationTO op = getOrCreateTO(opId,
				SequenceDiagramPackage.Literals.SD_OPERATION_TO);
		IElement element = findPO(op.getId());
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.asPOList0(opId));

		// alle Klassen die diese Operation über Vererbung
		// enthalten
		Set<Long> classIds = new HashSet<>();
		// The set starts with the declaring class, and collectDerived adds the derived classes
		// into this same set; the HashSet keeps a class reached twice only once.
		classIds.add(element.getParentId());
		{
			Set<RelationKind> relTypes = RelationKindMapper
					.getRelationKinds(RelationshipKind.INHERITANCE);
			InheritanceUtil util = new InheritanceUtil(this.modelAPI);
			util.collectDerived(classIds, relTypes);
			// Visibilities are collected for the whole set in one call, before the loop asks
			// isVisible for each class.
			AuthModelHolder.getAuthModel().collectVisibilities(classIds, null);
		}
		SDClassesWithOperationCTO cto = SequenceDiagramMeta.FACTORY
				.createSDClassesWithOperationCTO();
		// HashSet iteration order is unspecified, so the order of entries in the CTO is not stable
		// between calls.
		for (Long classId : classIds) {
			// skip classes that are not visible
			if (!AuthModelHolder.getAuthModel().isVisible(classId)) {
				continue;
			}
			// IdUtil.asXML turns the numeric id into the string id form that getOrCreateTO takes.
			SDClassTO clsTo = classTOAssembler.getOrCreateTO(
					IdUtil.asXML(classId),
					SequenceDiagramPackage.Literals.SD_CLASS_TO);
			SDClassWithOpTO cwo = SequenceDiagramMeta.FACTORY
					.createSDClassWithOpTO();
			cwo.setClazz(clsTo);
			cwo.setOperation(op);
			cto.getClasses().add(cwo);
		}
		// Operations are assembled before classes because their fillTO requests the declaring
		// class TO through getClassTO.
		Collection<SDOperationTO> operationTOs = this.assembleAll();
		Collection<SDClassTO> classTOs = ((SDClassTOBulkAssembler) classTOAssembler)
				.assembleAll();
		RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
		// setup the contained elements
		refContextTO.getContainedElementsPool().addAll(classTOs);
		for (SDOperationTO operationTO : operationTOs) {
			refContextTO.getContainedElementsPool().addAll(
					operationTO.getArguments());
		}
		refContextTO.getContainedElementsPool().addAll(operationTOs);

		// set embedded element
		refContextTO.setContextResident(cto);
		return refContextTO;
	}

}
