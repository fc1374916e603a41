/*
 * Builds browser transfer objects for the element browser from model elements, element ids or
 * operation templates, within one session. Each path creates a kind-specific TO and fills common
 * fields: uuid, deprecation, full name, domain id and last-write data. The element-based paths
 * then apply read and write flags through the auth model. They then call a batch pass that sorts
 * TOs by subtype and does one getElementsById lookup per subtype to fill kind-specific fields. The
 * basicTOTemplate field is shared by all calls to assembleBrowserElementTO and is re-initialised
 * at the start of each call.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionBranchPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionPickerPODao;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ws1.base.AdminCaseBaseTO;
import de.vw.exam.shared.ws1.base.ArgumentTO;
import de.vw.exam.shared.ws1.base.AttachedFileTO;
import de.vw.exam.shared.ws1.base.OperationImplementationTO;
import de.vw.exam.shared.ws1.base.TestCaseBaseTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.ArtificialOperationBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.LegacyTestCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.browser.PackageBrowserTO;
import de.vw.exam.shared.ws1.browser.ParameterTableBrowserTO;
import de.vw.exam.shared.ws1.browser.TagDefinitionBrowserTO;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.devel.BrowserTOFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Adds browser-specific assembly on top of ElementTOAssembler, whose fillElementTO, getFullNameTO,
 * isVisible and modelAPI are used throughout.
 */
public class BrowserElementTOAssembler extends ElementTOAssembler {

    /**
     * Single template reused by every assembleBrowserElementTO call; it holds only the state of
     * the element most recently passed to init.
     */
    protected final BasicTOTemplate basicTOTemplate;

    // ---------------------------------------------------------------------------
    public BrowserElementTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
        // Built from the same session id and the modelAPI made available by the superclass.
        basicTOTemplate = new BasicTOTemplate(sessionId, modelAPI);
    }

    // ---------------------------------------------------------------------------

    /** As parameters take a template object in order to avoid double DB access.
     *  givenBrowserElementTO and its subclass must correspond to the elementKind. */
    public BrowserElementTO assembleBrowserElementTO(String toId, IElement givenPo, BrowserElementTO givenBrowserElementTO) {
        // Local alias only; the init call below overwrites whatever a previous call left in the
        // shared template.
        final BasicTOTemplate template = basicTOTemplate;

        // initialize
        template.init(toId, givenPo);
        final IElement element = template.getElement(false);

        // visibility check
        if (!isVisible(element)) {
            // Invisible elements yield null instead of a TO; assembleFromIds drops such nulls from
            // its result.
            return null;
        }

        // element kind
        final ElementKind elementKind = template.getElementKind();

        // create target corresponding to element kind
        BrowserElementTO browserElementTO = givenBrowserElementTO;
        // A caller-supplied TO skips the kind check below, so the caller must pass a subtype that
        // matches the element kind.
        if (browserElementTO == null) {
            // Kinds outside ELEMENT_ALL_FOR_BROWSER get no TO and the method returns null.
            if (!ElementKindUtil.ELEMENT_ALL_FOR_BROWSER.contains(elementKind)) {
                return null;
            }
            browserElementTO = BrowserTOFactory.create(elementKind);
        }
        
        // fill base part by using template
        fillElementTO(browserElementTO, template);
        
        // Uuid, deprecation and full name come from the template rather than directly from the
        // element, unlike assembleBrowserElementBasicsTO.
        browserElementTO.setUuid(template.getUuid());

        browserElementTO.setDeprecated(template.isDeprecated());

        browserElementTO.setFullname(template.getFullNameTO());

        // check if domain part must be set
        final Long domainId = element.getDomainId();
        // The domain id is set only when IdUtil does not treat it as null; otherwise the TO keeps
        // its default.
        if (!IdUtil.isNull(domainId)) {
            browserElementTO.setDomainId(IdUtil.asXML(domainId));
        }

        // version object may be null
        final XmElementVersionPO version = element.hasVersion() ? element.getVersion() : null;

        // The numeric version id is stored as text, so a versionId of 7 becomes "7".
        if (version != null) {
            browserElementTO.setLastWriteBy(version.getLastWriteBy());
            browserElementTO.setLastWriteDate(version.getLastWriteDate());
            browserElementTO.setIdVersion(String.valueOf(version.getId().getVersionId()));
        }
        else {
            // Without a version, only lastWriteBy gets the "Unknown" placeholder; lastWriteDate
            // and idVersion stay unset.
            browserElementTO.setLastWriteBy("Unknown");
        }
        
        // Rights are applied before the kind-specific pass; setDataRights only clears the readable
        // and writable flags.
        setDataRights(browserElementTO);
        

        /*
         * special handling for mechanism
         */
        if (browserElementTO instanceof ArgumentTO) {
            // Only ArgumentTO subtypes carry a mechanism, which is taken from the template.
            final ArgumentTO argumentTO = (ArgumentTO) browserElementTO;
            argumentTO.setMechanism(template.getMechanism());
        }

        // includeDeleted is false here, so deleted test cases are not looked up and their TOs keep
        // default test-case fields.
        setSpecificBrowserElementTOFields(browserElementTO, false);

        return browserElementTO;
    }

    // ---------------------------------------------------------------------------

    /**
     * 
     * @param toIds List of ids for process.
     * @return List of assembled to.
     */
    public List<BrowserElementTO> assembleFromIds(List<String> toIds) {
        
        // read model info about relevant elements
        final Collection<Long> poIds = IdUtil.xmlAsPOList0(toIds);
        // One bulk lookup for all ids; an id missing from the map reaches assembleBrowserElementTO
        // with a null element.
        final Map<Long, IElement> elements = modelAPI.getElementsById(poIds);

        // create result
        final int size = toIds.size();
        // Size is an upper bound: hidden or unsupported elements are skipped, so the result may be
        // shorter. Its order follows toIds.
        final List<BrowserElementTO> result = new ArrayList<BrowserElementTO>(size);
        for (String toId : toIds) {
            // Each id is converted again to a PO id so that it matches the keys of the bulk-lookup
            // map.
            Long poId = IdUtil.asPO(toId);
            final IElement element = elements.get(poId);
            // Each entry is assembled on its own, so a duplicate id in toIds gives a duplicate TO.
            final BrowserElementTO beto = assembleBrowserElementTO(toId, element, null);
            if (beto != null) {
                result.add(beto);
            }
        }
        
        return result;
    }


    // ---------------------------------------------------------------------------

    protected BrowserElementTO assembleBrowserElementBasicsTO(IElement element) {
        // create target corresponding to element kind
        BrowserElementTO browserElementTO = BrowserTOFactory.create(element.getElementKind());

        // fill base part
        fillElementTO(browserElementTO, element.getElementKind(), element);
        
        // uuid
        browserElementTO.setUuid(element.getUuid());

        // deprecated
        XmElementVersionPO version = element.hasVersion() ? element.getVersion() : null;
        // Unlike the template path, deprecation is read from the version and is false when the
        // element has no version.
        browserElementTO.setDeprecated(version != null && version.isDeprecated());

        // full name
        browserElementTO.setFullname(getFullNameTO(element));

        // check if domain part must be set
        final Long domainId = element.getDomainId();
        if (!IdUtil.isNull(domainId)) {
            browserElementTO.setDomainId(IdUtil.asXML(domainId));
        }

        // version object may be null
        if (version != null) {
            browserElementTO.setLastWriteBy(version.getLastWriteBy());
            browserElementTO.setLastWriteDate(version.getLastWriteDate());
            browserElementTO.setIdVersion(String.valueOf(version.getId().getVersionId()));
        }
        else {
            browserElementTO.setLastWriteBy("Unknown");
        }
        
        // Returns only the common fields, with no visibility check, rights or kind-specific data;
        // callers add these.
        return browserElementTO;
    }


    // ---------------------------------------------------------------------------
    
    /** Convenience method: assembles the browser TO for a single element, without deleted elements. */
    public BrowserElementTO assembleBrowserElementTOFromElement(IElement element) {
       // Fixes includeDeleted to false.
       return assembleBrowserElementTOFromElement(element, false); 
    }
    
    public BrowserElementTO assembleBrowserElementTOFromElement(IElement element, boolean includeDeleted) {
        // Visibilities are collected for this one element up front. There is no isVisible check
        // here, so a TO is built even for an element the caller cannot see, and readability is
        // left to setDataRights.
        AuthModelHolder.getAuthModel().collectVisibilities(IdUtilElement.asPOList0(element), null);

        // create target corresponding to element kind
        BrowserElementTO browserElementTO = assembleBrowserElementBasicsTO(element);

        // setDataRights collects visibilities for this id a second time before querying rights.
        setDataRights(browserElementTO);
        
        // includeDeleted is passed through only to the test-case lookup.
        setSpecificBrowserElementTOFields(browserElementTO, includeDeleted);

        return browserElementTO;
    }

    // ---------------------------------------------------------------------------
    /** Convenience method: assembles the browser TOs for a collection of elements. */
    public List<BrowserElementTO> assembleFromElements(Collection<IElement> elements) {
        // create result
        final int size = elements.size();
        // One TO per element in iteration order. Nothing is filtered, and each element triggers
        // its own auth and lookup calls rather than one batched call.
        final List<BrowserElementTO> result = new ArrayList<BrowserElementTO>(size);
        for (final IElement element : elements) {
            result.add(assembleBrowserElementTOFromElement(element, false));
        }
        return result;
    }

    // ---------------------------------------------------------------------------

    /**
     * Fill specific infos of browser TO.
     *
     * @param browserElementTO browser element (not null)
     * @param includeDeleted whether deleted test cases are read as well
     */
    protected void setSpecificBrowserElementTOFields(BrowserElementTO browserElementTO, boolean includeDeleted) {
        // Wraps the TO in a singleton list so the batch code handles it, giving at most one entry
        // in one grouping map.
        setSpecificBrowserElementTOFields(Collections.singletonList(browserElementTO), includeDeleted);
    }

    // ---------------------------------------------------------------------------

    protected void setSpecificBrowserElementTOFields(Collection<BrowserElementTO> browserElementTOs, boolean includeDeleted) {

        // evaluate map with template tos
        final Map<Long, TagDefinitionBrowserTO> tagDefBrowserTOs = new HashMap<Long, TagDefinitionBrowserTO>();
        // One map per subtype, keyed by PO id. Each map is handed to its setter below, so each
        // subtype needs one lookup per call.
        final Map<Long, TestCaseBaseTO> testCaseBrowserTOs = new HashMap<Long, TestCaseBaseTO>();
        final Map<Long, AdminCaseBaseTO> adminCaseBrowserTOs = new HashMap<Long, AdminCaseBaseTO>();
        final Map<Long, PackageBrowserTO> packageBrowserTOs = new HashMap<Long, PackageBrowserTO>();
        final Map<Long, ParameterTableBrowserTO> parameterTableBrowserTOs = new HashMap<Long, ParameterTableBrowserTO>();
        final Map<Long, AttachedFileTO> attachmentBrowserTOs = new HashMap<Long, AttachedFileTO>();
        final Map<Long, OperationImplementationTO> opimplBrowserTOs = new HashMap<Long, OperationImplementationTO>();
        // The checks run in a fixed order and continue on the first match, so a TO matching
        // several types is handled only as the earliest. TOs matching none of these types are left
        // untouched.
        for (BrowserElementTO to : browserElementTOs) {
            // The PO id is computed before the type checks; in the operation-implementation branch
            // it is used only when the id is a PO id.
            final Long poId = IdUtil.asPO(to.getId());

            if (to instanceof TagDefinitionBrowserTO) {
                tagDefBrowserTOs.put(poId, (TagDefinitionBrowserTO) to);
                continue;
            }
            if (to instanceof TestCaseBaseTO) {
                testCaseBrowserTOs.put(poId, (TestCaseBaseTO) to);
                continue;
            }
            if (to instanceof AdminCaseBaseTO) {
                adminCaseBrowserTOs.put(poId, (AdminCaseBaseTO) to);
                continue;
            }
            if (to instanceof PackageBrowserTO) {
                packageBrowserTOs.put(poId, (PackageBrowserTO) to);
                continue;
            }
            if (to instanceof ParameterTableBrowserTO) {
                parameterTableBrowserTOs.put(poId, (ParameterTableBrowserTO) to);
                continue;
            }
            if (to instanceof AttachedFileTO) {
                attachmentBrowserTOs.put(poId, (AttachedFileTO) to);
                continue;
            }
            if (to instanceof OperationImplementationTO) {
                // Only ids that IdUtil recognises as PO ids go into the batch lookup.
                if (IdUtil.isPOId(to.getId())) {
                    opimplBrowserTOs.put(poId, (OperationImplementationTO) to);
                }
                else {
                    // no PO id: default implementation type
                    ((OperationImplementationTO) to).setImplementationType(ImplementationType.PYTHON);
                }
                // Ends the loop step for operation implementations, whichever branch ran.
                continue;
            }
        }

        // execute collected transformations
        setTagDefinitionFields(tagDefBrowserTOs);
        // Each setter issues its own getElementsById call restricted to its kinds. Only the
        // test-case step gets includeDeleted. The test-case and admin-case setters have no empty
        // check, so they still call getElementsById with an empty key set.
        setAttachmentFields(attachmentBrowserTOs);
        setOperationImplFields(opimplBrowserTOs);
        setTestCaseFields(testCaseBrowserTOs, includeDeleted);
        setAdminCaseFields(adminCaseBrowserTOs);
        setPackageBrowserFields(packageBrowserTOs);
        setParameterTableBrowserFields(parameterTableBrowserTOs);
    }

    /**
     * Sets each parameter table's parentType to the element kind of its parent, using two bulk
     * lookups: first the tables, then their parents.
     */
    private void setParameterTableBrowserFields(Map<Long, ParameterTableBrowserTO> parameterTableBrowserTOs) {
        if (parameterTableBrowserTOs.isEmpty()) {
            return;
        }

        // This lookup passes no kind filter, unlike the other setters.
        Map<Long, IElement> ptPoMap = modelAPI.getElementsById(parameterTableBrowserTOs.keySet());
        Set<Long> parentIds = new HashSet<Long>(ptPoMap.size());
        for (IElement elem : ptPoMap.values()) {
            // Only tables with version detail contribute a parent id. For others the parent is not
            // fetched, so parentElem is null below and parentType stays unset.
            if (elem.hasVersionDetail()) {
                parentIds.add(elem.getParentId());
            }
        }
        Map<Long, IElement> parentPoMap = modelAPI.getElementsById(parentIds);

        for (Map.Entry<Long, IElement> entry : ptPoMap.entrySet()) {
            IElement pkgPO = entry.getValue();

            // Despite its name, pkgPO holds the parameter table element here.
            IElement parentElem = parentPoMap.get(pkgPO.getParentId());
            ParameterTableBrowserTO browserTO = parameterTableBrowserTOs.get(entry.getKey());
            // Both a matching TO and a fetched parent are required before parentType is set.
            if (browserTO != null && parentElem != null) {
                browserTO.setParentType(parentElem.getElementKind());
            }
        }
    }

    private void setPackageBrowserFields(Map<Long, PackageBrowserTO> packageBrowserTOs) {
        if (packageBrowserTOs.isEmpty()) {
            return;
        }

        // Restricted to PACKAGE_VARIANTS; ids of other kinds are absent from the result and their
        // TOs stay unchanged.
        final Map<Long, IElement> pkgPoMap = modelAPI.getElementsById(packageBrowserTOs.keySet(), ElementKindUtil.PACKAGE_VARIANTS, true);
        // One entity manager is fetched per batch and shared by every fillPackageFields call.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        for (Map.Entry<Long, IElement> entry : pkgPoMap.entrySet()) {
            PackageBrowserTO packageBrowserTO = packageBrowserTOs.get(entry.getKey());
            if (packageBrowserTO != null) {
                IElement pkgPO = entry.getValue();

                fillPackageFields(packageBrowserTO, pkgPO, em);
            }
        }
    }

    /**
     * Public and static, so it can be used with any entity manager without an assembler instance.
     */
    public static void fillPackageFields(PackageBrowserTO packageBrowserTO, IElement pkgPO, EntityManager em) {

        // set syncedTestSpec
        boolean isSyncedTestSpec = pkgPO.hasVersionDetail() && ((XmPackagePO) pkgPO.getDetail()).getSyncContextSerialized() != null;
        // The package counts as a synced test spec only when it has version detail and that
        // XmPackagePO has a non-null serialized sync context.
        packageBrowserTO.setSyncedTestSpec(isSyncedTestSpec);

        // Baseline and canManage apply only to the ModelDomainBrowserTO subtype.
        if (packageBrowserTO instanceof ModelDomainBrowserTO) {
            ModelDomainBrowserTO domain = (ModelDomainBrowserTO) packageBrowserTO;
            handleDomainSpecificFields(domain, pkgPO, em);
        }
    }

    private static void handleDomainSpecificFields(ModelDomainBrowserTO domain, IElement pkgPO, EntityManager em) {
        // Any exception while reading the baseline or the auth data turns the baseline into
        // "error". If it occurs in the rights check, it replaces a baseline that was already set,
        // and canManage keeps its previous value.
        try {
            // set baseline
            String baseline = getBaselineString(pkgPO.getDomainId(), em);
            // A null result, for example when no version picker exists for the domain, is also
            // shown as "error".
            domain.setBaseline(baseline == null ? "error" : baseline);

            // set canManage
            AuthAccess authAccess = AuthModelHolder.getAuthAccess();
            // Manageability is checked on the package's own id, whereas the baseline uses its
            // domain id.
            domain.setCanManage(authAccess.isManagable(IdUtil.asPO(pkgPO.getId())));
        }
        catch (Exception e) {
            // mark the baseline as erroneous
            domain.setBaseline("error");
        }
    }

    /**
     * @param domainId the id of the PO for which the baseline information shall be retrieved
     * @param em the entitymanager to be used
     * @return the baseline in a string representation in the form targetBranchName->pickerName with optional
     * appended (Read Only) suffix, if the CallerContext contains a VersionPicker which is not writeable,
     * null is returned, if necessary VersionPickerPO or XmVersionBranchPO cannot be found
     */
    public static String getBaselineString(Long domainId, EntityManager em) {
        // The initial capacity of 32 is only a sizing hint; the builder grows for longer names.
        StringBuilder baselineInfo = new StringBuilder(32);

        // getting the target branch name
        VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
        // No picker for this domain in the caller context means there is no baseline, so the
        // method returns null.
        if (picker == null) {
            return null;
        }
        // The branch name comes from the picker's target branch; a missing branch row also yields
        // null.
        XmVersionBranchPO branchPO = XmVersionBranchPODao.INSTANCE.find(em, picker.getTargetBranchId());
        if (branchPO == null) {
            return null;
        }
        String branchName = branchPO.getName();

        String pickerName = picker.getName();
        // An empty or null in-memory picker name is replaced by the name stored in the database,
        // looked up by picker id.
        if (pickerName == null || pickerName.equals("")) {
            // no picker name, so we have to get it from the db
            XmVersionPickerPO pickerPO = XmVersionPickerPODao.INSTANCE.find(em, picker.getId());
            if (pickerPO == null) {
                return null;
            }
            pickerName = pickerPO.getName();
        }

        // With branch "main", picker "P1" and a non-writable picker, the result is "main->P1(Read
        // Only)", with no space before the suffix.
        baselineInfo.append(branchName);
        baselineInfo.append("->");
        baselineInfo.append(pickerName);
        if (!picker.isWritable()) {
            baselineInfo.append("(Read Only)");
        }

        return baselineInfo.toString();
    }

    /**
     * Copies the tag kind from each versioned tag definition detail into its TO.
     */
    private void setTagDefinitionFields(Map<Long, TagDefinitionBrowserTO> tagDefBrowserTOs) {
        if (tagDefBrowserTOs.isEmpty()) {
            return;
        }
        // Restricted to TAG_DEFINITION; ids of other kinds are simply absent from the result.
        final Map<Long, IElement> tagPoMap = modelAPI.getElementsById(tagDefBrowserTOs.keySet(), ElementKind.TAG_DEFINITION, true);
        for (Map.Entry<Long, IElement> entry : tagPoMap.entrySet()) {
            TagDefinitionBrowserTO tagDefBrowserTO = tagDefBrowserTOs.get(entry.getKey());

            IElement element = entry.getValue();
            // The detail is cast to XmTagDefinitionPO only when a version exists and a TO matches
            // the id.
            if (element.hasVersion() && tagDefBrowserTO != null) {
                tagDefBrowserTO.setTagDefType(((XmTagDefinitionPO) element.getDetail()).getTagKind());
            }
        }
    }

    /**
     * Copies each attachment's file type into its AttachedFileTO in one bulk lookup over
     * ATTACHMENT_KINDS.
     */
    private void setAttachmentFields(Map<Long, AttachedFileTO> attachmentBrowserTOs) {
        if (attachmentBrowserTOs.isEmpty()) {
            return;
        }

        final Map<Long, IElement> attachPoMap = modelAPI.getElementsById(attachmentBrowserTOs.keySet(), ElementKindUtil.ATTACHMENT_KINDS, true);
        for (Map.Entry<Long, IElement> entry : attachPoMap.entrySet()) {
            AttachedFileTO attachmentBrowserTO = attachmentBrowserTOs.get(entry.getKey());

            IElement element = entry.getValue();
            // Elements without a version keep the TO's default file type.
            if (element.hasVersion() && attachmentBrowserTO != null) {
                attachmentBrowserTO.setFileType(((XmAttachmentPO) element.getDetail()).getFileType());
            }
        }
    }

    /**
     * Maps each versioned operation's implementedAs kind to the TO's implementation type through
     * ImplementedAsKindMapper.
     */
    private void setOperationImplFields(Map<Long, OperationImplementationTO> opimplBrowserTOs) {
        if (opimplBrowserTOs.isEmpty()) {
            return;
        }

        // Only ids with a PO id reach this map; non-PO ids were already set to PYTHON during
        // grouping.
        final Map<Long, IElement> opPoMap = modelAPI.getElementsById(opimplBrowserTOs.keySet(), ElementKind.OPERATION_IMPLEMENTATION, true);
        for (Map.Entry<Long, IElement> entry : opPoMap.entrySet()) {
            OperationImplementationTO opImplBrowserTO = opimplBrowserTOs.get(entry.getKey());

            IElement element = entry.getValue();
            if (element.hasVersion() && opImplBrowserTO != null) {
                XmImplementedAsKind impAs = ((XmOperationPO) element.getDetail()).getImplementedAs();
                opImplBrowserTO.setImplementationType(ImplementedAsKindMapper.map2ImplementationType(impAs));
            }
        }
    }

    /**
     * Maps each versioned admin case's implementedAs kind to an implementation diagram type.
     */
    private void setAdminCaseFields(Map<Long, AdminCaseBaseTO> acTOs) {

        // Restricted to ADMIN_CASE_KINDS.
        final Map<Long, IElement> acPoMap = modelAPI.getElementsById(acTOs.keySet(), ElementKindUtil.ADMIN_CASE_KINDS, true);
        for (Map.Entry<Long, IElement> entry : acPoMap.entrySet()) {
            AdminCaseBaseTO acBrowserTO = acTOs.get(entry.getKey());

            IElement element = entry.getValue();
            if (element.hasVersion() && acBrowserTO != null) {
                XmImplementedAsKind impAs = ((XmAbstractAdminCasePO) element.getDetail()).getImplementedAs();
                acBrowserTO.setImplementationDiagramType(ImplementedAsKindMapper.map2ImplementationDiagramType(impAs));
            }
            else {
                // Removing the entry only trims the local grouping map; the TO itself keeps its
                // default diagram type, and nothing reads this map afterwards.
                acTOs.remove(entry.getKey());
            }
        }

    }

    /**
     * Like setAdminCaseFields, but the lookup covers TEST_CASE_KINDS and honours includeDeleted.
     */
    private void setTestCaseFields(Map<Long, TestCaseBaseTO> testCaseTOs, boolean includeDeleted) {
        // includeDeleted is passed as the fourth argument, so deleted test cases are returned only
        // when it is true.
        final Map<Long, IElement> tcPoMap = modelAPI.getElementsById(testCaseTOs.keySet(), ElementKindUtil.TEST_CASE_KINDS, true, includeDeleted);
        for (Map.Entry<Long, IElement> entry : tcPoMap.entrySet()) {
            TestCaseBaseTO testCaseTO = testCaseTOs.get(entry.getKey());
            IElement tcPO = entry.getValue();
            if (testCaseTO == null || !tcPO.hasVersion()) {
                // Entries with no matching TO or no version are dropped from the local map only;
                // their TOs are left unchanged.
                testCaseTOs.remove(entry.getKey());
            }
            else {
                // Delegates per element to the static overload below.
                setTestCaseFields(testCaseTO, tcPO);
            }
        }
    }

    /**
     * Sets implementation diagram type and test case state.
     *
     * @param testCaseTO test case TO (not null)
     * @param tcPO test case PO
     */
    private static void setTestCaseFields(TestCaseBaseTO testCaseTO, IElement tcPO) {
        // The detail is cast to XmAbstractTestCasePO; the caller has already checked that a
        // version exists.
        XmImplementedAsKind impAs = ((XmAbstractTestCasePO) tcPO.getDetail()).getImplementedAs();
        testCaseTO.setImplementationDiagramType(ImplementedAsKindMapper.map2ImplementationDiagramType(impAs));

        // testCaseState is only set for TestCase and LegacyTestCase
        String testCaseStateString = ((XmAbstractTestCasePO) tcPO.getDetail()).getTestCaseState();
        // The stored state string is converted to a TestCaseState literal through
        // EnumPresentationUtil.
        TestCaseState testCaseState = (TestCaseState) EnumPresentationUtil.getEnumLiteral(TestCaseState.class, testCaseStateString);

        // Other TestCaseBaseTO subtypes receive only the diagram type.
        if (testCaseTO instanceof TestCaseBrowserTO) {
            ((TestCaseBrowserTO) testCaseTO).setTestCaseState(testCaseState);
        }
        else if (testCaseTO instanceof LegacyTestCaseBrowserTO) {
            ((LegacyTestCaseBrowserTO) testCaseTO).setTestCaseState(testCaseState);
        }

    }

    /**
    * @param browserElementTO a single browser element whose readable and writable rights are set
    */
    protected void setDataRights(BrowserElementTO browserElementTO) {
        // Wraps the TO in a singleton list so the batched rights check handles it.
        setDataRights(Collections.singletonList(browserElementTO));
    }


    /**
     * @param browserElementTOs to be set rights
     */
    public void setDataRights(Collection<BrowserElementTO> browserElementTOs) {
        // Ids are collected in TO order; duplicates are kept and passed on to the auth calls.
        List<Long> elementIds = new ArrayList<Long>();
        for (BrowserElementTO to : browserElementTOs) {
            elementIds.add(IdUtil.asPO(to.getId()));
        }
        // An empty input makes no auth-model calls at all.
        if (elementIds.isEmpty()) {
            return;
        }


        // Visibilities for all ids are collected in one call before the two rights queries.
        AuthModelHolder.getAuthModel().collectVisibilities(elementIds, null);
        AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        // Despite the method names, both results are used as sets of ids that lack the right.
        Set<Long> notReadableElementIds = authAccess.hasReadRight(elementIds);
        Set<Long> notWritableElementIds = authAccess.isWritable(elementIds);

        // Flags are only ever cleared, never set to true, so a TO keeps its prior value unless its
        // id appears in a set. An id found only in the not-writable set stays readable but becomes
        // non-writable.
        for (BrowserElementTO to : browserElementTOs) {
            Long poId = IdUtil.asPO(to.getId());
            if (notReadableElementIds.contains(poId)) {
                to.setReadable(false);
            }
            if (notWritableElementIds.contains(poId)) {
                to.setWritable(false);
            }
        }
    }


    /**
     * Assembles browser TOs for the given operation templates.
     *
     * @param opTemplates operation templates (may be null)
     * @return list of assembled TOs, empty if there are no templates
     */
    public List<BrowserElementTO> assembleOperationBrowserTO(List<OperationTemplate> opTemplates) {
        // A fresh list is returned even for null or empty input, so callers never receive null.
        final List<BrowserElementTO> result = new ArrayList<BrowserElementTO>();
        if (opTemplates == null || opTemplates.isEmpty()) {
            return result;
        }

        // Each template yields exactly one TO, with no visibility or rights check.
        for (OperationTemplate opTemplate : opTemplates) {
            final ArtificialOperationBrowserTO operationTO = assembleOperationBrowserTO(opTemplate);
            result.add(operationTO);
        }
        return result;
    }


    /**
     * Assembles the browser TO for a single operation template.
     *
     * @param opTemplate operation template
     * @return assembled artificial operation TO
     */
    public ArtificialOperationBrowserTO assembleOperationBrowserTO(OperationTemplate opTemplate) {
        // The cast relies on the factory returning an ArtificialOperationBrowserTO for
        // ARTIFICIAL_OPERATION.
        final ArtificialOperationBrowserTO operationTO = (ArtificialOperationBrowserTO) BrowserTOFactory.create(ElementKind.ARTIFICIAL_OPERATION);

        // fill base part
        fillElementTO(operationTO, opTemplate);
        // Every operation template TO gets the PYTHON implementation type.
        operationTO.setImplementationType(ImplementationType.PYTHON);

        // Writable is set directly instead of through setDataRights, so the auth model is not
        // consulted.
        operationTO.setWritable(true);

        operationTO.setDeprecated(opTemplate.isDeprecated());
        // The full name is derived from the id that fillElementTO has just set, so this line must
        // follow it.
        operationTO.setFullname(getFullNameTO(operationTO.getId()));

        // Version data comes from the template. With no version, lastWriteBy becomes "Unknown" and
        // the date and idVersion stay unset.
        final XmElementVersionPO version = opTemplate.getElementVersionPO();
        if (version != null) {
            operationTO.setLastWriteBy(version.getLastWriteBy());
            operationTO.setLastWriteDate(version.getLastWriteDate());
            operationTO.setIdVersion(String.valueOf(version.getId().getVersionId()));
        }
        else {
            operationTO.setLastWriteBy("Unknown");
        }
        return operationTO;
    }

}
