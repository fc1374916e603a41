/*
 * Adds to main flows ten text attributes, each with its own feature id from 11 to 20. Every setter
 * follows one rule: it hands the previous value to changed under its id and only then assigns, so
 * whatever consumes changed sees the old value. None of these texts has a signature or takes part
 * in updateSha1.
 */
package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the test cases (legacy or not): the attributes synchronized with a test specification tool.
 */
@MappedSuperclass
public abstract class XmAbstractTestCasePO extends XmAbstractMainFlowPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_SYNC_ID = 11, F_EXTERNAL_BASELINE_ID = 12, F_TEST_CASE_ID = 13, F_TEST_CASE_STATE = 14, F_SHADOW_TEST_CASE_STATE = 15, F_TEST_CASE_STATE_COMMENT = 16, F_FUNCTIONAL_REQUIREMENT = 17, F_IMPLEMENTATION_PRIORITY = 18, F_RISK_EVALUATION = 19, F_VERSION = 20;

	/**
	 * Short attributes are limited to 1000 characters, while the state comment and the functional
	 * requirement use unbounded text columns.
	 */
	@Column(name = "SYNCID", length = 1000)
	private String syncId;

	@Column(name = "EXTERNALBASELINEID", length = 1000)
	private String externalBaselineId;

	@Column(name = "TESTCASEID", length = 1000)
	private String testCaseId;

	@Column(name = "TESTCASESTATE", length = 1000)
	private String testCaseState;

	@Column(name = "SHADOWTESTCASESTATE", length = 1000)
	private String shadowTestCaseState;

	@Column(name = "TESTCASESTATECOMMENT", columnDefinition = "text")
	private String testCaseStateComment;

	@Column(name = "FUNCTIONALREQUIREMENT", columnDefinition = "text")
	private String functionalRequirement;

	@Column(name = "IMPLEMENTATIONPRIORITY", length = 1000)
	private String implementationPriority;

	@Column(name = "RISKEVALUATION", length = 1000)
	private String riskEvaluation;

	@Column(name = "THEVERSION", length = 1000)
	private String version;

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(final String syncId) {
		// Every setter below repeats this pattern. Each id constant must match its attribute,
		// because a wrong id would record the change under another feature.
		changed(F_SYNC_ID, getSyncId());
		this.syncId = syncId;
	}

	public String getExternalBaselineId() {
		return externalBaselineId;
	}

	public void setExternalBaselineId(final String externalBaselineId) {
		changed(F_EXTERNAL_BASELINE_ID, getExternalBaselineId());
		this.externalBaselineId = externalBaselineId;
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(final String testCaseId) {
		changed(F_TEST_CASE_ID, getTestCaseId());
		this.testCaseId = testCaseId;
	}

	public String getTestCaseState() {
		return testCaseState;
	}

	public void setTestCaseState(final String testCaseState) {
		// The state and its shadow are separate columns with separate ids, 14 and 15, so setting
		// one never touches the other.
		changed(F_TEST_CASE_STATE, getTestCaseState());
		this.testCaseState = testCaseState;
	}

	public String getShadowTestCaseState() {
		return shadowTestCaseState;
	}

	public void setShadowTestCaseState(final String shadowTestCaseState) {
		changed(F_SHADOW_TEST_CASE_STATE, getShadowTestCaseState());
		this.shadowTestCaseState = shadowTestCaseState;
	}

	public String getTestCaseStateComment() {
		return testCaseStateComment;
	}

	public void setTestCaseStateComment(final String testCaseStateComment) {
		changed(F_TEST_CASE_STATE_COMMENT, getTestCaseStateComment());
		// Records the comment under id 16; its column is an unbounded text column.
		this.testCaseStateComment = testCaseStateComment;
	}

	public String getFunctionalRequirement() {
		return functionalRequirement;
	}

	public void setFunctionalRequirement(final String functionalRequirement) {
		changed(F_FUNCTIONAL_REQUIREMENT, getFunctionalRequirement());
		this.functionalRequirement = functionalRequirement;
	}

	public String getImplementationPriority() {
		return implementationPriority;
	}

	public void setImplementationPriority(final String implementationPriority) {
		changed(F_IMPLEMENTATION_PRIORITY, getImplementationPriority());
		this.implementationPriority = implementationPriority;
	}

	public String getRiskEvaluation() {
		return riskEvaluation;
	}

	public void setRiskEvaluation(final String riskEvaluation) {
		changed(F_RISK_EVALUATION, getRiskEvaluation());
		this.riskEvaluation = riskEvaluation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		// Feature 20 is the highest id in this chain, so a new attribute in a subclass needs an id
		// above it.
		changed(F_VERSION, getVersion());
		this.version = version;
	}
}
