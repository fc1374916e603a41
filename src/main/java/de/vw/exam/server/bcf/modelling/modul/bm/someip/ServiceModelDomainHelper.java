/*
 * Creates a ModelDomain to hold one imported service and wires it into the versioning setup. The
 * packages along the service's full name are found or created first and saved. The domain is then
 * built on a new package under the last of them, with support and reader rights, and is saved.
 * After that, the latest picker of the domain's first branch is added to the CallerContext, and
 * optionally to the current ModelConfiguration. Finally the new domain version gets
 * DOMAIN_TO_DOMAIN relations and a service stereotype. Each of these steps saves on its own, in
 * this order.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.change.AssignSubjectData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceModelDomainHelper extends ServiceVersioningElementHelper {

    /**
     * Creates the package, literal and tag objects and resolves the UUID constants; it also caches
     * the ids of new domains.
     */
    private final ServiceXmPOManager pocreator;

    public ServiceModelDomainHelper (ApiSessionLogger asl, ServiceXmPOManager pocreator) {
        super(asl);
        this.pocreator = pocreator;
    }

    /**
     * Create a ModelDomain to store the service import. Hierarchy elements are not set.
     * @param updateConfig  update the current ModelConfig
     * @return model domain id
     */
    public Long createModelDomainForService(ClientClassProto serviceData, long repoPkgId, 
            XmAuthGroupPO readers, boolean updateConfig) {
        String serviceName= NameUtil.makePythonConformant(serviceData.getName(), true);
        String servicePkgPath= serviceData.getServiceFullname();

        // create ModelDomain with right, the first child package
        asl.getLogger().info(LogCode.DBG, "Create new ModelDomain for Service "+servicePkgPath);

        // The packages must be saved before the domain package is created beneath the returned id.
        long parentPkgId = createPackagesForPath(servicePkgPath, repoPkgId);
        XmPackagePO pkgForDomainPO = pocreator.createTestLogic(serviceName, parentPkgId);
        ModelDomainData newDomainData = createModelDomainRights(pkgForDomainPO, readers);

        ParentHierarchy parentHierarchy = new ParentHierarchy(); // no needed for new elements
        List<IElement> modelDomains = asl.getVersionConfApi().saveModelDomainsOnImport(asl.getSessionId(), 
                Arrays.asList(newDomainData), parentHierarchy);
        // Only one domain is passed in, so the first result is the new one.
        IElement newDomain = modelDomains.get(0);
        Long newDomainId = newDomain.getId();
        // The id is cached and the domain's picker is added to the context before relations and
        // stereotype are written, so that later steps can work on the domain.
        pocreator.addDomainIdToCache(newDomainId);
        updateCurrentModelConfig(newDomainId, updateConfig);

        // relation between modelDomains
        createModelDomainRelations(newDomain.getVersion());

        //add stereotype with service info
        createModelDomainStereoType(newDomain.getVersion(), serviceData.getServiceId());
        return newDomainId;
    }

    private long createPackagesForPath(String pkgPath, long repoPkgId) {
        SaveContext ct = new SaveContext();
        // The loop skips index 0 and the last segment. For "/a/b/Svc" the split gives ["", "a",
        // "b", "Svc"], so only "a" and "b" become packages. "Svc" is not created here; the domain
        // package is created from the proto's name instead.
        String[] pathElems = pkgPath.split("/");
        boolean parentExists = true;
        long parentPkgId = repoPkgId;
        for (int i=1; i<pathElems.length-1; i++) {

            String nextPkgName = NameUtil.makePythonConformant(pathElems[i], false);

            IElement childElem = null;
            // Once a package has been created on this path, nothing below it can exist yet, so the
            // lookup is skipped for the rest of the path.
            if (parentExists) {
                childElem = asl.getModelApi().findElementByParentIdAndName(
                        parentPkgId, nextPkgName, EnumSet.of(ElementKind.PACKAGE), false);
            }

            //create packages
            if (childElem== null) {     
                asl.getLogger().debug(LogCode.DBG, "Create new packages "+nextPkgName+" "
                        +"for services fullname "+pkgPath);
                //create pkg
                XmPackagePO childPkg = pocreator.createPackage(nextPkgName, parentPkgId);
                ct.addNewElement(childPkg);
                parentPkgId = childPkg.getElement().getId();
                parentExists = false;
            } else {
                asl.getLogger().debug(LogCode.DBG, "Existing Package "+nextPkgName+" "
                        + "for services fullname "+pkgPath);
                parentPkgId = childElem.getId();
            }
        }
        // All new packages are saved together in one SaveContext. With no new packages, the
        // returned id is that of an existing package or of repoPkgId.
        asl.getChangeModelApi().saveOnImport(asl.getSessionId(), ct);
        return parentPkgId;
    }

    private ModelDomainData createModelDomainRights(XmPackagePO pkgForDomainPO, XmAuthGroupPO readers) {
        // assign data rights
        //  must be a part of a circle, get the circle from the readers group. Assume there is only one
        //  set visibility for circle
        //  add support rights for support group
        //  data rights for groups
        ModelDomainData newDomainData = new ModelDomainData(pkgForDomainPO);
        AuthAccess auth = AuthModelHolder.getAuthModel().getAuthAccess();

        // support circle: visibility rights
        XmAuthCirclePO supporterCircle = auth.getCircleByName("support");
        // The support circle always gets visibility, and the support group always gets every
        // AuthRight.
        newDomainData.addCircleId(supporterCircle.getId());

        // support full rights in group
        XmAuthGroupPO supporterGroup = auth.getGroupByName("support");
        EnumSet<AuthRight> datarights = EnumSet.allOf(AuthRight.class);
        AssignSubjectData rightsSupport = new AssignSubjectData(supporterGroup.getId(), datarights);
        newDomainData.addRightsData(rightsSupport);

        // rights for group: get circle id from readers group id
        Set<Integer>parentCircles = auth.findMembership(readers.getId());
        // ignore affiliated rights group
        List<Integer> circleIds = parentCircles.stream().filter(i->i != readers.getId())
                .sorted().collect(Collectors.toList());
        if (circleIds.size() == 1) {
            newDomainData.addCircleId(circleIds.get(0));

            datarights = EnumSet.of(AuthRight.VISIBLE, AuthRight.READABLE);
            AssignSubjectData rightsGrp = new AssignSubjectData(readers.getId(), datarights);
            newDomainData.addRightsData(rightsGrp);
        } else {
            asl.getLogger().warn(LogCode.DBG, "Unable to retrieve the circle of user group "+readers.getName()+"."
                    + " Found "+circleIds);
        }
        return newDomainData;
    }

    private void createModelDomainRelations(IElementVersionPO fromDomain) {
        SaveContext ctx = new SaveContext();
        // One relation is created from the new domain version to each id resolved from the two
        // constants, and all of them are saved in one context.
        Map<String, Long> domainIds = pocreator.getIdsForUUIDConsts("3c68a6a1-8064-4f7f-a3be-2264b0600f41", 
                "c9f2e875-6d95-48a3-8f00-81736b009ce5");
        for (Long toDomainId: domainIds.values()) {
            XmElementRelationPO rel = StructureUtil.createRelation(fromDomain, RelationKind.DOMAIN_TO_DOMAIN, toDomainId); 
            ctx.addNewRelation(rel);
        }
        asl.getChangeModelApi().saveOnImport(asl.getSessionId(), ctx);
    }


    /**
     * Add the new created domain to CallerContext so that we can work on it.
     * If {@code updateConfig = true} add also a line for the new domain
     * to the current modelConfiguration
     * The versionConfApi is used here.
     */
    private void updateCurrentModelConfig(Long newDomainId,              
            boolean updateConfig) {
        // get first branch, should be the main branch
        Map<Long, List<Integer>> branches = asl.getVersionConfApi().getDomainBranchIds
                (asl.getSessionId(), Collections.singleton(newDomainId));
        // The first branch id is taken as the main branch. An empty branch or picker list makes
        // get(0) throw.
        Integer mainBranchId = branches.get(newDomainId).get(0);
        List<XmVersionPickerPO> pickers = asl.getVersionConfApi().getVersionPickers(asl.getSessionId(), 
                mainBranchId, EnumSet.of(VersionPickerKind.LATEST), null);
        XmVersionPickerPO latestPicker = pickers.get(0);
        long latestPickerId = latestPicker.getId();
        // Only with updateConfig is the picker written, as a writable line, into the
        // ModelConfiguration that is current in the CallerContext.
        if (updateConfig) {
            asl.getLogger().debug(LogCode.DBG, "Add latest picker of domain "+newDomainId+" to "
                    + "current ModelConfiguration "+CallerContext.getCurrentModelConfigurationName());
            long currentMCId = CallerContext.getCurrentModelConfigurationId();
            ServiceModelConfigHelper mcHelper = new ServiceModelConfigHelper(asl);
            mcHelper.addModelDomainsToModelConfig(Collections.singleton(latestPickerId), currentMCId, true);
        }
        // The picker is always added to the CallerContext, so the rest of the import can reach the
        // new domain.
        CallerContext.addVersionPicker(new VersionPicker(latestPickerId, latestPicker.getTargetBranchId(),
                newDomainId, latestPicker.getPickerKind(), true));
    }

    private void createModelDomainStereoType(IElementVersionPO domain, int serviceId) {
        SaveContext ctx = new SaveContext();
        // The domain is prepared for modification before its tag assignments are read and changed,
        // and it is then saved as a modified element.
        pocreator.prepareModify(domain);
        IFullNameFetcher fnf = pocreator.getFullNameFetcher(domain);
        TagAssignmentsSO stereoSO = SOGetterSetter.getTagAssignmentsSO(fnf, domain);     
        // These are the same two UUID constants that ServiceLibElementHelper uses, so the domain
        // carries the same stereotype and service-id tag form, for example "42" for service id 42.
        long stereoId = pocreator.getIdForUUIDConst("820d2730-4b73-473e-92b1-6b4ac363aaab");
        TagStereotypeAssignmentSO serviceStereoSO = pocreator.createStereotypeAssignment(stereoId, stereoSO);
        long tagSidId = pocreator.getIdForUUIDConst("d93db03e-846f-4e56-8b18-31761e2d8911");
        pocreator.createTagValue(tagSidId, String.valueOf(serviceId), serviceStereoSO);       
        SOGetterSetter.setTagAssignmentSO( fnf, domain, stereoSO);
        ctx.addModifyElement(domain);
        asl.getChangeModelApi().saveOnImport(asl.getSessionId(), ctx);
    }

}
