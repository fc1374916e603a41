/*
 * Builds read-only descriptions of operations from model elements along two paths. A stored
 * operation takes its arguments and implementation type from the element's detail and operation
 * SO. An artificial operation gets its id, name and uuid from an ArtificialOperationsEnum entry
 * combined with the element offering it, and at most one synthesized value argument.
 * getAllOperationTemplates walks a class's children and sends each child down one of these paths,
 * while getOperationTemplate(String, ...) picks the path from the form of the id. The accessors
 * read from the version PO, and getBody either generates a one-line Python body or fetches the
 * stored one.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.Mechanism;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An operation as clients see it: either a stored operation (implementation or declaration, its
 * arguments in its operation SO) or an artificial operation an attribute-like element offers
 * (getter, setter, ... as {@link ArtificialOperationsEnum} defines them, its arguments derived
 * from the element).
 */
public final class OperationTemplate {

	private final String id;
	private final String name;
	private final String uuid;
	private final ElementKind elementKind;
	/**
	 * For stored operations this is the detail, or the version when there is no detail. For
	 * artificial ones it is the offering element's version, or null.
	 */
	private final IElementVersionPO po;
	/**
	 * Derived once from po, so all version-based accessors share one null check; it is null
	 * whenever po is null.
	 */
	private final XmElementVersionPO elementVersionPO;
	private final List<OpArgumentSO> arguments;
	private final ImplementationType implementationType;
	/**
	 * Non-null exactly for artificial templates; getBody uses it to choose between generating a
	 * body and fetching the stored one.
	 */
	private final ArtificialOperationsEnum artificial;
	private final IFullNameFetcher fullName;

	private OperationTemplate(String id, String name, String uuid, ElementKind elementKind, IElementVersionPO po,
			List<OpArgumentSO> arguments, ImplementationType implementationType, ArtificialOperationsEnum artificial,
			IFullNameFetcher fullName) {
		this.id = id;
		this.name = name;
		this.uuid = uuid;
		this.elementKind = elementKind;
		this.po = po;
		this.elementVersionPO = po == null ? null : po.getElementVersion();
		this.arguments = arguments;
		this.implementationType = implementationType;
		this.artificial = artificial;
		this.fullName = fullName;
	}

	// ---------------------------------------------------------------------------------------------
	// creation

	/**
	 * @param fullName full name of the operation (for messages)
	 * @param operation a stored operation or operation declaration (with detail)
	 * @return its template
	 */
	public static OperationTemplate getOperationTemplate(IFullNameFetcher fullName, IElement operation) {
		XmElementDetailPO detail = operation.getDetail();
		// Without a detail there is no SO to read, so the template gets an empty list instead of
		// null. Copying the SO's arguments keeps later edits of the template's list away from the
		// SO.
		OpOperationSO so = detail == null ? null : SOGetterSetter.getOperationSO(fullName, detail);
		List<OpArgumentSO> args = so == null ? new ArrayList<OpArgumentSO>(0) : new ArrayList<>(so.getArgs());
		ImplementationType implementationType = null;
		// Only an XmOperationPO detail carries an implemented-as kind. Other details leave the
		// type null, which also makes getBody return null for them.
		if (detail instanceof XmOperationPO) {
			implementationType = toImplementationType(((XmOperationPO) detail).getImplementedAs());
		}
		// Falling back to the version keeps getVersionId, getIcon and the flags working when the
		// operation has no detail.
		IElementVersionPO po = detail != null ? detail : operation.getVersion();
		return new OperationTemplate(IdUtil.asXML(operation.getPOId()), operation.getName(), operation.getUuid(),
				operation.getElementKind(), po, args, implementationType, null, fullName);
	}

	/**
	 * @param operationId xml id of a stored operation or of an artificial operation
	 * @param element the operation, or the element offering the artificial operation (with detail)
	 * @param enumId xml id of the enum typing the element, <code>null</code> if none
	 * @return the template, <code>null</code> if the id names no operation of the element
	 */
	public static OperationTemplate getOperationTemplate(String operationId, IElement element, String enumId) {
		// A database id means the element itself is the stored operation; enumId plays no part on
		// this path.
		if (IdUtil.isPOId(operationId)) {
			return getOperationTemplate(new FullNameStringFetcher(element.getName()), element);
		}
		// Any other id is looked up as an artificial operation id; an id unknown there yields null
		// instead of an exception.
		ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(operationId);
		if (aoe == null) {
			return null;
		}
		return createArtificial(aoe, element, enumId);
	}

	/**
	 * @return the artificial operations the element offers
	 */
	public static Set<ArtificialOperationsEnum> getArtificialOperations(IElement element, boolean isLeanMapping,
			boolean isPythonTypeEvent) {
		Set<ArtificialOperationsEnum> result = EnumSet.noneOf(ArtificialOperationsEnum.class);
		// Each enum entry decides its own applicability from the kind and the two flags. The
		// EnumSet keeps enum declaration order, so getOperationTemplates returns templates in that
		// order.
		for (ArtificialOperationsEnum aoe : ArtificialOperationsEnum.values()) {
			if (aoe.isApplicable(element.getElementKind(), isLeanMapping, isPythonTypeEvent)) {
				result.add(aoe);
			}
		}
		return result;
	}

	/**
	 * @return templates of all artificial operations of the element
	 */
	public static List<OperationTemplate> getOperationTemplates(IElement element, boolean isLeanMapping,
			boolean isPythonTypeEvent, String enumId) {
		List<OperationTemplate> result = new ArrayList<>();
		for (ArtificialOperationsEnum aoe : getArtificialOperations(element, isLeanMapping, isPythonTypeEvent)) {
			result.add(createArtificial(aoe, element, enumId));
		}
		return result;
	}

	/**
	 * @param classElement the class (a mapping class with detail tells whether it maps lean)
	 * @param children the children of the class (with details)
	 * @param enumId xml id of the enum typing the attributes, <code>null</code> if none
	 * @return the templates of the stored operations and of the artificial operations of the
	 *         children, in the order of the children
	 */
	public static List<OperationTemplate> getAllOperationTemplates(IElement classElement, List<IElement> children,
			String enumId) {
		// Only a versioned class whose detail is a mapping class can be lean, and every other case
		// gives false; the short-circuit guards the cast.
		boolean isLeanMapping = classElement.hasVersion()
				&& classElement.getDetail() instanceof XmMappingClassPO
				&& ((XmMappingClassPO) classElement.getDetail()).isLean();
		List<OperationTemplate> result = new ArrayList<>();
		for (IElement child : children) {
			// Children without a version yield no template at all, neither stored nor artificial.
			if (!child.hasVersion()) {
				continue;
			}
			ElementKind kind = child.getElementKind();
			// An operation child yields exactly one template. Any other child may offer artificial
			// operations, possibly none if no enum entry applies.
			if (kind == ElementKind.OPERATION_IMPLEMENTATION || kind == ElementKind.OPERATION_DECLARATION) {
				result.add(getOperationTemplate(new FullNameStringFetcher(child.getName()), child));
			} else {
				XmElementDetailPO detail = child.getDetail();
				// A child without a detail counts as not being an event.
				boolean isEvent = detail != null && AttributePOUtil.getPyType(detail) == PythonType.EVENT;
				result.addAll(getOperationTemplates(child, isLeanMapping, isEvent, enumId));
			}
		}
		return result;
	}

	private static OperationTemplate createArtificial(ArtificialOperationsEnum aoe, IElement element, String enumId) {
		// The element must have a database id, because it is unboxed below to build the operation
		// id.
		Long elementId = element.getPOId();
		// For an element named speed, the name is the entry's prefix followed by speed; getBody
		// cuts the prefix length off again to get speed back.
		String opName = aoe.getOpNamePrefix() + element.getName();
		// At most one argument is ever added, hence capacity 1.
		List<OpArgumentSO> args = new ArrayList<>(1);
		if (aoe.hasValueArgument()) {
			OpArgumentSO value = OpMeta.FACTORY.createOpArgumentSO();
			// Local id 0 equals the index fallback in getArgumentId for the first argument, so
			// this argument's xml id does not depend on which of the two is used.
			value.setLocalId("0"); //$NON-NLS-1$
			value.setName("value"); //$NON-NLS-1$
			value.setMechanism(Mechanism.IN);
			XmElementDetailPO detail = element.getDetail();
			// The value argument is typed like the element: its Python type, and the given enum
			// id; either is null when unknown.
			PythonType pyType = detail == null ? null : AttributePOUtil.getPyType(detail);
			value.setPyType(pyType);
			value.setEnumType(enumId);
			args.add(value);
		}
		IElementVersionPO po = element.hasVersion() ? element.getIElementVersionPO() : null;
		// Artificial templates are always typed PYTHON and get an unmodifiable argument list,
		// unlike stored templates, whose list is a mutable copy.
		return new OperationTemplate(aoe.getOpId(elementId.longValue()), opName,
				element.getUuid() + aoe.getOpIdSuffix(), ElementKind.ARTIFICIAL_OPERATION, po,
				Collections.unmodifiableList(args), ImplementationType.PYTHON, aoe,
				new FullNameStringFetcher(opName));
	}

	private static ImplementationType toImplementationType(XmImplementedAsKind kind) {
		if (kind == null) {
			return null;
		}
		// Reverse lookup that maps each ImplementationType forward and compares the result; the
		// first match wins, and a kind that no type maps to gives null, as a null kind does.
		for (ImplementationType type : ImplementationType.values()) {
			if (ImplementedAsKindMapper.map2ImplementedAsKind(type) == kind) {
				return type;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// access

	/**
	 * @return xml id of the operation
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the operation's kind; ARTIFICIAL_OPERATION for artificial ones
	 */
	public ElementKind getElementKind() {
		return elementKind;
	}

	/**
	 * @return the version of the operation or of the element offering it
	 */
	public XmElementVersionPO getElementVersionPO() {
		return elementVersionPO;
	}

	/**
	 * @return id of the version, <code>null</code> if the element has no version
	 */
	public IdObjBranchVersion getVersionId() {
		return elementVersionPO == null ? null : elementVersionPO.getId();
	}

	/**
	 * @return xml id of the icon stereotype, <code>null</code> if none
	 */
	public String getIcon() {
		Long icon = elementVersionPO == null ? null : elementVersionPO.getIconStereotypeId();
		// Both a missing version and an icon id that IdUtil.isNull reports as null give null.
		return IdUtil.isNull(icon) ? null : IdUtil.asXML(icon);
	}

	public boolean isDeprecated() {
		// Without a version, a template counts as neither deprecated nor generic.
		return elementVersionPO != null && elementVersionPO.isDeprecated();
	}

	public boolean isGeneric() {
		return elementVersionPO != null && elementVersionPO.isGeneric();
	}

	/**
	 * @return how the operation is implemented; <code>null</code> for declarations
	 */
	public ImplementationType getImplementationType() {
		return implementationType;
	}

	public List<OpArgumentSO> getArguments() {
		return arguments;
	}

	/**
	 * @return the argument with the local id, <code>null</code> if there is none
	 */
	public OpArgumentSO getArgument(String localId) {
		if (localId == null) {
			return null;
		}
		// Linear search in list order, so the first match wins if local ids repeat; arguments with
		// a null local id never match.
		for (OpArgumentSO arg : arguments) {
			if (localId.equals(arg.getLocalId())) {
				return arg;
			}
		}
		return null;
	}

	/**
	 * @return xml id of the argument at the index
	 */
	public String getArgumentId(OpArgumentSO argument, int index) {
		// An argument without a local id is named by its position: the third argument in the list
		// gets 2, so reordering the arguments changes its xml id.
		String localId = argument.getLocalId() != null ? argument.getLocalId() : String.valueOf(index);
		return IdUtilSO.convertArgumentSO2XML(id, localId);
	}

	/**
	 * @param fullNameFetcher full name for messages about the body
	 * @return the Python body: the stored one of an operation implemented in Python, the generated
	 *         one of an artificial operation; <code>null</code> for other operations
	 */
	public String getBody(IFullNameFetcher fullNameFetcher) {
		if (artificial != null) {
			// Recovers the attribute name by dropping as many characters as the prefix has,
			// relying on createArtificial having built the name as prefix plus element name.
			String attribute = name.substring(artificial.getOpNamePrefix().length());
			if (artificial.hasValueArgument()) {
				// For attribute speed, this gives self.speed = value for operations with a value
				// argument, and return self.speed for the others.
				return "self." + attribute + " = value"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return "return self." + attribute; //$NON-NLS-1$
		}
		// po is an XmOperationPO only when the template was built from such a detail, so
		// operations without a detail or not implemented in Python get null.
		if (po instanceof XmOperationPO && implementationType == ImplementationType.PYTHON) {
			// The caller's fetcher takes precedence; a null one falls back to the fetcher stored
			// at creation.
			return SOGetterSetter.getPythonBody(fullNameFetcher != null ? fullNameFetcher : fullName,
					(XmOperationPO) po);
		}
		return null;
	}

	@Override
	public String toString() {
		return "OperationTemplate(" + id + " " + name + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
