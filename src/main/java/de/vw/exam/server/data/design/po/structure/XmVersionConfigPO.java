/*
 * Maps a version configuration row onto the shared version-control base class, adding its kind,
 * group, optional test suite, deletability, creation and lock stamps, and serialized properties.
 * The kind is kept as a single character and converted to and from VersionConfigKind on each get
 * and set, so the enum itself is never stored. The id, the name and the other common columns come
 * from XmAbstractVersionControlPO.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A version configuration (XMVERSIONCONFIG): a model configuration or a release configuration.
 * Its lines ({@link XmVersionConfigLinePO}) name one picker per model domain; a session works on
 * the elements these pickers show. Its id is the id of its element row.
 */
@Entity
@Table(name = "XMVERSIONCONFIG")
public class XmVersionConfigPO extends XmAbstractVersionControlPO {

	private static final long serialVersionUID = 1L;

	/** The first character of the {@link VersionConfigKind} literal. */
	@Column(name = "CONFIGKIND", nullable = false, length = 1)
	private char configKind;

	@Column(name = "THEGROUP", length = 1000)
	private String group;

	/** The test suite a release configuration is made for. */
	@Column(name = "TESTSUITEID")
	private Long testSuiteId;

	/**
	 * Starts true, so a new configuration can be deleted unless setDeletable(false) is called.
	 */
	@Column(name = "ISDELETABLE", nullable = false)
	private boolean deletable = true;

	@Column(name = "CREATIONDATE", nullable = false)
	private long creationDate;

	@Column(name = "CREATIONBY", length = 255)
	private String creationBy;

	/**
	 * The stamps are non-null longs, so a configuration that was never locked keeps lockedDate 0
	 * while lockedBy may stay null.
	 */
	@Column(name = "LOCKEDDATE", nullable = false)
	private long lockedDate;

	@Column(name = "LOCKEDBY", length = 255)
	private String lockedBy;

	@Column(name = "PROPSSER", columnDefinition = "text")
	private String propertiesSerialized;

	@Column(name = "PROPSSHA1", length = 1000)
	private String propertiesSha1;

	public VersionConfigKind getConfigKind() {
		// Looks the kind up by a one-character string. Together with setConfigKind this requires
		// that no two kinds share the first character of their literal; otherwise both would be
		// stored, and read back, as the same value.
		return VersionConfigKind.get(String.valueOf(configKind));
	}

	public void setConfigKind(final VersionConfigKind configKind) {
		// A null kind throws NullPointerException, and only charAt(0) is kept; for example, a
		// literal such as "Xyz" is stored as 'X'.
		this.configKind = configKind.getLiteral().charAt(0);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public Long getTestSuiteId() {
		return testSuiteId;
	}

	public void setTestSuiteId(final Long testSuiteId) {
		this.testSuiteId = testSuiteId;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(final boolean deletable) {
		this.deletable = deletable;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final long creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationBy() {
		return creationBy;
	}

	public void setCreationBy(final String creationBy) {
		this.creationBy = creationBy;
	}

	public long getLockedDate() {
		return lockedDate;
	}

	public void setLockedDate(final long lockedDate) {
		this.lockedDate = lockedDate;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(final String lockedBy) {
		this.lockedBy = lockedBy;
	}

	/** @return the serialized VersionConfigPropertiesSO */
	public String getPropertiesSerialized() {
		return propertiesSerialized;
	}

	public void setPropertiesSerialized(final String propertiesSerialized) {
		this.propertiesSerialized = propertiesSerialized;
	}

	/**
	 * The signature is written next to propertiesSerialized but is not derived from it here.
	 */
	public void setPropertiesSha1(final String propertiesSha1) {
		this.propertiesSha1 = propertiesSha1;
	}

	@Override
	public String toString() {
		// Prints the raw stored character rather than the enum, as in "XmVersionConfigPO(I7,
		// <char>, <name>)".
		return "XmVersionConfigPO(I" + getId() + ", " + configKind + ", " + getName() + ")";
	}
}
