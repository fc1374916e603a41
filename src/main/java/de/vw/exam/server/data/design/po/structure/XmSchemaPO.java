/*
 * Maps the schema row: the model's schema version, its serialized parameters with their signature,
 * and an announced maintenance (start, expected end, who, description and step). It is a plain
 * entity: setters record no changes and nothing here computes the parameter signature.
 */
package de.vw.exam.server.data.design.po.structure;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The one row describing the model's schema (XMSCHEMA): its version, its parameters and the
 * maintenance window announced for the model.
 */
@Entity
@Table(name = "XMSCHEMA")
public class XmSchemaPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No setter exists, so the id comes only from the row that was read.
	 */
	@Id
	@Column(name = "ID")
	private long id;

	@Column(name = "THENAME", length = 255)
	private String name;

	@Column(name = "SCHEMAVERSION", length = 40)
	private String schemaVersion;

	/**
	 * Stored as timestamps; the getters return the held Date itself, so changing that object
	 * changes the entity's value.
	 */
	@Column(name = "MAINTENANCESINCE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date maintenanceSince;

	@Column(name = "MAINTENANCEENDEXPECTED")
	@Temporal(TemporalType.TIMESTAMP)
	private Date maintenanceEndExpected;

	@Column(name = "MAINTENANCEBY", length = 255)
	private String maintenanceBy;

	@Column(name = "MAINTENANCEDESCRIPTION", length = 4000)
	private String maintenanceDescription;

	@Column(name = "MAINTENANCESTEP", length = 1000)
	private String maintenanceStep;

	/**
	 * When the parameters change, a caller also sets schemaParametersSha1, because nothing derives
	 * it here.
	 */
	@Column(name = "PARAMSSER", columnDefinition = "text")
	private String schemaParametersSerialized;

	@Column(name = "PARAMSSHA1", length = 1000)
	private String schemaParametersSha1;

	public long getId() {
		return id;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * No setter exists, so the value comes only from the database row.
	 */
	public String getSchemaVersion() {
		return schemaVersion;
	}

	public Date getMaintenanceSince() {
		return maintenanceSince;
	}

	public void setMaintenanceSince(final Date maintenanceSince) {
		this.maintenanceSince = maintenanceSince;
	}

	public Date getMaintenanceEndExpected() {
		return maintenanceEndExpected;
	}

	public void setMaintenanceEndExpected(final Date maintenanceEndExpected) {
		this.maintenanceEndExpected = maintenanceEndExpected;
	}

	public String getMaintenanceBy() {
		return maintenanceBy;
	}

	public void setMaintenanceBy(final String maintenanceBy) {
		this.maintenanceBy = maintenanceBy;
	}

	public String getMaintenanceDescription() {
		return maintenanceDescription;
	}

	public void setMaintenanceDescription(final String maintenanceDescription) {
		this.maintenanceDescription = maintenanceDescription;
	}

	public String getMaintenanceStep() {
		return maintenanceStep;
	}

	public void setMaintenanceStep(final String maintenanceStep) {
		this.maintenanceStep = maintenanceStep;
	}

	/** @return the serialized SchemaParametersSO */
	public String getSchemaParametersSerialized() {
		return schemaParametersSerialized;
	}

	public void setSchemaParametersSerialized(final String schemaParametersSerialized) {
		this.schemaParametersSerialized = schemaParametersSerialized;
	}

	public void setSchemaParametersSha1(final String schemaParametersSha1) {
		this.schemaParametersSha1 = schemaParametersSha1;
	}
}
