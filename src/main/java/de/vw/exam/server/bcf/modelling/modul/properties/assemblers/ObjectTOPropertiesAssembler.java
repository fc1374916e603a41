/*
 * Builds the general-properties transfer object (OPGeneralTO) that a properties view shows for a
 * branch, a model domain, a test suite, a version configuration or a baseline, starting from a
 * global id string. assembleGeneralProperties tests the id against the branch and element id
 * formats and sends it to the matching assemble method, throwing NonExistentObjectException when
 * nothing is produced. Element ids are routed by ElementKind to the version-config, baseline or
 * versioned-element path. Every path fills the common fields through createPropertiesTO and then
 * adds its own lock version, last-write data and writability. All lookups use the APIs and session
 * id captured in the constructor.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bcf.modelling.util.UserNameBuilder;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;
import de.vw.exam.shared.ws1.properties.OPGeneralTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.types.FullnameTO;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

/**
 * Assembles {@link OPGeneralTO} for branches, model domains, test suites, version configurations and baselines.
 */
public class ObjectTOPropertiesAssembler {
  private HasChangeModelAPI hasChangeModelApi;
  private IModelAPI modelApi;
  private IVersionConfigAPI versionConfigApi;
  /**
   * Set once in the constructor and shared by every assemble method, so each lookup runs under the
   * session that was current when this assembler was created.
   */
  private String sessionId;


  public ObjectTOPropertiesAssembler(final HasChangeModelAPI changeModelApi, final IVersionConfigAPI vcApi) {
    this.hasChangeModelApi = changeModelApi;
    // modelApi is taken from changeModelApi, not passed in separately; hasChangeModelApi itself is
    // kept for the ElementTOAssembler built during description assembly.
    this.modelApi = changeModelApi.modelAPI();
    this.versionConfigApi = vcApi;
    this.sessionId = CallerContext.getSessionIdWithModel();
  }


  /**
   * Create the general properties for the given element.
   * 
   * @param xmlId - the global id
   * @return the general properties.
   * @throws NonExistentObjectException if no general properties exist.
   */
  public OPGeneralTO assembleGeneralProperties(final String xmlId) {
    OPGeneralTO result = null;
    // A branch id is converted with asVAL to the int key that findBranch expects.
    if (!IdUtilBranch.isNull(xmlId)) {
      result = assembleBranchGeneralProperties(IdUtilBranch.asVAL(xmlId), xmlId);
    }

    // Both checks always run; if an id passes both, the element result replaces the branch result,
    // even when the element path returns null.
    if (!IdUtil.isNull(xmlId)) {
      result = assembleElementGeneralProperties(IdUtil.asPO(xmlId), xmlId);
    }

    // The result stays null when neither id format matches, when the element kind has no handler,
    // or when a baseline's picker is not found; all three cases end in this exception.
    if (result == null) {
      throw new NonExistentObjectException(xmlId, null);
    }

    return result;
  }


  /**
   * Create the general properties for the given element.
   * 
   * @param elementId - the PO id
   * @param xmlId - the global id
   * @return the general properties. <b>null</b> if element no general properties exist.
   */
  public OPGeneralTO assembleElementGeneralProperties(final Long elementId, final String xmlId) {
    // The element is loaded first because its kind decides which properties are built.
    final IElement element = modelApi.getElementById(elementId, (Collection) null, true);

    final ElementKind elementKind = element.getElementKind();
    // Kinds other than model domains and test suites are read from their own configuration POs;
    // any kind besides version config and version picker yields null.
    if (!ElementKindUtil.MODEL_DOMAINS.contains(elementKind)
        && (elementKind != ElementKind.TEST_SUITE)) {
      final String uuid = element.getUuid();
      if (ElementKind.VERSION_CONFIG.equals(elementKind)) {
        return assembleVersionConfigGeneralProperties(elementId, xmlId, uuid);
      } else if (ElementKind.VERSION_PICKER.equals(elementKind)) {
        return assembleBaselineGeneralProperties(elementId, xmlId, uuid);
      }
      return null;
    }

    // Only model domains get the visibility check here; test suites go straight to the version
    // lookup.
    if (ElementKindUtil.MODEL_DOMAINS.contains(elementKind)) {
      AuthModelHolder.getAuthAccess().checkVisible(elementId);
    }

    // The version attached to the element is preferred; otherwise the newest stored version for
    // the element id is used.
    IElementVersionPO v = element.hasVersion() ? element.getVersion() : versionConfigApi
        .getNewestElementVersion(sessionId, elementId);
    return assembleVersionedElementGeneralProperties(elementId, v, xmlId);
  }


  private OPGeneralTO assembleBranchGeneralProperties(final int branchId, final String branchXmlId) {
    final XmVersionBranchPO branch = versionConfigApi.findBranch(sessionId, branchId);
    // A missing branch throws at once, with "Branch" as the object type, instead of returning null
    // as the baseline path does.
    if (branch == null) {
      throw new NonExistentObjectException(branchXmlId, "Branch");
    }

    // Branch descriptions are stored serialized and are deserialized as single-language text.
    final String desc = SOGetterSetter.deserializeSingleLangText(branch.getDescriptionSerialized());

    final String name = branch.getName();
    final OPGeneralTO props = createPropertiesTO(branchXmlId, ElementKind.BRANCH, name, branch.getUuid(), desc);

    props.setLockVersion(branch.getLockv());

    // Main branch cannot be changed!
    props.setWritable(!"Main".equals(name));

    return props;
  }


  /**
   * Create the general properties for the given element version.
   * 
   * @param elementId - the PO id
   * @param elementVersion - the element
   * @param xmlId - the global id
   * @return the general properties.
   */
  public OPGeneralTO assembleVersionedElementGeneralProperties(final Long elementId,
      final IElementVersionPO elementVersion, final String xmlId) {

    final ElementKind kind = elementVersion.getElementKind();

    // Name and parent id must be non-null because both feed the full name and the doc lookup.
    final String name = Checks.requireNonNull(elementVersion.getName());
    final Long parentId = Checks.requireNonNull(elementVersion.getParentId());
    final NameAssembler nameAssembler = new NameAssembler(sessionId, modelApi);
    final FullnameTO fullNameTO = nameAssembler.getFullNameTO(parentId);
    // The full name is the parent's parts followed by one part built from the element's name,
    // which is passed as both arguments.
    fullNameTO.getParts().add(nameAssembler.createNameTO(name, name));
    final FullNameModelAPIFetcher fnFetcher = new FullNameModelAPIFetcher(modelApi, parentId, name);

    final ElementTOAssembler elementAssembler = new ElementTOAssembler(sessionId, hasChangeModelApi);
    final DocSO docSO = SOGetterSetter.getDocSO(fnFetcher, elementVersion);

    // The description comes from the element's DocSO, resolved through the full-name fetcher.
    String desc = DescriptionUtil.getDescription(docSO, elementAssembler);
    try {
      // The plain-text form replaces the raw description only when conversion succeeds and returns
      // non-null; any Throwable leaves the raw text in place.
      String plainText = new RichTextConverter().getPlainText(desc);
      if (plainText != null) {
        desc = plainText;
      }
    } catch (Throwable t) {
      // ignore exception
    }
    final OPGeneralTO props = createPropertiesTO(xmlId, kind, name, elementVersion.getUuid(), desc);

    props.setFullname(fullNameTO);
    // The last writer is mapped to a full name through UserNameBuilder, whereas the version-config
    // and baseline paths copy the stored value unchanged.
    props.setLastWriteBy(UserNameBuilder.getLastWriteByFullname(elementVersion.getLastWriteBy()));
    props.setLastWriteDate(elementVersion.getLastWriteDate());
    props.setLockVersion(elementVersion.getLockv());

    // by default object cannot be changed
    props.setWritable(false);

    return props;
  }


  private OPGeneralTO assembleVersionConfigGeneralProperties(final Long elementId, final String xmlId, final String uuid) {
    final XmVersionConfigPO versionConfig = versionConfigApi.getVersionConfig(sessionId, elementId);

    final VersionConfigKind configKind = versionConfig.getConfigKind();

    // Release configurations skip the visibility check; every other configuration kind must be
    // visible to the caller.
    if (!VersionConfigKind.RELEASE_CONFIG.equals(configKind)) {
      AuthModelHolder.getAuthAccess().checkVisible(elementId);
    }

    // The reported type is derived from the configuration kind, so it can differ from the
    // element's own VERSION_CONFIG kind; writability is left at the TO's default.
    final ElementKind elementKind = ElementKindUtil.getFor(configKind);
    final String desc = SOGetterSetter.deserializeSingleLangText(versionConfig.getDescriptionSerialized());
    final OPGeneralTO props = createPropertiesTO(xmlId, elementKind, versionConfig.getName(), uuid, desc);

    props.setLastWriteBy(versionConfig.getLastWriteBy());
    props.setLastWriteDate(versionConfig.getLastWriteDate());
    props.setLockVersion(versionConfig.getLockv());

    return props;
  }


  // General Baseline Properties
  private OPGeneralTO assembleBaselineGeneralProperties(final Long elementId, final String xmlId, final String uuid) {

    final Set<Long> set = Collections.singleton(elementId);
    // The batch lookup is called with a one-element set, and the returned map is read by the same
    // id.
    XmVersionPickerPO picker = versionConfigApi.findVersionPickers(sessionId, set).get(elementId);

    if (picker == null) {
      // A missing picker returns null, which makes assembleGeneralProperties throw
      // NonExistentObjectException.
      return null;
    }

    final VersionPickerKind pickerKind = picker.getPickerKind();
    final ElementKind elementKind = ElementKindUtil.getFor(pickerKind);
    final String desc = SOGetterSetter.deserializeSingleLangText(picker.getDescriptionSerialized());
    final OPGeneralTO props = createPropertiesTO(xmlId, elementKind, picker.getName(), uuid, desc);

    props.setLastWriteBy(picker.getLastWriteBy());
    props.setLastWriteDate(picker.getLastWriteDate());
    props.setLockVersion(picker.getLockv());

    // system baselines cannot be changed
    props.setWritable(!VersionPickerKindUtil.isSystemBaselineKind(pickerKind));

    return props;
  }


  /**
   * Public and static so other callers can build the same base TO; it sets only id, type, name,
   * uuid and description, leaving every other field to the caller.
   */
  public static OPGeneralTO createPropertiesTO(final String xmlId, final ElementKind type, final String name, final String uuid, final String desc) {
    final OPGeneralTO props = PropertiesMeta.FACTORY.createOPGeneralTO();
    props.setId(xmlId);
    props.setType(type);
    props.setName(name);
    props.setUuid(uuid);
    props.setDescription(desc);
    return props;
  }

}
