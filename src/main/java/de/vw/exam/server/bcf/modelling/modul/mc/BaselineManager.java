/*
 * Lists the model domain baselines of a branch for the baseline browser and, when a model
 * configuration is given, marks each entry as usable or not with a reason; it also builds new
 * baseline pickers and converts release baselines. getBaselines reads the branch's pickers and
 * builds browser entries through baselinesForBranch. It then resolves the configuration's domain
 * versions and outgoing domain relations and runs checkPickerSuitability on each entry. The
 * domainId field is set by getBaselines from the branch and read by the relation, date, rights and
 * creation checks, so it must be assigned before those run. checkPickerForBaselineCreation
 * validates the source picker and records the Latest Published picker in rootBaselineId, while
 * createBaseline builds a picker from the kind, domain, branch, name and description set on this
 * manager.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.util.FullNameVersionConfigFetcher;
import de.vw.exam.server.bcf.modelling.util.FullnameTOBuilder;
import de.vw.exam.server.bcf.modelling.util.MCUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.PickedElementComparison;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.base.DomainRefBaselineTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Checks;

public class BaselineManager extends VersionControlObjectManager {
  /**
   * Error constants
   */
  private static final String E_UNSUITABLE_BRANCH = "Branch of baseline not suitable for domain %s";
  private static final String E_LATEST_REQUIRED = "Domain %s requires Latest baseline";
  private static final String E_L_OR_LP_REQUIRED = "Domain %s requires Latest or Latest Published baseline";
  private static final String E_BASELINE_TOO_OLD = "Baseline is too old for usage with domain %s";
  private static final String E_LATEST_NOT_ALLOWED = "Latest baseline must not be used with Domain %s";
  private static final String E_L_OR_LP_NOT_ALLOWED = "Latest or Latest Published baseline must not be used with Domain %s";
  private static final String E_BASELINE_TOO_YOUNG = "Baseline is too young for usage with domain %s";
  private static final String E_WRONG_BASELINE_TYPE = "You must use Latest Published or Latest in your current Model Configuration to create a new Baseline in domain %s";

  /**
   * Id of the branch's Latest Published picker, recorded by checkPickerForBaselineCreation when
   * the source picker is Latest or Latest readonly. It is left untouched when the source is Latest
   * Published, and clear resets it to null.
   */
  protected Long rootBaselineId;

  /**
   * Domain whose baselines are handled; getBaselines takes it from the branch, and the relation,
   * date and rights checks compare against it.
   */
  protected Long domainId;

  /**
   * Resolves a domain's full name as seen through a given picker; baselinesForBranch uses it for
   * each browser entry.
   */
  protected FullNameVersionConfigFetcher fullNameFetcher;

  /**
   * Target branch and kind written into the picker that createBaseline builds.
   */
  protected int branchId;
  protected VersionPickerKind baselineKind;

  // -- initialization ---------

  public BaselineManager(final String sessionId, final IModelAPI modelApi, final IVersionConfigAPI versionConfigApi) {
    super(sessionId, modelApi, versionConfigApi);
    this.fullNameFetcher = new FullNameVersionConfigFetcher(versionConfigApi, getAuthModel());
  }

  // -- behavior ---------------

  public List<DomainBaselineBrowserTO> getBaselines(final int brId, final MCVersionConfigurationTO config, final boolean showInvisibles) {
    // An unknown branch id is rejected here, before domainId is overwritten.
    final XmVersionBranchPO branch = versionConfigApi.findBranch(sessionId, brId);
    if (branch == null) {
      throw new NonExistentObjectException(IdUtilBranch.asXML(brId), "Branch");
    }
    // Must be set before the rights check and the suitability checks below, which read the field
    // rather than take a parameter.
    domainId = branch.getDomainId();
    final boolean currUserCanManage = isCurrentUserBaselineManager();
    // Pickers are keyed by id so each browser entry can be matched back to its picker later; the
    // values are copied into a new list because baselinesForBranch sorts that list in place.
    final Map<Long, XmVersionPickerPO> pickers = pickersForBranch(brId, showInvisibles);
    final List<DomainBaselineBrowserTO> baselines = baselinesForBranch(brId, new ArrayList<>(pickers.values()));
    // Without a configuration there is nothing to check against, so entries get only the plain
    // manage flag and no usability flag.
    if (config == null) {
      for (final DomainBaselineBrowserTO baseline : baselines) {
        baseline.setCanManage(currUserCanManage);
      }
      // current MC must not be considered - all baselines are usable
      return baselines;
    }
    final Long configId = IdUtil.asPO(config.getId());
    // Maps each domain id to the element version chosen by its line's baseline; the reason
    // messages take domain names from it.
    final Map<Long, IElementVersionPO> requestedConfigDomains = readDomainVersionsFor(config);
    final HashMap<Long, Long> pickerMap = new HashMap<>();
    // The direct baseline wins over the inherited one; e.g. a line with direct picker 7 and
    // inherited picker 4 maps its domain to 7. Lines with neither are left out.
    for (final MCConfigLineTO lineTO : config.getLines()) {
      final DomainRefBaselineTO directMappedBaseline = lineTO.getBaseline();
      final DomainRefBaselineTO inheritedBaseline = lineTO.getInheritedBaseline();
      if (directMappedBaseline == null && inheritedBaseline == null) {
        // no pickerId hence no picker
        continue;
      }
      final Long domId = IdUtil.asPO(lineTO.getDomain().getId());
      final Long pickId = directMappedBaseline != null ? IdUtil.asPO(directMappedBaseline.getId()) : IdUtil.asPO(inheritedBaseline.getId());
      pickerMap.put(domId, pickId);
    }
    // The result is grouped by domain; checkPickerSuitability skips the key equal to domainId and
    // looks for relations that point at domainId.
    final Map<Long, List<XmModelDomainRelationPO>> relations = this.modelApi.findOutgoingDomainRelations(
            this.sessionId, requestedConfigDomains.values(), pickerMap);
    for (final DomainBaselineBrowserTO baseline : baselines) {
      final boolean writable = baseline.isWritable();
      // Both entries built for a Latest picker map to the same picker here; only their writable
      // flag decides whether the check for another configuration using Latest runs.
      final XmVersionPickerPO picker = pickers.get(IdUtil.asPO(baseline.getId()));
      final String checkResult = checkPickerSuitability(picker, configId, requestedConfigDomains, relations, writable);
      fillBaselineAttributes(baseline, checkResult, picker.getPickerKind(), currUserCanManage);
    }
    return baselines;
  }

  @Override
  protected Object createSpecificPO(final IJobProgressMonitor monitor) {
    return null;
  }

  @Override
  protected ConfigBrowserTO creationResult() {
    return null;
  }

  @Override
  protected void clear() {
    // Calls the superclass reset first, then drops the root baseline, the domain and the branch,
    // so a reused manager does not carry them into the next call.
    super.clear();
    rootBaselineId = null;
    domainId = null;
    branchId = 0;
  }

  /**
   * Returns a version picker for the current domainId, branchId and baselineKind, named and
   * described from the processed object fields and stamped with the current user and transaction
   * date. A null rootPkgId leaves the root package unset.
   */
  public Object createBaseline(final Long rootPkgId) {
    final XmElementPO baseElem = createBaseElementPO(ElementKind.VERSION_PICKER, domainId);
    final XmVersionPickerPO pk = new XmVersionPickerPO();
    pk.setPickerKind(baselineKind);
    pk.setDomainId(domainId);
    pk.setTargetBranchId(branchId);
    if (rootPkgId != null) {
      pk.setRootPackageId(rootPkgId);
    }
    // New baselines are created visible, so pickersForBranch returns them even when invisible
    // baselines are hidden.
    pk.setVisible(true);
    pk.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(processedObjectDescription));
    pk.setName(processedObjectName);
    pk.setElement(baseElem);
    // The picker takes the id of its newly created base element of kind VERSION_PICKER, so both
    // share one id.
    pk.setId(baseElem.getId());
    pk.setLastWriteBy(getCurrentUserFullname());
    pk.setLastWriteDate(transactionDate);
    return pk;
  }

  /**
   * Converts the given ReleaseBaseline into a ModelDomainBaseline.
   */
  public DomainBaselineBrowserTO saveAsModelDomainBaseline(final Long releasePickerId, final String name, final String description,
      final IJobProgressMonitor monitor) {
    // Fails before any lookup when the caller lacks the right to save as a domain baseline.
    FunctionalRightsChecker.checkRights(FunctionalRight.SAVE_AS_DOMAIN_BASELINE);

    // Check if correct baseline is used:
    final XmVersionPickerPO releasePickerPO = this.versionConfigApi.getVersionPicker(this.sessionId, releasePickerId);
    // Only release baselines can be converted; e.g. a Latest picker fails here with a message
    // naming its own kind and both the target and expected kinds.
    if (releasePickerPO.getPickerKind() != VersionPickerKind.RELEASE_BASELINE) {
      throw new IllegalParameterException(RejectedOperation.CONVERT, "Cannot convert a baseline of type "
              + EnumPresentationUtil.getEnglishText(releasePickerPO.getPickerKind()) + " into a "
              + EnumPresentationUtil.getEnglishText(VersionPickerKind.MODEL_DOMAIN_BASELINE) + ". "
              + EnumPresentationUtil.getEnglishText(VersionPickerKind.RELEASE_BASELINE) + " expected");
    }

    // Check if domain and branch still exist:
    final Map<Long, List<Integer>> domainBranchIds = this.versionConfigApi.getDomainBranchIds(this.sessionId,
            Collections.singleton(releasePickerPO.getDomainId()));
    // An empty map means the domain id was not found; otherwise the branch list of that domain
    // must still contain the picker's target branch.
    if (domainBranchIds.isEmpty()) {
      throw new OperationNotPossibleException(RejectedOperation.CONVERT,
              new FullNameStringFetcher(releasePickerPO.getName()), "Domain mit ID " + releasePickerPO.getDomainId()
                      + " existiert nicht oder wurde gelöscht.");
    } else if (!domainBranchIds.get(releasePickerPO.getDomainId()).contains(IdUtilBranch.asPO(releasePickerPO.getTargetBranchId()))) {
      throw new OperationNotPossibleException(RejectedOperation.CONVERT,
              new FullNameStringFetcher(releasePickerPO.getName()), "Branch mit ID " + releasePickerPO.getTargetBranchId()
                      + " existiert nicht oder wurde gelöscht.");
    }
    // The request takes the domain and branch of the release baseline with the caller's name and
    // description; the conversion manager receives the release picker's id as the source.
    final CreateVCDomainBaselineTO to = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
    to.setBranchId(IdUtilBranch.asXML(releasePickerPO.getTargetBranchId()));
    to.setDescription(description);
    to.setDomainId(IdUtil.asXML(releasePickerPO.getDomainId()));
    to.setName(name);
    final DomainBaselineByConversionMgr dbm = new DomainBaselineByConversionMgr(this.sessionId, this.modelApi, this.versionConfigApi,
            IdUtilPO.asPO(releasePickerPO));
    final ConfigBrowserTO vCDomainBaselineTO = dbm.create(to, new NullProgressMonitor());
    // The conversion manager returns the general browser type; the cast expects a domain baseline
    // entry.
    return (DomainBaselineBrowserTO) vCDomainBaselineTO;
  }

  /**
   * Turns an XML picker id into its picker, throwing NonExistentElementException both for a null
   * id and for an id with no stored picker.
   */
  protected XmVersionPickerPO getPickerForBaseline(final String xmlId) {
    final Long baselineId = IdUtil.asPO(xmlId);
    if (IdUtil.isNull(baselineId)) {
      throw new NonExistentElementException(baselineId, ElementKind.VERSION_PICKER);
    }
    final Map<Long, XmVersionPickerPO> pickers = this.versionConfigApi.findVersionPickers(this.sessionId,
            Collections.singleton(baselineId));
    final XmVersionPickerPO baseline = pickers.get(baselineId);
    if (baseline == null) {
      throw new NonExistentElementException(baselineId, ElementKind.VERSION_PICKER);
    }
    return baseline;
  }

  /**
   * Validates the picker a new baseline is derived from. Latest Published needs no check, Latest
   * and Latest readonly are compared with the branch's Latest Published over the given elements,
   * and every other kind is rejected.
   */
  @SuppressWarnings("null")
  protected void checkPickerForBaselineCreation(final VersionPicker picker, final List<Long> elements,
          final IJobProgressMonitor monitor) {
    if (VersionPickerKind.LATEST_PUBLISHED.equals(picker.getPickerKind())) {
      // we are done - nothing to check in this case
      return;
    }
    if (!EnumSet.of(VersionPickerKind.LATEST, VersionPickerKind.LATEST_READONLY).contains(picker.getPickerKind())) {
      // wrong picker kind
      final IElement domain = this.modelApi.getElementById(this.domainId);
      final String emsg = String.format(E_WRONG_BASELINE_TYPE, domain.getName());
      throw new OperationNotPossibleException(RejectedOperation.CREATE, this.processedObjectName, emsg);
    }
    // check if Latest Published is up-to-date
    final XmVersionPickerPO latestPublishedPicker = this.versionConfigApi.getVersionPicker(this.sessionId, picker.getTargetBranchId(),
            VersionPickerKind.LATEST_PUBLISHED);
    final PickedElementComparison res = this.versionConfigApi.comparePickedElementVersions(this.sessionId, picker.getId(),
            latestPublishedPicker.getId(), elements);
    if (!res.allElementVersionsMatch()) {
      // Elements found only in the first picker, the source, have never been published; if there
      // are none, the mismatch must come from an older published version.
      final Collection<Long> neverPublishedElementIds = res.elementsInFirstPickerOnly();
      if (neverPublishedElementIds.isEmpty()) {
        // some Latest Published version is older
        final IElement domain = this.modelApi.getElementById(picker.getDomainId());
        monitor.askUser(EnquiryIds.LATEST_PUBLISHED_NOT_UP_TO_DATE, new String[] { domain.getName() });
      } else {
        // some objects don't belong to Latest Published baseline
        final Map<Long, IElement> neverPublishedElements = this.modelApi.getElementsById(neverPublishedElementIds);
        final String elementNames = MCUtil.limitedNamesOf(neverPublishedElements.values(), 10);
        monitor.askUser(EnquiryIds.LATEST_CONTAINS_NEVER_PUBLISHED_ELEMS, new String[] { elementNames });
      }

    }
    // Reached only for Latest or Latest readonly, after the user has been asked about any
    // difference.
    this.rootBaselineId = latestPublishedPicker.getId();
  }

  // -------------------------------------------------
  // ----- private methods
  // -------------------------------------------------

  /*
   * Return a modifiable list containing the baselines for the given branch. Each baseline can have one or two entries depending on the picker kind.
   * If the picker is of kind LATEST, then the baseline list contains two entries, one with mutable name and one with immutable name. If the baseline
   * is of any other kind, the list contains only one entry for it.
   *
   * <p>Assumption: there is at most one LATEST baseline for each domain and branch.</p>
   */
  private List<DomainBaselineBrowserTO> baselinesForBranch(final int brId, final List<XmVersionPickerPO> pickers) {
    final ArrayList<DomainBaselineBrowserTO> bl = new ArrayList<DomainBaselineBrowserTO>();
    // The branch is read again for its name; a missing branch yields an empty list rather than an
    // error.
    final XmVersionBranchPO branch = versionConfigApi.findBranch(sessionId, brId);
    if (branch == null) {
      return bl;
    }
    final String branchName = Checks.requireNonNull(branch.getName());
    // Sorting puts Latest first, then Latest readonly, then Latest Published, then the rest by
    // ascending id; the caller's list is reordered in place.
    sortBaselines(pickers);
    for (final XmVersionPickerPO picker : pickers) {
      final Long domId = picker.getDomainId();
      // Pickers of another branch or without a domain get no entry.
      if (picker.getTargetBranchId() == brId && domId != null) {
        final Long pickerId = picker.getId();
        // A picker that selects no version of the domain element gets no entry.
        final XmElementVersionPO domainPO = this.versionConfigApi.findElementVersionPOByVersionPicker(sessionId, domId, pickerId, ElementKindUtil.MODEL_DOMAINS, false);
        if (domainPO == null) {
          continue;
        }
        FullnameTO domainFN = fullNameFetcher.getFullname(domId, picker.getId(), new FullnameTOBuilder());
        bl.add(VersionControlTOAssembler.assembleBaselineTO(picker, branchName, domainPO, domainFN, false));
        if (VersionPickerKind.LATEST == picker.getPickerKind()) {
          // create a baseline entry with mutable name:
          domainFN = NameUtil.copy(domainFN);
          bl.add(VersionControlTOAssembler.assembleBaselineTO(picker, branchName, domainPO, domainFN, true));
        }
      }
    }
    return bl;
  }

  /**
   * Returns the model domain baselines filtered by branchId and visibility, keyed by picker id. To show different kinds of baselines see {@link VersionPickerKindUtil}.
   *
   * @param brId
   *          branch-id of the baselines
   * @param showInvisibles
   *          if <code>true</code> then also invisible baselines are returned.
   * @return map of picker id to picker object.
   */
  private Map<Long, XmVersionPickerPO> pickersForBranch(final int brId, final boolean showInvisibles) {
    // A null filter leaves visibility unfiltered, while TRUE restricts the result to visible
    // pickers.
    final Boolean showVisibleBaselinesOnly = showInvisibles ? null : Boolean.TRUE;
    final List<XmVersionPickerPO> pickers = versionConfigApi.getVersionPickers(sessionId, brId, VersionPickerKindUtil.MODEL_CONFIG_USABLE_TYPES,
            showVisibleBaselinesOnly);
    final Map<Long, XmVersionPickerPO> result = new HashMap<Long, XmVersionPickerPO>(pickers.size());
    for (final XmVersionPickerPO p : pickers) {
      result.put(p.getId(), p);
    }
    return result;
  }

  /**
   * Checks whether baseline specified by <code>picker</code> can be used in MC <code>config</code>
   *
   * @return reason message if <code>picker</code> cannot be used in <code>config</code> or <code>null</code> otherwise.
   */
  private String checkPickerSuitability(final XmVersionPickerPO picker, final Long configId,
      final Map<Long, IElementVersionPO> requestedConfigDomains, final Map<Long, List<XmModelDomainRelationPO>> relations, final boolean writable) {
    // Only writable entries run the check for another configuration already using this Latest
    // picker; every other reason comes from domain relations.
    if (writable) {
      // check for completely unuseable baseline:
      if (VersionPickerKind.LATEST == picker.getPickerKind()) {
        final XmVersionConfigPO configWithLatest = findOtherConfigUsingLatest(picker.getId(), configId);
        if (configWithLatest != null) {
          final Long configWithLatestId = IdUtilPO.asPO(configWithLatest);
          // The other configuration is shown by name only if the caller may see it, otherwise by
          // its XML id.
          final String mcName = getAuthAccess().isVisible(configWithLatestId) ? configWithLatest.getName() : IdUtil.asXML(configWithLatestId);
          return String.format("Baseline Latest is already used by model configuration %s", mcName);
        }
      }
    }
    // check for probably unuseable baseline:
    final int pickerBranchId = picker.getTargetBranchId();
    // Branch, write date and kind are all that the relation checks need from the picker.
    final long pickerDate = picker.getLastWriteDate();
    final VersionPickerKind pickerKind = picker.getPickerKind();
    // The first failing domain ends the check; if two domains both reject the picker, the message
    // of the one iterated first is returned.
    for (final Map.Entry<Long, List<XmModelDomainRelationPO>> domainRelations : relations.entrySet()) {
      if (domainRelations.getKey().equals(domainId)) {
        // do not check the domain that is to be baselined
        continue;
      }
      final String resultForDomain = checkPickerSuitabilityForDomain(pickerKind, pickerBranchId, pickerDate, requestedConfigDomains,
              domainRelations.getValue());
      if (resultForDomain != null) {
        // incompatible with baseline -> check stops here
        return resultForDomain;
      }
    }
    return null;
  }

  private static void sortBaselines(final List<XmVersionPickerPO> baselines) {
    Collections.sort(baselines, new Comparator<XmVersionPickerPO>() {

      @SuppressWarnings("synthetic-access")
      @Override
      public int compare(final XmVersionPickerPO p1, final XmVersionPickerPO p2) {
        final VersionPickerKind k1Kind = p1.getPickerKind();
        final VersionPickerKind k2Kind = p2.getPickerKind();
        if (VersionPickerKind.LATEST.equals(k1Kind)) {
          return VersionPickerKind.LATEST.equals(k2Kind) ? 0 : -1;
        }
        if (VersionPickerKind.LATEST.equals(k2Kind)) {
          return 1;
        }
        if (VersionPickerKind.LATEST_READONLY.equals(k1Kind)) {
          return VersionPickerKind.LATEST_READONLY.equals(k2Kind) ? 0 : -1;
        }
        if (VersionPickerKind.LATEST_READONLY.equals(k2Kind)) {
          return 1;
        }
        if (VersionPickerKind.LATEST_PUBLISHED.equals(k1Kind)) {
          return VersionPickerKind.LATEST_PUBLISHED.equals(k2Kind) ? 0 : -1;
        }
        if (VersionPickerKind.LATEST_PUBLISHED.equals(k2Kind)) {
          return 1;
        }
        // Neither picker is Latest, Latest readonly or Latest Published, so they are ordered by
        // picker id, e.g. 12 before 40.
        final Long p1Id = p1.getId();
        return p1Id.compareTo(p2.getId());
      }
    });
  }

  private String checkPickerSuitabilityForDomain(
      final VersionPickerKind pickerKind,
      final int pickerBranchId,
      final long pickerDate,
      final Map<Long, IElementVersionPO> requestedConfigDomains,
      final List<XmModelDomainRelationPO> domainRelations) {
    // Only relations pointing at the baselined domain matter; their from side is the domain named
    // in the message.
    for (final XmModelDomainRelationPO r : domainRelations) {
      if (r.getId().getToElementId() != this.domainId.longValue()) {
        continue;
      }
      final Long referencingDomainId = r.getId().getFromElementId();
      final Long minPickerDate = r.getMinPickerDate();
      final Long maxPickerDate = r.getMaxPickerDate();
      final Integer maxBranchId = r.getMaxBranchId();
      // A null maxBranchId sets no branch limit; e.g. maxBranchId 3 fails a picker on branch 5 and
      // passes one on branch 3.
      if (maxBranchId != null && maxBranchId.intValue() < pickerBranchId) {
        final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
        return String.format(E_UNSUITABLE_BRANCH, domainName);
      }
      // Branch, then lower bound, then upper bound are checked, and the first failure is returned.
      final String minDateCheck = checkMinPickerDate(pickerKind, minPickerDate, pickerDate, requestedConfigDomains, referencingDomainId);
      if (minDateCheck != null) {
        return minDateCheck;
      }
      final String maxDateCheck = checkMaxPickerDate(pickerKind, maxPickerDate, pickerDate, requestedConfigDomains, referencingDomainId);
      if (maxDateCheck != null) {
        return maxDateCheck;
      }
    }
    return null;
  }

  /**
   * Applies the same direct-over-inherited choice as the picker map in getBaselines; no element
   * kind filter is passed, and lines whose picker selects no version are left out.
   */
  private Map<Long, IElementVersionPO> readDomainVersionsFor(final MCVersionConfigurationTO config) {
    final IVersionConfigAPI vcApi = versionConfigApi;
    final Map<Long, IElementVersionPO> result = new HashMap<Long, IElementVersionPO>(config.getLines().size());
    for (final MCConfigLineTO lineTO : config.getLines()) {
      final DomainRefBaselineTO directMappedBaseline = lineTO.getBaseline();
      final DomainRefBaselineTO inheritedBaseline = lineTO.getInheritedBaseline();
      final Long pickerId;
      if (directMappedBaseline != null) {
        pickerId = IdUtil.asPO(directMappedBaseline.getId());
      } else if (inheritedBaseline != null) {
        pickerId = IdUtil.asPO(inheritedBaseline.getId());
      } else {
        continue;
      }
      final Long domId = IdUtil.asPO(lineTO.getDomain().getId());
      final XmElementVersionPO versionPO = vcApi.findElementVersionPOByVersionPicker(this.sessionId, domId, pickerId, null, false);
      if (versionPO != null) {
        result.put(domId, versionPO);
      }
    }
    return result;
  }

  private static void fillBaselineAttributes(final DomainBaselineBrowserTO baseline, final String usableInMC, final VersionPickerKind kind,
      final boolean isManageable) {
    // A null reason means the baseline can be used in the current configuration.
    if (usableInMC == null) {
      baseline.setUsableInCurrentMC(BooleanOrNull.TRUE);
    } else {
      baseline.setUsableInCurrentMC(BooleanOrNull.FALSE);
      baseline.setReason(usableInMC);
    }
    // The manage flag is granted only on model domain baselines, even when the user may manage the
    // domain.
    baseline.setCanManage(isManageable && VersionPickerKind.MODEL_DOMAIN_BASELINE.equals(kind));
  }

  /**
   * Needs a version picker for domainId in the caller context; only then do the CREATE_BRANCH
   * right and the manage right on the domain decide the result.
   */
  private boolean isCurrentUserBaselineManager() {
    final VersionPicker domainPicker = CallerContext.getVersionPickerForDomain(this.domainId);
    return domainPicker == null ? false : FunctionalRightsChecker.hasRights(FunctionalRight.CREATE_BRANCH)
            && getAuthAccess().hasManageRight(this.domainId);
  }

  /**
   * Applies a relation's lower bound. The values 0 and 1 are matched exactly: 0 accepts only
   * Latest, and 1 accepts Latest and Latest Published. Any other value is compared as a date only
   * for model domain baselines, e.g. a bound of 1000 fails a baseline written at 900 and passes
   * one written at 1000; other kinds pass the date comparison.
   */
  private static String checkMinPickerDate(
      final VersionPickerKind pickerKind,
      final Long minPickerDate,
      final long pickerDate,
      final Map<Long, IElementVersionPO> requestedConfigDomains,
      final Long referencingDomainId) {
    if (minPickerDate == null) {
      // no restriction specified
      return null;
    }
    final long minPickerDateVal = minPickerDate.longValue();
    if (minPickerDateVal == 0L && !VersionPickerKind.LATEST.equals(pickerKind)) {
      // latest required
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_LATEST_REQUIRED, domainName);
    }
    if (minPickerDateVal == 1L && !VersionPickerKind.LATEST.equals(pickerKind) && !VersionPickerKind.LATEST_PUBLISHED.equals(pickerKind)) {
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_L_OR_LP_REQUIRED, domainName);
    }
    if (minPickerDateVal > pickerDate && VersionPickerKind.MODEL_DOMAIN_BASELINE.equals(pickerKind)) {
      // baseline is too old
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_BASELINE_TOO_OLD, domainName);
    }
    return null;
  }

  /**
   * Applies a relation's upper bound. A bound of exactly 9223372036854775806, Long.MAX_VALUE minus
   * one, rejects only Latest; any smaller bound rejects Latest and Latest Published and also any
   * model domain baseline written after it, e.g. a bound of 500 fails one written at 600. A bound
   * of Long.MAX_VALUE restricts nothing.
   */
  private static String checkMaxPickerDate(
      final VersionPickerKind pickerKind,
      final Long maxPickerDate,
      final long pickerDate,
      final Map<Long, IElementVersionPO> requestedConfigDomains,
      final Long referencingDomainId) {
    if (maxPickerDate == null) {
      // no restriction specified
      return null;
    }
    final long maxPickerDateVal = maxPickerDate.longValue();
    if (maxPickerDateVal == 9223372036854775806L && VersionPickerKind.LATEST.equals(pickerKind)) {
      // latest is not allowed
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_LATEST_NOT_ALLOWED, domainName);
    }
    if (maxPickerDateVal < 9223372036854775806L
            && (VersionPickerKind.LATEST.equals(pickerKind) || VersionPickerKind.LATEST_PUBLISHED.equals(pickerKind))) {
      // latest or latestPublished aren't allowed
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_L_OR_LP_NOT_ALLOWED, domainName);
    }
    if (maxPickerDateVal < pickerDate && VersionPickerKind.MODEL_DOMAIN_BASELINE.equals(pickerKind)) {
      // baseline is too young
      final String domainName = requestedConfigDomains.get(referencingDomainId).getName();
      return String.format(E_BASELINE_TOO_YOUNG, domainName);
    }
    return null;
  }

}
