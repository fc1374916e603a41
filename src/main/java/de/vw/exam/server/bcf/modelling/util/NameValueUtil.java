/*
 * Converts name/value pairs between the serialized form (NameValueSO) and the transfer form
 * (NameValueTO). Each single conversion creates a new object from the target side's factory and
 * copies only the name and value. The list overloads convert element by element into a new
 * ArrayList, keeping order, so an empty input list gives an empty result.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.data.design.so.NameValueSO;
import de.vw.exam.server.data.design.so.SerializedDataMeta;
import de.vw.exam.shared.ws1.types.NameValueTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.List;

public class NameValueUtil {

	/** No instances! */
	private NameValueUtil() {
		// Intentionally left blank.
	}

	public static List<NameValueTO> convert2TO(List<NameValueSO> sos) {
		List<NameValueTO> result = new ArrayList<>();
		for (NameValueSO so : sos) {
			result.add(convert2TO(so));
		}
		return result;
	}

	public static NameValueTO convert2TO(NameValueSO so) {
		NameValueTO to = TypesMeta.FACTORY.createNameValueTO();

		to.setName(so.getName());
		to.setValue(so.getValue());

		return to;
	}

	public static List<NameValueSO> convert2SO(List<NameValueTO> tos) {
		List<NameValueSO> result = new ArrayList<>();
		for (NameValueTO to : tos) {
			result.add(convert2SO(to));
		}
		return result;
	}

	public static NameValueSO convert2SO(NameValueTO to) {
		NameValueSO so = SerializedDataMeta.FACTORY.createNameValueSO();

		so.setName(to.getName());
		so.setValue(to.getValue());

		return so;
	}

}
