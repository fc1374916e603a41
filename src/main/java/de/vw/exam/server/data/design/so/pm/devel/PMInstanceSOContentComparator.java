/*
 * Orders lists of parameter instances lexicographically. The list compare walks the shared prefix
 * and hands each pair to the instance compare, which checks class ids first and then walks the
 * values in the same way. A difference in length decides only when every shared position is equal.
 */
package de.vw.exam.server.data.design.so.pm.devel;

import java.util.Comparator;
import java.util.List;

import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;

/**
 * Compares the instance lists of two parameter sets by content: element by element the class
 * id, then the values (parameter id and value, in their order); a shorter list comes first when
 * it is a prefix of the other. 0 means the lists hold the same content.
 */
public final class PMInstanceSOContentComparator implements Comparator<List<PMInstanceSO>> {

	/** the one instance */
	public static final PMInstanceSOContentComparator INSTANCE = new PMInstanceSOContentComparator();

	/**
	 * Null ids or values sort before any string instead of throwing.
	 */
	private static final Comparator<String> STRINGS = Comparator.nullsFirst(Comparator.naturalOrder());

	private PMInstanceSOContentComparator() {
	}

	@Override
	public int compare(List<PMInstanceSO> instances1, List<PMInstanceSO> instances2) {
		int size = Math.min(instances1.size(), instances2.size());
		for (int i = 0; i < size; i++) {
			int result = compare(instances1.get(i), instances2.get(i));
			if (result != 0) {
				return result;
			}
		}
		// For example, lists of sizes 2 and 3 whose first two instances are equal give a negative
		// result.
		return Integer.compare(instances1.size(), instances2.size());
	}

	private static int compare(PMInstanceSO instance1, PMInstanceSO instance2) {
		int result = STRINGS.compare(instance1.getClazzId(), instance2.getClazzId());
		if (result != 0) {
			return result;
		}
		List<PMValueSO> values1 = instance1.getValues();
		List<PMValueSO> values2 = instance2.getValues();
		int size = Math.min(values1.size(), values2.size());
		for (int i = 0; i < size; i++) {
			PMValueSO value1 = values1.get(i);
			PMValueSO value2 = values2.get(i);
			result = STRINGS.compare(value1.getParamId(), value2.getParamId());
			// A value's text is compared only when the parameter ids agree, so the parameter id
			// outranks the value.
			if (result == 0) {
				result = STRINGS.compare(value1.getValue(), value2.getValue());
			}
			if (result != 0) {
				return result;
			}
		}
		return Integer.compare(values1.size(), values2.size());
	}
}
