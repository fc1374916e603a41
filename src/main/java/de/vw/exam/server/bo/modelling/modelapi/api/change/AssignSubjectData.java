/*
 * Pairs a subject id with a set of rights; the constructor copies the caller's set, so later
 * changes to it do not reach the instance.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.EnumSet;
import java.util.Set;

/**
 * The data rights a subject (user or group) gets on a new model domain.
 */
public class AssignSubjectData {

	private final Integer subjectId;
	private final EnumSet<AuthRight> rights;

	/**
	 * @param subjectId id of the user or group
	 * @param rights the rights assigned
	 */
	public AssignSubjectData(Integer subjectId, EnumSet<AuthRight> rights) {
		this.subjectId = subjectId;
		// An empty EnumSet copies fine, but a null one throws NullPointerException.
		this.rights = EnumSet.copyOf(rights);
	}

	public Integer getSubjectId() {
		return subjectId;
	}

	public Set<AuthRight> getRights() {
		// Returns the internal copy itself, so changes through it alter this instance.
		return rights;
	}
}
