/*
 * Builds the transfer objects behind the properties views of a modelling element: general data,
 * description, stereotype and tag values, class attributes and operations, operation arguments,
 * variable mappings, relations, assigned and effective rights, and domain circles. Each public
 * assemble method turns a client id into a persistent id and loads the element through the
 * inherited model API. It fills lock and writable state through fillLockedObjectTOOnLoad, then
 * adds the content for that view. Most methods first hand a batch of ids to the auth model's
 * collectVisibilities, and only then read those elements or ask isVisible for them.
 * Domain-relation baselines, branches and the newest-version fallback also need the version config
 * API, which only the three-argument constructor supplies.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.CompareElementTOByOrdinal;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bcf.modelling.util.UserNameBuilder;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumTypeTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonTypeTO;
import de.vw.exam.shared.ws1.authorization.AUAssignedRightTO;
import de.vw.exam.shared.ws1.authorization.AUEffectiveUserRightTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.base.ArtificialOperationTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.EnumTO;
import de.vw.exam.shared.ws1.base.LiteralTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.OperationTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.properties.AssignedRightsTO;
import de.vw.exam.shared.ws1.properties.ClassAttributeDetailsTO;
import de.vw.exam.shared.ws1.properties.ClassAttributesPropertiesTO;
import de.vw.exam.shared.ws1.properties.ClassOperationsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DescriptionPropertiesTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainCirclesPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.DomainRelationTO;
import de.vw.exam.shared.ws1.properties.EffectiveRightsTO;
import de.vw.exam.shared.ws1.properties.GeneralPropertiesTO;
import de.vw.exam.shared.ws1.properties.MappingVariableDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.OperationArgumentPropertiesTO;
import de.vw.exam.shared.ws1.properties.OperationArgumentsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesFactory;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.RelationTO;
import de.vw.exam.shared.ws1.properties.StereoTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionBooleanTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionEnumTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionReferencesTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionRichTextTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionStringTO;
import de.vw.exam.shared.ws1.properties.TagValueTO;
import de.vw.exam.shared.ws1.properties.VariableMappingUsingTO;
import de.vw.exam.shared.ws1.properties.VariableMappingsUsingTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.types.devel.TagValueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Assembles and fills properties TOs from element POs.
 *
 * @param <T> sub type of {@link DetailsPropertiesTO}.
 * @param <P> sub type of {@link XmElementDetailPO}.
 */
public class PropertiesTOAssembler<T extends DetailsPropertiesTO, P extends XmElementDetailPO> extends LockedObjectTOAssembler {

	/**
	 * Codes compared against picker dates in domainPickerFor. The lower bound of a domain relation
	 * uses 0 for the LATEST picker and 1 for LATEST_PUBLISHED. The upper bound uses Long.MAX_VALUE
	 * and Long.MAX_VALUE-1 for the same two picker kinds.
	 */
	private static final Long LONG_0 = Long.valueOf(0);
	private static final Long LONG_1 = Long.valueOf(1);
	private static final Long LONG_MAX = Long.valueOf(Long.MAX_VALUE);
	private static final Long LONG_ALMOST_MAX = Long.valueOf(Long.MAX_VALUE-1);

	/**
	 * Set only by the three-argument constructor and stays null with the two-argument one; every
	 * use goes through getVersionCfgAPI.
	 */
	private IVersionConfigAPI versionConfigAPI;

	public PropertiesTOAssembler(@NonNull String sessionId, @NonNull HasModelAPI hasModelAPI, IVersionConfigAPI vcAPI) {
		super(sessionId, hasModelAPI);
		versionConfigAPI = vcAPI;
	}

	public PropertiesTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		this(sessionId, hasModelAPI, null);
	}

	/**
	 * Rejects a null API through Checks.requireNonNull, so code needing branches or version
	 * pickers fails right here when the assembler was built without one.
	 */
	public IVersionConfigAPI getVersionCfgAPI() {
		return Checks.requireNonNull(versionConfigAPI);
	}

	/**
	 * After the base class has filled the lock data, general properties also get a locked flag,
	 * which is true exactly when the lockedBy value is non-empty.
	 */
	@Override
	public void fillLockedObjectTOOnLoad(@NonNull LockedObjectTO lockedObjectTO, @NonNull ElementKind toKind, @Nullable IElement elementVersion, boolean useDetailLockVersion) {

		super.fillLockedObjectTOOnLoad(lockedObjectTO, toKind, elementVersion, useDetailLockVersion);

        if (lockedObjectTO instanceof GeneralPropertiesTO) {
        	GeneralPropertiesTO propertiesTO = (GeneralPropertiesTO) lockedObjectTO;
            boolean isLocked = !propertiesTO.getLockedBy().isEmpty();
            propertiesTO.setLocked(isLocked);
        }

	}

	/**
	 * Same locked-flag rule as the ElementKind overload; this template variant is the one
	 * assembleGeneral reaches, so both overloads must derive the flag the same way.
	 */
	@Override
	public void fillLockedObjectTOOnLoad(@NonNull LockedObjectTO lockedObjectTO, @NonNull BasicTOTemplate toTemplate, @NonNull IElement element , boolean useDetailLockVersion) {

		super.fillLockedObjectTOOnLoad(lockedObjectTO, toTemplate, element, useDetailLockVersion);

	    if (lockedObjectTO instanceof GeneralPropertiesTO) {
	        GeneralPropertiesTO propertiesTO = (GeneralPropertiesTO) lockedObjectTO;
	        boolean isLocked = !propertiesTO.getLockedBy().isEmpty();
	        propertiesTO.setLocked(isLocked);
	    }
	}

	/**
	 * Converts the client id to its persistent id and accepts any element kind; most assemble
	 * methods load their element through this.
	 */
	protected IElement getElementVersion(String toid) {
		Long poid = IdUtil.asPO(toid);
		return getElementVersion(poid, ElementKindUtil.ELEMENT_ALL);
	}

	/**
	 * Single lookup through the model API limited to the given kinds, with false as the last flag;
	 * lookups elsewhere pass true where they need the fuller element.
	 */
	protected IElement getElementVersion(Long poid, Collection<ElementKind> elementKinds) {
		IElement po = modelAPI.getElementById(poid, elementKinds, false);
		return po;
	}

	/**
	 * Copies default value, Python type and mechanism from the argument SO. Only when the Python
	 * type is ENUM is the default literal also resolved through fillWithPythonEnumTypeTO; other
	 * types leave the enum fields untouched.
	 */
	public void fillOperationArgumentPropertiesTO(OpArgumentSO arg_so, OperationArgumentPropertiesTO argTo) {
	    argTo.setDefaultValue(arg_so.getDefaultValue());
	    argTo.setPyType(arg_so.getPyType());
	    argTo.setMechanism(arg_so.getMechanism());
	    if(PythonType.ENUM.equals(arg_so.getPyType())) {
	      fillWithPythonEnumTypeTO(argTo, arg_so.getDefaultLiteral());
	    }
	}

	/**
	 * In this class the method always returns null, so any caller must handle a null result.
	 */
	@Nullable
	public T assembleDetails(IFullNameFetcher fullName, @NonNull IElement element) {
		return null;
	}

	/**
	 * The cast to P is unchecked because of type erasure, so a detail of the wrong class only
	 * shows up where the caller uses P-specific members.
	 */
	protected @Nullable P getDetailPO(@NonNull IElement element) {
	    return (P)element.getDetail();
	}

	/**
	 * Assembles general properties.
	 * @param toId the client-side id of the selected object
	 * @return the assembled general properties or null if the specified client-side id is not known.
	 */
	@Nullable
	public GeneralPropertiesTO assembleGeneral(@NonNull String toId) {

		// The template does the id resolution; when init reports false the id is unknown and the
		// method answers null, as its contract states.
		BasicTOTemplate toTemplate = new BasicTOTemplate(sessionId, modelAPI);
		if (!toTemplate.init(toId)) {
			return null;
		}

		ElementType type = toTemplate.getElementType();
		// Only arguments use the detail lock version. The same flag chooses which element the
		// template returns and is passed on to the lock filling, so the two calls must get the
		// same value.
		boolean useDetailLockVersion = type == ElementType.ARGUMENT;
		IElement element = toTemplate.getElement(useDetailLockVersion);
		// Last writer and write date are read from the element's version before the TO is built;
		// the writer is turned into a display name at the setter below.
		String lastWriteBy = element.getVersion().getLastWriteBy();
		long lastWriteDate = element.getVersion().getLastWriteDate();

		GeneralPropertiesTO propertiesTO = PropertiesMeta.FACTORY.createGeneralPropertiesTO();
		fillLockedObjectTOOnLoad(propertiesTO, toTemplate, element, useDetailLockVersion);

		propertiesTO.setFullname(toTemplate.getFullNameTO());
		propertiesTO.setUuid(toTemplate.getUuid());
		propertiesTO.setDeprecated(toTemplate.isDeprecated());
		propertiesTO.setGeneric(toTemplate.isGeneric());
		propertiesTO.setConfidentiality(toTemplate.getConfidentiality());
		propertiesTO.setReplacementText(toTemplate.getReplacement());

        propertiesTO.setLastWriteBy(UserNameBuilder.getLastWriteByFullname(lastWriteBy));
		propertiesTO.setLastWriteDate(lastWriteDate);
		
		// Only plain persistent elements and arguments keep the writable state computed by the
		// lock filling; every other element type is forced read-only, for example a diagram id
		// yields writable false.
		if (type != ElementType.PO &&
				type != ElementType.ARGUMENT) {
			propertiesTO.setWritable(false);
		}

		return propertiesTO;
	}

	/**
	 * Assembles the description and history.
	 * @param toid TO-like name of modelling element.
	 */
	@NonNull
	public DescriptionPropertiesTO assembleDescription(@NonNull String toid) {
		DescriptionPropertiesTO propertiesTO =
		    PropertiesMeta.FACTORY.createDescriptionPropertiesTO();

	    // Lock state is filled before the type switch, so even the read-only types below still
	    // report who holds a lock.
	    IElement current = getElementVersion(toid);
	    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, current);

	    fillLockedObjectTOOnLoad(propertiesTO, current.getElementKind(), current,
	                             false);

	    // For these element types the TO is returned read-only and without content: description
	    // texts and history stay unset, and no DocSO is read.
	    ElementType ty = ElementType.getFromId(toid);
	    switch (ty) {
	    case ARGUMENT:
	    case ARTIFICIAL_OPERATION:
	    case ARTIFICIAL_OPERATION_ARGUMENT:
	    case ACTIVITY_DIAGRAM:
	    case SEQUENCE_DIAGRAM:
	    case PARAMETER_TABLE:
	      propertiesTO.setWritable(false);
	      return propertiesTO;
	    }

	    // The DocSO comes from the current version; both description texts are derived from it
	    // with this assembler passed to DescriptionUtil, and the history is copied unchanged.
	    DocSO docSO = SOGetterSetter.getDocSO(fullName, current.getVersion());
	    propertiesTO.setBeschreibung(DescriptionUtil.getBeschreibung(docSO, this));
	    propertiesTO.setDescription(DescriptionUtil.getDescription(docSO, this));
	    propertiesTO.setHistory(docSO.getHistory());
	    return propertiesTO;
	}


	@NonNull
	public RefContextTO assembleAssignedStereotypes(@NonNull String toid) {

	    PropertiesFactory propertiesFactory = PropertiesMeta.FACTORY;
		IElement po = getElementVersion(toid);
		IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
		// The result is a ref context: the resident CTO holds the assignments, and the pool
		// collects every StereoTO and TagDefTO they refer to so the client can resolve them by id.
		RefContextTO context = AnyEditorMeta.FACTORY.createRefContextTO();

		StereotypeAssignmentsCTO saCTO = propertiesFactory.createStereotypeAssignmentsCTO();
		context.setContextResident(saCTO);

		// Lock state is filled before the id check so that non-persistent ids still carry it.
		fillLockedObjectTOOnLoad(saCTO, po.getElementKind(), po, false);

		// Ids that are not persistent ids get an empty, read-only assignment list.
		if (!IdUtil.isPOId(toid)) {
			saCTO.setWritable(false);
			return context;
		}

		TagAssignmentsSO tags = SOGetterSetter.getTagAssignmentsSO(fullName, po.getVersion());
		Set<Long> stereoIds = SOUtil.getAssignedStereotypeIds(tags);

		// Finds the relations of kind TAG_DEFINITION_OF_STEREOTYPE that point to one of the
		// assigned stereotypes; their source ids are the tag definitions, and idMap groups them
		// per stereotype id.
		List<XmElementRelationPO> stereoTagRelations = modelAPI.findRelation(null, stereoIds, RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton());
		Set<Long> allTagDefIds = IdUtilPO.fromIdAsPOSet1(stereoTagRelations);
		Map<Long, List<Long>> idMap = IdUtilPO.idAsTo1FromNMap0(stereoTagRelations, new HashMap<Long, List<Long>>());
		
		Set<Long> allIds = new HashSet<Long>(stereoIds.size() + allTagDefIds.size());
		allIds.addAll(stereoIds);
		// add tag definitions referenced by the tag values of the assigned stereotypes
		for (TagStereotypeAssignmentSO stereoAssignmentSO: tags.getAssignedStereotypes()) {
			List<Long> tagDefinitionIds = SOUtil.getTagDefinitionIds(stereoAssignmentSO);
			// addAll is true only when at least one tag definition id was not seen before, either
			// in the relations or in an earlier assignment. Only then is this stereotype's list
			// merged. removeAll followed by addAll avoids duplicates and moves the ids to the end.
			// For example, list [5,7] with SO ids [7,9] where 9 is new becomes [5], then [5,7,9].
			if(allTagDefIds.addAll(tagDefinitionIds))
			{
				Long stereoId = IdUtil.asPO(stereoAssignmentSO.getStereoId());
				if(!idMap.containsKey(stereoId)) {
					idMap.put(stereoId, new ArrayList<>());
				}
				List<Long> list = idMap.get(stereoId);
				list.removeAll(tagDefinitionIds);
				list.addAll(tagDefinitionIds);				
			}
		}
		// Stereotypes and all tag definitions get their visibility collected in one batch, which
		// the isVisible check inside the loop relies on.
		allIds.addAll(allTagDefIds);
		AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
		// Both maps are loaded in bulk with the flag true; the loop below reads from them by id
		// instead of querying per assignment.
		Map<Long, IElement> stereos = modelAPI.getElementsById(stereoIds, ElementKind.STEREOTYPE, true);
		Map<Long, IElement> tagDefinitions = modelAPI.getElementsById(allTagDefIds, ElementKind.TAG_DEFINITION, true);

		List<ModelElementTO> pool = context.getContainedElementsPool();
		for (TagStereotypeAssignmentSO stereoAssignmentSO : tags.getAssignedStereotypes()) {
			Long stereoId = IdUtil.asPO(stereoAssignmentSO.getStereoId());

			// Each assigned stereotype yields one StereotypeAssignmentTO, added before its tag
			// values are known.
			IElement stereotype = stereos.get(stereoId);

			StereotypeAssignmentTO stereotypeAssignmentTO = propertiesFactory.createStereotypeAssignmentTO();
			saCTO.getAssignedStereotypes().add(stereotypeAssignmentTO);

	        // Only stereotypes with a version get an explicit writable flag. It requires a
	        // writable CTO and a stereotype that StereotypeUtil reports as assignable by the user.
	        // Without a version setWritable is not called and the TO keeps its default.
	        if(stereotype.hasVersion()) {
	          stereotypeAssignmentTO.setWritable(saCTO.isWritable() && stereotype.hasVersion() &&
	              StereotypeUtil.isAssignableByUser((XmStereotypePO)stereotype.getDetail()));
	        }

	        StereoTO stereoTO = propertiesFactory.createStereoTO();
			fillElementTO(stereoTO, ElementKind.STEREOTYPE, stereotype);
			stereoTO.setFullname(getFullNameTO(stereotype));
			pool.add(stereoTO);
			stereotypeAssignmentTO.setStereotype(stereoTO);

			// A stereotype without tag definitions keeps its already pooled StereoTO and gets no
			// values.
			List<Long> tagDefIds = idMap.get(stereoId);
			if (tagDefIds == null) {
				continue;
			}
			for (Long tagDefId : tagDefIds) {

			    IElement td = tagDefinitions.get(tagDefId);
			    XmTagDefinitionPO tagDefPO = null;
			    // A tag definition that has no version or is not visible is replaced by an empty
			    // STRING-kind PO. getTagDefTO and getValue then still work without reading its
			    // content, while fillElementTO still uses the element itself.
			    if (td.hasVersion() && AuthModelHolder.getAuthModel().isVisible(tagDefId)) {
			    	tagDefPO = (XmTagDefinitionPO) td.getDetail();
			    }else {
			    	tagDefPO = new XmTagDefinitionPO();
			    	tagDefPO.setTagKind(TagDefType.STRING);
			    }
				TagDefTO tagDefTO = getTagDefTO(tagDefPO);

				fillElementTO(tagDefTO, ElementKind.TAG_DEFINITION, td);


				tagDefTO.setStereotype(stereoTO);
				pool.add(tagDefTO);

				List<TagValueSO> tvSOs = stereoAssignmentSO.getTagValues();
				TagValueSO foundTvSO = null;
					// Takes the first tag value of this assignment whose tag definition id matches
					// the element, both compared in their VAL form.
					for (TagValueSO tvSO : tvSOs) {
						if(IdUtilElement.asVAL(td) == IdUtil.asVAL(tvSO.getTagDefId())) {
							foundTvSO = tvSO;
							break;
						}
					}

				// Only tag definitions with a stored tag value produce a TagValueTO; when that
				// value is null, getValue falls back to the definition's default.
				if (foundTvSO != null) {
					TagValueTO tagValueTO = TagValueUtils.createTagValueTOFor(tagDefTO);
					tagValueTO.setWritable(saCTO.isWritable());
					tagValueTO.setValue(getValue(tagDefPO, foundTvSO));
					stereotypeAssignmentTO.getValues().add(tagValueTO);
				}
			}
		}

		return context;
	}

	@NonNull
	public ClassAttributesPropertiesTO assembleClassAttributes(@NonNull String classTOid) {

	    ClassAttributesPropertiesTO clsAttributesPropertiesTO = PropertiesMeta.FACTORY.createClassAttributesPropertiesTO();
		Long classPOId = IdUtil.asPO(classTOid);
		IElement classPO = getElementVersion(classTOid);

		// The element kind decides which child kinds count as attributes. A kind with none is
		// rejected with LOAD_SPECIAL_PROPERTIES before any lock data is filled.
		ElementKind clsKind = classPO.getElementKind();
		Set<ElementKind> childKinds = ElementKindUtil.getContainedAttributeTypes(clsKind);
		if (childKinds.isEmpty()) {
			throw new IllegalOperationException(RejectedOperation.LOAD_SPECIAL_PROPERTIES, clsKind);
		}

	    fillLockedObjectTOOnLoad(clsAttributesPropertiesTO, clsKind, classPO, false);

	    // Loads only direct children of the listed attribute kinds, keyed by persistent id.
	    Map<Long, IElement> children = modelAPI.findElementsByParentId(classPOId, childKinds, true);
	    assembleClassAttributes(clsAttributesPropertiesTO, children);

		return clsAttributesPropertiesTO;
	}


	/**
	 * Builds one detail TO per child and then sorts the list by ordinal, using the child elements
	 * as the comparator's source, so the map's iteration order does not matter.
	 */
	private void assembleClassAttributes(
	    ClassAttributesPropertiesTO clsAttributesPropertiesTO,
	    Map<Long, IElement> attPOs) {

	    EList<ClassAttributeDetailsTO> attTOs = clsAttributesPropertiesTO.getAttributes();
		for (Map.Entry<Long, IElement> entry : attPOs.entrySet()) {

			ClassAttributeDetailsTO detailTO = assembleClassAttribute(entry.getKey(), entry.getValue());
			attTOs.add(detailTO);

		}
		ECollections.sort(attTOs, new CompareElementTOByOrdinal(attPOs.values()));
	}

	@NonNull
	public ClassOperationsPropertiesTO assembleClassOperations(@NonNull String classTOId) {

	    ClassOperationsPropertiesTO clsOperationsPropertiesTO = PropertiesMeta.FACTORY.createClassOperationsPropertiesTO();

	    Long classPOId = IdUtil.asPO(classTOId);
		IElement classPO = getElementVersion(classPOId, ElementKindUtil.ELEMENT_ALL);
		ElementKind clsKind = classPO.getElementKind();
		// A kind without a contained operation type cannot show operations and is rejected.
		ElementKind opKind = ElementKindUtil.getContainedOperationType(clsKind);

		if (opKind == null) {
			throw new IllegalOperationException(RejectedOperation.LOAD_SPECIAL_PROPERTIES, clsKind);
		}

	    fillLockedObjectTOOnLoad(clsOperationsPropertiesTO, clsKind, classPO, false);

        // find all children representing an operation
        List<IElement> children =
          modelAPI.findElementsByParentIdSorted(classPOId,
              ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION, false);

        // Visibility for all operation children and the class itself is collected in one batch
        // before any operation TO is filled.
        Set<Long> allIds = new HashSet<Long>(children.size() + 5);
        allIds.addAll(IdUtilElement.asPOSet0(children));
        allIds.add(classPOId);
        AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);

        // Only an artificial operation type takes the template path; any other type lists the
        // stored operation children.
        boolean isAOp = opKind == ElementKind.ARTIFICIAL_OPERATION;

		if (isAOp) {
			if (clsKind == ElementKind.MAPPING_CLASS) {
				// to get the artificial operations from sub elements we need
				// a different classPO containing all subelements.
				classPO = modelAPI.getElementById(classPOId, ElementKind.MAPPING_CLASS, true);
			}

			/* we can only retrieve artificial operations - that is, no class or mapping operations */
          List<OperationTemplate> opTemplates =
            OperationTemplate.getAllOperationTemplates(classPO, children, null);

          // Each operation template yields one ArtificialOperationTO carrying the template's
          // implementation type.
          for(OperationTemplate opTmp : opTemplates) {
            ArtificialOperationTO to = BaseMeta.FACTORY.createArtificialOperationTO();
            fillElementTO(to, opTmp);
            to.setImplementationType(opTmp.getImplementationType());
            clsOperationsPropertiesTO.getOperations().add(to);
          }
		}
		else {
          // Keeps the sorted order of the children; only declarations and implementations become
          // TOs, and other kinds that represent an operation are skipped.
          for (IElement childPO : children) {
        	OperationTO operationTO = null;
        	ElementKind childKind = childPO.getElementKind();

            if (ElementKind.OPERATION_DECLARATION.equals(childKind)) {
              operationTO = BaseMeta.FACTORY.createOperationDeclarationTO();
            } else if (ElementKind.OPERATION_IMPLEMENTATION.equals(childKind)) {
              operationTO = BaseMeta.FACTORY.createClassOperationTO();
            } else {
              continue;
            }

            fillElementTO(operationTO, childKind, childPO);

            clsOperationsPropertiesTO.getOperations().add(operationTO);

          }
        }

		return clsOperationsPropertiesTO;
	}

	@NonNull
	public OperationArgumentsPropertiesTO assembleOperationArguments(@NonNull String toid) {

	    OperationArgumentsPropertiesTO opArgumentsPropertiesTO = PropertiesMeta.FACTORY.createOperationArgumentsPropertiesTO();

		// The element type encoded in the id picks the path. An artificial operation is rebuilt
		// from its owning element through an OperationTemplate and gets no lock filling in this
		// branch, so the TO keeps its default lock state.
		ElementType type = ElementType.getFromId(toid);
		if (ElementType.ARTIFICIAL_OPERATION == type) {
			IElement att = modelAPI.getElementById(IdUtil.asPO(toid), ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION, true);
			OperationTemplate opTmp = OperationTemplate.getOperationTemplate(toid, att, null);

			for (OpArgumentSO argSO : opTmp.getArguments()) {
	            OperationArgumentPropertiesTO argTO = PropertiesMeta.FACTORY.createOperationArgumentPropertiesTO();
	            fillElementTO(argTO, opTmp, argSO);

	            fillOperationArgumentPropertiesTO(argSO, argTO);

	            opArgumentsPropertiesTO.getArguments().add(argTO);
	        }
		} else {

	        Long poId = IdUtil.asPO(toid);
	        IElement po = getElementVersion(poId, ElementKindUtil.ELEMENT_ALL);

	        ElementKind opKind = po.getElementKind();
	        // Only persistent operation kinds are accepted; any other kind is rejected with
	        // LOAD_SPECIAL_PROPERTIES.
	        if (!ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(opKind)) {
	            throw new IllegalOperationException(RejectedOperation.LOAD_SPECIAL_PROPERTIES, opKind);
	        }

	        // The element is read again restricted to its own kind with the flag true, and that
	        // result feeds the template that supplies the arguments.
	        IElement detailPO = modelAPI.getElementById(poId, opKind.getSingleton(), true);

	        fillLockedObjectTOOnLoad(opArgumentsPropertiesTO, opKind, po, false);
	        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, poId);
	        OperationTemplate opTemplate = OperationTemplate.getOperationTemplate(fullName, detailPO);

	        // Each argument of the template becomes one TO, filled first with element data and
	        // then with default value, type and mechanism.
	        for (OpArgumentSO argTemplate : opTemplate.getArguments()) {

	        	OperationArgumentPropertiesTO argumentTO = PropertiesMeta.FACTORY.createOperationArgumentPropertiesTO();
	        	fillElementTO(argumentTO, opTemplate, argTemplate);

	        	fillOperationArgumentPropertiesTO(argTemplate, argumentTO);

	        	opArgumentsPropertiesTO.getArguments().add(argumentTO);
	        }
		}
		return opArgumentsPropertiesTO;
	}

	@NonNull
	public VariableMappingsUsingTO assembleVariableMappings(@NonNull String toid) {

		VariableMappingsUsingTO to = PropertiesMeta.FACTORY.createVariableMappingsUsingTO();
		// collectVisibility also fills the lock state of this TO and returns every variable
		// mapping that refers to the id, visible or not.
		Collection<IElement> variableMappingPOs = collectVisibility(toid, to);

		// now check all mappings on the mapping variables
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();
		// A variable mapping without a version is skipped entirely.
		for (IElement vm : variableMappingPOs) {
			if (!vm.hasVersion()) { // no visibility, do not use internal
				// content
				continue;
			}
			IFullNameFetcher fullName = new FullNameParentHierarchyFetcher(parentHierarchy, IdUtilElement.asPO(vm));
			VMVariableMappingSO so = SOGetterSetter.getVariableMappingSO(fullName, vm.getDetail());
			for (VMMappingSO m: so.getMappings()) {
				String mvTOId = m.getAttrId();
				String snTOId = m.getShortNameId();
				// Only mapping entries naming this id, either as attribute or as short name, are
				// listed; one variable mapping can contribute several entries.
				if (!toid.equals(mvTOId) && !toid.equals(snTOId)) {
					continue;
				}

				VariableMappingUsingTO u = assembleVariableMappingUsingTO(toid, vm, m, mvTOId, snTOId);
				to.getMappings().add(u);
			}
		}

		return to;
	}

	/**
	 * Builds one usage row and points its reference at the counterpart of the id. When the id is
	 * the short name it points to the mapping variable. When the id is the mapping variable with a
	 * persistent short name id it points to the short name. Otherwise, when only short name text
	 * exists, it holds plain text, and with no text the reference stays empty.
	 */
	private VariableMappingUsingTO assembleVariableMappingUsingTO(String toid,
																  IElement vm,
																  VMMappingSO m,
																  String mvTOId, String snTOId) {

		VariableMappingUsingTO u = PropertiesMeta.FACTORY.createVariableMappingUsingTO();
		u.setFullname(getFullNameTO(vm));
		fillElementTO(u, ElementKind.VARIABLE_MAPPING, vm);

		ExpandedReferencingStringTO ref = TypesMeta.FACTORY.createExpandedReferencingStringTO();

		if (toid.equals(snTOId)) {
			// insert MappingVariable reference
			Long mvId = IdUtil.asPO(mvTOId);
			IElement mv = getElementVersion(mvId, ElementKind.MAPPING_VARIABLE.getSingleton());
			// The visibility comes from the batches in collectVisibility; addReference receives it
			// together with the name.
			boolean visible = AuthModelHolder.getAuthModel().isVisible(mvId);
			NameUtil.addReference(ref.getFragments(),
					mvTOId,
					mv.getElementKind(),
					mv.getName(),
					visible);
		} else
		if (toid.equals(mvTOId) && IdUtil.isPOId(snTOId)) {

			// actual ShortName exists
			Long snId = IdUtil.asPO(snTOId);
			IElement sn = getElementVersion(snId, ElementKind.SHORT_NAME.getSingleton());
			boolean visible = AuthModelHolder.getAuthModel().isVisible(snId);
			NameUtil.addReference(ref.getFragments(),
					snTOId,
					sn.getElementKind(),
					sn.getName(),
					visible);
		} else
		if (toid.equals(mvTOId) && !m.getShortNameString().isEmpty()) {

			// only text of short names available
			ref.getFragments().add(NameUtil.createTextPlainTO(m.getShortNameString()));
		}

		u.setShortnameOrMappingVariable(ref);

		u.setUnit(m.getUnit());
		u.setSimulationVariable(m.getSimulationVariable());

		u.setDescription(m.getDescription());
		return u;
	}

	/**
	 * Collects visibility in two batches. The first covers the variable mappings referring to the
	 * id plus the relation targets. The second covers the counterparts named in the entries of
	 * each visible mapping. Finally it fills the lock state of the element itself, loaded only
	 * among kinds that contain using mappings.
	 */
	private Collection<IElement> collectVisibility(String toid, VariableMappingsUsingTO to) {

		Long poId = IdUtil.asPO(toid);

		// find mapping variables and shortnames referencing our mapping variable
		List<XmElementRelationPO> relations = modelAPI.findRelation(null, IdUtil.asPOList0(poId), RelationKindUtil.VARIABLE_MAPPING_REFERS);
		Set<Long> referencedIds = CollectionUtil.newSet(0);
		Set<Long> vmIds = CollectionUtil.newSet(0);
		for (XmElementRelationPO rel: relations) {
			Long vmId = IdUtilPO.fromAsPO(rel);
			vmIds.add(vmId);
			referencedIds.add(vmId);
			referencedIds.add(IdUtilPO.toAsPO(rel));
		}
		Map<Long, IElement> vms = modelAPI.getElementsById(vmIds, ElementKind.VARIABLE_MAPPING, true);
		AuthModelHolder.getAuthModel().collectVisibilities(referencedIds, null);

		// check which more referenced elements we need to read
		Set<Long> moreIds = CollectionUtil.newSet(0);
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();
		for (IElement vm : vms.values()) {
			if (!vm.hasVersion()) { // no visibility, do not use internal content
				continue;
			}
			IFullNameFetcher fullName = new FullNameParentHierarchyFetcher(parentHierarchy, IdUtilElement.asPO(vm));
			VMVariableMappingSO so = SOGetterSetter.getVariableMappingSO(fullName, vm.getDetail());
			for (VMMappingSO m: so.getMappings()) {
				if (toid.equals(m.getAttrId())) {
					// Adds the counterpart id of a matching entry: the short name for a
					// mapping-variable match and the mapping variable for a short-name match.
					moreIds.add(IdUtil.asPO(m.getShortNameId()));
				} else
				if (toid.equals(m.getShortNameId())) {
					moreIds.add(IdUtil.asPO(m.getAttrId()));
				}

			}
		}
		// no need to query for the NULL-id which we may have added above in case of the empty '' short name
		moreIds.remove(IdUtil.NULLID_PO);
		AuthModelHolder.getAuthModel().collectVisibilities(moreIds, null);

		// map MappingVariable and ShortName POs to VariableMappingUsingTO
		IElement po = getElementVersion(poId, ElementKindUtil.ELEMENT_CONTAINING_USING_MAPPINGS);
		fillLockedObjectTOOnLoad(to, po.getElementKind(), po , false);
		return vms.values();
	}


	// +++++++++++++++++++++++++++++++ relation +++++++++++++++++++++++++++++++

	/**
	 * @param incoming true, false or null
	 */
	@NonNull
	public RefContextTO assembleRelation(@NonNull String toid, @NonNull BooleanOrNull incoming, @Nullable Set<RelationshipKind> filter) {

		// A non-persistent id is accepted only for a parameter table; any other kind is rejected
		// before any element is loaded.
		if (!IdUtil.isPOId(toid)) {
	        ElementKind kind = IdUtil.getElementKind(toid);
	        if (kind != ElementKind.PARAMETER_TABLE) {
	            throw new IllegalOperationException(RejectedOperation.LOAD_SPECIAL_PROPERTIES, kind);
	        }
        }
		AuthAccess authAccess = AuthModelHolder.getAuthModel().getAuthAccess();
		Long poId = IdUtil.asPO(toid);
		IElement po = getElementVersion(poId, ElementKindUtil.ELEMENT_ALL);
		ElementKind kind = po.getElementKind();

		// A null filter means all relation types; otherwise the relationship kinds are mapped to
		// the matching relation kinds.
		Set<RelationKind> filterSet = (filter != null) ? RelationKindMapper.getRelationKinds(filter) : RelationKindMapper.ALL_RELATION_TYPES;

		Collection<Long> ids = Collections.singleton(poId);
		RefContextTO cto = AnyEditorMeta.FACTORY.createRefContextTO();

		RelationPropertiesCTO rCTO = PropertiesMeta.FACTORY.createRelationPropertiesCTO();
		fillElementTO(rCTO, kind, po);
		cto.setContextResident(rCTO);
		// Here writability comes straight from the auth access rule for the element, since only
		// fillElementTO and not the lock filling is applied.
		rCTO.setWritable(authAccess.isWritable(poId));

		// Groups relations per relationship kind. It is cleared after the outgoing pass, so a kind
		// seen in both directions gets a separate TO with its own incoming flag.
		Map<RelationshipKind, RelationTO> relTOs = CollectionUtil.newMap(RelationshipKind.class);

		BrowserElementTOAssembler betoAss = new BrowserElementTOAssembler(sessionId, hasModelAPI);

		// FALSE selects outgoing only, TRUE incoming only, and NULL both, with outgoing relations
		// added first.
		if (BooleanOrNull.FALSE == incoming || BooleanOrNull.NULL == incoming) {
			EnumSet<RelationKind> relKinds = EnumSet.noneOf(RelationKind.class);
			relKinds.addAll(RelationKindMapper.getOutRelationKinds(kind));
			// The element's outgoing kinds are intersected with the filter; an empty result skips
			// the query and yields no relations.
			relKinds.retainAll(filterSet);

			List<XmElementRelationPO> outRelations = relKinds.isEmpty()
			  ? CollectionUtil.newList(0)
			  : modelAPI.findRelation(ids, null, relKinds);
			Map<Long, List<XmModelDomainRelationPO>> domainRelations =
			    Collections.emptyMap();
			// Domain relations are read only for model domains; other elements use an empty map.
			if (ElementKindUtil.MODEL_DOMAINS.contains(kind)) {
			  IElementVersionPO domain = modelAPI.getElementById(poId).getIElementVersionPO();
			  domainRelations = modelAPI.findOutgoingDomainRelations(sessionId, Collections.singleton(domain), null);
			}
			// Visibility of all relation targets is collected before the BrowserElementTOs are
			// assembled.
			AuthModelHolder.getAuthModel().collectVisibilities(IdUtilPO.toAsPOSet1(outRelations), null);
			for (XmElementRelationPO outRel: outRelations) {
				createOutgoingRelation(cto, relTOs, outRel, domainRelations, betoAss);
			}
			rCTO.getRelations().addAll(relTOs.values());
			relTOs.clear();
		}

		if (BooleanOrNull.TRUE == incoming || BooleanOrNull.NULL == incoming) {
			EnumSet<RelationKind> relKinds = EnumSet.noneOf(RelationKind.class);
			relKinds.addAll(RelationKindMapper.getInRelationKinds(kind));
			relKinds.retainAll(filterSet);

			List<XmElementRelationPO> inRelations = relKinds.isEmpty()
			  ? CollectionUtil.newList(0)
			  : modelAPI.findRelation(null, ids, relKinds);
			AuthModelHolder.getAuthModel().collectVisibilities(IdUtilPO.fromIdAsPOSet1(inRelations), null);
			for (XmElementRelationPO inRel: inRelations) {
				// Each incoming relation adds its source element as a BrowserElementTO to the TO
				// for its kind and to the context pool.
				RelationshipKind relKind = RelationKindMapper.getRelationshipKind(inRel.getId().getRelationType());

				RelationTO rTO = relTOs.get(relKind);
				if (rTO == null) {
					rTO = PropertiesMeta.FACTORY.createRelationTO();
					rTO.setIncoming(true);
					rTO.setRelation(relKind);
					relTOs.put(relKind, rTO);
				}

				IElement toPO = getElementVersion(IdUtilPO.fromAsPO(inRel), ElementKindUtil.ELEMENT_ALL);
				BrowserElementTO result = betoAss.assembleBrowserElementTOFromElement(toPO);
				rTO.getReferenced().add(result);
				cto.getContainedElementsPool().add(result);
			}
			rCTO.getRelations().addAll(relTOs.values());
			relTOs.clear();
		}

		return cto;
	}

	// +++++++++++++++++++++++++++++++ rights +++++++++++++++++++++++++++++++

	private static final List<AuthRight> AUTH_RIGHTS = AuthRight.VALUES;

	@NonNull
	public AssignedRightsTO assembleAssignedRights(@NonNull String id, @NonNull Set<ElementKind> filter) {

	    AssignedRightsTO result = PropertiesMeta.FACTORY.createAssignedRightsTO();
		Long elementId = IdUtil.asPO(id);

		// getElement falls back to the newest version for model domains without a current version,
		// so rights can still be shown.
		IElement element = getElement(elementId);
		fillLockedObjectTOOnLoad(result, element.getElementKind(), element, false);

		AuthAccess authAccess = AuthModelHolder.getAuthModel().getAuthAccess();

		boolean isAdmin = authAccess.hasManageRight(elementId);
		result.setAdmin(isAdmin);

		Set<Integer> userIds = new HashSet<Integer>();

	    // Traverse up to the model domain.
	    IElement parent = element;
	    Long parentId = elementId;
	    // Walks from the element up its parents, collecting subjects that hold rights assigned at
	    // each level. It stops at a null parent id or right after a model domain, so the domain's
	    // own assignments are included. For example, an attribute inside a class, a package and a
	    // domain visits four levels.
	    while (true) {
			if (IdUtil.isNull(parentId)) {
	            break;
	        }

	        parent = modelAPI.getElementById(parentId);
	        userIds.addAll(authAccess.getUsersGroupsOrCirclesWithAssignedRightsAtElement(parentId));

	        if (ElementKindUtil.MODEL_DOMAINS.contains(parent.getElementKind())) {
	            break;
	        }

	        parentId = parent.getParentId();
	    }

	    // Memberships of the current user are reported as XML ids.
	    Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
	    for(Integer groupId : member) {
	    	String xmlGroupId = IdUtilAuth.asXML(groupId);

	    	result.getMemberships().add(xmlGroupId);
	    }

	    Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();
	    // Only subjects that getAuthorized returns for the collected ids are listed, and the
	    // filter then drops those whose object kind it does not contain.
	    Map<Integer, XmAuthUserGroupOrCirclePO> userMap = authAccess.getAuthorized(userIds);

	    for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> entry : userMap.entrySet()) {

	    	XmAuthUserGroupOrCirclePO user = entry.getValue();

	        if (!filter.contains(AuthorizationObjectAssembler.getAUObjectKindForPO(user))) {
	            continue;
	        }

	        AdminBrowserTO subject = AuthorizationObjectAssembler.assembleAUUserGroupOrCircleTO(user, member, canMaintain);

	        AUAssignedRightTO assignedRightTO = AuthorizationMeta.FACTORY.createAUAssignedRightTO();
			assignedRightTO.setSubject(subject);

	        Integer subjectId = entry.getKey();

	        Set<Integer> subjectIds = Collections.singleton(subjectId);
	        // The rights assigned to this subject directly at the element, and the rights it holds
	        // at the direct parent through getInherited.
	        Set<AuthRight> rights = authAccess.getAssignedRightsAtElement(elementId, subjectIds);
	        Set<AuthRight> rightsAtParent = getInherited(authAccess, element, subjectIds);
	        // The assigned flag is set only for rights the subject effectively has at the element,
	        // and otherwise left at its default. The inherited flag is set for every right from
	        // the parent check.
	        for (final AuthRight right : AUTH_RIGHTS) {
	    		boolean hasRight = authAccess.hasRight(right, elementId, Collections.singleton(subjectId));
	    		if (hasRight) {
					assignedRightTO.setRightAssigned(right, rights.contains(right));
				}
	    		assignedRightTO.setRightInherited(right, rightsAtParent.contains(right));
			}

	        result.getUserRights().add(assignedRightTO);
	    }

	    return result;
	}


    /**
     * When the element has no version, the newest version is read through the version config API.
     * Only for model domains is that version wrapped into an ElementImpl; elements of other kinds
     * are returned unchanged without a version.
     */
    private IElement getElement(Long elementId) {
    	IElement element = modelAPI.getElementById(elementId);
    	if (!element.hasVersion()) {
    		IElementVersionPO newestElementVersion = getVersionCfgAPI().getNewestElementVersion(sessionId, elementId);
			ElementKind kind = newestElementVersion.getElementKind();
			if (ElementKindUtil.MODEL_DOMAINS.contains(kind)) {
    			return new ElementImpl(newestElementVersion);
    		}
    	}
		return element;
	}

	/**
	 * Returns the rights the given subjects hold at the direct parent only. Model domains and
	 * elements with a null parent id give an empty set.
	 */
	private static EnumSet<AuthRight> getInherited(AuthAccess access, IElement element, Set<Integer> subjectIds) {

    	ElementKind type = element.getElementKind();
    	EnumSet<AuthRight> result = EnumSet.noneOf(AuthRight.class);
		if (ElementKindUtil.MODEL_DOMAINS.contains(type)) {
			// there is no more parent
			return result;
		}
        Long parentId = element.getParentId();
		if (parentId == null || IdUtil.isNull(parentId)) {
    		return result;
    	}
    	for (AuthRight r: AUTH_RIGHTS) {
    		if (access.hasRight(r, parentId, subjectIds)) {
    			result.add(r);
    		}
    	}
		return result;
	}

	public DomainCirclesPropertiesTO assembleDomainCircles(@NonNull String id) {

		DomainCirclesPropertiesTO result = PropertiesMeta.FACTORY.createDomainCirclesPropertiesTO();
		Long elementId = IdUtil.asPO(id);

		IElement element = getElement(elementId);
		fillLockedObjectTOOnLoad(result, element.getElementKind(), element, false);

		AuthAccess authAccess = AuthModelHolder.getAuthModel().getAuthAccess();

		boolean isAdmin = authAccess.hasManageRight(elementId);
		result.setAdmin(isAdmin);

		// Circles are listed only when the element is visible and is a LIBRARY or TEST_LOGIC;
		// otherwise the list stays empty.
		if (authAccess.isVisible(elementId) && (element.getElementKind().equals(ElementKind.LIBRARY) || element.getElementKind().equals(ElementKind.TEST_LOGIC))) {

			List<XmAuthRelDomain2CirclePO> relDomain2Circle = authAccess.findCirclesOfModelDomain(elementId);
			Set<Integer> circleIds = IdUtilAuthPO.domRelToIdAsPOSet1(relDomain2Circle);

			Map<Integer, XmAuthUserGroupOrCirclePO> circles = authAccess.getAuthorized(circleIds);
		    Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
		    Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();

		    for (XmAuthUserGroupOrCirclePO circle: circles.values()) {

				// The cast assumes that every circle returned for a model domain is assembled as a
				// UserCircleBrowserTO.
				UserCircleBrowserTO subject = (UserCircleBrowserTO) AuthorizationObjectAssembler.assembleAUUserGroupOrCircleTO(circle, member, canMaintain);
				result.getCircles().add(subject);
		    }
		}

		// Read and write rights together force writable true; without both the value from the lock
		// filling stays.
		if(authAccess.hasReadRight(elementId) && authAccess.hasWriteRight(elementId)
		) {
	    	result.setWritable(true);
	    }
	    return result;
	}

	public EffectiveRightsTO assembleEffectiveRights(@NonNull String id) {

	    EffectiveRightsTO result = PropertiesMeta.FACTORY.createEffectiveRightsTO();
		Long elementId = IdUtil.asPO(id);

		IElement element = getElement(elementId);
	    // Lock state is filled with ElementKind.PACKAGE as the kind, whatever the element's own
	    // kind.
	    fillLockedObjectTOOnLoad(result, ElementKind.PACKAGE, element, false);

	    AuthAccess authAccess = AuthModelHolder.getAuthModel().getAuthAccess();

	    List<XmAuthUserPO> allUsers = authAccess.findAllUsers();
	    for (XmAuthUserPO user : allUsers) {

	        // System users, groups and circles are left out of the list.
	        if (authAccess.isSystemUserOrGroupOrCircle(user)) {
	            continue;
	        }

	        Integer userId = IdUtilAuthPO.asPO(user);

	        // The user's rights are judged through all the groups and circles returned as the
	        // user's membership.
	        Set<Integer> userGroupAndCircleIds = authAccess.findMembership(userId);

			AUEffectiveUserRightTO userRightTO = AuthorizationMeta.FACTORY.createAUEffectiveUserRightTO();

			AdminBrowserTO subject = AuthorizationObjectAssembler.assembleAUUserTO(user);
			userRightTO.setSubject(subject);

			Set<AuthRight> rightsAtParent = getInherited(authAccess, element, userGroupAndCircleIds);

	        Set<AuthRight> assignedRights = authAccess.getAssignedRightsAtElement(elementId, userGroupAndCircleIds);

			for (final AuthRight right : AUTH_RIGHTS) {

	    		boolean hasRight = authAccess.hasRight(right, elementId, userGroupAndCircleIds);
	    		boolean hasRightAtParent = rightsAtParent.contains(right);
	    		// A right counts as assigned when the user has it and it is assigned at this
	    		// element. It counts as inherited when the user has it without such an assignment,
	    		// or holds it at the parent. For example, a right held only through the parent
	    		// gives assigned false and inherited true, while one assigned both here and at the
	    		// parent gives true for both.
	    		userRightTO.setRightAssigned(right, hasRight && assignedRights.contains(right));
	    		userRightTO.setRightInherited(right, (hasRight && (!assignedRights.contains(right))) || hasRightAtParent);
			}

	        result.getUserRights().add(userRightTO);
	    }

		return result;
	}

	@NonNull
	private ClassAttributeDetailsTO assembleClassAttribute(@NonNull Long attId, @NonNull IElement element) {

	    XmElementDetailPO attPO = element.getDetail();

	    // The kind is taken from the detail PO. It chooses the TO subclass and the fields read in
	    // the switch, so the casts below depend on createAttributeDetailsTO matching the same
	    // kinds.
	    ElementKind elementKind = attPO.getElementKind();
	    ClassAttributeDetailsTO detailTO = createAttributeDetailsTO(elementKind);
	    // Attributes use the detail lock version, unlike the container TO filled in
	    // assembleClassAttributes.
	    fillLockedObjectTOOnLoad(detailTO, elementKind, element, true);

	    detailTO.setFullname(getFullNameTO(element));

		PythonType pyType = null;
		String defaultValue = null;

	    // Each kind provides what its PO has: Python type, default value or both. Kinds not listed
	    // leave both null.
	    switch (elementKind) {

	    case EVENT_STATUS_VARIABLE: {
	        XmEventStatusVariablePO detailPO = (XmEventStatusVariablePO)attPO;
	        pyType = detailPO.getPyType();
	      }
	      break;
	    case ENUM_LITERAL: {
	        XmEnumLiteralPO detailPO = (XmEnumLiteralPO)attPO;
	        defaultValue = detailPO.getValue();
	      }
	      break;
	    case MAPPING_VARIABLE: {
	        XmMappingVariablePO detailPO = (XmMappingVariablePO) attPO;
	        pyType = detailPO.getPyType();

	        MappingVariableDetailsPropertiesTO to = (MappingVariableDetailsPropertiesTO)detailTO;

	        to.setBusId(detailPO.getBusId());

	        to.setPvUuid(detailPO.getPvUuid());
			to.setArUuid(detailPO.getArUuid());


			// Reads the default short name through its relation. With several results, the last
			// one iterated wins, and with none the field stays unset.
			Map<Long, IElement> shortnames = modelAPI.findElementsRelatedFrom(Collections.singleton(attId), RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), ElementKind.SHORT_NAME.getSingleton(), false);
			for (IElement shortnamePO : shortnames.values()) {
	            ShortnameTO  shortnameTO = BaseMeta.FACTORY.createShortnameTO();
	            fillElementTO(shortnameTO, shortnamePO.getElementKind(), shortnamePO);

	            to.setDefaultShortname(shortnameTO);
	        }
		}
	      break;
	    case ATTRIBUTE: {
	        XmAttributePO detailPO = (XmAttributePO)attPO;
	        pyType = detailPO.getPyType();
	        defaultValue = detailPO.getDefaultValue();
	      }
	      break;
	    case PARAMETER: {
	        XmParameterPO detailPO = (XmParameterPO)attPO;

	        pyType = detailPO.getPyType();
	        defaultValue = detailPO.getDefaultValue();
	      }
	      break;
	    default:
	      break;
	    }

	    // Values are set only on TOs implementing the matching interfaces. Enum type and default
	    // literal are loaded for any WithPythonEnumTypeTO, whatever the Python type.
	    if(detailTO instanceof WithPythonTypeTO) {
	      ((WithPythonTypeTO)detailTO).setPyType(pyType);

	      if(detailTO instanceof WithPythonEnumTypeTO) {
	        fillWithPythonEnumTypeTOProperties(attId, (WithPythonEnumTypeTO)detailTO);
	      }
	    }

	    if(detailTO instanceof WithDefaultValueTO) {
	      ((WithDefaultValueTO)detailTO).setDefaultValue(defaultValue);
	    }

	    return detailTO;

	}

	/**
	 * Reads the enum type through TYPE_IS_ENUM and the default literal through
	 * ATTRIBUTE_REFERS_LITERAL. For each, the last related element found wins, and none leaves the
	 * field unset.
	 */
	private void fillWithPythonEnumTypeTOProperties(Long attId, WithPythonEnumTypeTO withEnum) {
	    List<Long> attIdList = Collections.singletonList(attId);
	    Map<Long, IElement> enums = modelAPI.findElementsRelatedFrom(attIdList, RelationKind.TYPE_IS_ENUM.getSingleton(), ElementKind.ENUM.getSingleton(), false);
	    for (IElement enumPO : enums.values()) {
	        EnumTO enumTO = BaseMeta.FACTORY.createEnumTO();
	        fillElementTO(enumTO, enumPO.getElementKind(), enumPO);

	        withEnum.setEnumType(enumTO);
	    }

	    Map<Long, IElement> literals = modelAPI.findElementsRelatedFrom(attIdList, RelationKindUtil.ATTRIBUTE_REFERS_LITERAL, ElementKind.ENUM_LITERAL.getSingleton(), false);
	    for (IElement literalPO : literals.values()) {
	        LiteralTO  literalTO = BaseMeta.FACTORY.createLiteralTO();
	        fillElementTO(literalTO, literalPO.getElementKind(), literalPO);


	        withEnum.setDefaultLiteral(literalTO);
	    }
    }

	/**
	 * Maps the attribute kinds to their properties TO subclasses; every other kind gets a plain
	 * ClassAttributeDetailsTO.
	 */
	@NonNull
	private static ClassAttributeDetailsTO createAttributeDetailsTO(@NonNull ElementKind elementKind) {

	    PropertiesFactory factory = PropertiesMeta.FACTORY;
	    switch(elementKind) {
	    case EVENT_STATUS_VARIABLE: return factory.createEventStatusVariablePropertiesTO();
	    case ENUM_LITERAL: return factory.createLiteralDetailsPropertiesTO();
	    case MAPPING_VARIABLE: return factory.createMappingVariableDetailsPropertiesTO();
	    case ATTRIBUTE: return factory.createAttributeDetailsPropertiesTO();
	    case PARAMETER: return factory.createParameterDetailsPropertiesTO();
	    default: return factory.createClassAttributeDetailsTO();
	    }

	}

    /**
     * The tag definition's default string is read according to its kind. BOOL is converted to a
     * boolean, ENUM is split into literals, REFERENCES is parsed into element kinds, and RICH_TEXT
     * stays raw. STRING and any other kind produce a string TO holding the raw default.
     */
    public static TagDefTO getTagDefTO(XmTagDefinitionPO po) {
        PropertiesFactory propertiesFactory = PropertiesMeta.FACTORY;
        String defaultValue = po.getDefaultValue();

        switch (po.getTagKind()) {
        case BOOL: {
            TagDefinitionBooleanTO tagDefBool = propertiesFactory.createTagDefinitionBooleanTO();
            tagDefBool.setTagDefType(TagDefType.BOOL);
            tagDefBool.setDefaultValue(TagDefUtil.convertDefaultValueToBoolean(defaultValue));
            return tagDefBool;
        }
        case ENUM: {
            TagDefinitionEnumTO tagDefEnum = propertiesFactory.createTagDefinitionEnumTO();
            tagDefEnum.setTagDefType(TagDefType.ENUM);

            List<String> enumLiterals = TagDefUtil.convertDefaultValueToEnumLiterals(defaultValue);

            tagDefEnum.getEnumLiterals().addAll(enumLiterals);
            return tagDefEnum;
        }
        case REFERENCES: {
            TagDefinitionReferencesTO tagDefRef = propertiesFactory.createTagDefinitionReferencesTO();
            tagDefRef.setTagDefType(TagDefType.REFERENCES);

            EnumSet<ElementKind> convertedRefs = EnumSetConverter.<ElementKind>convertStringToEnumSetValues(defaultValue, ElementKind.getEnumeratorClass(), null);
            // Parsed kinds outside the browser element set are dropped, so only kinds the browser
            // can show remain as allowed references.
            convertedRefs.retainAll(ElementKindUtil.ELEMENT_ALL_FOR_BROWSER);
            tagDefRef.getAllowedReferences().addAll(convertedRefs);
            return tagDefRef;
        }
        case RICH_TEXT: {
            TagDefinitionRichTextTO tagDefRichText = propertiesFactory.createTagDefinitionRichTextTO();
            tagDefRichText.setTagDefType(TagDefType.RICH_TEXT);
            tagDefRichText.setDefaultValue(defaultValue);
            return tagDefRichText;
        }

        default: {
            TagDefinitionStringTO tagDefString = propertiesFactory.createTagDefinitionStringTO();
            tagDefString.setTagDefType(TagDefType.STRING);
            tagDefString.setDefaultValue(defaultValue);
            return tagDefString;
        }

        }
    }

	/**
	 * Uses the stored tag value. When it is null, uses the definition's default as adjusted by
	 * TagDefUtil for the tag kind. When both are null it returns null; otherwise the text is
	 * expanded into references through the model API.
	 */
	private ExpandedReferencingStringTO getValue(XmTagDefinitionPO tagDef, TagValueSO foundTvSO) {
		String tagValueValue = null;
		if(foundTvSO != null) {
			tagValueValue = foundTvSO.getValue();
		}
		if(tagValueValue == null) {
			String defaultValue = tagDef.getDefaultValue();
			defaultValue = TagDefUtil.getDefaultValue(defaultValue, tagDef.getTagKind());
			tagValueValue = defaultValue;
		}


		// the value of the existing tag is shown in properties and report
		if(tagValueValue != null) {
			ExpandedReferencingStringTO value = ExpandedReferencingStringConverter.getExpandedReferencingString(tagValueValue, modelAPI, sessionId);
			return value;
		}
		return null;
	}

	private void createOutgoingRelation(
	    RefContextTO cto,
	    Map<RelationshipKind, RelationTO> relTOs,
	    XmElementRelationPO            outRel,
	    Map<Long, List<XmModelDomainRelationPO>> domainRelations,
	    BrowserElementTOAssembler          betoAss) {

	  // The element id is read back from the resident CTO, which assembleRelation fills before
	  // this call.
	  RelationPropertiesCTO rCTO = (RelationPropertiesCTO) cto.getContextResident();
	  Long poId = IdUtil.asPO(rCTO.getId());
            IElement toPO =
              getElementVersion(IdUtilPO.toAsPO(outRel),
                                ElementKindUtil.ELEMENT_ALL);

            BrowserElementTO result = betoAss.assembleBrowserElementTOFromElement(toPO);

            RelationshipKind relKind =
              RelationKindMapper
                .getRelationshipKind(outRel.getId().getRelationType());

	    // Dependencies get a DomainRelationTO that holds items with baseline bounds; every other
	    // kind gets a plain RelationTO.
	    RelationTO rTO = relTOs.get(relKind);
            if (rTO == null) {
	      rTO = RelationshipKind.DEPENDENCY.equals(relKind)
	          ? PropertiesMeta.FACTORY.createDomainRelationTO()
	          : PropertiesMeta.FACTORY.createRelationTO();
              rTO.setIncoming(false);
              rTO.setRelation(relKind);
              relTOs.put(relKind, rTO);
            }

	    // For a dependency, the domain relation with the same target id is used to fill the
	    // baseline bounds of the item. The item keeps the referenced element even when no match is
	    // found, and the target is not added to the context pool.
	    if (RelationshipKind.DEPENDENCY.equals(relKind)) {
              DomainRelationItemTO relItem =
                  PropertiesMeta.FACTORY.createDomainRelationItemTO();
	      for (XmModelDomainRelationPO mdr : domainRelations.get(poId)) {
                if (mdr.getId().getToElementId() == outRel.getId().getToElementId()) {
                  fillDomainRelationItem(relItem, mdr);
                  break;
	          }
	        }
              relItem.setReferenced(result);
	      ((DomainRelationTO) rTO).getReferencedDomains().add(relItem);
	    } else {
              rTO.getReferenced().add(result);
              cto.getContainedElementsPool().add(result);
            }
	}

    /**
     * Fills the given {@link DomainRelationItemTO} with domain versions. If the
     * max picker date, the min picker date and the max branch id are all null,
     * the method returns without changes.
     *
     * @param ref
     *            Storage for domain versions
     * @param relPO
     *            source of domain versions.
     */
    private void fillDomainRelationItem(DomainRelationItemTO ref, XmModelDomainRelationPO relPO) {

      Long maxPickerDate = relPO.getMaxPickerDate();
    	Long minPickerDate = relPO.getMinPickerDate();
    	Integer maxBranchId = relPO.getMaxBranchId();


      if (maxPickerDate == null && minPickerDate == null && maxBranchId == null) {
    	/* nothing to insert */
        return;
      }
      Long targetDomainId = relPO.getId().getToElementId();

      // The branch name is resolved once and shown in brackets after each baseline name, for
      // example "B1 [main]". Without a branch the text in brackets is null.
      String branchName = (maxBranchId == null) ? null : getVersionCfgAPI().findBranch(sessionId, maxBranchId.intValue()).getName();

      // Lower and upper bounds use different codes, 0 and 1 versus MAX and MAX-1, for the latest
      // and latest-published pickers.
      XmVersionPickerPO minPicker = domainPickerFor(targetDomainId, minPickerDate, maxBranchId, LONG_0, LONG_1);
      if (minPicker != null) {
		ref.setMinBaselineId(IdUtil.asXML(minPicker.getId()));
		String baselineName = String.format("%s [%s]", minPicker.getName(), branchName);
		ref.setMinBaselineName(baselineName);
	}

      XmVersionPickerPO maxPicker = domainPickerFor(targetDomainId, maxPickerDate, maxBranchId, LONG_MAX, LONG_ALMOST_MAX);
      if (maxPicker != null) {
		ref.setMaxBaselineId(IdUtil.asXML(maxPicker.getId()));
		String baselineName = String.format("%s [%s]", maxPicker.getName(), branchName);
		ref.setMaxBaselineName(baselineName);
	}
  }


	/**
	 * A null date gives null. A date equal to one of the two codes resolves to the LATEST or
	 * LATEST_PUBLISHED picker of the branch, and only when a branch is given, so intValue is never
	 * reached with a null branch. A code without a branch gives null.
	 */
	private XmVersionPickerPO domainPickerFor(Long domainId, Long pickerDate, Integer branchId, Long codeForLatest, Long codeForLatestPublished) {
		if (pickerDate == null) {
			return null;
		}

		if ((!codeForLatest.equals(pickerDate) && !codeForLatestPublished.equals(pickerDate)) || branchId != null) {
			IVersionConfigAPI vcApi = getVersionCfgAPI();

			if(codeForLatest.equals(pickerDate)) {
				return vcApi.getVersionPicker(sessionId, branchId.intValue(), VersionPickerKind.LATEST);
			}
			if(codeForLatestPublished.equals(pickerDate)) {
				return vcApi.getVersionPicker(sessionId, branchId.intValue(), VersionPickerKind.LATEST_PUBLISHED);
			}

			// Any other date picks the domain baseline whose last write date is nearest. The
			// strict comparison keeps the earlier one on a tie. For example, date 1000 with
			// baselines at 900 and 1150 gives deltas 100 and 150, so the first is chosen. No
			// baselines gives null.
			List<XmVersionPickerPO> domainBaselines =
			  vcApi.getVersionPickers(sessionId, domainId, Collections.singleton(VersionPickerKind.MODEL_DOMAIN_BASELINE), true);

			XmVersionPickerPO bestMatchingPicker = null;
			long bestTimeDelta = Long.MAX_VALUE;
			long exactPickerDate = pickerDate.longValue();
			for(XmVersionPickerPO p : domainBaselines) {
				long timeDelta = Math.abs(exactPickerDate - p.getLastWriteDate());
				if(timeDelta < bestTimeDelta) {
					bestMatchingPicker = p;
					bestTimeDelta = timeDelta;
				}

			}
			return bestMatchingPicker;
		}
		return null;
	}



	/**
	 * Returns the full name of the first test spec tool related to the sync config, or an empty
	 * string when there is none.
	 */
	@NonNull protected String getTestSpecToolName(@NonNull Long syncConfigId) {

		Map<Long, IElement> tstMap = modelAPI.findElementsRelatedFrom(Collections.singleton(syncConfigId), RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG.getSingleton(), ElementKind.TEST_SPEC_TOOL.getSingleton(), false);
		String testSpecToolName = "";
		if (!tstMap.isEmpty()) {
			testSpecToolName = new FullNameModelAPIFetcher(modelAPI, tstMap.values().iterator().next()).fullName();
		}
		return testSpecToolName;
	}



}
