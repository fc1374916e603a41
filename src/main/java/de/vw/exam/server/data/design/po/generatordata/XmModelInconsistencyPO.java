/*
 * Maps a row of the generator's model inconsistency table; apart from the id and the configuration
 * or picker, the class offers getters only. A finding is identified by element, sub-generator,
 * action and message ids, and its message arguments sit in the serialized property text. CauseUtil
 * turns the cause string into the XML id of the causing element.
 */
package de.vw.exam.server.data.design.po.generatordata;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A problem the generator found in the model (XMGENMODELINCONSISTENCY): owned by an element, found
 * by a sub-generator's action, described by a message with arguments (ModelInconsistencySO) and
 * caused by an element named in the cause.
 */
@Entity
@Table(name = "XMGENMODELINCONSISTENCY")
public class XmModelInconsistencyPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	/**
	 * The owning element is required, unlike the nullable cause, user and configuration or picker.
	 */
	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	@Column(name = "SUBGENERATORID", nullable = false)
	private short subGeneratorId;

	@Column(name = "ACTIONID", nullable = false)
	private int actionId;

	@Column(name = "MESSAGEID", nullable = false)
	private int messageId;

	/** The causing element as "&lt;element id&gt;" or "&lt;element id&gt;:&lt;detail&gt;". */
	@Column(name = "CAUSE", length = 4000)
	private String cause;

	@Column(name = "CAUSINGUSER", length = 255)
	private String causingUser;

	/** The configuration or picker the inconsistency was found in. */
	@Column(name = "CONFIGORPICKERID")
	private Long configOrPickerId;

	@Column(name = "CREATIONDATE", nullable = false)
	private long creationDate;

	/**
	 * Stored as text, so the serialized properties have no length limit.
	 */
	@Column(name = "PROPERTIESSER", columnDefinition = "text")
	private String propertiesSerialized;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getElementId() {
		return elementId;
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public int getActionId() {
		return actionId;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getCause() {
		return cause;
	}

	public String getCausingUser() {
		return causingUser;
	}

	/**
	 * Null is accepted, since the column is nullable and the field is a wrapper type.
	 */
	public void setConfigOrPickerId(final Long configOrPickerId) {
		this.configOrPickerId = configOrPickerId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	/** @return the serialized ModelInconsistencySO */
	public String getPropertiesSerialized() {
		return propertiesSerialized;
	}
}
