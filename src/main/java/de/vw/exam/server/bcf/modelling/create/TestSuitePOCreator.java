/*
 * Creates the persisted form of a new test suite together with its default test groups and
 * relations. fillPO turns the request's metadata items into key/value entries of the suite's
 * metadata structure. createAdditionalPOs builds one test group PO per requested group type, named
 * after the type and contained in the new suite, using a TestGroupPOCreator bound to this
 * creator's session and model API. addRelations adds inheritance relations to base suites and
 * default-system-config relations after the inherited ones.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.tu.TuMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.TestGroupTypeUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateTestGroupTO;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.List;

public class TestSuitePOCreator extends
        AbstractPOCreator<XmTestSuitePO, CreateTestSuiteTO> {


    protected TestSuitePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_SUITE);
    }

    @Override
    public TestSuitePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
        return new TestSuitePOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestSuitePO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestSuitePO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestSuitePO po,
            CreateTestSuiteTO createElement) {
        final TUMetaDataSO so = EmptySOFactory.getEmptyTUMetaDataSO();
        final List<TSMetaDataItemTO> metadatas = createElement.getMetadata();
        // Items keep the request's order, and duplicate keys are copied as separate entries
        // because nothing here checks them. An empty list stores an empty metadata structure.
        for (final TSMetaDataItemTO metadata : metadatas) {
            final TUMetaDataEntrySO metaDataEntry = TuMeta.FACTORY
                    .createTUMetaDataEntrySO();
            metaDataEntry.setKey(metadata.getKey());
            metaDataEntry.setValue(metadata.getValue());
            so.getMeta().add(metaDataEntry);
        }

        SOGetterSetter.setMetaDataSO(fullName, po, so);
    }

    @Override
    protected List<IElementVersionPO> createAdditionalPOs(Long id,
            CreateTestSuiteTO createElement) {
        // The given id, in XML form, becomes the container element id of every group built below.
        final String parentId = IdUtil.asXML(id);
        final List<IElementVersionPO> additionalPOs = new ArrayList<IElementVersionPO>();
        // One group creator is reused for all the groups and shares this creator's session and
        // model API.
        final TestGroupPOCreator creator = new TestGroupPOCreator(sessionId(),
                modelAPI());
        {
            final List<TestGroupType> createTestGroups = createElement
                    .getCreateTestGroups();
            // For types [A, B], two groups are built, each named by TestGroupTypeUtil.getName for
            // its type; an empty type list returns an empty list.
            for (final TestGroupType type : createTestGroups) {
                final CreateTestGroupTO testGroup = CreateMeta.FACTORY
                        .createCreateTestGroupTO();
                testGroup.setContainerElementId(parentId);
                final SimpleNameTO name = TypesMeta.FACTORY
                        .createSimpleNameTO();
                name.setDisplayText(TestGroupTypeUtil.getName(type));
                testGroup.setName(name);
                // Each group is built by createAdditionalPO with this creator's element2DomainId,
                // passed on unchanged, and is added in the order of the requested types.
                final XmTestGroupPO po = creator.createAdditionalPO(testGroup,
                        element2DomainId);
                additionalPOs.add(po);
            }
        }
        return additionalPOs;
    }

    @Override
    public void addRelations(List<XmElementRelationPO> relations,
            XmTestSuitePO po, CreateTestSuiteTO createElementTO) {
        super.addRelations(relations, po, createElementTO);

        // Each base suite id yields one TEST_SUITE_INHERITANCE relation from the new suite, and
        // these come after the inherited relations.
        for (final String baseId : createElementTO.getBaseTestSuiteIds()) {
            final XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.TEST_SUITE_INHERITANCE, baseId);
            relations.add(rel);
        }

        // System config relations are appended last; for ids [c1, c2], two
        // TEST_SUITE_DEFAULT_SYSTEM_CONFIG relations follow the inheritance ones.
        for (final String sysConfigId : createElementTO.getSystemConfigIds()) {
            final XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG, sysConfigId);
            relations.add(rel);
        }
    }
}
