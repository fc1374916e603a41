/*
 * Computes the metadata key/value list for one or more test suites, with default values inherited
 * from their ancestor suites. assemble chooses the root ids and has loadParents walk
 * TEST_SUITE_INHERITANCE relations level by level, loading every suite it reaches. It then merges
 * each visible suite's metadata entries level by level through assembleMetaDataItem and returns
 * the items sorted by key. Root entries become values, and ancestor entries become default values,
 * where the nearest level that has a key wins.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestSuiteMetaDataAssembler extends ElementTOAssembler {

	public TestSuiteMetaDataAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<TSMetaDataItemTO> assemble(List<String> testSuiteIds) {
		// Without explicit ids the basic test suite is used; if that id is null as well, the set
		// stays empty and the result is an empty list.
		Set<Long> rootIds = Collections.emptySet();
		if (testSuiteIds != null && !testSuiteIds.isEmpty()) {
			rootIds = IdUtil.xmlAsPOSet0(testSuiteIds);
		} else {
			Long baseTestSuiteId = SpecialElementIdGetter.getBasicTestSuiteId(modelAPI);
			if ( ! IdUtil.isNull(baseTestSuiteId)) {
				rootIds = Collections.singleton(baseTestSuiteId);
			}
		}
		// fails if a root test suite is not visible
		AuthModelHolder.getAuthModel().checkVisible(rootIds);

		List<Set<Long>> parentHierarchy = new ArrayList<Set<Long>>();
		Map<Long, IElement> testSuites = loadParents(rootIds, parentHierarchy);
		AuthModelHolder.getAuthModel().collectVisibilities(testSuites.keySet(), testSuites);

		// fill result map and collect all default values
		Map<String, TSMetaDataItemTO> map = new HashMap<String, TSMetaDataItemTO>();
		for (Set<Long> ids: parentHierarchy) {
			// root.id is the first list entry
			boolean isRoot = ids == rootIds;
			for (Long id: ids) {
				if ( ! AuthModelHolder.getAuthModel().isVisible(id)) {
					continue;
				}

				IElement testSuite = testSuites.get(id);
				XmElementDetailPO testSuitePO = testSuite.getDetail();

				IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, testSuite);
				TUMetaDataSO metaDataSO = SOGetterSetter.getMetaDataSO(fullName, testSuitePO);
				for (TUMetaDataEntrySO meta: metaDataSO.getMeta()) {
					assembleMetaDataItem(map, isRoot, meta);
				}
			}
		}

		// write result list in alphabetical order
		List<TSMetaDataItemTO> result = new ArrayList<TSMetaDataItemTO>(map.values());
		Collections.sort(result, new Comparator<TSMetaDataItemTO>() {

			@Override
			public int compare(TSMetaDataItemTO o1, TSMetaDataItemTO o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		return result;
	}

	private static void assembleMetaDataItem(Map<String, TSMetaDataItemTO> map, boolean isRoot, TUMetaDataEntrySO meta) {
		String key = meta.getKey();
		String value = meta.getValue();
		if (isRoot) {
			// setting root value is easy
			TSMetaDataItemTO metaTO = PropertiesMeta.FACTORY.createTSMetaDataItemTO();
			metaTO.setKey(key);
			metaTO.setValue(value);
			// A later root with the same key replaces the earlier value, so when there are several
			// roots the winner depends on set iteration order.
			map.put(key, metaTO);
		} else {
			// setting default value is more complex
			TSMetaDataItemTO metaTO = map.get(key);
			if (metaTO != null) {
				// Levels are processed nearest first, so once a default is set, a farther ancestor
				// cannot replace it. Example: the root has A=1, its parent has A=2 and B=3, and
				// the grandparent has B=4; the result is A with value 1 and default 2, and B with
				// only default 3.
				if ( ! metaTO.isDefaultValueSet()) {
					metaTO.setDefaultValue(value);
				}
			} else {
				metaTO = PropertiesMeta.FACTORY.createTSMetaDataItemTO();
				metaTO.setKey(key);
				metaTO.setDefaultValue(value);
				map.put(key, metaTO);
			}
			metaTO.setDefaultValueSet(true);
		}
	}

	/**
	 * Fills parentHierarchy with rootIds followed by one set per inheritance step, and returns the
	 * suites for all ids seen. A level holds every target of the previous step's relations,
	 * including ones seen before, but only new ids are expanded further. As a result each suite is
	 * queried once and inheritance cycles end.
	 */
	private Map<Long, IElement> loadParents(Set<Long> rootIds, List<Set<Long>> parentHierarchy) {
		final Set<Long> allIds = new HashSet<Long>(rootIds);
		parentHierarchy.add(rootIds);

		Set<Long> nextIds = new HashSet<Long>(rootIds);
		while ( ! nextIds.isEmpty()) {
			List<XmElementRelationPO> parentRelations = modelAPI.findRelation(nextIds, null, RelationKind.TEST_SUITE_INHERITANCE);
			nextIds.clear();
			Set<Long> parents = new HashSet<Long>();
			parentHierarchy.add(parents);
			for (XmElementRelationPO rel: parentRelations) {
				//memorize the parent testsuite elements in parent list
				Long targetId = IdUtilPO.toAsPO(rel);
				parents.add(targetId);
				// if the parent-testsuite element id is not already in allIds then add it
				if (allIds.add(targetId)) {
					nextIds.add(targetId);
				}
			}
		}

		Map<Long, IElement> testSuites = modelAPI.getElementsById(allIds, ElementKind.TEST_SUITE, true);
		return testSuites;
	}

}
