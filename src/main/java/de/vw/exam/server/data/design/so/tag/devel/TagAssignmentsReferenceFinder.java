package de.vw.exam.server.data.design.so.tag.devel;

import de.vw.exam.server.data.design.so.devel.SOReferenceFinder;

/**
 * Collects the elements that stereotype assignments ({@code TagAssignmentsSO},
 * {@code TagStereotypeAssignmentSO}, {@code TagValueSO}) refer to: the stereotypes, the tag
 * definitions and the elements linked in the tag values.
 */
public class TagAssignmentsReferenceFinder extends SOReferenceFinder {
	// the references are marked in the tag model
}
