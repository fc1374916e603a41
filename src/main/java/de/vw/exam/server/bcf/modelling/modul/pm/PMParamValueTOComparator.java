/*
 * Orders parameter value objects by the ordinal of the parameter their parameter id maps to in the
 * given map. Ids missing from the map sort before every mapped one and compare equal to each
 * other. Mapped ones compare with Integer.compare on their ordinals.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;

import java.util.Comparator;
import java.util.Map;

public class PMParamValueTOComparator implements Comparator<PMParameterValueTO> {
	private final Map<String, XmParameterPO> pmParameterTOs;

	public PMParamValueTOComparator(Map<String, XmParameterPO> pmParameterTOs) {
		super();
		this.pmParameterTOs = pmParameterTOs;
	}

	@Override
	public int compare(PMParameterValueTO o1, PMParameterValueTO o2) {
		XmParameterPO p1 = pmParameterTOs.get(o1.getParameterId());
		XmParameterPO p2 = pmParameterTOs.get(o2.getParameterId());
		if( p1 == null && p2 == null ) {
			return 0;
		}
		if( p1 == null ) {
			return -1;
		}
		if( p2 == null ) {
			return 1;
		}
		return Integer.compare(p1.getOrdinal(), p2.getOrdinal());
	}

}
