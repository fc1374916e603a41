/*
 * Builds transfer-object fields (name, uuid, parent id, deprecation, confidentiality, types and
 * references) for one element id at a time, and is filled lazily. init must run first: it parses
 * the id into a PO id, an element type and a kind, loads the element, and clears the cached
 * operation and argument templates. Getters switch on the element type or kind. Artificial
 * operations get their data from an OperationTemplate, arguments from an OpArgumentSO, and other
 * elements from the IElement. A SharedState keeps the NameAssembler and a per-PO reference cache
 * across repeated init calls, so one instance can serve many ids.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.Mechanism;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class BasicTOTemplate implements IElementNameFetcher {

	// ------------------------------------------------------------------------

	private static class SharedState {

		private final NameAssembler nameAssembler;

		/**
		 * Two slots per PO id: [0] is the TYPE_IS_ENUM target and [1] is the
		 * MAPPING_VARIABLE_DEFAULT_SHORT_NAME target, both in XML id form. null means not yet
		 * looked up, and an empty string means looked up with no relation found.
		 */
		private final Map<Long, String[]> specialReferences = new HashMap<>();

		public SharedState(NameAssembler nameAssembler) {
			this.nameAssembler = nameAssembler;
		}

		// ---

		public NameAssembler getNameAssembler() {
			return nameAssembler;
		}

		/**
		 * The entry is created on first access, so later fills and reads use the same array for
		 * that id.
		 */
		private String[] getOrCreateRefs(Long poId) {
			String[] refs = specialReferences.get(poId);
			if (refs == null) {
				refs = new String[2];
				specialReferences.put(poId, refs);
			}
			return refs;
		}

		public String getEnumReference(Long poId) {
			String[] refs = getOrCreateRefs(poId);
			if (refs[0] == null) {
				fillEnumReferences(Collections.singleton(poId));
			}
			// After fillRefs the slot holds at least an empty string, so a PO without the relation
			// yields "" here rather than failing the null check.
			return Checks.requireNonNull(refs[0]);
		}

		public String getShortNameReference(Long poId) {
			String[] refs = getOrCreateRefs(poId);
			if (refs[1] == null) {
				fillShortNameReferences(Collections.singleton(poId));
			}
			return Checks.requireNonNull(refs[1]);
		}

		private void fillEnumReferences(Collection<Long> ids) {
			fillRefs(0, RelationKind.TYPE_IS_ENUM, ids);
		}

		private void fillShortNameReferences(Collection<Long> ids) {
			fillRefs(1, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, ids);
		}

		/**
		 * Each unloaded slot is marked "" before the query, so ids without a relation are never
		 * queried again. All pending ids are loaded in a single findRelation call, and each
		 * relation's target is written into its source's slot. If one source has several
		 * relations, the last one in the result list wins.
		 */
		private void fillRefs(int index, RelationKind relationKind, Collection<Long> ids) {
			Set<Long> toBeLoaded = new HashSet<>(ids.size());

			for (Long id : ids) {
				String[] refs = getOrCreateRefs(id);
				if (refs[index] == null) {
					refs[index] = "";
					toBeLoaded.add(id);
				}
			}
			if (toBeLoaded.isEmpty()) {
				return;
			}

			IModelAPI modelAPI = nameAssembler.modelAPI();
			List<XmElementRelationPO> relations = modelAPI.findRelation(toBeLoaded, IdUtil.NULLID_PO, relationKind);
			for (XmElementRelationPO rel : relations) {
				// The relation's source is the PO that was asked about; its target is the stored
				// reference.
				Long id = IdUtilPO.fromAsPO(rel);
				String ref = IdUtilPO.toAsXML(rel);

				String[] refs = getOrCreateRefs(id);
				refs[index] = ref;
			}
		}

		// ---

	}

	/**
	 * These defaults apply until init replaces them.
	 */
	private String toId = "";

	private Long poId = IdUtil.NULLID_PO;

	private ElementType elementType;

	private ElementKind elementKind = ElementKind.VERSION_PICKER;

	private IFullNameFetcher poFullName = new FullNameStringFetcher("dummy");

	private IElement element = null;

	private OperationTemplate operationTemplate = null;

	private OpArgumentSO argumentTemplate = null;

	/**
	 * Kept across init calls, so the name assembler and cached references are reused for every id
	 * this instance handles.
	 */
	private final SharedState shared;

	private IModelAPI modelAPI;

	public BasicTOTemplate(String sessionId, IModelAPI modelAPI) {
		this.modelAPI = modelAPI;
		NameAssembler nameAssembler = new NameAssembler(sessionId, modelAPI);
		shared = new SharedState(nameAssembler);
	}

	/**
	 * Always returns true; problems surface as exceptions from the two-argument init.
	 */
	public boolean init(String toID) {
		return init(toID, null);
	}

	public boolean init(String toID, IElement givenPo) {
		// With a null toID the id is taken from givenPo, so at least one of the two must be
		// non-null.
		toId = (toID == null) ? IdUtilElement.asXML(givenPo) : toID;
		poId = IdUtil.asPO(toId);

		// The templates belong to the previous id; clearing them keeps the lazy getters from
		// returning stale data.
		operationTemplate = null;
		argumentTemplate = null;
		// elementType and poId must be set before fetchElement, which reads both.
		elementType = ElementType.getFromId(toId);
		ElementKind kind = IdUtil.getElementKind(toId);
		IElement elmt = fetchElement(givenPo);
		element = elmt;

		// A kind encoded in the id wins; the element's own kind is used only when the id carries
		// none.
		if (kind == null) {
			kind = element.getElementKind();
		}
		elementKind = kind;

		// Rejects a givenPo, or a loaded element, whose PO id differs from the one parsed out of
		// the id.
		if (!elmt.getPOId().equals(poId)) {
			throw new IllegalArgumentException("Wrong PO for ID");
		}
		// Resolves the full name through the shared NameAssembler; used for the DocSO and argument
		// lookups below.
		poFullName = new FullNameAssemblerFetcher(shared.getNameAssembler(), poId);

		return true;
	}

	/**
	 * For non-PO element types, version detail is required: a missing or detail-less element is
	 * reloaded with detail, using the given element's kind or ELEMENT_ALL when none is given. For
	 * PO types, a given element is returned unchanged, and otherwise it is loaded by id alone.
	 */
	private IElement fetchElement(IElement elmt) {
		boolean needsDetail = false;
		if (ElementType.PO != elementType) {
			if (elmt == null || !elmt.hasVersionDetail()) {
				needsDetail = true;
			}
		}

		if (needsDetail) {
			if (elmt == null) {
				return modelAPI.getElementById(poId, ElementKindUtil.ELEMENT_ALL, true);
			} else {
				return modelAPI.getElementById(poId, elmt.getElementKind(), true);
			}
		} else if (elmt == null) {
			return modelAPI.getElementById(poId);
		} else {
			return elmt;
		}
	}

	// ------------------------------------------------------------------------

	public NameTO getNameTO() {
		// Name source by type: the argument template for both argument types, the operation
		// template for artificial operations, and the element otherwise. Returns null when that
		// source is missing or init has not run.
		if (elementType == null) {
			return null;
		}
		NameAssembler nameAssembler = shared.getNameAssembler();
		switch (elementType) {
		case ARGUMENT:
		case ARTIFICIAL_OPERATION_ARGUMENT: {
			final OpArgumentSO argTemplate = getArgumentTemplate();
			if (argTemplate != null) {
				return nameAssembler.createNameTO(argTemplate.getName(), toId);
			}
			break;
		}
		case ARTIFICIAL_OPERATION: {
			final OperationTemplate opTemplate = getOperationTemplate();
			if (opTemplate != null) {
				return nameAssembler.createNameTO(opTemplate.getName(), toId);
			}
			break;
		}
		default:
			if (element != null) {
				return nameAssembler.createNameTO(element.getName(), toId);
			}
			break;
		}

		return null;
	}

	public String getIconStereotypeId() {
		IElement elmt = element;
		// Only PO elements with a version provide an icon stereotype; all other cases give an
		// empty string.
		if (elementType == ElementType.PO && elmt != null && elmt.hasVersion()) {
			return IdUtil.asXML(elmt.getVersion().getIconStereotypeId());
		}

		return "";
	}

	public ElementKind getElementKind() {
		return elementKind;
	}

	public ElementType getElementType() {
		return elementType;
	}

	/**
	 * Only artificial operations and plain POs have a uuid; arguments and every other type give
	 * null.
	 */
	public String getUuid() {
		ElementType type = elementType;
		if (type == null) {
			return null;
		}
		switch (type) {
		case ARTIFICIAL_OPERATION: {
			final OperationTemplate opTemplate = getOperationTemplate();
			if (opTemplate != null) {
				return opTemplate.getUuid();
			}
			break;
		}
		case PO:
			final IElement elmt = element;
			if (elmt != null) {
				return elmt.getUuid();
			}
			break;
		default:
			break;
		}

		return null;
	}

	/**
	 * Only ARGUMENT reads the argument template; artificial operation arguments fall to the
	 * default branch and use the element.
	 */
	public boolean isDeprecated() {
		ElementType type = elementType;
		if (type == null) {
			return false;
		}
		switch (type) {
		case ARGUMENT: {
			final OpArgumentSO argTemplate = getArgumentTemplate();
			if (argTemplate != null) {
				return argTemplate.isDeprecated();
			}
			break;
		}
		default:
			final IElement elmt = element;
			if (elmt != null) {
				return elmt.isDeprecated();
			}
			break;
		}

		return false;
	}

	/**
	 * For arguments, the replacement text is taken from the argument's description. For other
	 * types it comes from the version's DocSO, and it is empty when there is no version or no
	 * description.
	 */
	public String getReplacement() {
		ElementType type = elementType;
		if (type == null) {
			return "";
		}

		switch (type) {
		case ARGUMENT: {
			final OpArgumentSO argTemplate = getArgumentTemplate();
			if (argTemplate != null) {
				DocSO docSO = argTemplate.getDescription();
				if (docSO != null) {
					return docSO.getReplacementText();
				}
			}
			break;
		}
		default:
			final IElement elmt = element;
			if (elmt != null && elmt.hasVersion()) {
				DocSO docSO = SOGetterSetter.getDocSO(poFullName, elmt.getVersion());
				return docSO.getReplacementText();
			}
			break;
		}

		return "";
	}

	/**
	 * Both argument types always report false.
	 */
	public boolean isGeneric() {
		ElementType type = elementType;
		if (type == null) {
			return false;
		}
		switch (type) {
		case ARGUMENT:
		case ARTIFICIAL_OPERATION_ARGUMENT:
			break;
		case ARTIFICIAL_OPERATION: {
			final OperationTemplate opTemplate = getOperationTemplate();
			if (opTemplate != null) {
				return opTemplate.isGeneric();
			}
			break;
		}
		default:
			final IElement elmt = element;
			if (elmt != null && elmt.hasVersion()) {
				return elmt.getVersion().isGeneric();
			}
			break;
		}

		return false;
	}

	/**
	 * Falls back to CONFIDENTIAL when there is no type, for arguments, when there is no version,
	 * or when the version's value is null.
	 */
	public Confidentiality getConfidentiality() {
		ElementType type = elementType;
		if (type == null) {
			return Confidentiality.CONFIDENTIAL;
		}
		switch (type) {
		case ARGUMENT:
		case ARTIFICIAL_OPERATION_ARGUMENT:
			break;
		default:
			final IElement elmt = element;
			if (elmt != null && elmt.hasVersion()) {
				Confidentiality confidentiality = elmt.getVersion().getConfidentiality();
				if (confidentiality != null) {
					return confidentiality;
				}
			}
			break;
		}

		return Confidentiality.CONFIDENTIAL;
	}

	/**
	 * For ARGUMENT, diagrams and parameter tables, the parent is the XML form of poId, the PO part
	 * of this element's id. For artificial operation arguments it is the operation template's id,
	 * and for POs and artificial operations it is the element's non-null parent id.
	 */
	public String getParentId() {
		ElementType type = elementType;
		if (type == null) {
			return null;
		}

		switch (type) {
		case ARGUMENT: {
			return IdUtil.asXML(poId);
		}
		case ARTIFICIAL_OPERATION_ARGUMENT: {
			final OperationTemplate opTemplate = getOperationTemplate();
			if (opTemplate != null) {
				return opTemplate.getId();
			}
			break;
		}
		case ARTIFICIAL_OPERATION:
		case PO:
			final IElement elmt = element;
			if (elmt != null && !IdUtil.isNull(elmt.getParentId())) {
				return IdUtil.asXML(elmt.getParentId());
			}
			break;
		case ACTIVITY_DIAGRAM:
		case SEQUENCE_DIAGRAM:
		case PARAMETER_TABLE:
			return IdUtil.asXML(poId);
		default:
			break;
		}

		return null;
	}

	public String getFileType() {
		// For attachment kinds, the element is loaded with detail so the detail can be cast to
		// XmAttachmentPO; other kinds, or an element without a version, give null.
		if (ElementKindUtil.ATTACHMENT_KINDS.contains(elementKind)) {
			IElement att = getElement(true);
			if (att.hasVersion()) {
				XmAttachmentPO detail = (XmAttachmentPO) att.getDetail();
				return detail.getFileType();
			}
		}

		return null;
	}

	public ImplementationType getImplementationType() {
		// Artificial operations are always PYTHON. Operation implementations map their stored
		// implementedAs value, and every other case gives null.
		switch (elementKind) {
		case ARTIFICIAL_OPERATION:
			return ImplementationType.PYTHON;
		case OPERATION_IMPLEMENTATION: {
			IElement op = getElement(true);
			if (op.hasVersion()) {
				XmOperationPO detail = (XmOperationPO) op.getDetail();
				XmImplementedAsKind implAs = detail.getImplementedAs();
				if (implAs != null) {
					return ImplementedAsKindMapper.map2ImplementationType(implAs);
				}
			}
			break;
		}
		default:
		}

		return null;
	}

	public Mechanism getMechanism() {
		switch (elementKind) {
		case ARGUMENT: {
			final OpArgumentSO argument = getArgumentTemplate();
			if (argument != null) {
				return argument.getMechanism();
			}
			break;
		}
		case ARTIFICIAL_OPERATION_ARGUMENT:
		default:
		}

		return null;
	}

	/**
	 * Arguments read the type from their template. The listed element kinds read it from the
	 * detail through IWithPyType, and any other kind gives null.
	 */
	public PythonType getPyType() {
		switch (elementKind) {
		case ARGUMENT: {
			final OpArgumentSO argument = getArgumentTemplate();
			if (argument != null) {
				return argument.getPyType();
			}
			break;
		}
		case ATTRIBUTE:
		case ENUM:
		case EVENT_STATUS_VARIABLE:
		case MAPPING_VARIABLE:
		case PARAMETER: {
			final IElement param = getElement(true);
			if (param.hasVersionDetail()) {
				IWithPyType detail = (IWithPyType) param.getDetail();
				return detail.getPyType();
			}
			break;
		}
		default:
		}

		return null;
	}

	public TagDefType getTagKind() {
		if (ElementKind.TAG_DEFINITION == elementKind) {
			IElement td = getElement(true);
			if (td.hasVersionDetail()) {
				XmTagDefinitionPO detail = (XmTagDefinitionPO) td.getDetail();
				return detail.getTagKind();
			}
		}

		return null;
	}

	/**
	 * The cache is consulted only for ENUM-typed elements; for them the result is the enum's
	 * reference, or "" when no relation exists.
	 */
	public String getEnumType() {
		if (getPyType() == PythonType.ENUM) {
			String value = shared.getEnumReference(poId);
			return value;
		}
		return "";
	}

	/**
	 * Cached per PO in SharedState; gives "" when there is no default short-name relation.
	 */
	public String getDefaultShortName() {
		String value = shared.getShortNameReference(poId);
		return value;
	}

	public String getTOId() {
		return toId;
	}

	public FullnameTO getFullNameTO() {
		return shared.getNameAssembler().getFullNameTO(toId);
	}

	/**
	 * Replaces the cached element with a detailed one when detail is requested and the element has
	 * a version but no detail. An element without a version is returned as it is, and calling this
	 * before init fails the null check.
	 */
	public IElement getElement(boolean withDetail) {
		IElement result = Checks.requireNonNull(element);
		if (withDetail && result.hasVersion() && !result.hasVersionDetail()) {
			result = modelAPI.getElementById(poId, result.getElementKind(), true);
			element = result;
		}
		return result;
	}

	// ------------------------------------------------------------------------

	private OperationTemplate getOperationTemplate() {
		// Built once per init from the id and element; stays null while no element is loaded.
		OperationTemplate opTemplate = operationTemplate;
		final IElement elmt = element;
		if (opTemplate == null && elmt != null) {
			opTemplate = OperationTemplate.getOperationTemplate(toId, elmt, null);
			operationTemplate = opTemplate;
		}
		return opTemplate;
	}

	/**
	 * Resolved once per init and kept until the next init. Plain arguments are searched in the
	 * element's detail by id; artificial operation arguments are picked from the operation
	 * template by the index encoded in the id.
	 */
	private OpArgumentSO getArgumentTemplate() {
		ElementType type = elementType;
		if (argumentTemplate == null && type != null) {
			switch (type) {
			case ARGUMENT: {
				IElement arg = getElement(true);
				if (arg.hasVersionDetail()) {
					argumentTemplate = SOGetterSetter.findArgumentSOBy(poFullName, arg.getDetail(), toId);
				}
				break;
			}
			case ARTIFICIAL_OPERATION_ARGUMENT: {
				final OperationTemplate opTemplate = getOperationTemplate();
				if (opTemplate == null) {
					// an argument ID without a resolvable operation template is a server-internal error
					throw new ServerInternalErrorException("Illegal Argument ID value", toId, null);
				}
				int index = ArtificialOperationsEnum.getArgumentIndex(toId);
				argumentTemplate = opTemplate.getArguments().get(index);
				break;
			}
			default:
				break;
			}
		}

		return argumentTemplate;
	}

	/**
	 * Both IElementNameFetcher methods delegate to the shared NameAssembler and do not depend on
	 * the current init.
	 */
	public String getName(Long elementId) {
		return shared.getNameAssembler().getName(elementId);
	}

	public Long getParentId(Long elementId) {
		return shared.getNameAssembler().getParentId(elementId);
	}

}
