/*
 * Immutable documentation of an operation in three parts: a description, further details and
 * examples, each set once through the constructor.
 */
package de.vw.exam.shared.common.someip.exammodel;

/**
 * The documentation of an operation as shown in the interface declaration.
 */
public class OpDeclarationProto {

	private final String description;

	/**
	 * Callers are expected to pass an empty string rather than null for parts they do not have.
	 */
	private final String descriptionDetails;

	private final String descriptionExamples;

	/**
	 * @param description
	 *            what the operation does, never null
	 * @param descriptionDetails
	 *            further details, never null
	 * @param descriptionExamples
	 *            example calls, never null
	 */
	public OpDeclarationProto(String description, String descriptionDetails, String descriptionExamples) {
		this.description = description;
		this.descriptionDetails = descriptionDetails;
		this.descriptionExamples = descriptionExamples;
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionDetails() {
		return descriptionDetails;
	}

	public String getDescriptionExamples() {
		return descriptionExamples;
	}
}
