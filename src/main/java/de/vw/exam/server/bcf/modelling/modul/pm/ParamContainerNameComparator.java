/*
 * Orders parameter container transfer objects by name text, and falls back to comparing their ids
 * converted by IdUtil.asPO when the names are equal.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;

import java.util.Comparator;

public class ParamContainerNameComparator implements Comparator<PTParameterContainerTO> {

	/**
	 * The comparator holds no state, so one shared instance can serve every sort.
	 */
	public final static ParamContainerNameComparator INSTANCE = new ParamContainerNameComparator();

	@Override
	public int compare(PTParameterContainerTO o1, PTParameterContainerTO o2) {
		String name1 = o1.getNameText();
		String name2 = o2.getNameText();
		int result = name1.compareTo(name2);
		if (result == 0) {
			result = IdUtil.asPO(o1.getId()).compareTo(IdUtil.asPO(o2.getId()));
		}
		return result;
	}

}
