/*
 * Immutable result of SysConfigInheritance.calculateAssignments for one interface. Its three
 * values are independent: an interface may have its own assignment and an inherited or conflicted
 * one at the same time. A conflict leaves the inherited value null, so only isParentConflicted
 * tells "nothing inherited" from "bases disagree".
 */
package de.vw.exam.shared.common.algorithms;

/**
 * How one interface is assigned in a system configuration: by the configuration itself, and by
 * what it inherits from its bases.
 */
public final class SysConfigConflicted {

	private final String assignedValue;

	private final String parentNonConflictedValue;

	private final boolean parentConflicted;

	/**
	 * @param assignedValue the implementation assigned by the configuration itself, or null
	 * @param parentNonConflictedValue the implementation inherited from the bases, or null if
	 *            none is inherited or the bases disagree
	 * @param parentConflicted true if the bases inherit different implementations
	 */
	public SysConfigConflicted(String assignedValue, String parentNonConflictedValue, boolean parentConflicted) {
		this.assignedValue = assignedValue;
		this.parentNonConflictedValue = parentNonConflictedValue;
		this.parentConflicted = parentConflicted;
	}

	/**
	 * @return the implementation assigned by the configuration itself, or null
	 */
	public String getAssignedValue() {
		return assignedValue;
	}

	/**
	 * @return the implementation inherited from the bases; null if none is inherited or the bases
	 *         disagree
	 */
	public String getParentNonConflictedValue() {
		return parentNonConflictedValue;
	}

	/**
	 * @return true if the bases inherit different implementations for the interface
	 */
	public boolean isParentConflicted() {
		return parentConflicted;
	}

	@Override
	public String toString() {
		// Null values print as "null"; e.g. an own X with conflicting bases prints "assigned=X,
		// inherited=null (conflicted)".
		return "assigned=" + assignedValue + ", inherited=" + parentNonConflictedValue
				+ (parentConflicted ? " (conflicted)" : "");
	}
}
