/*
 * Stores a system configuration's serialized assignments of implementations to interfaces and a
 * signature of that text. The setter records the previous text under F_ASSIGNMENTS_SERIALIZED, and
 * the signature changes only through updateSha1 or setAssignmentsSha1.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A system configuration (XMELMTSYSCONFIG): which implementation is assigned to which interface.
 */
@Entity
@Table(name = "XMELMTSYSCONFIG")
public class XmSystemConfigurationPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ASSIGNMENTS_SERIALIZED = 5;

	@Column(name = "ASSIGNMENTSSER", columnDefinition = "text")
	private String assignmentsSerialized;

	@Column(name = "ASSIGNMENTSSHA1", length = 1000)
	private String assignmentsSha1;

	public String getAssignmentsSerialized() {
		return assignmentsSerialized;
	}

	public void setAssignmentsSerialized(final String assignmentsSerialized) {
		// Reads the old assignments before the assignment, so the change record holds the replaced
		// text.
		changed(F_ASSIGNMENTS_SERIALIZED, getAssignmentsSerialized());
		this.assignmentsSerialized = assignmentsSerialized;
	}

	public void setAssignmentsSha1(final String assignmentsSha1) {
		// No check against the text is made; updateSha1 replaces whatever is stored here.
		this.assignmentsSha1 = assignmentsSha1;
	}

	@Override
	protected void updateSha1() {
		// Only the assignment signature is recomputed; the base class's updateSha1 is not called.
		assignmentsSha1 = signatureOf(assignmentsSerialized);
	}
}
