/*
 * Checks that ChangedFeatures turns a bit set of changed feature ids into comma-separated feature
 * names of an element kind's detail class. The loop over all element kinds collects each detail
 * class's static F_ constants, walking up the class hierarchy. It asserts that no two constants
 * share an id, and that setting every id yields one name per id.
 */
package de.vw.exam.server.data.design.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The changed detail features a change log entry names for the generator: the detail classes'
 * feature constants, inherited ones included, each id naming one feature.
 */
class ChangedFeaturesTest {

	@Test
	void changedFeaturesAreNamedByTheirConstants() throws Exception {
		// F_LOCKV2 of the base detail class and the unknown id 99 produce no name; only the two
		// operation features are named.
		assertEquals("argumentListSerialized,implementationSerialized", ChangedFeatures.getRelevantDetailFeatures(
				ElementKind.OPERATION_IMPLEMENTATION, bits(XmElementDetailPO.F_LOCKV2,
						XmOperationPO.F_ARGUMENT_LIST_SERIALIZED, XmOperationPO.F_IMPLEMENTATION_SERIALIZED, 99)));
		assertEquals("implementationSerialized,duration,testCaseId,variantsSerialized", ChangedFeatures
				.getRelevantDetailFeatures(ElementKind.TEST_CASE, bits(XmTestCasePO.F_IMPLEMENTATION_SERIALIZED,
						XmTestCasePO.F_DURATION, XmTestCasePO.F_TEST_CASE_ID, XmTestCasePO.F_VARIANTS_SERIALIZED)));
		// For CLASSIFICATION_VALUE, id 5 names no feature, so the result is empty.
		assertEquals("", ChangedFeatures.getRelevantDetailFeatures(ElementKind.CLASSIFICATION_VALUE, bits(5)));

		// no two features of a detail share an id
		for (ElementKind kind : ElementKind.values()) {
			if (!MapElementKindToPODao.hasDetail(kind)) {
				continue;
			}
			Map<Integer, String> ids = new HashMap<>();
			// Walks from the kind's detail class up to, but not including, XmElementDetailPO, so
			// base class constants such as F_LOCKV2 are not checked.
			for (Class<?> c = MapElementKindToPODao.getPOClass(kind); c != XmElementDetailPO.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().startsWith("F_") && Modifier.isStatic(f.getModifiers())) {
						// Map.put returns the name already stored under this id, so a non-null
						// result means two constants clash.
						String earlier = ids.put(Integer.valueOf(f.getInt(null)), f.getName());
						assertEquals(null, earlier, kind + ": " + f.getName() + " has the id of " + earlier);
					}
				}
			}
			BitSet all = new BitSet();
			ids.keySet().forEach(all::set);
			String names = ChangedFeatures.getRelevantDetailFeatures(kind, all);
			// An empty result counts as zero names, because splitting empty text would give one
			// element.
			assertEquals(ids.size(), names.isEmpty() ? 0 : names.split(",").length, kind.getName());
		}
	}

	/**
	 * Builds a bit set with the given ids set; repeated ids collapse into one bit.
	 */
	private static BitSet bits(final int... ids) {
		BitSet result = new BitSet();
		for (int id : ids) {
			result.set(id);
		}
		return result;
	}
}
