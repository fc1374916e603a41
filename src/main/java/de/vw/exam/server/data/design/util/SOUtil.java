/*
 * Finds, creates and removes entries in the stereotype and tag-value lists of a TagAssignmentsSO.
 * Each lookup is a linear scan that matches on string XML ids, so it costs one pass over the list.
 * The lookups with a create flag append a new factory-built entry at the end of the live list when
 * nothing matches, and the plain lookups delegate to them with create false. The id readers turn
 * each stored string id into a Long with IdUtil.asPO and keep the list order.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and changes the stereotype assignments of an element (TagAssignmentsSO): the assigned
 * stereotypes and the values of their tag definitions. Stereotypes and tag definitions are given
 * by their XML ids.
 */
public final class SOUtil {

	private SOUtil() {
		// utility
	}

	/** @return the assignment of the stereotype, null when it is not assigned */
	public static TagStereotypeAssignmentSO getAssign(final TagAssignmentsSO assignments, final String stereoId) {
		return getAssign(assignments, stereoId, false);
	}

	/**
	 * @param create whether to assign the stereotype when it is not assigned yet
	 * @return the assignment of the stereotype, null when it is not assigned and not created
	 */
	public static TagStereotypeAssignmentSO getAssign(final TagAssignmentsSO assignments, final String stereoId,
			final boolean create) {
		// The scan returns the first match. stereoId must not be null because equals is called on
		// it; an assignment with a null id simply never matches.
		for (TagStereotypeAssignmentSO assignment : assignments.getAssignedStereotypes()) {
			if (stereoId.equals(assignment.getStereoId())) {
				return assignment;
			}
		}
		if (!create) {
			return null;
		}
		// The new assignment is appended to the list returned by getAssignedStereotypes, so that
		// list must be the live, modifiable one. A second call with the same id then finds this
		// entry instead of creating another.
		TagStereotypeAssignmentSO assignment = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
		assignment.setStereoId(stereoId);
		assignments.getAssignedStereotypes().add(assignment);
		return assignment;
	}

	/** @return the removed assignment of the stereotype, null when it was not assigned */
	public static TagStereotypeAssignmentSO removeAssignedStereotype(final TagAssignmentsSO assignments,
			final String stereoId) {
		TagStereotypeAssignmentSO removed = null;
		// Removal goes through the iterator so the list can shrink during the scan. Every entry
		// with the id is removed, and when there are several, the last one removed is returned.
		for (Iterator<TagStereotypeAssignmentSO> it = assignments.getAssignedStereotypes().iterator(); it.hasNext();) {
			TagStereotypeAssignmentSO assignment = it.next();
			if (stereoId.equals(assignment.getStereoId())) {
				it.remove();
				removed = assignment;
			}
		}
		return removed;
	}

	/** @return the ids of the assigned stereotypes, in the order of the assignments */
	public static Set<Long> getAssignedStereotypeIds(final TagAssignmentsSO assignments) {
		// A LinkedHashSet keeps the assignment order and drops repeated ids, so two assignments of
		// one stereotype yield a single entry.
		Set<Long> result = new LinkedHashSet<>();
		for (TagStereotypeAssignmentSO assignment : assignments.getAssignedStereotypes()) {
			result.add(IdUtil.asPO(assignment.getStereoId()));
		}
		return result;
	}

	/** @return the ids of the tag definitions the assignment has values for, in their order */
	public static List<Long> getTagDefinitionIds(final TagStereotypeAssignmentSO assignment) {
		List<Long> result = new ArrayList<>(assignment.getTagValues().size());
		for (TagValueSO value : assignment.getTagValues()) {
			result.add(IdUtil.asPO(value.getTagDefId()));
		}
		return result;
	}

	/** @return the value of the tag definition in any of the assignments, null when there is none */
	public static TagValueSO getTagValue(final TagAssignmentsSO assignments, final String tagDefId) {
		// Assignments are searched in list order, and the first one holding a value for the tag
		// definition wins.
		for (TagStereotypeAssignmentSO assignment : assignments.getAssignedStereotypes()) {
			TagValueSO value = getTagValue(assignment, tagDefId, false);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** @return the value of the tag definition in the assignment, null when there is none */
	public static TagValueSO getTagValue(final TagStereotypeAssignmentSO assignment, final String tagDefId) {
		return getTagValue(assignment, tagDefId, false);
	}

	/**
	 * @param create whether to add a value when the assignment has none for the tag definition
	 * @return the value of the tag definition in the assignment, null when there is none and none
	 *         is created
	 */
	public static TagValueSO getTagValue(final TagStereotypeAssignmentSO assignment, final String tagDefId,
			final boolean create) {
		for (TagValueSO value : assignment.getTagValues()) {
			if (tagDefId.equals(value.getTagDefId())) {
				return value;
			}
		}
		if (!create) {
			return null;
		}
		TagValueSO value = TagMeta.FACTORY.createTagValueSO();
		value.setTagDefId(tagDefId);
		assignment.getTagValues().add(value);
		return value;
	}
}
