/*
 * Base of the flows: the serialized implementation with its signature, a default step text and a
 * default report flag. Each setter passes the previous value to changed under its feature id
 * before overwriting it; the signature setter records nothing. updateSha1 derives
 * implementationSha1 from implementationSerialized, and a subclass with more serialized columns
 * calls it through super. Each subclass states how it is implemented through getImplementedAs.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the flows (test activities, test sequences, admin cases and test cases): the implementation (a diagram) and the default step text.
 */
@MappedSuperclass
public abstract class XmAbstractFlowPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_IMPLEMENTATION_SERIALIZED = 5, F_DEFAULT_STEP_TEXT = 7, F_DEFAULT_DOCUMENT_STEP_IN_REPORT = 8;

	@Column(name = "IMPLSER", columnDefinition = "text")
	private String implementationSerialized;

	@Column(name = "IMPLSHA1", length = 1000)
	private String implementationSha1;

	@Column(name = "DEFAULTSTEPTEXT", columnDefinition = "text")
	private String defaultStepText;

	/**
	 * A non-null column, so the flag is false until it is set.
	 */
	@Column(name = "DEFAULTDOCSTEPINREPORT", nullable = false)
	private boolean defaultDocumentStepInReport;

	public String getImplementationSerialized() {
		return implementationSerialized;
	}

	public void setImplementationSerialized(final String implementationSerialized) {
		// The order matters: calling the getter after the assignment would record the new value
		// instead of the old one.
		changed(F_IMPLEMENTATION_SERIALIZED, getImplementationSerialized());
		this.implementationSerialized = implementationSerialized;
	}

	public String getImplementationSha1() {
		return implementationSha1;
	}

	public void setImplementationSha1(final String implementationSha1) {
		this.implementationSha1 = implementationSha1;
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
		// The old boolean is boxed when it is passed to changed.
		changed(F_DEFAULT_DOCUMENT_STEP_IN_REPORT, isDefaultDocumentStepInReport());
		this.defaultDocumentStepInReport = defaultDocumentStepInReport;
	}

	@Override
	protected void updateSha1() {
		// Only the implementation text gets a signature; the default step text has none.
		implementationSha1 = signatureOf(implementationSerialized);
	}

	/** @return how this flow is implemented */
	public abstract XmImplementedAsKind getImplementedAs();
}
