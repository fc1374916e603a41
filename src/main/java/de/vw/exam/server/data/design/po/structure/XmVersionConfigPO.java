package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A version configuration (XMVERSIONCONFIG): a model configuration or a release configuration.
 * Its lines ({@link XmVersionConfigLinePO}) name one picker per model domain; a session works on
 * the elements these pickers show. Its id is the id of its element row.
 */
@Entity
@Table(name = "XMVERSIONCONFIG")
public class XmVersionConfigPO implements IWithElementPO, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	@OneToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "ID", insertable = false, updatable = false)
	private XmElementPO element;

	/** The first character of the {@link VersionConfigKind} literal. */
	@Column(name = "CONFIGKIND", nullable = false, length = 1)
	private char configKind;

	@Column(name = "THENAME", nullable = false, length = 1000)
	private String name;

	@Column(name = "THEGROUP", length = 1000)
	private String group;

	/** The test suite a release configuration is made for. */
	@Column(name = "TESTSUITEID")
	private Long testSuiteId;

	@Column(name = "ISDELETABLE", nullable = false)
	private boolean deletable = true;

	@Column(name = "CREATIONDATE", nullable = false)
	private long creationDate;

	@Column(name = "CREATIONBY", length = 255)
	private String creationBy;

	@Column(name = "LASTWRITEDATE", nullable = false)
	private long lastWriteDate;

	@Column(name = "LASTWRITEBY", length = 255)
	private String lastWriteBy;

	@Column(name = "LOCKEDDATE", nullable = false)
	private long lockedDate;

	@Column(name = "LOCKEDBY", length = 255)
	private String lockedBy;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	@Column(name = "DESCRSER", columnDefinition = "text")
	private String descriptionSerialized;

	@Column(name = "DESCRSHA1", length = 1000)
	private String descriptionSha1;

	@Column(name = "PROPSSER", columnDefinition = "text")
	private String propertiesSerialized;

	@Column(name = "PROPSSHA1", length = 1000)
	private String propertiesSha1;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	@Override
	public XmElementPO getElement() {
		return element;
	}

	public void setElement(final XmElementPO element) {
		this.element = element;
	}

	/** @return the uuid of the configuration's element */
	public String getUuid() {
		return element == null ? null : element.getUuid();
	}

	/** @return the element kind of the configuration's element */
	public ElementKind getElementKind() {
		return element == null ? null : element.getElementKind();
	}

	public VersionConfigKind getConfigKind() {
		return VersionConfigKind.get(String.valueOf(configKind));
	}

	public void setConfigKind(final VersionConfigKind configKind) {
		this.configKind = configKind.getLiteral().charAt(0);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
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

	public long getLastWriteDate() {
		return lastWriteDate;
	}

	public void setLastWriteDate(final long lastWriteDate) {
		this.lastWriteDate = lastWriteDate;
	}

	public String getLastWriteBy() {
		return lastWriteBy;
	}

	public void setLastWriteBy(final String lastWriteBy) {
		this.lastWriteBy = lastWriteBy;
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

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	public String getDescriptionSerialized() {
		return descriptionSerialized;
	}

	public void setDescriptionSerialized(final String descriptionSerialized) {
		this.descriptionSerialized = descriptionSerialized;
	}

	public String getDescriptionSha1() {
		return descriptionSha1;
	}

	public void setDescriptionSha1(final String descriptionSha1) {
		this.descriptionSha1 = descriptionSha1;
	}

	/** @return the serialized VersionConfigPropertiesSO */
	public String getPropertiesSerialized() {
		return propertiesSerialized;
	}

	public void setPropertiesSerialized(final String propertiesSerialized) {
		this.propertiesSerialized = propertiesSerialized;
	}

	public String getPropertiesSha1() {
		return propertiesSha1;
	}

	public void setPropertiesSha1(final String propertiesSha1) {
		this.propertiesSha1 = propertiesSha1;
	}

	@Override
	public String toString() {
		return "XmVersionConfigPO(I" + id + ", " + configKind + ", " + name + ")";
	}
}
