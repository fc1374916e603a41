/*
 * Validates a batch of model-domain creation requests and turns each one into a ModelDomainData: a
 * new package PO plus assigned rights, user circles, used domains and an optional domain whose
 * dependencies are copied. createModelDomains first runs id-only checks per request, then rejects
 * parents that already lie inside a domain, then checks each parent's kind; only if all pass is
 * any data built. The package PO comes from a creator chosen by requested kind and is rejected if
 * generic or if its name differs from the requested one. Nothing is saved here; the caller gets
 * the list in request order.
 */
package de.vw.exam.server.bcf.modelling.create.factories;

import de.vw.exam.server.bcf.modelling.create.LibraryPOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.TestLogicPOCreator;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.AssignSubjectData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.exception.ParentKindMismatchException;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.authorization.AUUserRightTO;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateModelDomainManager {
	
	private final String sessionId;
	private final IModelAPI modelAPI;

	public CreateModelDomainManager(String sessionId, IModelAPI modelAPI) {
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
	}

	/**
	 * The first loop does only checks that need no model access; duplicate parents collapse into
	 * the set before the model is queried.
	 */
	public List<ModelDomainData> createModelDomains(List<CreateModelDomainTO> newModelDomainTOs) {
		Set<Long> parentIds = new HashSet<>();
		for ( CreateModelDomainTO newModelDomainTO : newModelDomainTOs ) {
			final String parentId = newModelDomainTO.getContainerElementId();
			firstChecks( newModelDomainTO.getType(), parentId );
			parentIds.add( IdUtil.asPO(parentId));
		}
		checkNestedInExistingDomain(parentIds);
		checkElementKind(newModelDomainTOs, parentIds);
		List<ModelDomainData> newModelDomainData = new ArrayList<>();
		for ( CreateModelDomainTO newModelDomainTO : newModelDomainTOs ) {
			newModelDomainData.add(createModelDomainData(newModelDomainTO));
		}
		return newModelDomainData;
	}

	/**
	 * Any parent with a domain id is already inside a model domain, so a new domain there would
	 * nest; the first such parent found aborts the call, and the error names the enclosing domain.
	 */
	private void checkNestedInExistingDomain(Set<Long> parentIds) {
		Set<Long> allIds = new HashSet<>();
		allIds.addAll( parentIds );
		Map<Long, IElement> poMap = modelAPI.getElementsById( allIds ); 
		for ( Map.Entry<Long, IElement> entry : poMap.entrySet()) {
			IElement po = entry.getValue();
			Long domainId = po.getDomainId();
			if ( domainId != null ) {
				RejectedOperation op = RejectedOperation.CREATE;
				IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, domainId);
				throw new IllegalParameterException(op, "The package is already part of a model domain", fullName);
			}
		}
	}

	/**
	 * Each assigned subject gets an EnumSet of every AuthRight the request marks as assigned; a
	 * subject with none marked still gets an entry with an empty set.
	 */
	private ModelDomainData createModelDomainData(CreateModelDomainTO createModelDomainTO) {
		ModelDomainData mdData = new ModelDomainData(getPackagePO(createModelDomainTO));
		for( AUUserRightTO userRightTO : createModelDomainTO.getAssignedRights()) {
			String id = userRightTO.getSubject().getId();
			Integer subjectId = IdUtilAuth.asPO(id);
			EnumSet<AuthRight> rights = AuthRight.getEnumeratorClass().noneOf();
			for ( AuthRight right : AuthRight.values()) {
				if ( userRightTO.isRightAssigned(right) ) {
					rights.add(right);
				}
			}
			mdData.addRightsData(new AssignSubjectData(subjectId, rights));
		}
		mdData.getCircleIds().addAll(IdUtilAuth.xmlAsPOSet0(createModelDomainTO.getUserCircles()));
		mdData.getDependenciesTo().addAll(IdUtil.xmlAsPOSet1(createModelDomainTO.getUsedModelDomains()));
		// The copy source is set only when IdUtil reports a non-null id, so an absent value leaves
		// it unset.
		Long copyRelId = IdUtil.asPO(createModelDomainTO.getCopyRelationsFrom());
		if ( ! IdUtil.isNull(copyRelId)) {
			mdData.setCopyDependenciesFrom(copyRelId);
		}
		return mdData;
	}

	/**
	 * TEST_LOGIC and LIBRARY have their own creators; every other accepted kind goes through
	 * PackagePOCreator.
	 */
	private XmPackagePO getPackagePO(CreateModelDomainTO newModelDomain) {
		final RejectedOperation op = RejectedOperation.CREATE;
		XmPackagePO pkgPO;
		switch ( newModelDomain.getType() ) {
		case TEST_LOGIC:
			pkgPO = new TestLogicPOCreator( sessionId, modelAPI).createPO(newModelDomain);
			break;
		case LIBRARY:
			pkgPO = new LibraryPOCreator(sessionId, modelAPI).createPO(newModelDomain);
			break;
		default: 
			pkgPO = new PackagePOCreator(sessionId, modelAPI).createPO(newModelDomain);
		}
		if ( pkgPO.isGeneric()) {
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, pkgPO.getParentId(), pkgPO.getName()); 
			throw new IllegalParameterException(op,"Element is generic (refers a placeholder)", fullName);
		}
		String domainName = newModelDomain.getName().getDisplayText();
		// A created name that differs from the requested display text is reported as the domain
		// name already being in use.
		if ( ! pkgPO.getName().equals(domainName)) {
			throw new OperationNotPossibleException(op, domainName, "Modeldomain name already in use");
		}
		return pkgPO;
	}

	/**
	 * Loads all parents in one call and requires each parent's kind to be a direct container type
	 * for the requested kind, otherwise it throws with the parent's full name.
	 */
	private void checkElementKind(List<CreateModelDomainTO> modelDomains, Set<Long> parentIds) {
		Map<Long, IElement> parents = modelAPI.getElementsById(parentIds);
		for ( CreateModelDomainTO modelDomain : modelDomains ) {
			ElementKind elementType = modelDomain.getType();
			Long parentId = IdUtil.asPO(modelDomain.getContainerElementId());
			IElement parent = parents.get(parentId);
			Set<ElementKind> allowedParents = ElementKindUtil.getDirectContainerTypesTO(elementType);
			ElementKind parentType = parent.getElementKind();
			if ( ! allowedParents.contains(parentType) ) {
				String fullname = modelAPI.getFullname(parentId, new FullnameStringBuilder());
				throw new ParentKindMismatchException(fullname, parentType, elementType);
			}
		}
	}

	/**
	 * A null parent id is reported as a package mismatch before the kind is checked; kinds outside
	 * MODEL_DOMAINS and parent ids from which IdUtil derives a kind are rejected next.
	 */
	private static void firstChecks(ElementKind elementKind, String parentId) {
		if ( IdUtil.isNull( parentId )) {
			throw new ParentKindMismatchException(null, ElementKind.PACKAGE, elementKind);
		}
		if ( ! ElementKindUtil.MODEL_DOMAINS.contains(elementKind)) {
			throw new IllegalParameterException(RejectedOperation.CREATE, 
							"The operation is not valid for elements of type " + elementKind); 
		}
		ElementKind parentType = IdUtil.getElementKind(parentId);
		if ( parentType != null ) {
			throw new ParentKindMismatchException(parentId, parentType, elementKind ); 
		}
	}

}
