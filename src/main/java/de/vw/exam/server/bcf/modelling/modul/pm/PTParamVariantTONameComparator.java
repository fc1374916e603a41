/*
 * Orders parameter variants by the natural String order of their names, so the sort is
 * case-sensitive and capital letters come before lowercase ones; INSTANCE serves as the shared
 * comparator.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;

import java.util.Comparator;

/**
 * Compares parameter variants by their names.
 */
public class PTParamVariantTONameComparator implements Comparator<PTParameterVariantTO> {

	/**
	 * Singleton
	 */
	public static final PTParamVariantTONameComparator INSTANCE = new PTParamVariantTONameComparator();

	@Override
	public int compare(PTParameterVariantTO pv1, PTParameterVariantTO pv2) {
		// For example "Beta" sorts before "alpha" because 'B' is 66 and 'a' is 97. A null variant
		// or a null name on either side throws NullPointerException.
		return pv1.getName().compareTo(pv2.getName());
	}

}
