/*
 * Holds what class operations and interface operation declarations share: their position among
 * sibling operations, a serialized argument list with its signature, and the default step text and
 * report flag. Each setter passes the previous value to changed under its feature id before
 * assigning. updateSha1 refreshes the argument signature, and subclasses that override it call
 * this version first.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the operations of classes and the operations declared by interfaces: their position,
 * their arguments and their default step text.
 */
@MappedSuperclass
public abstract class XmAbstractOperationPO extends XmElementDetailPO implements IOrderedByOrdinal {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ORDINAL = 5, F_ARGUMENT_LIST_SERIALIZED = 6, F_DEFAULT_STEP_TEXT = 8, F_DEFAULT_DOCUMENT_STEP_IN_REPORT = 9;

	/**
	 * The position among sibling operations, read and written through IOrderedByOrdinal. Being a
	 * primitive, it is 0 on a new object.
	 */
	@Column(name = "ORDINAL", nullable = false)
	private int ordinal;

	@Column(name = "ARGSSER", columnDefinition = "text")
	private String argumentListSerialized;

	/**
	 * Derived from argumentListSerialized by updateSha1; the argument setter leaves it unchanged
	 * until then.
	 */
	@Column(name = "ARGSSHA1", length = 1000)
	private String argumentListSha1;

	@Column(name = "DEFAULTSTEPTEXT", columnDefinition = "text")
	private String defaultStepText;

	/**
	 * A primitive boolean, so it is false until set and is never null in the column.
	 */
	@Column(name = "DEFAULTDOCSTEPINREPORT", nullable = false)
	private boolean defaultDocumentStepInReport;

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public void setOrdinal(final int ordinal) {
		// The getter runs before the assignment, so the change record receives the ordinal being
		// replaced.
		changed(F_ORDINAL, getOrdinal());
		this.ordinal = ordinal;
	}

	public String getArgumentListSerialized() {
		return argumentListSerialized;
	}

	public void setArgumentListSerialized(final String argumentListSerialized) {
		changed(F_ARGUMENT_LIST_SERIALIZED, getArgumentListSerialized());
		this.argumentListSerialized = argumentListSerialized;
	}

	public String getArgumentListSha1() {
		return argumentListSha1;
	}

	/**
	 * Stores the value as given; the next updateSha1 replaces it with the signature of the current
	 * argument text.
	 */
	public void setArgumentListSha1(final String argumentListSha1) {
		this.argumentListSha1 = argumentListSha1;
	}

	public String getDefaultStepText() {
		return defaultStepText;
	}

	public void setDefaultStepText(final String defaultStepText) {
		changed(F_DEFAULT_STEP_TEXT, getDefaultStepText());
		this.defaultStepText = defaultStepText;
	}

	public boolean isDefaultDocumentStepInReport() {
		return defaultDocumentStepInReport;
	}

	public void setDefaultDocumentStepInReport(final boolean defaultDocumentStepInReport) {
		// The previous flag is read first, like the other setters, so the change record gets the
		// value being replaced.
		changed(F_DEFAULT_DOCUMENT_STEP_IN_REPORT, isDefaultDocumentStepInReport());
		this.defaultDocumentStepInReport = defaultDocumentStepInReport;
	}

	@Override
	protected void updateSha1() {
		// Covers only the argument list; step text, ordinal and flag are not part of any signature
		// here.
		argumentListSha1 = signatureOf(argumentListSerialized);
	}
}
