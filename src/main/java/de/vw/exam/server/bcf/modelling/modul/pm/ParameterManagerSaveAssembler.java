/*
 * Turns the client's parameter-manager save request into persistence work for parameter sets. It
 * works out which ids to delete, which relations to add or drop, and which new names to apply. It
 * also converts created and copied parameter sets into POs with their content SOs, creating sub
 * packages for copies where requested. Callers pass one parentPkgIds set through
 * assembleDeletePOIds, assembleNews and buildCreateTOfromCopies, which add the affected package
 * ids to it. That set is then handed to assembleParentPackages to build browser TOs for those
 * packages. buildCreateTOfromCopies yields created TOs of the same type as assembleNews, so both
 * kinds can go through addPOsAndRelations.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.ParameterSetPOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.so.pm.PmMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.parameter.PMCopiedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMCreatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PMTestFlowCTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For the save, creates all elements and relations.
 */

public class ParameterManagerSaveAssembler extends BaseParameterManagerSaveAssembler<PMLoadedParameterSetTO, PMParameterSetSO> {

    /**
     * Package creator, used only by getNewPackage for sub packages that copies request.
     */
    private final PackagePOCreator pckPOCreator;
    /**
     * Parameter set creator, used by addPOsAndRelations for every created or copied set.
     */
    private final ParameterSetPOCreator psPOCreator;

    public ParameterManagerSaveAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI, ElementKind.PARAMETER_SET);
        // The casts depend on createPOCreator returning these concrete creator types for PACKAGE
        // and PARAMETER_SET.
        CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI);
        pckPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
        psPOCreator = (ParameterSetPOCreator) createManager.createPOCreator(ElementKind.PARAMETER_SET);
		// One map instance is given to both creators, so packages and parameter sets created by
		// this assembler share the same domain id cache.
		Map<Long, Long> domainIdCache = new HashMap<Long, Long>();
		pckPOCreator.setDomainIdCache(domainIdCache);
		psPOCreator.setDomainIdCache(domainIdCache);
    }

    
    /**
     * Returns every id listed in parameterSetsToDelete of every CTO, as the unchanged XML strings.
     * Ids that the model API does not return are still part of the result, but they add no parent
     * package.
     */
    public List<String> assembleDeletePOIds(List<PMParameterManagedElementCTO> ctos, Set<Long> parentPkgIds) {
        List<String> result = new ArrayList<String>();
        for (PMParameterManagedElementCTO cto : ctos) {
            List<String> parameterSetsToDelete = cto.getParameterSetsToDelete();
            Map<Long, IElement> toDelete = modelAPI.getElementsById(IdUtil.xmlAsPOList1(parameterSetsToDelete), ElementKind.PARAMETER_SET, false);
            for (IElement del : toDelete.values()) {
                // Only deleted sets that have a version record their parent package id in the
                // caller's parentPkgIds.
                if (del.hasVersion()) {
                   parentPkgIds.add(del.getParentId());
                }
            }
            result.addAll(parameterSetsToDelete);            
        }
        return result;
    }

    /**
     * Only loaded parameter sets get relations here; created and copied sets get theirs from their
     * created TOs in addPOsAndRelations. For a parameter set CTO, the loaded set becomes the left
     * side of an inheritance relation to the CTO. For any other CTO, the CTO is the left side of a
     * parameterized-by relation to the set. Relations are only created and returned, not stored.
     */
    public List<XmElementRelationPO> assembleNewRelations(List<PMParameterManagedElementCTO> ctos) {
        List<XmElementRelationPO> result = new ArrayList<XmElementRelationPO>();
        for (PMParameterManagedElementCTO cto : ctos) {
            Long ctoId = IdUtil.asPO(cto.getId());
            List<PMParameterSetContentTO> parameterSets = cto.getParameterSets();
            for (PMParameterSetContentTO parameterSet : parameterSets) {
                if (parameterSet instanceof PMLoadedParameterSetTO) {
                    PMLoadedParameterSetTO ps = (PMLoadedParameterSetTO) parameterSet;
                    Long psId = IdUtil.asPO(ps.getId());
                    if (cto instanceof PMParameterSetCTO) {
                        //als linke Seite wird die Id der referenzierten PS verwendet...
                        RelationKind relationKind = RelationKind.PARAMETER_SET_INHERITANCE;
                        //nur anlegen, wenn die Relation noch nicht vorhanden ist
                        List<XmElementRelationPO> relations = modelAPI.findRelation(psId, ctoId, relationKind);
                        if(relations.isEmpty()){
                            result.add(modelAPI.createRelation(psId, relationKind, ctoId));
                        }
                    } else {
                        //als linke Seite wird die Id der CTO verwendet...
                        RelationKind relationKind = RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET;
                        //nur anlegen, wenn die Relation noch nicht vorhanden ist
                        List<XmElementRelationPO> relations = modelAPI.findRelation(ctoId, psId, relationKind);
                        if (relations.isEmpty()) {
                            result.add(modelAPI.createRelation(ctoId, relationKind, psId));
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Picks the existing relations of the CTOs that the request no longer lists. Both id sets are
     * unions over all CTOs in the request, so a set loaded under one CTO keeps matching relations
     * of another CTO too. Example: flow F lists loaded set A, and the model holds F→A and F→B;
     * only F→B is returned.
     */
    public List<XmElementRelationPO> assembleDeleteRelation(List<PMParameterManagedElementCTO> ctos) {
        List<XmElementRelationPO> result = new ArrayList<XmElementRelationPO>();
        Set<Long> mentionedIds = new HashSet<Long>();
        // ignoreIds holds only loaded sets, while mentionedIds also holds sets marked for
        // deletion. Inheritance relations from sets being deleted are therefore not returned here.
        Set<Long> ignoreIds = new HashSet<Long>();
        List<Long> ctoIds = new ArrayList<Long>();
        for (PMParameterManagedElementCTO cto : ctos) {
            ctoIds.add(IdUtil.asPO(cto.getId()));
            List<String> parameterSetsToDelete = cto.getParameterSetsToDelete();
            mentionedIds.addAll(IdUtil.xmlAsPOList0(parameterSetsToDelete));
            for (PMParameterSetContentTO content : cto.getParameterSets()) {
                if (content instanceof PMLoadedParameterSetTO) {
                    mentionedIds.add(IdUtil.asPO(((PMLoadedParameterSetTO) content).getId()));
                    ignoreIds.add(IdUtil.asPO(((PMLoadedParameterSetTO) content).getId()));
                }
            }
        }

        // A null right side searches all targets of parameterized-by relations that start at any
        // CTO id.
        List<XmElementRelationPO> parameterizedByPS = modelAPI.findRelation(ctoIds, null, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET);
        for (XmElementRelationPO relation : parameterizedByPS) {
            Long toId = IdUtilPO.toAsPO(relation);
            if (! ignoreIds.contains(toId)) {
                result.add(relation);
            }
        }

        // A null left side searches inheritance relations from any parameter set into the CTO ids.
        List<XmElementRelationPO> inheritance = modelAPI.findRelation(null, ctoIds, RelationKind.PARAMETER_SET_INHERITANCE);
        for (XmElementRelationPO relation : inheritance) {
            Long fromId = IdUtilPO.fromAsPO(relation);
            if (! mentionedIds.contains(fromId)) {
                result.add(relation);
            }
        }

        return result;
    }

    /**
     * Collects the sets the client created under every CTO and adds each one's container id to
     * parentPkgIds.
     */
    public List<PMCreatedParameterSetTO> assembleNews(List<PMParameterManagedElementCTO> ctos, Set<Long> parentPkgIds) {
        List<PMCreatedParameterSetTO> result = new ArrayList<PMCreatedParameterSetTO>();
        for (PMParameterManagedElementCTO cto : ctos) {
            List<PMParameterSetContentTO> parameterSets = cto.getParameterSets();
            for (PMParameterSetContentTO content : parameterSets) {
                if (content instanceof PMCreatedParameterSetTO) {
                    result.add((PMCreatedParameterSetTO) content);
                    parentPkgIds.add(IdUtil.asPO(((PMCreatedParameterSetTO) content).getContainerElementId()));
                }
            }
        }
        return result;
    }

    /**
     * Builds one created TO per copied set. Its description, icon stereotype and, by default, its
     * base sets and parameterized flows are read from the source set. Its name and parameter
     * container instances come from the copy TO. The package map lives for this one call and is
     * shared by all copies in it, so sub packages from earlier copies are visible to later ones.
     */
    public List<PMCreatedParameterSetTO> buildCreateTOfromCopies(List<PMParameterManagedElementCTO> ctos, SaveContext ctx, Set<Long> parentPkgIds) {
        List<PMCreatedParameterSetTO> result = new ArrayList<PMCreatedParameterSetTO>();
        Map<String, Map<String, IElementVersionPO>> parentPkgId2SubPackageNameAndSubPackagePO = new HashMap<String, Map<String, IElementVersionPO>>();
        for (PMParameterManagedElementCTO cto : ctos) {
            for (PMCopiedParameterSetTO copyTO : assembleCopies(cto)) {
                PMCreatedParameterSetTO createTO = ParameterMeta.FACTORY.createPMCreatedParameterSetTO();
                String copiedFromParameterSetId = copyTO.getCopiedFromParameterSet();
                Long copiedFromId = IdUtil.asPO(copiedFromParameterSetId);
                Set<Long> copiedFromIds = IdUtil.asPOSet0(copiedFromId);
                IElement copiedParameterSet = modelAPI.getElementById(copiedFromId, ElementKind.PARAMETER_SET, false);
                IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, copiedFromId);
                // getVersion is read without a null check, so the source set id must resolve to an
                // element in the model API.
                IElementVersionPO copiedParameterSetPO = copiedParameterSet.getVersion();
                DocSO docSO = SOGetterSetter.getDocSO(fullName, copiedParameterSetPO);
                createTO.setBeschreibung(DescriptionUtil.getBeschreibung(docSO, this));
                createTO.setDescription(DescriptionUtil.getDescription(docSO, this));

                // Adds the container package id, and for a newly created sub package also its
                // parent, to parentPkgIds.
                parentPkgIds.addAll(fillContainerElementID(ctx, parentPkgId2SubPackageNameAndSubPackagePO, copyTO, createTO, copiedParameterSet));
                String iconStereotypeId = IdUtil.asXML(copiedParameterSetPO.getIconStereotypeId());
                createTO.setIconStereotypeId(iconStereotypeId);
                // When the copy inherits like the original, it takes over the source set's
                // inheritance relations as found by the model API. Otherwise only a parameter set
                // CTO becomes its base; under a flow CTO the list stays empty.
                if (! copyTO.isDoNotInheritLikeOriginal()) {
                    Map<Long, IElement> baseParameterSets = modelAPI.findElementsRelatedFrom(copiedFromIds, RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(),
                            ElementKind.PARAMETER_SET.getSingleton(), false);
                    for (IElement element : baseParameterSets.values()) {
                        createTO.getBaseParameterSets().add(IdUtilElement.asXML(element));
                    }
                } else if (cto instanceof PMParameterSetCTO) {
                    createTO.getBaseParameterSets().add(cto.getId());
                }
                // The same choice applies to flows: either the flows the model API finds
                // parameterized by the source set, or just the owning CTO when that CTO is a test
                // flow.
                if (! copyTO.isDoNotInheritLikeOriginal()) {
                    Map<Long, IElement> parameterizedTestFlows = modelAPI.findElementsRelatedTo(copiedFromIds, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(),
                            ElementKindUtil.TEST_FLOW_KINDS, false);
                    for (IElement element : parameterizedTestFlows.values()) {
                        createTO.getParameterizedFlows().add(IdUtilElement.asXML(element));
                    }
                } else if (cto instanceof PMTestFlowCTO) {
                    createTO.getParameterizedFlows().add(cto.getId());
                }
                createTO.setName(copyTO.getName());
                createTO.getParameterContainerInstances().addAll(copyTO.getParameterContainerInstances());
                result.add(createTO);
            }
        }
        return result;
    }

    /**
     * Sets the copy's container and returns the package ids it touched. With no package id and no
     * child package, the copy goes next to its source. With only a package id, it goes into that
     * package. With a child package, a sub package with that name is located or created under the
     * chosen parent.
     */
    private List<Long> fillContainerElementID(SaveContext ctx, Map<String, Map<String, IElementVersionPO>> parentPkgId2SubPackageNameAndPO, PMCopiedParameterSetTO copyTO,
            PMCreatedParameterSetTO createTO, IElement copiedParameterSet) {
        if (copyTO.getPackageId().isEmpty() && copyTO.getChildPackage().isEmpty()) {
            createTO.setContainerElementId(IdUtil.asXML(copiedParameterSet.getParentId()));
            return Collections.singletonList(copiedParameterSet.getParentId());
        }
        List<Long> pkgIds = new ArrayList<>();
        String childPackage = copyTO.getChildPackage();
        if (childPackage.isEmpty()) {
            createTO.setContainerElementId(copyTO.getPackageId());
        } else {
            String parentPackage = copyTO.getPackageId();
            // An empty package id means the sub package is placed under the source set's parent.
            if (parentPackage.isEmpty()) {
                parentPackage = IdUtil.asXML(copiedParameterSet.getParentId());
            }
            Map<String, IElementVersionPO> subPackageNameToPO = CollectionUtil.getMap(parentPkgId2SubPackageNameAndPO, parentPackage, 0);
            IElementVersionPO newPackage = subPackageNameToPO.get(childPackage);
            // A sub package not yet recorded in this call is looked up by name under the parent
            // among the package kinds.
            if (newPackage == null) {
				IElement loaded = modelAPI.findElementByParentIdAndName(IdUtil.asPO(parentPackage), childPackage, ElementKindUtil.PACKAGE_VARIANTS, false);
                if (loaded != null) {
                    newPackage = loaded.getIElementVersionPO();
                }
            }
            if (newPackage != null) {
                // When a package with that name exists, the name is replaced by makeNameUnique's
                // result and looked up again in this call's map. A package is created only if that
                // name is not found there.
                childPackage = modelAPI.makeNameUnique(childPackage, newPackage);
                newPackage = subPackageNameToPO.get(childPackage);
            }
            if (newPackage == null) {
                newPackage = getNewPackage(childPackage, parentPackage);
                // The new package PO goes into the save context here, ahead of the parameter sets
                // added later by addPOsAndRelations. The parent is recorded because it gains a
                // child.
                ctx.addNewElement(newPackage);	
                pkgIds.add(IdUtil.asPO(parentPackage));
            }
            // Recording the package under its final name lets later copies in the same call find
            // it in the map.
            subPackageNameToPO.put(childPackage, newPackage);
            createTO.setContainerElementId(IdUtilPO.asXML(newPackage));
        }
        // In every branch but the first, the returned list ends with the container id now set on
        // the created TO.
        pkgIds.add(IdUtil.asPO(createTO.getContainerElementId()));
        return pkgIds;
    }

    /**
     * Each created TO becomes a PO, its relations come from the parameter set creator, and its
     * parameter content becomes an SO stored on the PO. Then the PO and relations are added to
     * ctx.
     */
    public void addPOsAndRelations(List<PMCreatedParameterSetTO> createdTOs, SaveContext ctx) {
        ParameterSetPOCreator creator = psPOCreator;
        for (PMCreatedParameterSetTO createdTO : createdTOs) {
            XmParameterSetPO po = creator.createPO(createdTO);
            List<XmElementRelationPO> relationsOfPO = new ArrayList<XmElementRelationPO>();
            creator.addRelations(relationsOfPO, po, createdTO);
            PMParameterSetSO contentSO = assembleInstanceSOs(createdTO);
            // The check runs before anything for this TO reaches ctx. If it throws, neither the PO
            // nor its relations are added.
            InvisibleRefChecker.checkSO(sessionId, IdUtilPO.asPO(po), contentSO, modelAPI);
            if (contentSO != null) {
                IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
                SOGetterSetter.setParameterSetSO(fullName, po, contentSO);
            }
            ctx.addNewElement(po);
            ctx.addNewRelations(relationsOfPO);
        }
    }
    
    /**
     * Maps the XML id of each loaded set to its new display text. Sets without a new name are left
     * out, and if one id appears under several CTOs, the last one processed wins.
     */
    public Map<String, String> assembleNewNames(List<PMParameterManagedElementCTO> ctos) {
        Map<String, String> idsToName = new HashMap<String, String>();
        for (PMParameterManagedElementCTO cto : ctos) {
            for (PMParameterSetContentTO content : cto.getParameterSets()) {
                if (content instanceof PMLoadedParameterSetTO) {
                    PMLoadedParameterSetTO loaded = (PMLoadedParameterSetTO) content;
                    if (loaded.getNewName() != null) {
                        idsToName.put(loaded.getId(), loaded.getNewName().getDisplayText());
                    }
                }
            }
        }
        return idsToName;
    }
    
    
    /**
     * Filters a CTO's parameter set list down to the copied entries, keeping their order.
     */
    private static List<PMCopiedParameterSetTO> assembleCopies(PMParameterManagedElementCTO cto) {
        List<PMCopiedParameterSetTO> result = new ArrayList<PMCopiedParameterSetTO>();
        List<PMParameterSetContentTO> parameterSets = cto.getParameterSets();
        for (PMParameterSetContentTO content : parameterSets) {
            if (content instanceof PMCopiedParameterSetTO) {
                result.add((PMCopiedParameterSetTO) content);
            }
        }
        return result;
    }

    /**
     * The SO is created empty and filled by the base class from the content TO.
     */
    @Override
    protected PMParameterSetSO assembleInstanceSOs(PMParameterSetContentTO content) {
        PMParameterSetSO parameterSetSO = PmMeta.FACTORY.createPMParameterSetSO();
        fillInstanceSOs(content, parameterSetSO);
        return parameterSetSO;
    }
    
    /**
     * fillValueSOs' return value is what is returned, which need not be the SO passed in.
     */
    @Override
	protected PMValueSO assembleValueSOs(PMParameterValueTO pvTO) {
		PMValueSO valueSO = PmMeta.FACTORY.createPMValueSO();
		valueSO = fillValueSOs(pvTO, valueSO);
		return valueSO;
	}
    
    /**
     * Builds a create TO for a package with empty descriptions and the given display name and
     * parent. It returns the PO from the package creator without adding it anywhere; the caller
     * adds it to the context.
     */
    private XmPackagePO getNewPackage(String name, String parentId) {
        CreatePackageTO createPackageTO = CreateMeta.FACTORY.createCreatePackageTO();
        createPackageTO.setBeschreibung("");
        createPackageTO.setContainerElementId(parentId);
        createPackageTO.setDescription("");
        SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
        nameTO.setDisplayText(name);
        createPackageTO.setName(nameTO);
        return pckPOCreator.createPO(createPackageTO);
    }
    
	/**
	 * Only ids that resolve to one of the package kinds produce an entry, so missing or
	 * non-package ids are dropped. Data rights and specific fields are then filled in by the base
	 * class for all entries at once.
	 */
	public List<ModelElementTO> assembleParentPackages(Set<Long> parentPkgIds) {
		List<BrowserElementTO> browserElementTOs = new ArrayList<>();
		Map<Long, IElement> pkgs = modelAPI.getElementsById(parentPkgIds, ElementKindUtil.PACKAGE_VARIANTS, false);
		for (IElement pkg : pkgs.values()) {
			browserElementTOs.add(assembleBrowserElementBasicsTO(pkg));
		}
        setDataRights(browserElementTOs);
        setSpecificBrowserElementTOFields(browserElementTOs, false);
        // The same list is returned through a raw cast rather than copied into a new list.
        List<ModelElementTO> ret = (List) browserElementTOs;
		return ret;
	}
}
