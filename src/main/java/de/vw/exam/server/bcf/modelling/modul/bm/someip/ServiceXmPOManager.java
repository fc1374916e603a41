/*
 * Builds the model elements for a SOME/IP service import: packages, model domains, interfaces,
 * implementation classes, enums and their literals, operation declarations, operations and
 * attributes. Each create method fills a create TO with a display name, the container ID and any
 * kind-specific fields, then passes it to the creator for that element kind. The constructor
 * builds all creators once for the session and gives every one of them the same
 * element-to-domain-ID map, so a domain entry added through any path is visible to all. Further
 * helpers build stereotype and tag-value SOs, prepare existing POs for modification, and resolve
 * well-known UUID constants to element IDs.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.create.AttributePOCreator;
import de.vw.exam.server.bcf.modelling.create.EnumPOCreator;
import de.vw.exam.server.bcf.modelling.create.ImplementationClassPOCreator;
import de.vw.exam.server.bcf.modelling.create.InterfacePOCreator;
import de.vw.exam.server.bcf.modelling.create.LiteralPOCreator;
import de.vw.exam.server.bcf.modelling.create.OperationDeclarationPOCreator;
import de.vw.exam.server.bcf.modelling.create.OperationPOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.TestLogicPOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumPO;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.so.devel.NameFetcher;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateAttributeTO;
import de.vw.exam.shared.ws1.create.CreateEnumTO;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;
import de.vw.exam.shared.ws1.create.CreateLiteralTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.HashMap;
import java.util.Map;

/**
 * Someip-serviceimport specific code for creating XmPOs.
 *
 */
public class ServiceXmPOManager {

    /**
     * Source of the session ID and the model API; every creator, lookup and modification
     * preparation in this class goes through it.
     */
    private final ApiSessionLogger asl;

    private final PackagePOCreator pkgCreator;
    private final TestLogicPOCreator testLogicCreator;

    private final InterfacePOCreator interfaceCreator;

    private final EnumPOCreator enumCreator;
    private final LiteralPOCreator literalCreator;

    private final ImplementationClassPOCreator iclassCreator;
    private final OperationDeclarationPOCreator declCreator;
    private final OperationPOCreator operationCreator;

    private final AttributePOCreator attributeCreator;

    /**
     * One map instance shared by all nine creators and by addDomainIdToCache; replacing it after
     * construction would leave the creators holding the old map.
     */
    private final Map<Long, Long> element2DomainId;
    private final NameFetcher nameFetcher;

    /**
     * public c'tor.
     * 
     * @param asl       the API session logger
     * @param fetcher the name fetcher
     */
    public ServiceXmPOManager(ApiSessionLogger asl, NameFetcher fetcher) {
        this.asl = asl;
        this.nameFetcher = fetcher;

        // A single manager bound to this session and model API supplies all creators except the
        // test-logic one. Each cast depends on createPOCreator returning the subclass that matches
        // the requested kind; a mismatch throws ClassCastException while the manager is being
        // constructed.
        CreateElementManager createManager = new CreateElementManager(asl.getSessionId(), asl.getModelApi());
        pkgCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
        // The test-logic creator is constructed directly rather than through the manager, but
        // still with the same session ID and model API.
        testLogicCreator = new TestLogicPOCreator(asl.getSessionId(), asl.getModelApi());

        interfaceCreator = (InterfacePOCreator) createManager.createPOCreator(ElementKind.INTERFACE);
        
        enumCreator = (EnumPOCreator) createManager.createPOCreator(ElementKind.ENUM);
        literalCreator = (LiteralPOCreator) createManager.createPOCreator(ElementKind.ENUM_LITERAL);
        
        iclassCreator = (ImplementationClassPOCreator) createManager.createPOCreator(ElementKind.IMPLEMENTATION_CLASS);
        declCreator = (OperationDeclarationPOCreator) createManager.createPOCreator(ElementKind.OPERATION_DECLARATION);
        operationCreator = (OperationPOCreator) createManager.createPOCreator(ElementKind.OPERATION_IMPLEMENTATION);
        attributeCreator = (AttributePOCreator) createManager.createPOCreator(ElementKind.ATTRIBUTE);
        
        // The map must exist before the setDomainIdCache calls below, since each creator receives
        // this reference.
        element2DomainId = new HashMap<Long, Long>();

        pkgCreator.setDomainIdCache(element2DomainId);
        testLogicCreator.setDomainIdCache(element2DomainId);
        
        interfaceCreator.setDomainIdCache(element2DomainId);
        
        enumCreator.setDomainIdCache(element2DomainId);
        literalCreator.setDomainIdCache(element2DomainId);

        iclassCreator.setDomainIdCache(element2DomainId);
        declCreator.setDomainIdCache(element2DomainId);
        attributeCreator.setDomainIdCache(element2DomainId);
        operationCreator.setDomainIdCache(element2DomainId);
    }

    /**
     * create a specific TO bean and create a xm package PO based on it using the
     * xm package POCreator.
     * 
     * @param pkgName     the name of the package
     * @param parentId the ID of the container package
     * @return the XmPackagePO
     */
    protected XmPackagePO createPackage(String pkgName, long parentId) {
        // The plain name is wrapped in a SimpleNameTO as display text, and the parent's numeric ID
        // is converted with IdUtil.asXML because the TO stores IDs in XML form.
        CreatePackageTO createPkgTO = CreateMeta.FACTORY.createCreatePackageTO();
        SimpleNameTO pkgNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        pkgNameTO.setDisplayText(pkgName);
        createPkgTO.setName(pkgNameTO);
        createPkgTO.setContainerElementId(IdUtil.asXML(parentId));

        XmPackagePO pkgPO = pkgCreator.createPO(createPkgTO);
        return pkgPO;
    }
    
    /**
     * Creates a model domain from a CreateModelDomainTO placed under the given parent package; the
     * result is typed as a package PO.
     */
    protected XmPackagePO createTestLogic(String domainName, long parentPkgId) {
        CreateModelDomainTO createDomainTO = CreateMeta.FACTORY.createCreateModelDomainTO();
        SimpleNameTO domainNameTO = TypesMeta.FACTORY.createSimpleNameTO();

        domainNameTO.setDisplayText(domainName);
        createDomainTO.setName(domainNameTO);
        createDomainTO.setContainerElementId(IdUtil.asXML(parentPkgId));

        XmPackagePO pkgForDomainPO = testLogicCreator.createPO(createDomainTO);

        return pkgForDomainPO;
    }

    /**
     * Unlike packages and enums, interfaces also carry a description, which is passed through
     * unchanged.
     */
    protected XmInterfacePO createInterface(String ifaceName, long parentPkgId, String description) {
        CreateInterfaceTO createIfaceTO = CreateMeta.FACTORY.createCreateInterfaceTO();
        SimpleNameTO ifaceNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        ifaceNameTO.setDisplayText(ifaceName);
        createIfaceTO.setName(ifaceNameTO);
        createIfaceTO.setDescription(description);
        createIfaceTO.setContainerElementId(IdUtil.asXML(parentPkgId));

        XmInterfacePO ifacePO = interfaceCreator.createPO(createIfaceTO);
        return ifacePO;
    }

    /**
     * Same pattern as createInterface, but the creator's result is returned only as the general
     * element version PO type.
     */
    protected XmElementVersionPO createImplementationClass(String className, long parentPkgId, String description) {
        CreateImplementationClassTO createIClassTO = CreateMeta.FACTORY.createCreateImplementationClassTO();
        SimpleNameTO iclassNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        iclassNameTO.setDisplayText(className);
        createIClassTO.setName(iclassNameTO);
        createIClassTO.setDescription(description);
        createIClassTO.setContainerElementId(IdUtil.asXML(parentPkgId));

        XmElementVersionPO iclassPO = iclassCreator.createPO(createIClassTO);
        return iclassPO;
    }
    /**
     * Enums get only a name and a container; no description is set.
     */
    protected XmEnumPO createEnum(String enumName, long parentPkgId) {
        CreateEnumTO createEnumTO = CreateMeta.FACTORY.createCreateEnumTO();
        SimpleNameTO enumNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        enumNameTO.setDisplayText(enumName);
        createEnumTO.setName(enumNameTO);
        createEnumTO.setContainerElementId(IdUtil.asXML(parentPkgId));

        XmEnumPO enumPO = enumCreator.createPO(createEnumTO);
        return enumPO;
    }
    
    /**
     * The literal's container is the enum's ID, not a package. Its integer value is stored as its
     * decimal string in the default value, so 5 becomes "5" and -1 becomes "-1".
     */
    protected XmEnumLiteralPO createLiteral(String literalName, long parentEnumId, String description, int litValue) {
        CreateLiteralTO createLiteralTO = CreateMeta.FACTORY.createCreateLiteralTO();
        SimpleNameTO literalNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        literalNameTO.setDisplayText(literalName);
        createLiteralTO.setName(literalNameTO);
        createLiteralTO.setDescription(description);
        createLiteralTO.setContainerElementId(IdUtil.asXML(parentEnumId));
        createLiteralTO.setDefaultValue(String.valueOf(litValue));
        
        XmEnumLiteralPO literalPO = literalCreator.createPO(createLiteralTO);
        return literalPO;
    }

    /**
     * Declarations and operations share CreateOperationTO; the explicit type OPERATION_DECLARATION
     * distinguishes them, and the container here is the interface ID.
     */
    protected XmOperationDeclarationPO createDeclaration(String declName, long ifaceId, String description) {
        CreateOperationTO createDeclTO = CreateMeta.FACTORY.createCreateOperationTO();
        SimpleNameTO declNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        declNameTO.setDisplayText(declName);
        createDeclTO.setName(declNameTO);
        createDeclTO.setDescription(description);
        createDeclTO.setContainerElementId(IdUtil.asXML(ifaceId));
        createDeclTO.setType(ElementKind.OPERATION_DECLARATION);

        XmOperationDeclarationPO declPO = declCreator.createPO(createDeclTO);
        return declPO;
    }
    
    /**
     * The container is the implementation class ID, the type is OPERATION_IMPLEMENTATION, and the
     * implementation type is always set to PYTHON.
     */
    protected XmOperationPO createOperation(String opName, long classId, String description) {
        CreateOperationTO createOperationTO = CreateMeta.FACTORY.createCreateOperationTO();
        SimpleNameTO opNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        opNameTO.setDisplayText(opName);
        createOperationTO.setName(opNameTO);
        createOperationTO.setDescription(description);
        createOperationTO.setContainerElementId(IdUtil.asXML(classId));
        createOperationTO.setType(ElementKind.OPERATION_IMPLEMENTATION);
        createOperationTO.setImplementationType(ImplementationType.PYTHON);

        XmOperationPO opPO = operationCreator.createPO(createOperationTO);
        return opPO;
    }
    
    /**
     * Attributes are placed in the class given by classId and carry the given Python type; no
     * description is set.
     */
    protected XmAttributePO createAttribute(String attrName, long classId,PythonType pyt) {
        CreateAttributeTO createAttributeTO = CreateMeta.FACTORY.createCreateAttributeTO();
        SimpleNameTO attrNameTO = TypesMeta.FACTORY.createSimpleNameTO();
        attrNameTO.setDisplayText(attrName);
        createAttributeTO.setName(attrNameTO);
        createAttributeTO.setContainerElementId(IdUtil.asXML(classId));
        createAttributeTO.setPyType(pyt);

        XmAttributePO attrPO = attributeCreator.createPO(createAttributeTO);
        return attrPO;
    }

    /**
     * align the element to the workset before making any changes
     * 
     * @param po the element
     */
    protected void prepareModify(IElementVersionPO po) {
        // Call this on an existing PO before changing any of its fields, so that the PO is aligned
        // to the workset first.
        PreparePOModification.prepare(asl.getSessionId(), po);
    }

    /**
     * add a domainID domainID combination to the cache
     * 
     * @param domainId the ID of a Model Domain Package
     */
    protected void addDomainIdToCache(Long domainId) {
        // The domain ID is stored as both key and value, so looking up a domain package's own ID
        // yields that same domain, e.g. 42 maps to 42.
        element2DomainId.put(domainId, domainId);
    }

    /**
     * @return the current name fetcher
     */
    protected NameFetcher getNameFetcher() {
        // Returns the fetcher passed to the constructor; no new instance is created.
        return nameFetcher;
    }

    /**
     * @return a full name fetcher for the given PO
     * @param velem the element PO to fetch name for
     */
    protected IFullNameFetcher getFullNameFetcher(IElementVersionPO velem) {
        // A new fetcher is created on every call, tied to the given PO and the session's model
        // API.
        return new FullNameModelAPIFetcher(asl.getModelApi(), velem);
    }

    /**
     * create a stereotype assignment and add it to the given assignments.
     * 
     * @param stereoId the ID of the stereotype element
     * @param assign      the tag assignments to add the stereotype assignment to
     * @return the stereotype assignment
     */
    protected TagStereotypeAssignmentSO createStereotypeAssignment(long stereoId, TagAssignmentsSO assign) {
        // The new stereotype assignment is appended to the given assignments' list before it is
        // returned. Call this first, then add tag values to the returned object with
        // createTagValue.
        TagStereotypeAssignmentSO stereoSO = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
        stereoSO.setStereoId(IdUtil.asXML(stereoId));
        assign.getAssignedStereotypes().add(stereoSO);
        return stereoSO;
    }

    /**
     * create a Tag-assignment with value in a certain stereotype assignment
     * 
     * @param tagdefId       the ID of the tag definition
     * @param value          the tag value (has to match the tag definition)
     * @param stereoSO the stereotype that contains the tag value
     * @return the tag assignment with value
     */
    protected TagValueSO createTagValue(long tagdefId, String value, TagStereotypeAssignmentSO stereoSO) {
        // The tag value is appended to the stereotype assignment's list, so it becomes part of
        // whatever TagAssignmentsSO holds that stereotype. The value string is stored as given.
        TagValueSO tvalueSO = TagMeta.FACTORY.createTagValueSO();
        tvalueSO.setTagDefId(IdUtil.asXML(tagdefId));
        tvalueSO.setValue(value);
        stereoSO.getTagValues().add(tvalueSO);
        return tvalueSO;
    }

    /**
     * @return the ID for a given well-known UUID constant
     */
    protected Long getIdForUUIDConst(String uuid) {
        // Each call performs a separate model API lookup; nothing is cached here.
        return asl.getModelApi().findElementIdByWellKnownUUID(uuid);
    }

    /**
     * @param uuids the array of all UUID constants
     * @return a map with resolved UUID constants as keys and valid IDs as values
     */
    protected Map<String, Long> getIdsForUUIDConsts(String... uuids) {
        // Each UUID becomes a key mapped to its looked-up ID. A UUID passed twice ends up as a
        // single entry, and an empty argument list gives an empty map. For example ("a", "b", "a")
        // yields two keys.
        Map<String, Long> res = new HashMap<String, Long>();
        for (String uuid : uuids)
            res.put(uuid, getIdForUUIDConst(uuid));
        return res;
    }
}
