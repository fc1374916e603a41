/*
 * Fixes the three test case fields that every synchronization configuration maps. Each carries its
 * name and attribute type in the test specification tool and two visibility flags. get and
 * contains find the constant for a field by a linear scan over values().
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.TSSAttributeType;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;

/**
 * The test case fields every synchronization configuration maps, with the fixed name and type they
 * have in the test specification tool.
 */
public enum MandatoryMappedAttribute {
	/** the test case id */
	TEST_CASE_ID(TestCaseField.TEST_CASE_ID, "TestCaseID", TSSAttributeType.STRING, true, true), //$NON-NLS-1$
	/** the name of the test case */
	NAME(TestCaseField.NAME, "Name", TSSAttributeType.STRING, true, true), //$NON-NLS-1$
	/** the state of the test case */
	TEST_CASE_STATE(TestCaseField.TEST_CASE_STATE, "TestCaseState", TSSAttributeType.ENUM, true, true); //$NON-NLS-1$

	/**
	 * The key that get compares against with ==, so a lookup matches this very object, not an
	 * equal one.
	 */
	private final TestCaseField testCaseField;

	private final String toolName;

	private final TSSAttributeType type;

	/**
	 * All three constants pass true for both flags, so every mandatory attribute is shown in the
	 * model and in the tool.
	 */
	private final boolean examVisible;

	private final boolean toolVisible;

	MandatoryMappedAttribute(TestCaseField testCaseField, String toolName, TSSAttributeType type,
			boolean examVisible, boolean toolVisible) {
		this.testCaseField = testCaseField;
		this.toolName = toolName;
		this.type = type;
		this.examVisible = examVisible;
		this.toolVisible = toolVisible;
	}

	/**
	 * @return the mandatory attribute of the field, null if the field is no mandatory one
	 */
	public static MandatoryMappedAttribute get(TestCaseField field) {
		// Scans the constants in declaration order and returns the first whose field is the same
		// object; a field held by no constant gives null, which contains turns into false.
		for (MandatoryMappedAttribute attribute : values()) {
			if (attribute.testCaseField == field) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * @return whether the field is mapped by every configuration
	 */
	public static boolean contains(TestCaseField field) {
		return get(field) != null;
	}

	/** @return the test case field */
	public TestCaseField getTestCaseField() {
		return testCaseField;
	}

	/** @return the attribute's name in the test specification tool */
	public String getToolName() {
		return toolName;
	}

	/** @return the attribute's type */
	public TSSAttributeType getType() {
		return type;
	}

	/** @return whether the attribute is shown in the model */
	public boolean isExamVisible() {
		return examVisible;
	}

	/** @return whether the attribute is shown in the tool */
	public boolean isToolVisible() {
		return toolVisible;
	}
}
