/*
 * A stateless bean that turns refactoring requests into a SaveContext which the caller stores. The
 * one exception is converting a package into a model domain, which is written at once through the
 * version configuration API. Renames, deletions and conversions read through the injected model
 * API and a ModelElement created per call. They collect modified POs, converted POs, versions to
 * delete and relations to delete in the context. Moves and copies are handed to ElementRelocator,
 * whose context is returned. Every public call starts from a new context, except the rename
 * overload that adds to a context passed in.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.RefactorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.refactoring.move.ElementCopier;
import de.vw.exam.server.bo.modelling.modelapi.refactoring.move.ElementRelocator;
import de.vw.exam.server.common.exception.ParentKindMismatchException;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The refactor model API bean: prepares renames, deletions, moves, copies and kind conversions in
 * a {@link SaveContext} that the caller stores.
 */
@Stateless(name = "RefactorModelAPI")
@Local(RefactorModelAPILocal.class)
@EJB(name = "java:global/exam/RefactorModelAPILocal", beanInterface = RefactorModelAPILocal.class, beanName = "RefactorModelAPI")
public class RefactorModelAPI implements RefactorModelAPILocal {

	/** Kinds of classes a class conversion works on. */
	private static final Set<ElementKind> CLASS_KINDS = EnumSet.of(ElementKind.INTERFACE,
			ElementKind.IMPLEMENTATION_CLASS);

	/** Kinds of parameter containers. */
	private static final Set<ElementKind> PARAMETER_CONTAINER_KINDS = EnumSet.of(ElementKind.PARAMETER_CLASS,
			ElementKind.PARAMETER_GROUP);

	/** Kinds of model domains. */
	private static final Set<ElementKind> DOMAIN_KINDS = EnumSet.of(ElementKind.LIBRARY, ElementKind.TEST_LOGIC);

	/** Relations from system configurations assigning classes. */
	private static final Set<RelationKind> SYS_CONFIG_USES = EnumSet.of(RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION,
			RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE);

	/** Relations between classes that depend on the class kinds. */
	private static final Set<RelationKind> CLASS_RELATIONS = EnumSet.of(RelationKind.INTERFACE_IMPLEMENTATION,
			RelationKind.IMPLEMENTATION_INHERITANCE, RelationKind.INTERFACE_INHERITANCE);

	/**
	 * Reads elements, children, relations and full names, and supplies the fetchers that
	 * exceptions use to name elements.
	 */
	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	/**
	 * Used only when a package becomes a model domain, which is written at once instead of going
	 * into the context.
	 */
	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal versionConfigAPI;

	/**
	 * A new instance on every call, so nothing is shared between requests of this stateless bean.
	 */
	private static ModelElement me(String sessionId) {
		return new ModelElement(sessionId);
	}

	/**
	 * The trailing true is passed on to getElementById; an element found without a version is
	 * reported as non-existent.
	 */
	private IElement element(Long id, Collection<ElementKind> kinds) {
		IElement element = modelAPI.getElementById(id, kinds, true);
		if (!element.hasVersion()) {
			throw new NonExistentElementException(id);
		}
		return element;
	}

	private IFullNameFetcher fullName(IElement element) {
		return new FullNameModelAPIFetcher(modelAPI, element);
	}

	// ---------------------------------------------------------------------------------------------
	// rename

	@Override
	public SaveContext rename(String sessionId, Map<String, String> id2Name) {
		SaveContext ctx = new SaveContext();
		rename(sessionId, ctx, id2Name);
		return ctx;
	}

	@Override
	public void rename(String sessionId, SaveContext saveContext, Map<String, String> id2Name) {
		// One SO per operation, so several arguments of the same operation renamed in one call all
		// end up in one SO and one ModifySOData; operations keeps each operation element for its
		// lock version.
		Map<Long, OpOperationSO> changedOperations = new LinkedHashMap<>();
		Map<Long, IElement> operations = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : id2Name.entrySet()) {
			String xmlId = e.getKey();
			String newName = e.getValue();
			// A name made only of whitespace counts as empty.
			if (newName == null || newName.trim().isEmpty()) {
				throw new IllegalParameterException(RejectedOperation.RENAME, "The name must not be empty", xmlId); //$NON-NLS-1$
			}
			// An id with a local part names an argument inside an operation, not an element of its
			// own.
			String localId = IdUtil.getLocalId(xmlId);
			if (localId != null) {
				renameArgument(xmlId, localId, newName, saveContext, changedOperations, operations);
				continue;
			}
			// Other non-PO ids cannot be renamed; the exception names an artificial operation if
			// the id is one, otherwise an argument.
			if (!IdUtil.isPOId(xmlId)) {
				ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(xmlId);
				throw new IllegalOperationException(RejectedOperation.RENAME,
						aoe != null ? ElementKind.ARTIFICIAL_OPERATION : ElementKind.ARGUMENT);
			}
			IElement element = element(IdUtil.asPO(xmlId), null);
			// An unchanged name is skipped before the sibling check, so an element never clashes
			// with its own name.
			if (newName.equals(element.getName())) {
				continue;
			}
			checkSiblingNames(element, newName);
			// A PO already modified in this context is reused, so changes add up on one object and
			// prepare runs only once for it.
			IElementVersionPO po = saveContext.getModifyElement(element.getPOId());
			if (po == null) {
				po = element.getIElementVersionPO();
				PreparePOModification.prepare(sessionId, po);
			}
			po.setName(newName);
			saveContext.addModifyElement(po);
		}
		for (Map.Entry<Long, OpOperationSO> e : changedOperations.entrySet()) {
			IElement op = operations.get(e.getKey());
			XmElementDetailPO detail = op.getDetail();
			// Each SO is added with the lockv2 the operation's detail had when read, which the
			// later lock check compares against.
			saveContext.addModifySOData(new ModifySOData<>(e.getKey(), e.getValue(), detail.getLockv2()));
		}
	}

	private void checkSiblingNames(IElement element, String newName) {
		// An element without a parent has no siblings to clash with.
		if (element.getParentId() == null) {
			return;
		}
		IElement sibling = modelAPI.findElementByParentIdAndName(element.getParentId(), newName, null, false);
		if (sibling != null && !sibling.getPOId().equals(element.getPOId())) {
			throw new OperationNotPossibleException(RejectedOperation.RENAME, fullName(element),
					"An element named '" + newName + "' exists already"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void renameArgument(String xmlId, String localId, String newName, SaveContext ctx,
			Map<Long, OpOperationSO> changedOperations, Map<Long, IElement> operations) {
		// The separator is one character. Example: for "op.a1" with local id "a1", the cut is at 5
		// - 2 - 1 = 2, giving "op".
		String operationXmlId = xmlId.substring(0, xmlId.length() - localId.length() - 1);
		if (!IdUtil.isPOId(operationXmlId)) {
			throw new IllegalOperationException(RejectedOperation.RENAME, ElementKind.ARTIFICIAL_OPERATION_ARGUMENT);
		}
		Long operationId = IdUtil.asPO(operationXmlId);
		IElement operation = operations.get(operationId);
		if (operation == null) {
			operation = element(operationId, EnumSet.of(ElementKind.OPERATION_IMPLEMENTATION,
					ElementKind.OPERATION_DECLARATION));
			operations.put(operationId, operation);
		}
		// The SO is taken from the detail only on the first argument of an operation; later
		// arguments of the same operation change the same SO.
		OpOperationSO so = changedOperations.get(operationId);
		if (so == null) {
			so = SOGetterSetter.getOperationSO(fullName(operation), operation.getDetail());
			changedOperations.put(operationId, so);
		}
		OpArgumentSO found = null;
		// A single pass finds the argument and rejects the new name when another argument already
		// has it; renaming an argument to its own name passes.
		for (OpArgumentSO arg : so.getArgs()) {
			if (localId.equals(arg.getLocalId())) {
				found = arg;
			} else if (newName.equals(arg.getName())) {
				throw new OperationNotPossibleException(RejectedOperation.RENAME, fullName(operation),
						"An argument named '" + newName + "' exists already"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (found == null) {
			throw new NonExistentElementException(xmlId);
		}
		found.setName(newName);
	}

	// ---------------------------------------------------------------------------------------------
	// delete, move, copy

	@Override
	public SaveContext deleteElements(String sessionId, List<String> elementIds, IJobProgressMonitor monitor) {
		SaveContext ctx = new SaveContext();
		List<Long> ids = IdUtil.xmlAsPOList0(elementIds);
		// Every element is checked before the context is filled, so one bad id fails the whole
		// call.
		monitor.start(ids.size());
		ModelElement me = me(sessionId);
		Map<Long, IElement> elements = modelAPI.getElementsById(ids);
		for (IElement element : elements.values()) {
			if (!element.hasVersion()) {
				throw new NonExistentElementException(element.getPOId());
			}
			// An element that is its own domain is a model domain.
			if (element.getPOId().equals(element.getDomainId())) {
				// model domains are deleted with their version configuration data
				throw new IllegalOperationException(RejectedOperation.DELETE, element.getElementKind());
			}
		}
		// The given ids come first, then the contained ones; the monitor advances once at the end,
		// by the number of given ids.
		ctx.addVersionsToDelete(ids);
		for (IdObjBranchVersion contained : me.findContained(ids)) {
			monitor.checkCancel();
			ctx.addVersionToDelete(Long.valueOf(contained.getElementId()));
		}
		monitor.worked(ids.size());
		return ctx;
	}

	private XmElementVersionPO parentVersion(ModelElement me, String newParentId) {
		Long parentId = IdUtil.asPO(newParentId);
		XmElementVersionPO parent = me.findVersion(parentId);
		if (parent == null) {
			throw new NonExistentElementException(newParentId);
		}
		return parent;
	}

	@Override
	public SaveContext moveElementsTo(String sessionId, String newParentId, List<String> elementIds, boolean copyDelete,
			IJobProgressMonitor monitor) {
		ModelElement me = me(sessionId);
		XmElementVersionPO parent = parentVersion(me, newParentId);
		List<Long> ids = IdUtil.xmlAsPOList0(elementIds);
		monitor.start(ids.size());
		// Every move and copy builds the relocator in the same way; its save context holds what it
		// prepared.
		ElementRelocator relocator = new ElementRelocator(sessionId, me, null, null, true);
		relocator.move(parent, ids, copyDelete, monitor);
		return relocator.saveContext();
	}

	@Override
	public SaveContext moveElementsWithUuidsTo(String sessionId, String newParentId, List<String> elementIds,
			IJobProgressMonitor monitor) {
		ModelElement me = me(sessionId);
		XmElementVersionPO parent = parentVersion(me, newParentId);
		List<Long> ids = IdUtil.xmlAsPOList0(elementIds);
		// Unlike moveElementsTo, the monitor is started with -1 instead of the number of ids.
		monitor.start(-1);
		ElementRelocator relocator = new ElementRelocator(sessionId, me, null, null, true);
		relocator.moveKeepingIds(parent, ids, monitor);
		return relocator.saveContext();
	}

	@Override
	public SaveContext copyElementsTo(String sessionId, String newParentId, List<String> elementIds,
			IJobProgressMonitor monitor) {
		ModelElement me = me(sessionId);
		XmElementVersionPO parent = parentVersion(me, newParentId);
		List<Long> ids = IdUtil.xmlAsPOList0(elementIds);
		monitor.start(-1);
		ElementRelocator relocator = new ElementRelocator(sessionId, me, null, null, true);
		// The ids go in as an insertion-ordered set, so duplicate ids are dropped while the given
		// order is kept.
		relocator.copyDelete(parent, new LinkedHashSet<>(ids), false, false, monitor);
		return relocator.saveContext();
	}

	@Override
	public SaveContext copyTestCaseTo(String sessionId, Long parentId, Long testCaseId) {
		ModelElement me = me(sessionId);
		XmElementVersionPO parent = me.findVersion(parentId);
		if (parent == null) {
			throw new NonExistentElementException(parentId);
		}
		// Called only to fail early when the test case has no visible version; the element
		// returned is not used.
		element(testCaseId, null);
		ElementRelocator relocator = new ElementRelocator(sessionId, me, null, null, true);
		// No monitor is passed in for this copy, so a NullProgressMonitor stands in for it.
		relocator.copyDelete(parent, Collections.singleton(testCaseId), false, false, new NullProgressMonitor());
		return relocator.saveContext();
	}

	// ---------------------------------------------------------------------------------------------
	// conversions

	/**
	 * Puts a PO of the target kind in place of the element's current PO (its attributes copied).
	 */
	private IElementVersionPO convertKind(String sessionId, IElement element, ElementKind targetKind, SaveContext ctx) {
		XmElementDetailPO oldDetail = element.getDetail();
		XmElementVersionPO version = element.getVersion();
		// The detail is prepared when there is one, so it moves to a new version together with its
		// version; otherwise the version is prepared.
		PreparePOModification.prepare(sessionId, oldDetail != null ? oldDetail : version);
		// The version keeps its class and only its kind changes; for a target kind without a
		// detail, the version itself is the result.
		version.setElementKind(targetKind);
		IElementVersionPO result = version;
		if (MapElementKindToPODao.hasDetail(targetKind)) {
			XmElementDetailPO newDetail;
			try {
				// The new detail's class comes from the target kind and needs a no-argument
				// constructor; a reflection failure becomes an IllegalStateException.
				newDetail = (XmElementDetailPO) MapElementKindToPODao.getPOClass(targetKind).getDeclaredConstructor()
						.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			if (oldDetail != null) {
				new ElementCopier(sessionId, me(sessionId)).copyFields(oldDetail, newDetail);
				// The old detail's lockv2 is carried over, because the new detail replaces it at
				// the same id.
				newDetail.setLockv2(oldDetail.getLockv2());
			}
			// The new detail takes the version's id, which is the new version's id when prepare
			// made one.
			newDetail.setId(version.getId());
			newDetail.setElementVersion(version);
			newDetail.setInvalidSha1(true);
			result = newDetail;
		}
		// Stored later by ModelWriter.convert, which drops the old detail of any class before
		// writing this one.
		ctx.addConvertElement(result);
		return result;
	}

	@Override
	public int[] calculateConvertClassImpact(String sessionId, ElementKind targetKind, Long classId) {
		// Returns {system configuration uses, class relations in both directions}, or {0, 0} when
		// the class already has the target kind. Example: two configurations assign it, it
		// implements one interface and one class inherits from it, giving {2, 2}.
		IElement cls = element(classId, CLASS_KINDS);
		int usedInSysConfigs = 0;
		int relations = 0;
		if (cls.getElementKind() != targetKind) {
			usedInSysConfigs = modelAPI.findRelation(null, Collections.singletonList(classId), SYS_CONFIG_USES).size();
			relations = modelAPI.findRelation(Collections.singletonList(classId), null, CLASS_RELATIONS).size()
					+ modelAPI.findRelation(null, Collections.singletonList(classId), CLASS_RELATIONS).size();
		}
		return new int[] { usedInSysConfigs, relations };
	}

	@Override
	public SaveContext convertClass(String sessionId, ElementKind targetKind, Long classId) {
		if (!CLASS_KINDS.contains(targetKind)) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "Can't convert a class to " + targetKind.getName()); //$NON-NLS-1$
		}
		SaveContext ctx = new SaveContext();
		IElement cls = element(classId, CLASS_KINDS);
		// An unchanged kind returns an empty context.
		if (cls.getElementKind() == targetKind) {
			return ctx;
		}
		convertKind(sessionId, cls, targetKind, ctx);
		// operations follow the class: declarations in interfaces, implementations elsewhere
		ElementKind from = targetKind == ElementKind.INTERFACE ? ElementKind.OPERATION_IMPLEMENTATION
				: ElementKind.OPERATION_DECLARATION;
		ElementKind to = targetKind == ElementKind.INTERFACE ? ElementKind.OPERATION_DECLARATION
				: ElementKind.OPERATION_IMPLEMENTATION;
		// Only direct children of the old operation kind are converted, each with its own PO
		// replaced.
		for (IElement op : modelAPI.findElementsByParentId(classId, Collections.singleton(from), true).values()) {
			IElementVersionPO converted = convertKind(sessionId, op, to, ctx);
			// Only a converted operation whose new PO is an XmOperationPO gets PYTHON_BODY.
			if (converted instanceof XmOperationPO) {
				((XmOperationPO) converted).setImplementedAs(XmImplementedAsKind.PYTHON_BODY);
			}
		}
		// relations that do not fit the new kind go
		ctx.addRelationsToDelete(modelAPI.findRelation(null, Collections.singletonList(classId), SYS_CONFIG_USES));
		ctx.addRelationsToDelete(modelAPI.findRelation(Collections.singletonList(classId), null, CLASS_RELATIONS));
		// These are the same three queries that calculateConvertClassImpact counts, so its numbers
		// say what is lost here.
		ctx.addRelationsToDelete(modelAPI.findRelation(null, Collections.singletonList(classId), CLASS_RELATIONS));
		return ctx;
	}

	@Override
	public SaveContext convertDomain(String sessionId, ElementKind targetKind, Long elementId) {
		if (!DOMAIN_KINDS.contains(targetKind)) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "Can't convert to " + targetKind.getName()); //$NON-NLS-1$
		}
		SaveContext ctx = new SaveContext();
		IElement element = element(elementId, EnumSet.of(ElementKind.PACKAGE, ElementKind.LIBRARY,
				ElementKind.TEST_LOGIC));
		if (element.getElementKind() == targetKind) {
			return ctx;
		}
		// A model domain only changes its kind in the context; any other element is a package and
		// goes through convertPackageToDomain.
		if (element.getPOId().equals(element.getDomainId())) {
			convertKind(sessionId, element, targetKind, ctx);
		} else {
			// a package becomes a domain with its versioning data, written at once: nothing is
			// left to store in the context
			convertPackageToDomain(sessionId, element, targetKind);
		}
		// In the package case the context is empty, because that conversion is already written.
		return ctx;
	}

	/**
	 * Makes a package with its contents a new model domain, by the rules of new model domains: they
	 * are not nested (the package is in no domain and contains none) and lie below a package, and
	 * their names refer to no placeholder. The caller must be able to change all the elements.
	 */
	private void convertPackageToDomain(String sessionId, IElement pkg, ElementKind targetKind) {
		if (pkg.getDomainId() != null) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "The package is already part of a model domain", //$NON-NLS-1$
					new FullNameModelAPIFetcher(modelAPI, pkg.getDomainId()));
		}
		// A package without a parent is refused with PACKAGE as the parent kind in the exception.
		IElement parent = pkg.getParentId() == null ? null : modelAPI.findElementById(pkg.getParentId(), null, false);
		if (parent == null || !ElementKindUtil.getDirectContainerTypesPO(targetKind).contains(parent.getElementKind())) {
			throw new ParentKindMismatchException(parent == null ? null : modelAPI.getFullname(parent.getPOId(),
					new FullnameStringBuilder()), parent == null ? ElementKind.PACKAGE : parent.getElementKind(), targetKind);
		}
		if (pkg.getIElementVersionPO().isGeneric()) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "Element is generic (refers a placeholder)", //$NON-NLS-1$
					fullName(pkg));
		}
		ModelElement me = me(sessionId);
		// The package's own version comes first, then every contained version; ids then holds each
		// element once.
		List<IdObjBranchVersion> versions = new ArrayList<>();
		versions.add(pkg.getVersion().getId());
		versions.addAll(me.findContained(Collections.singleton(pkg.getPOId())));
		Set<Long> ids = new LinkedHashSet<>();
		for (IdObjBranchVersion v : versions) {
			ids.add(Long.valueOf(v.getElementId()));
		}
		// a domain below the package, whether the caller's configuration shows it or not
		for (List<Long> part : ModelElement.partition(ids)) {
			// Counts elements that are their own domain and whose version's parent is in the part,
			// straight from the tables, so a domain the caller does not see still counts and
			// refuses the conversion.
			Number nested = (Number) me.em().createNativeQuery("select count(*) from XMELMT e join XMELMTVERSION v" //$NON-NLS-1$
					+ " on v.ELEMENTID=e.ID where e.DOMAINID=e.ID and v.PARENTID in (:ids)").setParameter("ids", part) //$NON-NLS-1$ //$NON-NLS-2$
					.getSingleResult();
			if (nested.longValue() > 0) {
				throw new IllegalParameterException(RejectedOperation.CONVERT, "The package contains a model domain", //$NON-NLS-1$
						fullName(pkg));
			}
		}
		// Rights are checked for all elements only after the structural rules pass; nothing has
		// been written before this point.
		new AuthAccess(sessionId).checkWritable(ids);
		versionConfigAPI.convertToModelDomain(sessionId, versions, targetKind);
	}

	@Override
	public SaveContext convertOperationImplType(String sessionId, List<Long> operationIds,
			ImplementationType implementationType) {
		SaveContext ctx = new SaveContext();
		XmImplementedAsKind kind = ImplementedAsKindMapper.map2ImplementedAsKind(implementationType);
		// Only operation implementations are fetched; an element found without a version fails the
		// call.
		for (IElement op : modelAPI.getElementsById(operationIds, ElementKind.OPERATION_IMPLEMENTATION, true).values()) {
			if (!op.hasVersion()) {
				throw new NonExistentElementException(op.getPOId());
			}
			XmOperationPO po = (XmOperationPO) op.getDetail();
			// Operations that already have the kind are skipped without being prepared.
			if (po.getImplementedAs() == kind) {
				continue;
			}
			// The PO is prepared before the kind and the SO are set, so they land in the PO that
			// is written.
			PreparePOModification.prepare(sessionId, po);
			po.setImplementedAs(kind);
			// a diagram implementation starts with an empty diagram
			if (kind == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
				// An activity or sequence diagram gets an empty diagram; other kinds keep the
				// serialized implementation they had.
				SOGetterSetter.setSO(fullName(op), po, EmptySOFactory.getEmptyADActivityDiagramSO());
			} else if (kind == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
				SOGetterSetter.setSO(fullName(op), po, EmptySOFactory.getEmptySDSequenceDiagramSO());
			}
			ctx.addModifyElement(po);
		}
		return ctx;
	}

	@Override
	public SaveContext convertParameterContainer(String sessionId, ElementKind targetKind, List<Long> elementIds,
			boolean withChildren) {
		if (!PARAMETER_CONTAINER_KINDS.contains(targetKind)) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "Can't convert to " + targetKind.getName()); //$NON-NLS-1$
		}
		SaveContext ctx = new SaveContext();
		Set<Long> ids = new LinkedHashSet<>(elementIds);
		if (withChildren) {
			for (IdObjBranchVersion contained : me(sessionId).findContained(elementIds)) {
				ids.add(Long.valueOf(contained.getElementId()));
			}
		}
		// Only elements of container kinds are fetched, so contained elements of other kinds are
		// left out.
		Map<Long, IElement> elements = modelAPI.findElementsById(ids, PARAMETER_CONTAINER_KINDS, true);
		// A requested id missing from the result is looked up again only to raise the fitting
		// exception.
		for (Long id : elementIds) {
			if (!elements.containsKey(id)) {
				element(id, PARAMETER_CONTAINER_KINDS);
			}
		}
		for (IElement element : elements.values()) {
			// Elements that already have the target kind are not converted.
			if (element.hasVersion() && element.getElementKind() != targetKind) {
				convertKind(sessionId, element, targetKind, ctx);
			}
		}
		// Inheritance relations are deleted from every fetched container, including those that
		// already were groups.
		if (targetKind == ElementKind.PARAMETER_GROUP) {
			// groups do not inherit
			ctx.addRelationsToDelete(modelAPI.findRelation(new ArrayList<>(elements.keySet()), null,
					RelationKind.PARAMETER_CLASS_INHERITANCE));
		}
		return ctx;
	}

	@Override
	public SaveContext convertTestFlows(String sessionId, ElementKind targetKind, ImplementationDiagramType diagramType,
			List<Long> flowIds) {
		// The target kind must have a detail whose class is a flow PO.
		if (!MapElementKindToPODao.hasDetail(targetKind)
				|| !XmAbstractFlowPO.class.isAssignableFrom(MapElementKindToPODao.getPOClass(targetKind))) {
			throw new IllegalParameterException(RejectedOperation.CONVERT, "Can't convert a test flow to " + targetKind.getName()); //$NON-NLS-1$
		}
		SaveContext ctx = new SaveContext();
		// Any diagram type other than AD or SD, null included, maps to NOT_IMPLEMENTED_HERE.
		XmImplementedAsKind implementedAs = diagramType == ImplementationDiagramType.AD ? XmImplementedAsKind.ACTIVITY_DIAGRAM
				: diagramType == ImplementationDiagramType.SD ? XmImplementedAsKind.SEQUENCE_DIAGRAM
						: XmImplementedAsKind.NOT_IMPLEMENTED_HERE;
		for (Long id : flowIds) {
			IElement flow = element(id, null);
			if (!(flow.getDetail() instanceof XmAbstractFlowPO)) {
				throw new IllegalOperationException(RejectedOperation.CONVERT, flow.getElementKind());
			}
			XmAbstractFlowPO old = (XmAbstractFlowPO) flow.getDetail();
			// Read before the conversion, which replaces the detail that the new kind is compared
			// against.
			XmImplementedAsKind oldImplementedAs = old.getImplementedAs();
			XmAbstractFlowPO converted = (XmAbstractFlowPO) convertKind(sessionId, flow, targetKind, ctx);
			// Only main flows take the requested kind; other flows keep what copyFields copied
			// from the old detail.
			if (converted instanceof XmAbstractMainFlowPO) {
				((XmAbstractMainFlowPO) converted).setImplementedAs(implementedAs);
			}
			XmImplementedAsKind newImplementedAs = converted.getImplementedAs();
			// When the kind is unchanged, the diagram copied from the old detail is kept.
			if (newImplementedAs != oldImplementedAs) {
				// a diagram of another type cannot be taken over: the flow starts with an empty one
				if (newImplementedAs == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
					SOGetterSetter.setSO(fullName(flow), converted, EmptySOFactory.getEmptyADActivityDiagramSO());
				} else if (newImplementedAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
					SOGetterSetter.setSO(fullName(flow), converted, EmptySOFactory.getEmptySDSequenceDiagramSO());
				} else {
					// Any kind other than the two diagram types keeps no serialized
					// implementation.
					converted.setImplementationSerialized(null);
				}
			}
		}
		return ctx;
	}
}
