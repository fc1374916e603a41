/*
 * Checks PMInstanceSOContentComparator, which orders lists of parameter instances by content:
 * class id, then parameter ids and values in stored order. The compare helper also asserts the
 * reverse comparison on every call, so each case is checked both ways. Equal content gives 0 even
 * across EMF copies. Any difference in a value, in null versus empty string, in value order or in
 * class id gives a non-zero result. A shorter value list or a shorter instance list sorts first.
 */
package de.vw.exam.server.data.design.so.pm.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.so.pm.PmMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/**
 * A parameter set is written only when its instances differ by content from the stored ones.
 */
class PMInstanceSOContentComparatorTest {

	/**
	 * Builds an instance from a class id and alternating parameter id and value arguments, so the
	 * vararg length must be even.
	 */
	private static PMInstanceSO instance(String clazz, String... paramAndValue) {
		PMInstanceSO instance = PmMeta.FACTORY.createPMInstanceSO();
		instance.setClazzId(clazz);
		for (int i = 0; i < paramAndValue.length; i += 2) {
			PMValueSO value = PmMeta.FACTORY.createPMValueSO();
			value.setParamId(paramAndValue[i]);
			value.setValue(paramAndValue[i + 1]);
			instance.getValues().add(value);
		}
		return instance;
	}

	private static int compare(List<PMInstanceSO> a, List<PMInstanceSO> b) {
		int result = PMInstanceSOContentComparator.INSTANCE.compare(a, b);
		// Swapping the arguments must flip the sign of the result.
		assertEquals(Integer.signum(result), -Integer.signum(PMInstanceSOContentComparator.INSTANCE.compare(b, a)));
		return result;
	}

	@Test
	void instancesCompareByContent() {
		PMInstanceSO a = instance("I1", "I2", "5", "I3", null);
		assertEquals(0, compare(Arrays.asList(a, instance("I4")), Arrays.asList(EcoreUtil.copy(a), instance("I4"))));
		assertTrue(compare(Arrays.asList(a), Arrays.asList(instance("I1", "I2", "6", "I3", null))) != 0);
		// null and the empty string count as different values.
		assertTrue(compare(Arrays.asList(a), Arrays.asList(instance("I1", "I2", "5", "I3", ""))) != 0);
		// The same pairs in another order differ, so values are compared by position, not matched
		// up by parameter id.
		assertTrue(compare(Arrays.asList(a), Arrays.asList(instance("I1", "I3", null, "I2", "5"))) != 0);
		assertTrue(compare(Arrays.asList(a), Arrays.asList(instance("I9", "I2", "5", "I3", null))) != 0);
		// The instance with more values compares greater.
		assertTrue(compare(Arrays.asList(a), Arrays.asList(instance("I1", "I2", "5"))) > 0);
		// A list that is a prefix of the other sorts first.
		assertTrue(compare(Arrays.asList(a), Arrays.asList(a, instance("I4"))) < 0);
		assertEquals(0, compare(Collections.emptyList(), Collections.emptyList()));
	}
}
