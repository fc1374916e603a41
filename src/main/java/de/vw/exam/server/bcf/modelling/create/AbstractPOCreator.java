/*
 * Builds new persistent element versions (POs) from creation requests, with one concrete creator
 * per ElementKind. fillTemplateCreators registers template creators with a null session and model;
 * callers obtain a usable instance through clone with a real session and model API. createPO and
 * createAdditionalPO resolve the parent's domain id, then createAdditionalPO generates an id,
 * builds the PO through makeNewPO and fills it in a fixed order: defaults, parent, unique name,
 * description, stereotypes, domain id, and finally the subclass hook fillPO. The element2DomainId
 * cache can be shared between creators through setDomainIdCache. That lets an element created
 * earlier in a batch serve as the parent of a later one without a model lookup.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.LoadElementVersion;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.PlaceholderNameTO;
import de.vw.exam.shared.ws1.types.WithDescriptionTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Checks;

/**
 * Parent class for all POCreators.
 *
 * @param <P> PO
 * @param <C> CreateElementTO
 */
@SuppressWarnings({ "PMD.ExcessiveClassLength", "PMD.TooManyMethods" })
public abstract class AbstractPOCreator<P extends IElementVersionPO, C extends CreateElementTO> {
  // Used for id generation; it is null in template instances, so sessionId() throws until clone
  // supplies a real value.
  private final String sessionId;

  // Null in template instances, like sessionId; modelAPI() throws until clone supplies a real
  // model.
  private final IModelAPI modelAPI;

  protected final ElementKind elementKind;

  // Maps an element id to its domain id. Entries are written by setDomainId for every created PO,
  // and by createAdditionalPO from the caller's map.
  protected Map<Long, Long> element2DomainId = new HashMap<>();

  // Each template is built with null session and model, so any method that needs them fails in
  // Checks.requireNonNull until the template is cloned.
  public static void fillTemplateCreators(final EnumMap<ElementKind, AbstractPOCreator<?, ?>> map) {
    fillTemplateCreators1(map);
    fillTemplateCreators2(map);
  }

  // Suppresses null warnings for the nulls passed to the template constructors.
  @SuppressWarnings("null")
  private static void fillTemplateCreators1(
    final EnumMap<ElementKind, AbstractPOCreator<?, ?>> map) {
    map.put(ElementKind.ATTACHMENT, new AttachmentPOCreator(null, null));
    map.put(ElementKind.ATTRIBUTE, new AttributePOCreator(null, null));
    map.put(ElementKind.CLASSIFICATION_DIMENSION,
      new ClassificationDimensionPOCreator(null, null));
    map.put(ElementKind.CLASSIFICATION_CONSTRAINT,
      new ClassificationConstraintPOCreator(null, null));
    map.put(ElementKind.CLASSIFICATION_VALUE, new ClassificationValuePOCreator(null, null));
    map.put(ElementKind.COMPOSITION, new CompositionPOCreator(null, null));
    map.put(ElementKind.EVENT_MAPPING, new EventMappingPOCreator(null, null));
    map.put(ElementKind.EVENT_STATUS_VARIABLE, new EventStatusVariablePOCreator(null, null));
    map.put(ElementKind.ENUM, new EnumPOCreator(null, null));
    map.put(ElementKind.ENUM_LITERAL, new LiteralPOCreator(null, null));
    map.put(ElementKind.EVENT, new EventPOCreator(null, null));
    map.put(ElementKind.GENERATOR_DIRECTIVE, new GeneratorDirectivePOCreator(null, null));
    map.put(ElementKind.IMPLEMENTATION_CLASS, new ImplementationClassPOCreator(null, null));
    map.put(ElementKind.INTERFACE, new InterfacePOCreator(null, null));
    map.put(ElementKind.ADMIN_CASE, new AdminCasePOCreator(null, null));
    map.put(ElementKind.LEGACY_ADMIN_CASE, new LegacyACPOCreator(null, null));
    map.put(ElementKind.LEGACY_TEST_CASE, new LegacyTCPOCreator(null, null));
    map.put(ElementKind.TEST_CASE, new TestCasePOCreator(null, null));
    map.put(ElementKind.LIB_MODULE, new LibModulePOCreator(null, null));
    map.put(ElementKind.MAPPING_CLASS, new MappingClassPOCreator(null, null));
    map.put(ElementKind.MAPPING_VARIABLE, new MappingVariablePOCreator(null, null));
    map.put(ElementKind.OPERATION_IMPLEMENTATION, new OperationPOCreator(null, null));
    map.put(ElementKind.OPERATION_DECLARATION, new OperationDeclarationPOCreator(null, null));
  }

  @SuppressWarnings("null")
  private static void fillTemplateCreators2(
    final EnumMap<ElementKind, AbstractPOCreator<?, ?>> map) {
    map.put(ElementKind.PACKAGE, new PackagePOCreator(null, null));
    map.put(ElementKind.PARAMETER, new ParameterPOCreator(null, null));
    map.put(ElementKind.PARAMETER_CLASS, new ParameterClassPOCreator(null, null));
    map.put(ElementKind.PARAMETER_GROUP, new ParameterGroupPOCreator(null, null));
    map.put(ElementKind.PARAMETER_TABLE, new ParameterTablePOCreator(null, null));
    map.put(ElementKind.PARAMETER_SET, new ParameterSetPOCreator(null, null));
    map.put(ElementKind.PLACEHOLDER, new PlaceholderPOCreator(null, null));
    map.put(ElementKind.RELATION_DIAGRAM, new RelationDiagramPOCreator(null, null));
    map.put(ElementKind.SCRIPT, new ScriptPOCreator(null, null));
    map.put(ElementKind.SELECTION_STATEMENT, new SelectionStatementPOCreator(null, null));
    map.put(ElementKind.SHORT_NAME, new ShortnamePOCreator(null, null));
    map.put(ElementKind.STEREOTYPE, new StereotypePOCreator(null, null));
    map.put(ElementKind.SYNCHRONIZATION_CONFIGURATION,
      new SynchronizationConfigurationPOCreator(null, null));
    map.put(ElementKind.SYSTEM_CONFIGURATION, new SystemConfigurationPOCreator(null, null));
    map.put(ElementKind.TAG_DEFINITION, new TagDefinitionPOCreator(null, null));
    map.put(ElementKind.TEST_ACTIVITY, new TestActivityPOCreator(null, null));
    map.put(ElementKind.TEST_CAMPAIGN, new TestCampaignPOCreator(null, null));
    map.put(ElementKind.TEST_GROUP, new TestGroupPOCreator(null, null));
    map.put(ElementKind.TEST_SEQUENCE, new TestSequencePOCreator(null, null));
    map.put(ElementKind.TEST_SPEC_TOOL, new TestSpecToolPOCreator(null, null));
    map.put(ElementKind.TEST_SUITE, new TestSuitePOCreator(null, null));
    map.put(ElementKind.VARIABLE_MAPPING, new VariableMappingPOCreator(null, null));
  }

  protected AbstractPOCreator(final String sessionId, final IModelAPI modelAPI,
    final ElementKind elementKind) {
    this.sessionId = sessionId;
    this.modelAPI = modelAPI;
    this.elementKind = elementKind;
  }

  protected IModelAPI modelAPI() {
    return Checks.requireNonNull(this.modelAPI);
  }

  protected String sessionId() {
    return Checks.requireNonNull(this.sessionId);
  }

  /**
   * @param realSessionId the sessionId to set
   * @param realModelAPI the modelAPI to set
   * @return a new instance working with the given session and model
   */
  public abstract AbstractPOCreator<P, C> clone(String realSessionId,
    IModelAPI realModelAPI);

  // Merges the caller's map into the cache, then takes the parent's domain id only from the cache.
  // If the parent is not cached, a null domain id is passed on, unlike createPO, which falls back
  // to the model.
  public P createAdditionalPO(final C createElementTO, final Map<Long, Long> domainIds) {
    element2DomainId.putAll(domainIds);

    final String parentXmlId = createElementTO.getContainerElementId();
    // Converts the container's XML id string to the numeric PO id used as the cache key.
    final Long parentId = IdUtil.asPO(parentXmlId);
    final Long domainId = element2DomainId.get(parentId);
    return createAdditionalPO(createElementTO, parentId, domainId);
  }

  public P createPO(final C createElementTO) {
    final String parentXmlId = createElementTO.getContainerElementId();
    Long parentId = IdUtil.asPO(parentXmlId);

    final Long domainId;
    // containsKey rather than a null check on get, so a cached null domain id is reused instead of
    // triggering a model lookup.
    if (element2DomainId.containsKey(parentId)) {
      domainId = element2DomainId.get(parentId);
    } else {
      final IElement parent = modelAPI().getElementById(parentId);
      domainId = parent.getDomainId();
    }
    return createAdditionalPO(createElementTO, parentId, domainId);
  }

  /**
   * Replaces the domain id cache by the given map.
   *
   * @param sharedElement2DomainId shared with all other creator instances
   */
  public void setDomainIdCache(final Map<Long, Long> sharedElement2DomainId) {
    // hand over the map to reuse
    element2DomainId = sharedElement2DomainId;
  }

  protected P createAdditionalPO(final C createElementTO, final Long parentId,
    final Long domainId) {
    final Long id;
    // The new element id comes from the session-scoped generator for XmElementPO.
    id = IdGeneratorUtil.generateNextId(sessionId(), XmElementPO.class);
    // The version id combines the generated element id with the resolved domain id, and the
    // subclass's makeNewPO wraps it.
    final IdObjBranchVersion newId = LoadElementVersion.get().createNewId(id, domainId);
    final P po = makeNewPO(newId);

    // makeNameUnique receives the PO itself, which by then already carries kind, flags, UUID and
    // parent id.
    fillDefaults(po, createElementTO);

    po.setParentId(parentId);

    // Without a NameTO the PO's name stays null, and the full-name fetcher is built with a null
    // name.
    String uniqueName = null;
    final NameTO nameTO = createElementTO.getName();
    if (nameTO != null) {
      uniqueName = modelAPI().makeNameUnique(ExpandedReferencingStringConverter.getString(nameTO), po);
    }
    po.setName(uniqueName);

    // A single fetcher built from parent id and unique name is handed to every SO setter below and
    // to fillPO.
    final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), parentId, uniqueName);
    setDescription(fullName, po, createElementTO);
    setStereoValues(fullName, po, createElementTO);

    // Runs before fillPO, so subclass code already sees the domain id on the element and in the
    // cache.
    setDomainId(po);

    fillPO(fullName, po, createElementTO);

    element2DomainId.putIfAbsent(id, domainId);
    return po;
  }

  /**
   * Sets the domainId to: <br>
   * 1. local map<br>
   * 2. PO<br>
   *
   * @param po2 the new po
   */
  private void setDomainId(final IElementVersionPO po2) {
    // Lookup order is the PO's own cached id, then the cached parent, then the model. For example,
    // a class created right after its new package in the same batch finds the package in the
    // cache, so no model query happens.
    final Long id = IdUtilPO.asPO(po2);
    final Long domainId;
    if (element2DomainId.containsKey(id)) {
      // id already cached: reuse its value
      domainId = element2DomainId.get(id);
    } else {
      final Long parentId = po2.getParentId();
      if (element2DomainId.containsKey(parentId)) {
        // parent is cached: take its domain id
        domainId = element2DomainId.get(parentId);
      } else {
        // take from the model which is existing
        final IElement parent = modelAPI().getElementById(parentId);
        domainId = parent.getDomainId();
      }
    }
    // Writes the domain id both to the element and to the cache, so later children of this PO
    // resolve it from the cache.
    po2.getElement().setDomainId(domainId);
    element2DomainId.put(id, domainId);
  }

  // A new element starts as CONFIDENTIAL, not conflicted, not deprecated, with lock version 0 and
  // a fresh random UUID. It is generic only when its name is a PlaceholderNameTO.
  private void fillDefaults(final IElementVersionPO po2, final CreateElementTO createElementTO2) {
    po2.setConfidentiality(Confidentiality.CONFIDENTIAL);
    po2.setConflicted(false);
    po2.setDeprecated(false);
    po2.setElementKind(getElementKind());
    po2.setGeneric(createElementTO2.getName() instanceof PlaceholderNameTO);
    po2.setLockv((short) 0);
    final XmElementPO element = po2.getElement();
    element.setUuid(RandomIDGenerator.get().randomUUID());
    element.setElementKind(getElementKind());

    final String iconStereotypeId = createElementTO2.getIconStereotypeId();
    // The icon stereotype is stored as a PO id here; setStereoValues later converts it back to
    // compare it with the requested stereotype ids.
    po2.setIconStereotypeId(IdUtil.asPO(iconStereotypeId));
  }

  /**
   * Create a new PO and its additional IElementVersionPOs.
   *
   * @param createElementTO details of the new element
   * @return the new PO followed by the additional POs
   */
  public List<IElementVersionPO> createPOAndAdditionals(final C createElementTO) {
    // The main PO comes first. Its id is passed to createAdditionalPOs so subclasses can attach
    // child elements beneath it.
    final List<IElementVersionPO> result = new ArrayList<>();

    final P po = createPO(createElementTO);
    final Long poId = IdUtilPO.asPO(po);
    result.add(po);

    final List<IElementVersionPO> additionalPOs = createAdditionalPOs(poId, createElementTO);
    result.addAll(additionalPOs);

    return result;
  }

  /**
   * Creates the new main PO.
   *
   * @param newId new Id
   * @return new PO
   */
  protected abstract P makeNewPO(IdObjBranchVersion newId);

  /**
   * Create new XmElementVersionPO/ XmElementPO.
   *
   * @param newId the new id of XmElementVersionPO
   * @return new XmElementVersionPO
   */
  protected XmElementVersionPO makeNewElementPO(final IdObjBranchVersion newId) {
    // The version and its element share the ids carried by newId, and the version is created with
    // invalidSha1 set to true.
    final XmElementVersionPO xmElementVersionPO = new XmElementVersionPO();
    xmElementVersionPO.setId(newId);
    xmElementVersionPO.setInvalidSha1(true);

    final XmElementPO xmElementPO = new XmElementPO();
    xmElementPO.setId(newId.getElementId());

    xmElementVersionPO.setElement(xmElementPO);
    return xmElementVersionPO;
  }

  /**
   * Create new XmElementVersionPO/ XmElementPO.
   *
   * @param <D> Type of detail {@link XmElementDetailPO}
   * @param newId the new id of XmElementVersionPO
   * @param detail the detail (base class to set in the new XmElementVersionPO)
   * @return the detail (for chaining)
   */
  protected <D extends XmElementDetailPO> D makeNewElementPO(final IdObjBranchVersion newId,
    final D detail) {
    // The detail gets the same id as the version it wraps and is returned typed, so makeNewPO
    // implementations can return it directly.
    final XmElementVersionPO xmElementVersionPO = makeNewElementPO(newId);

    detail.setId(newId);
    detail.setInvalidSha1(true);
    detail.setElementVersion(xmElementVersionPO);
    return detail;
  }

  /**
   * Fill in additional fields. Default implementation is empty.
   *
   * @param fullName full name computer
   * @param po the created PO
   * @param createElement the to create PO
   */
  protected void fillPO(final IFullNameFetcher fullName, final P po, final C createElement) {
  }

  /**
   * Create additional POs, for example operations or parameters for classes. Return a new list
   * with the additional POs.
   *
   * @param id Id of the new element
   * @param createElement the to create PO
   * @return empty list
   */
  protected List<IElementVersionPO> createAdditionalPOs(final Long id, final C createElement) {
    // The default adds nothing; the immutable empty list is only read by createPOAndAdditionals
    // through addAll.
    return Collections.emptyList();
  }

  /**
   * Create additional relations. Default implementation is empty.
   *
   * @param relations the list of relations to fill
   * @param po the created PO
   * @param createElementTO the to create PO
   */
  public void addRelations(final List<XmElementRelationPO> relations, final P po,
    final C createElementTO) {
  }

  protected final ElementKind getElementKind() {
    return this.elementKind;
  }

  // Always replaces the PO's documentation with a fresh DocSO holding both the beschreibung and
  // description texts from the request.
  public static void setDescription(final IFullNameFetcher fullName, final IElementVersionPO po,
    final WithDescriptionTO createElementTO) {
    final DocSO docSO = DocMeta.FACTORY.createDocSO();
    final String beschreibung = createElementTO.getBeschreibung();
    final String description = createElementTO.getDescription();

    DescriptionUtil.setBeschreibung(docSO, beschreibung);
    DescriptionUtil.setDescription(docSO, description);
    SOGetterSetter.setDocSO(fullName, po, docSO);
  }

  private static void setStereoValues(final IFullNameFetcher fullName, final IElementVersionPO po,
    final CreateElementTO createElementTO) {
    // Converts the icon id back to XML form so it compares directly against the requested
    // stereotype ids.
    final String icon = IdUtil.asXML(po.getIconStereotypeId());

    final TagAssignmentsSO tagAssignments = TagMeta.FACTORY.createTagAssignmentsSO();
    boolean foundIcon = false;
    final List<String> additionalStereotypeIds = createElementTO.getAdditionalStereotypeIds();
    // Each requested stereotype id becomes one assignment in request order; duplicate ids are not
    // filtered.
    for (final String stereotypeId : additionalStereotypeIds) {
      final TagStereotypeAssignmentSO tagStereotypeAssignmentSO = TagMeta.FACTORY
          .createTagStereotypeAssignmentSO();
      tagStereotypeAssignmentSO.setStereoId(stereotypeId);
      tagAssignments.getAssignedStereotypes().add(tagStereotypeAssignmentSO);
      if (stereotypeId.equals(icon)) {
        foundIcon = true;
      }
    }

    // The icon stereotype is added only if it was not requested already and is not null. For
    // example, requested [A, B] with icon C gives A, B, C, while icon B gives just A, B.
    if (!foundIcon && !IdUtil.isNull(icon)) {
      final TagStereotypeAssignmentSO tagStereotypeAssignmentSO = TagMeta.FACTORY
          .createTagStereotypeAssignmentSO();
      tagStereotypeAssignmentSO.setStereoId(icon);
      tagAssignments.getAssignedStereotypes().add(tagStereotypeAssignmentSO);
    }

    // Replaces the PO's tag assignments with the new set; test-case creators later read this set
    // back and add tag values to it.
    SOGetterSetter.setTagAssignmentSO(fullName, po, tagAssignments);
  }
}
