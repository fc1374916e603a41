/*
 * Converts version-control persistence objects (model domains, branches, version pickers shown as
 * baselines, version configs and their rights assignments) into transfer objects for browser trees
 * and property views. Visibility comes from the AuthAccess supplied by AuthModelHolder: when a
 * domain is not visible, its XML id string replaces the real name and the TO is marked not
 * visible. Almost every method is static; only the model domain assembly uses instance state,
 * namely the fullname fetcher built in the constructor. Baseline assembly dispatches on the picker
 * kind to backup, release or domain variants, which all share fillBaselineTO, while the config
 * detail TOs layer fillConfigTO over fillObjPropTO.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.bcf.modelling.util.FullNameVersionConfigFetcher;
import de.vw.exam.server.bcf.modelling.util.FullnameTOBuilder;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.modelapi.util.VersionConfigUtil;
import de.vw.exam.shared.ws1.base.BaselineTO;
import de.vw.exam.shared.ws1.base.BranchTO;
import de.vw.exam.shared.ws1.base.ModelDomainTO;
import de.vw.exam.shared.ws1.base.OPObjectPropertiesTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BackupBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseBaselineBrowserTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.VCAssignedSubjectTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.vcontrol.VCConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCModelConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCReleaseConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.Map;

/**
 * For mapping version control elements and POs to TOs.
 */
public class VCObjectTOAssembler
{
   /**
    * Used only by the IElement overload of assembleModelDomainTO to compute the domain's fullname;
    * one fetcher is built per assembler instance.
    */
   private FullNameVersionConfigFetcher fullNameFetcher;
   
   public VCObjectTOAssembler(IVersionConfigAPI versionConfigApi)
   {
    // The auth model is read once, at construction time, and handed to the fetcher together with
    // the version config API.
    final AuthModel authModel = AuthModelHolder.getAuthModel();
    fullNameFetcher = new FullNameVersionConfigFetcher(versionConfigApi,
                                                       authModel);
   }
	/**
	 * Wraps the persistence object in ElementImpl and delegates to the IElement overload, so both
	 * entry points produce the same ModelDomainBrowserTO, returned here under the wider
	 * BrowserElementTO type.
	 */
	public BrowserElementTO assembleModelDomainTO(IElementVersionPO domain,
                                                 String baselineName,
                                                 boolean canManage)
   {
      IElement iDomain = new ElementImpl(domain);
      return assembleModelDomainTO(iDomain, baselineName, canManage);
   }

	public ModelDomainBrowserTO assembleModelDomainTO(IElement domain,
	                                                  String baselineName,
                                                     boolean canManage)
	{
	   ModelDomainBrowserTO domainTO = BrowserMeta.FACTORY.createModelDomainBrowserTO();
	   final String elementId = IdUtil.asXML(domain.getId());
      domainTO.setId(elementId);
      
      // Visibility is checked against the PO id, while the TO id set above is the XML form of the
      // element id.
      final boolean isVisible = getAuthAccess().isVisible(domain.getPOId());
      domainTO.setVisible(isVisible);
      // A hidden domain gets its XML id as its name, so the client still has a label without
      // seeing the real domain name.
      if (!isVisible)
      {
         domainTO.setName(NameUtil.createSimpleNameTO(elementId));
      }
      else
      {
         domainTO.setName(NameUtil.createSimpleNameTO(domain.getName()));
      }
      // A fresh FullnameTOBuilder is passed on each call, and the fullname is set whether or not
      // the domain is visible.
      domainTO.setFullname(fullNameFetcher.getFullname(domain.getPOId(), 0L, new FullnameTOBuilder()));
      domainTO.setType(domain.getElementKind());
      domainTO.setUuid(domain.getUuid());
      domainTO.setBaseline(baselineName);
      domainTO.setCanManage(canManage);
		return domainTO;
	}
	
	/**
	 * Unlike fillBranchTO, this also sets canManage and the owning domain id; no visibility check
	 * is made for branches.
	 */
	public static BranchBrowserTO assembleBranchTO(XmVersionBranchPO branch, boolean canManage)
   {
      BranchBrowserTO vcBranch = BrowserMeta.FACTORY.createBranchBrowserTO();
      vcBranch.setId(IdUtilBranch.asXML(branch.getId()));
      vcBranch.setName(branch.getName());
      vcBranch.setType(ElementKind.BRANCH);
      vcBranch.setCanManage(canManage);
      vcBranch.setDomainId(IdUtil.asXML(branch.getDomainId()));
      return vcBranch;
   }
   
	/**
	 * Backup and release pickers ignore domain, branchPO and the writable flag. Every other kind,
	 * LATEST included, takes the domain route, which dereferences domain and branchPO, so both
	 * must be non-null there.
	 */
	public static BaselineTO assembleBaselineTO(XmVersionPickerPO picker, IElement domain, XmVersionBranchPO branchPO, boolean isPickerWritable)
   {
      if (VersionPickerKind.BACKUP_BASELINE.equals(picker.getPickerKind()))
        return assembleBackupBaselineTO(picker);

      if (VersionPickerKind.RELEASE_BASELINE.equals(picker.getPickerKind()))
        return assembleReleaseBaselineTO(picker);

      return assembleDomainBaselineTO(picker, isPickerWritable, domain.getName(), domain.getElementKind(), branchPO.getName());
   }

   /**
    * Backup baselines are always filled as non-writable and without a branch suffix on the name.
    */
   public static BackupBaselineBrowserTO assembleBackupBaselineTO(XmVersionPickerPO picker)
   {
      BackupBaselineBrowserTO vcBaselineTO = BrowserMeta.FACTORY.createBackupBaselineBrowserTO();
      fillBaselineTO(vcBaselineTO, ElementKind.BACKUP_BASELINE, picker, false, null);
      return vcBaselineTO;
   }

   /**
    * The domain id is added after the shared fill; no domain name or type is set for release
    * baselines.
    */
   public static ReleaseBaselineBrowserTO assembleReleaseBaselineTO(XmVersionPickerPO picker)
   {
      ReleaseBaselineBrowserTO releaseBaselineTO = BrowserMeta.FACTORY.createReleaseBaselineBrowserTO();
      fillBaselineTO(releaseBaselineTO, ElementKind.RELEASE_BASELINE, picker, false, null);
      releaseBaselineTO.setDomainId(IdUtil.asXML(picker.getDomainId()));
      return releaseBaselineTO;
   }

	public static DomainBaselineBrowserTO assembleDomainBaselineTO(XmVersionPickerPO picker, boolean pickerIsWritable, String domainName, ElementKind domainType, String branchName)
	{
	   DomainBaselineBrowserTO vcBaselineTO = BrowserMeta.FACTORY.createDomainBaselineBrowserTO();
      // The branch name passed here is appended to the picker name inside fillBaselineTO.
      fillBaselineTO(vcBaselineTO, ElementKind.DOMAIN_BASELINE, picker, pickerIsWritable, branchName);

		final Long domainId = picker.getDomainId();
		// Both a Java null and the id utility's own null id mean the picker has no domain; in that
		// case domain id, name and type stay unset.
		if (domainId != null && !IdUtil.isNull(domainId))
		{
		   final String domainTOId = IdUtil.asXML(domainId);
			vcBaselineTO.setDomainId(domainTOId);

			// Same masking rule as for the baseline name: a hidden domain shows its id string
			// instead of its name.
			if (!getAuthAccess().isVisible(domainId))
			{
			   vcBaselineTO.setDomainName(domainTOId);
			}
			else
			{
				vcBaselineTO.setDomainName(domainName);
			}
			// The domain type is copied only when the caller supplies one, so a null leaves the
			// TO's default.
			if (domainType != null) {
				vcBaselineTO.setDomainType(domainType);
			}
		}
	    
	    return vcBaselineTO;
	}

    /**
     * fills a {@link OPObjectPropertiesTO} with the base data of {@link XmVersionConfigPO mcPO}.
     * 
     * @param <T> TO extending {@link OPObjectPropertiesTO}
     * 
     * @param to {@link OPObjectPropertiesTO} which should be filled
     * @param mcPO {@link XmVersionConfigPO} which should be assembled
     * @param writeFlag define if this object is writable.<ul>
     * <li>false: object is read only
     * <li>true: object is writable
     * </ul>
     * @return the given <code>to</code>
     */
    private static <T extends OPObjectPropertiesTO> T fillObjPropTO(T to, final XmVersionConfigPO mcPO, boolean writeFlag)
    {
        // The id is built from the whole PO, not from a bare id value.
        to.setId(IdUtilPO.asXML(mcPO));
        to.setName(mcPO.getName());
        // The TO type is derived from the config kind rather than stored on the PO.
        to.setType(ElementKindUtil.getFor(mcPO.getConfigKind()));
        to.setWritable(writeFlag);
        return to;
    }

    /**
     * fills a {@link VCConfigDetailPropertiesTO} with the data of {@link XmVersionConfigPO mcPO}.
     * 
     * @param <T> TO extending {@link VCConfigDetailPropertiesTO}
     * 
     * @param to {@link VCConfigDetailPropertiesTO} which should be filled
     * @param mcPO {@link XmVersionConfigPO} which should be assembled
     * @param writeFlag define if this object is writable.<ul>
     * <li>false: object is read only
     * <li>true: object is writable
     * </ul>
     * @return the given <code>to</code>
     */
    private static <T extends VCConfigDetailPropertiesTO> T fillConfigTO(T to,
                                                                         final XmVersionConfigPO mcPO,
                                                                         boolean writeFlag,
                                                                         VersionConfigUtil.EncodingInfo encodingInfo)
    {
        // Base object fields come first; encodingInfo is dereferenced straight away, so it must
        // not be null.
        fillObjPropTO(to, mcPO, writeFlag);
        to.setPythonFileEncoding(encodingInfo.getEncoding());
        to.setPythonFileEncodingInherited(encodingInfo.isInherited());
        to.setCreationBy(mcPO.getCreationBy());
        to.setCreationDate(mcPO.getCreationDate());
        to.setLastWriteBy(mcPO.getLastWriteBy());
        to.setLastWriteDate(mcPO.getLastWriteDate());

        return to;
    }

    /**
     * assemble {@link VCModelConfigDetailPropertiesTO} from {@link XmVersionConfigPO mcPO}.
     */
	public static VCModelConfigDetailPropertiesTO assembleModelConfigDetailPropertiesTO(final XmVersionConfigPO mcPO,
	                                                                                    boolean writeFlag,
	                                                                                    VersionConfigUtil.EncodingInfo encodingInfo)
    {
        // A model config detail adds only the group on top of the shared config fields.
        VCModelConfigDetailPropertiesTO to = VersionControlMeta.FACTORY.createVCModelConfigDetailPropertiesTO();
        fillConfigTO(to, mcPO, writeFlag, encodingInfo);
        to.setGroup(mcPO.getGroup());
        return to;
    }
    
	public static VCReleaseConfigDetailPropertiesTO assembleReleaseConfigDetailPropertiesTO(final XmVersionConfigPO po,
	                                                                                        boolean writeFlag,
	                                                                                        VersionConfigUtil.EncodingInfo encodingInfo)
    {
        VCReleaseConfigDetailPropertiesTO to = VersionControlMeta.FACTORY.createVCReleaseConfigDetailPropertiesTO();
        fillConfigTO(to, po, writeFlag, encodingInfo);
        //get lock info from PO
        to.setLocked(!po.isDeletable());
        to.setLockedDate(po.getLockedDate());
        to.setLockedBy(po.getLockedBy());

        return to;
    }

    public static VCRightsPropertiesTO assembleRightsPropertiesTO(final XmVersionConfigPO mcPO, 
                                                    Map<Integer, Boolean> subjectIds,
                                                    Map<Integer, XmAuthUserGroupOrCirclePO> subjects,
                                                    boolean writeFlag)
    {
        final VCRightsPropertiesTO propsTO = PropertiesMeta.FACTORY.createVCRightsPropertiesTO();
        fillObjPropTO(propsTO, mcPO, writeFlag);
        // One assigned subject is added per entry of subjectIds, in that map's iteration order;
        // the subject PO is looked up in subjects by the same key, so a key absent from subjects
        // yields null, which is passed on as is.
        for (Map.Entry<Integer, Boolean> subjectEntry : subjectIds.entrySet()) {
			XmAuthUserGroupOrCirclePO subjPO = subjects.get(subjectEntry.getKey());
			// Auto-unboxing here throws a NullPointerException if a map value is null.
			boolean userCanEdit = subjectEntry.getValue();
            propsTO.getRights().add(assembleAssignedSubjectTO(subjPO, userCanEdit));
		}
        return propsTO;
    }
	
    public static VCConfigInheritancePropertiesTO assembleRelationsPropertiesTO(final XmVersionConfigPO mcPO,
                                                                                 boolean writeFlag)
    {
        // The inheritance TO carries only the base object properties; the relations themselves are
        // not filled here.
        return fillObjPropTO(PropertiesMeta.FACTORY.createVCConfigInheritancePropertiesTO(), mcPO, writeFlag);
    }

    /**
     * assembels a {@link VCAssignedSubjectTO} for the given {@link XmAuthUserGroupOrCirclePO subjPO}.
     * @param subjPO Subject to assemble a TO from
     * @param writeFlag true: subject can read and edit, false: subject can read
     * @return {@link VCAssignedSubjectTO} for the given {@link XmAuthUserGroupOrCirclePO subjPO}
     */
    public static VCAssignedSubjectTO assembleAssignedSubjectTO(final XmAuthUserGroupOrCirclePO subjPO, boolean writeFlag)
    {
        // Rendering of the user group or circle is delegated to the authorization assembler; this
        // method only adds the edit flag.
        AdminBrowserTO subjTO = AuthorizationObjectAssembler.assembleAUSubjectTO(subjPO);
        VCAssignedSubjectTO assignedSubjTO = PropertiesMeta.FACTORY.createVCAssignedSubjectTO();
        assignedSubjTO.setSubject(subjTO);
        assignedSubjTO.setCanEdit(writeFlag);
        return assignedSubjTO;
    }

    /**
     * Fills an existing TO in place with id, name and the fixed BRANCH kind, leaving all other
     * fields untouched.
     */
    public static void fillBranchTO(BranchTO branchTO, XmVersionBranchPO branch)
    {
      branchTO.setId(IdUtilBranch.asXML(branch.getId()));
      branchTO.setName(branch.getName());
      branchTO.setType(ElementKind.BRANCH);
    }

	/**
	 * Shared by all baseline variants: it sets type, baseline kind, id and name, and masks the
	 * name when the picker's domain is hidden.
	 */
	private static void fillBaselineTO(BaselineTO baselineTO, ElementKind kind,
									   XmVersionPickerPO pickerPO, boolean pickerIsWritable, String branchName) {
	   baselineTO.setType(kind);
	   VersionPickerKind pickerKind = pickerPO.getPickerKind();
	   String pickerName = pickerPO.getName();
	   // A LATEST picker that is not writable is reported as LATEST_READONLY, and its stored name
	   // is replaced by that kind's English text.
	   if (VersionPickerKind.LATEST == pickerKind && !pickerIsWritable)
	   {
	   	pickerKind = VersionPickerKind.LATEST_READONLY;
		  	pickerName = EnumPresentationUtil.getEnglishText(pickerKind);
       }
	   baselineTO.setBaselineType(pickerKind);

	   final String pickerId = IdUtil.asXML(pickerPO.getId());
	   baselineTO.setId(pickerId);

	   // A non-empty branch name is appended in brackets, e.g. picker "P1" on branch "dev" becomes
	   // "P1 [dev]"; backup and release baselines pass null and keep the plain name.
	   if (branchName != null && !branchName.isEmpty())
		  	pickerName = String.format("%s [%s]", pickerName, branchName);
	   baselineTO.setName(pickerName);

	   Long domainId = pickerPO.getDomainId();
	   // For a hidden domain the id string overrides the whole name, suffix included, and visible
	   // is set to false; for visible domains the visible flag is not touched here.
	   if (!IdUtil.isNull(domainId) && !getAuthAccess().isVisible(domainId))
       {
		   baselineTO.setName(pickerId);
		   baselineTO.setVisible(false);
       }
	}

   public static void fillDomainTO(ModelDomainTO domainTO, IElementVersionPO elem)
   {
      // The id is taken from the PO itself, and the same Long drives both the XML id and the
      // visibility check.
      final Long id = IdUtilPO.asPO(elem);
      final String domainId = IdUtil.asXML(id);
      domainTO.setId(domainId);

      // A hidden domain gets its id as its name and an explicit visible flag of false; a visible
      // one keeps the TO's existing visible value.
      if (!getAuthAccess().isVisible(id))
      {
         domainTO.setName(NameUtil.createSimpleNameTO(domainId));
         domainTO.setVisible(false);
      }
      else
      {
         domainTO.setName(NameUtil.createSimpleNameTO(elem.getName()));
      }

      domainTO.setType(elem.getElementKind());
   }
   
   /**
    * Looked up from the holder on every call instead of being cached, so static callers use
    * whatever auth access the holder returns at that moment.
    */
   protected static AuthAccess getAuthAccess()
   {
       return AuthModelHolder.getAuthAccess();
   }
}
