/*
 * Builds a browser tree for one start package that shows its sub packages, the model domains
 * inside them and each domain's baselines. getDomainsAndPickers first collects the package subtree
 * with buildPackageTree. It then keeps the newest domain versions whose parent lies in that
 * subtree and drops the domains reported as invisible. Next it fetches the branches of the
 * remaining domains, then the baselines of those branches, and keeps only the model domain
 * baselines. assemble turns all of this into linked transfer objects and returns the entry looked
 * up for the start package.
 */
package de.vw.exam.server.bcf.modelling.modul.model;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.model.RTModelDomainBrowserTO;
import de.vw.exam.shared.ws1.model.RTPackageBrowserTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.vcontrol.VCBranchBaselinesTO;
import de.vw.exam.shared.ws1.vcontrol.VCDomainBranchesTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Offers only static methods; the private constructor prevents instances.
 */
public class RTManager {

    /**
     * private constructor
     */
    private RTManager() {
        super();
    }

    /**
     *
     * @param sessionId the id of the actual session
     * @param mApi the model api to use
     * @param mcApi the model configuration api
     * @param vcApi the version control api
     * @param startPackage the start package
     * @return list of RTPackageBrowserTO
     */
    public static List<RTPackageBrowserTO> getDomainsAndPickers(String sessionId,
            IModelAPI mApi, ModelConfigurationLocal mcApi, VersionConfigAPILocal vcApi,
            IElement startPackage) {
        // load the package and sub packages
        Map<Long, IElement> pkgTree = buildPackageTree(mApi, startPackage);

        // Ids of all elements of the model domain kinds are fetched for the session and converted
        // into a list of Long ids, so the newest versions can be requested in one call.
        List<Long> domIds = IdUtilPO.versionAsPOList0(
                vcApi.findAllIdsByKind(sessionId,
                        ElementKindUtil.MODEL_DOMAINS));

        // Keeps a domain only if its parent id is a key of pkgTree. For example, with start
        // package 10 and sub package 11, a domain under 11 stays and a domain under 20 is dropped.
        List<XmElementVersionPO> relevantDomains =
                vcApi.findNewestElementVersion(sessionId, domIds)
                .stream()
                .filter(d -> pkgTree.containsKey(d.getParentId()))
                .collect(Collectors.toList());

        // Collects domain ids rather than version ids, because the visibility filter below and the
        // baseline lookup in assemble are both keyed by domain id.
        List<Long> relevantDomainVersionIds = relevantDomains
                .stream()
                .map(d -> d.getDomainId())
                .collect(Collectors.toList());

        //  remove not visible domains
        Set<Long> invisibleIds = AuthModelHolder.getAuthAccess()
                .isVisible(relevantDomainVersionIds);

        // The set returned by isVisible is used as the ids to hide, so a domain stays only if its
        // domain id is absent from that set.
        List<XmElementVersionPO> visibleDomains = relevantDomains
                .stream()
                .filter(d -> !invisibleIds.contains(d.getDomainId()))
                .collect(Collectors.toList());

        List<BranchBrowserTO> branches = new ArrayList<BranchBrowserTO>();

        // Branches are requested only for visible domains; each result contributes its own branch
        // list, and all of them are flattened into one list.
        mcApi.getBranches(sessionId, IdUtilPO.idAsXMLList0(visibleDomains))
                .forEach(b -> branches.addAll(b.getBranches()));

        List<DomainBaselineBrowserTO> baselines = new ArrayList<DomainBaselineBrowserTO>();

        // Baselines are fetched for every collected branch with both trailing arguments null, and
        // each result's baseline list is flattened into one list.
        mcApi.<VCDomainBranchesTO, DomainBaselineBrowserTO, VCBranchBaselinesTO>
        getBaselines(sessionId, IdUtilTO.asXMLList0(branches), null, null)
        .forEach(b -> baselines.addAll(b.getBaselines()));

        // Only baselines of kind MODEL_DOMAIN_BASELINE survive; baselines of any other picker kind
        // are not shown.
        List<DomainBaselineBrowserTO> relevantBaselines = baselines
                .stream()
                .filter(ba -> VersionPickerKind.MODEL_DOMAIN_BASELINE.equals(ba.getBaselineType()))
                .collect(Collectors.toList());

        // The result is always a list with exactly one element, the assembled root.
        List<RTPackageBrowserTO> retList = new ArrayList<RTPackageBrowserTO>();
        retList.add(assemble(pkgTree, relevantBaselines, visibleDomains, startPackage));
        return retList;
    }

    /**
     *
     * @param pkgTree the tree to assemble
     * @param relevantBaselines relevant domain
     * @param relevantDomainVersions versions
     * @param startPackage start package
     * @return to
     */
    private static RTPackageBrowserTO assemble(Map<Long, IElement> pkgTree,
            List<DomainBaselineBrowserTO> relevantBaselines,
            List<XmElementVersionPO> relevantDomainVersions, IElement startPackage) {
        // create the DTO's for the packages
        Map<Long, RTPackageBrowserTO> map = new HashMap<Long, RTPackageBrowserTO>();
        // A first pass creates one TO per package, so the linking pass below finds both ends
        // whatever order the map is iterated in.
        pkgTree.entrySet().forEach(e -> map.put(e.getKey(), createRTPackageBrowserTO(e.getValue())));

        // build the package hierarchy
        pkgTree.entrySet().forEach(e -> {
            // For the start package the parent id is not in the map, so parent is null and no link
            // is made; it stays the top of the hierarchy.
            RTPackageBrowserTO parent = map.get(e.getValue().getParentId());
            RTPackageBrowserTO child = map.get(e.getKey());

            if (parent != null && child != null) {
                parent.getChildPackages().add(child);
            }
        });

        // map baselines
        Map<Long, List<BaselineBrowserTO>> domainBaselinesMap =
                new HashMap<Long, List<BaselineBrowserTO>>();

        // Groups baselines by their domain id converted with IdUtil.asPO, so a domain with several
        // baselines receives all of them in one list.
        relevantBaselines.forEach(b -> CollectionUtil
                .getList(domainBaselinesMap, IdUtil.asPO(b.getDomainId()), 0)
                .add(b));

        // create the domain objects
        relevantDomainVersions.forEach(d -> map.get(d.getParentId()).getChildDomains()
                .add(createRTModelDomainBrowserTO(d,
                        domainBaselinesMap.get(d.getDomainId()))));

        // return the root package
        return map.get(IdUtilPO.asPO(startPackage.getVersion()));
    }

    /**
     * @param mApi the api to use
     * @param parentPackage the package
     * @return package tree
     */
    private static Map<Long, IElement> buildPackageTree(IModelAPI mApi, IElement parentPackage) {
        // figure out the hierarchy to search
        List<Long> asList = Arrays.asList(parentPackage.getId());
        // collect all packages
        Map<Long, IElement> retMap = new HashMap<>();
        // The start package itself is put in the tree, so domains placed directly under it pass
        // the parent filter in getDomainsAndPickers.
        retMap.put(parentPackage.getId(), parentPackage);
        // Walks the tree level by level: each query asks for the child packages of every package
        // found in the previous round. For example, 10 yields {11, 12}, then {11, 12} yields {13},
        // then {13} yields nothing, so the result is {10, 11, 12, 13}.
        Map<Long, IElement> childPackages = mApi.findElementsByParentId(asList,
                ElementKind.PACKAGE.getSingleton(), false);

        // the loop ends when no children are found
        while (!childPackages.isEmpty()) {
            retMap.putAll(childPackages);
            childPackages = mApi.findElementsByParentId(
                    childPackages.keySet(), ElementKind.PACKAGE.getSingleton(), false);
        }

        return retMap;
    }

    /**
     * @param domainVersion the domain version
     * @param baselines assign to the domain
     * @return rt domain
     */
    private static RTModelDomainBrowserTO createRTModelDomainBrowserTO(
            XmElementVersionPO domainVersion, List<BaselineBrowserTO> baselines) {
        RTModelDomainBrowserTO domainBrowserTO = ModelMeta.FACTORY.createRTModelDomainBrowserTO();

        // baselines is null when the grouping map had no entry for this domain; in that case
        // nothing is added to the domain TO.
        if (baselines != null && !baselines.isEmpty()) {
            domainBrowserTO.getBaselines().addAll(baselines);
        }

        SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
        nameTO.setDisplayText(domainVersion.getName());

        domainBrowserTO.setName(nameTO);
        // The id comes from the version PO via IdUtilPO.asXML, while package ids are converted
        // from element ids with IdUtil.asXML.
        domainBrowserTO.setId(IdUtilPO.asXML(domainVersion.getId()));
        domainBrowserTO.setType(domainVersion.getElementKind());

        return domainBrowserTO;
    }

    /**
     * @param pkg the package to create
     * @return rt package
     */
    private static RTPackageBrowserTO createRTPackageBrowserTO(IElement pkg) {
        // The package name is wrapped in a SimpleNameTO as its display text; id and element kind
        // are copied from the element.
        RTPackageBrowserTO pkgBrowserTO = ModelMeta.FACTORY.createRTPackageBrowserTO();

        SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
        nameTO.setDisplayText(pkg.getName());

        pkgBrowserTO.setName(nameTO);
        pkgBrowserTO.setId(IdUtil.asXML(pkg.getId()));
        pkgBrowserTO.setType(pkg.getElementKind());

        return pkgBrowserTO;
    }
}
