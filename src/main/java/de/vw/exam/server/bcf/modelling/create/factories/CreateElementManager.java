/*
 * Turns a batch of creation requests into a SaveContext of new persistent objects, relations and
 * argument changes to operations, without saving anything itself. createElements validates the
 * whole batch first: request kind, parent id form, write permission on all parents, and the
 * allowed parent kind. It then sends argument requests into the parent operation's structured
 * object and every other request through a per-kind creator cloned from a static template table.
 * Ordinals and per-operation modifications live in maps local to one createElements call, so
 * several new elements under one parent or operation get distinct ordinals and one shared
 * modification.
 */
package de.vw.exam.server.bcf.modelling.create.factories;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.create.AbstractPOCreator;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.exception.ParentKindMismatchException;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateArgumentTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateElementManager {
	
	/**
	 * Session id and model API are passed into every creator cloned in createPOCreator and are
	 * used for all lookups here.
	 */
	private final String sessionId;
	private final IModelAPI modelAPI;
	
	public CreateElementManager(String sessionId, IModelAPI modelApi) {
		this.sessionId = sessionId;
		this.modelAPI = modelApi;
	}
	
	/**
	 * All validation runs before any PO is built, so one bad request aborts the whole batch with
	 * an exception and no partly filled context is returned.
	 */
	public SaveContext createElements(List<CreateElementTO> newElements) {
		Set<Long> parentIds = getParentIds(newElements);
		AuthModelHolder.getAuthModel().checkWritableWithoutSoftlock(parentIds);
		checkElementKind(newElements, parentIds);
		SaveContext ctx = new SaveContext();
		// Map used to write arguments in correct order
		Map<String, ModifySOData<OpOperationSO>> allModifySOData = new HashMap<>();
		// Per parent PO id and element kind, holds the last ordinal given out in this batch, so
		// later siblings continue from it instead of querying the model again.
		Map<Long, Map<ElementKind, Integer>> blockedOrdinalsPerParent = new HashMap<>();
		for (CreateElementTO element : newElements ) {
			if ( element instanceof CreateArgumentTO) {
				CreateArgumentTO createArgumentTO = (CreateArgumentTO) element;
				String operationId = createArgumentTO.getContainerElementId();
				// Keyed by the container id string, so the first argument for an operation loads
				// its structured object and later ones in the batch add to that same object.
				ModifySOData<OpOperationSO> modifySOData = allModifySOData.get(operationId);
				if ( modifySOData == null) {
					modifySOData = addFirstArgumentToOperationSO(createArgumentTO, ctx);
					allModifySOData.put(operationId, modifySOData);
				} else {
					addNextArgumentToOperationSO(modifySOData.getSO(), createArgumentTO, ctx);
				}
			} else {
				fillPOsAndRelationsToCreate(element, ctx, blockedOrdinalsPerParent);
			}
		}
		// Modifications are added only after the loop, so each one carries its operation with
		// every argument from the batch already inserted.
		for ( ModifySOData<OpOperationSO> data : allModifySOData.values()) {
			ctx.addModifySOData(data);
		}
		return ctx;
	}

	/**
	 * Loads all parents in one call, then requires each parent's kind to be a direct container
	 * type for the requested kind; otherwise it throws with the parent's full name.
	 */
	private void checkElementKind(List<CreateElementTO> newElements, Set<Long> parentIds) {
		Map<Long, IElement> parents = modelAPI.getElementsById(parentIds);
		for ( CreateElementTO element : newElements ) {
			ElementKind elementType = element.getType();
			Long parentId = IdUtil.asPO(element.getContainerElementId());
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
	 * Runs the id-only checks per request and collects parent PO ids; requests sharing a parent
	 * give one entry in the set.
	 */
	private static Set<Long> getParentIds(List<CreateElementTO> newElements) {
		Set<Long> parentIds = new HashSet<>();
		for( CreateElementTO element : newElements ) {
			final ElementKind elementKind = element.getType();
			final String parentId  = element.getContainerElementId();
			fastCheck(elementKind, parentId);
			parentIds.add(IdUtil.asPO(parentId));
		}
		return parentIds;
	}

	/**
	 * Rejects ARTIFICIAL_OPERATION requests, a null parent id (reported as a package mismatch),
	 * and any parent id from which IdUtil derives a kind; only ids with no derivable kind pass.
	 */
	private static void fastCheck(final ElementKind elementKind, final String parentId) {
		if ( elementKind == ElementKind.ARTIFICIAL_OPERATION ) {
			throw new IllegalOperationException(RejectedOperation.CREATE, elementKind); 
		}
		if ( IdUtil.isNull( parentId )) {
			throw new ParentKindMismatchException(null, ElementKind.PACKAGE, elementKind);
		}
		ElementKind parentType = IdUtil.getElementKind(parentId);
		if ( parentType != null ) {
			throw new ParentKindMismatchException(parentId, parentType, elementKind ); 
		}
	}

	/**
	 * The creator looked up for the request's kind returns the element's PO followed by any extra
	 * POs; ordered ones get ordinals before relations are built and everything is added to the
	 * context.
	 */
	private <C extends CreateElementTO> void fillPOsAndRelationsToCreate(C newElement, SaveContext ctx,
					Map<Long, Map<ElementKind, Integer>> blockedOrdinalsPerParent) {
		ElementKind type = newElement.getType();
		AbstractPOCreator<?, ?> creator = createPOCreator(type);
		@SuppressWarnings("unchecked")  // NOSONAR
		AbstractPOCreator<IElementVersionPO, C> creator2 = (AbstractPOCreator<IElementVersionPO, C>) creator;
		List<IElementVersionPO> pos = creator2.createPOAndAdditionals(newElement);
		// assign the next free ordinal to each ordered element
		for (IElementVersionPO po : pos) {
			if ( po instanceof IOrderedByOrdinal) {
				processOrdinal(po, blockedOrdinalsPerParent);
			}
		}
		// The first PO is the element itself and is the one relations are built for.
		IElementVersionPO po = pos.get(0);
		List<XmElementRelationPO> relations = new ArrayList<>();
		creator2.addRelations(relations, po, newElement);
		ctx.addNewElements(pos);
		ctx.addNewRelations(relations);
	}

	
	/**
	 * Ordinals step by 100. The first time a parent and kind are seen, existing children of that
	 * kind are loaded and the highest ordinal is taken, starting from -100 so a parent with no
	 * such children gives 0. Example: existing ordinals 100 and 300 give 400 to the first new
	 * element and 500 to the second, without another query.
	 */
	private void processOrdinal(final IElementVersionPO newPo, Map<Long, Map<ElementKind, Integer>> blockedOrdinalsPerParent) {
		Long parentId = newPo.getParentId();
		Map<ElementKind, Integer> ordinalMap = CollectionUtil.getMap(blockedOrdinalsPerParent, parentId, 1);
		ElementKind elementKind = newPo.getElementKind();
		Integer ordinal = ordinalMap.get(elementKind);
		if ( ordinal == null ) {
			// get children of same type (to compute ordinal)
			Map<Long, IElement> childDetails = modelAPI.findElementsByParentId(parentId, elementKind.getSingleton(), true); // NOSONAR
			int highestOrdinal = -100;
			for (IElement child : childDetails.values()) {
				XmElementDetailPO childDetail = child.getDetail();
				// Assumes every child of an ordered kind has a detail implementing
				// IOrderedByOrdinal.
				int ord = ((IOrderedByOrdinal) childDetail).getOrdinal();
				if ( ord > highestOrdinal ) {
					highestOrdinal = ord; 
				}
			}
			ordinal = highestOrdinal;
		}
		// The stored value is the ordinal just assigned, so the next PO of the same parent and
		// kind continues from it.
		int nextOrdinal = ordinal + 100;
		ordinal = nextOrdinal;
		ordinalMap.put(elementKind, ordinal);
		
		((IOrderedByOrdinal) newPo).setOrdinal(nextOrdinal);
	}

	/**
	 * Template creators per element kind, filled once at class load; in this class they are only
	 * ever cloned, never used directly.
	 */
	private static final EnumMap<ElementKind, AbstractPOCreator<?,?>> CREATORS = new EnumMap<>(ElementKind.class);
	
	static {
		AbstractPOCreator.fillTemplateCreators(CREATORS);
	}
	
	/** Provide an AbstractPOCreator for the desired element kind.
	 * 
	 * @param type
	 * @return creator prepared for properties sessionId and modelAPI already
	 */
	public AbstractPOCreator<?,?> createPOCreator(ElementKind type) {
		AbstractPOCreator<?, ?> creator = CREATORS.get(type);
		// Kinds with no template creator are rejected as an illegal create operation.
		if ( creator == null ) {
			throw new IllegalOperationException(RejectedOperation.CREATE, type);
		}
		// Returns a clone bound to this manager's session and model API instead of the shared
		// template.
		creator = creator.clone(sessionId, modelAPI);
		return creator;
	}
	

	/**
	 * Loads the parent as a persistent operation, reads its structured object from the detail PO,
	 * adds the argument and wraps the object with the operation id and the detail's lockv2 value.
	 */
	private ModifySOData<OpOperationSO> addFirstArgumentToOperationSO(CreateArgumentTO createArgumentTO, SaveContext ctx) {
		Long parentId = IdUtil.asPO(createArgumentTO.getContainerElementId());
		IElement parentOp = modelAPI.getElementById(parentId, ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, true);
		IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, parentId);
		XmElementDetailPO operationPO = parentOp.getDetail();
		OpOperationSO operationSO = SOGetterSetter.getOperationSO(fullName , operationPO);
		String newArgId = addNewArgument(operationSO, createArgumentTO);
		ctx.addArgumentId(newArgId);
		ModifySOData<OpOperationSO> data = new ModifySOData<OpOperationSO>(parentId, operationSO, operationPO.getLockv2());
		addArgumentRelations(ctx, parentId, createArgumentTO);
		return data;
	}

	/**
	 * Later arguments reuse the already loaded structured object, so neither the operation nor its
	 * lock value is read again.
	 */
	private void addNextArgumentToOperationSO(OpOperationSO operationSO, CreateArgumentTO createArgumentTO, SaveContext ctx) {
		String newArgId = addNewArgument(operationSO, createArgumentTO );
		ctx.addArgumentId(newArgId);
		Long parentOpId = IdUtil.asPO(createArgumentTO.getContainerElementId());
		addArgumentRelations(ctx, parentOpId, createArgumentTO);
	}
	

	/**
	 * Builds the new argument with the operation's next local id and returns its XML id, formed
	 * from the container id and the argument.
	 */
	private String addNewArgument(OpOperationSO operationSO, CreateArgumentTO createElementTO ) {
		final String containerElementId = createElementTO.getContainerElementId();
		String nextId = operationSO.createNextLocalId();
		
		OpArgumentSO newArgSO = OpMeta.FACTORY.createOpArgumentSO();
		newArgSO.setLocalId(nextId);
		PythonType pyType = createElementTO.getPyType();
		newArgSO.setPyType(pyType);
		
		String enumId = createElementTO.getEnumId();
		String defaultLiteralId = createElementTO.getDefaultLiteralId();
		// A given default literal wins: the enum type becomes that literal's parent, overriding
		// any enum id in the request, and is written back to the request.
		if ( ! IdUtil.isNull(defaultLiteralId)) {
			Long literalId = IdUtil.asPO(defaultLiteralId);
			IElement literalPO = modelAPI.getElementById(literalId, ElementKind.ENUM_LITERAL, false);
			enumId = IdUtil.asXML(literalPO.getParentId());
			createElementTO.setEnumId(enumId);
		} else if ( ! IdUtil.isNull(enumId)) {
			List<IElement> literalPOs = modelAPI.findElementsByParentIdSorted(IdUtil.asPO(enumId), ElementKind.ENUM_LITERAL.getSingleton(), false);
			if ( ! literalPOs.isEmpty()) {
				defaultLiteralId = IdUtilElement.asXML(literalPOs.get(0));
				createElementTO.setDefaultLiteralId(defaultLiteralId);
			}
		}

		newArgSO.setEnumType(enumId);
		newArgSO.setDefaultLiteral(defaultLiteralId);
		newArgSO.setDefaultValue(createElementTO.getDefaultValue());
		newArgSO.setDeprecated(false);
		setDescription(newArgSO, createElementTO);
		newArgSO.setMechanism(createElementTO.getMechanism());
		
		// Names already taken include arguments added earlier in this batch, since they are
		// already in the list, so two requests with the same name still get distinct names.
		Set<String> names = new HashSet<>();
		for ( OpArgumentSO argument : operationSO.getArgs()) {
			names.add(argument.getName());
		}
		IElement parentPO = modelAPI.getElementById(IdUtil.asPO(containerElementId));
		// For an operation implementation, its own name is also treated as taken.
		if ( ElementKind.OPERATION_IMPLEMENTATION.equals( parentPO.getElementKind())) {
			names.add(parentPO.getName());
		}
		String name = createElementTO.getName().getDisplayText();
		String newName = NameCreatorUtil.calculateFreeName(name , names);
		newArgSO.setName(newName);
		
		// Positions from 0 to the current size insert at that index; null, negative or larger ones
		// append. Example: with 3 arguments, position 3 or 7 appends and position 0 puts it first.
		Integer position = createElementTO.getPosition();
		int index = -1;
		if ( position != null ) {
			index = position;
		}

		List<OpArgumentSO> args = operationSO.getArgs();
		if ( index >= 0 && index <= args.size()) {
			args.add( index, newArgSO);
		} else {
			args.add( newArgSO);
		}
		return IdUtilSO.convertArgumentId2XML(containerElementId, newArgSO);
	}
	
	// template method
	protected void addArgumentRelations( SaveContext ctx, Long parentOpId,
							CreateArgumentTO createElementTO ) {
		// load type if necessary
	}
	
	/**
	 * Builds a new DocSO from the request's beschreibung and description texts and sets it as the
	 * argument's description.
	 */
	private static void setDescription(OpArgumentSO so, CreateArgumentTO createElementTO) {
		DocSO docSO = DocMeta.FACTORY.createDocSO();
		String beschreibung = createElementTO.getBeschreibung();
		String description = createElementTO.getDescription();
		DescriptionUtil.setBeschreibung(docSO, beschreibung);
		DescriptionUtil.setDescription(docSO, description);
		so.setDescription(docSO);
	}
	
}
