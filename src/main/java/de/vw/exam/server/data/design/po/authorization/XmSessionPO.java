/*
 * Maps one row of XMSESSION to a plain bean. The string session id is the primary key and must be
 * assigned by the caller, since no generated value is declared. The user and configuration are
 * held as ids only, with no JPA relation, so loading a session loads nothing else.
 */
package de.vw.exam.server.data.design.po.authorization;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A login session (XMSESSION): the user, the client process that logged in, the configuration the
 * session works on, and when it logged in and was last refreshed.
 */
@Entity
@Table(name = "XMSESSION")
public class XmSessionPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "SESSIONID", length = 255)
	private String sessionId;

	@Column(name = "USERID", nullable = false)
	private int userId;

	@Column(name = "CLIENTPROCESSUUID", length = 255)
	private String clientProcessUuid;

	/**
	 * A boxed type because the column is nullable, unlike USERID, which is a primitive int with
	 * nullable = false.
	 */
	@Column(name = "CONFIGID")
	private Long configId;

	@Column(name = "LOCALE", length = 40)
	private String locale;

	/**
	 * TIMESTAMP keeps both the date and the time of day. The setters keep the given Date object
	 * itself, so changing that object afterwards changes the session too.
	 */
	@Column(name = "LOGINTIME", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date loginTime;

	@Column(name = "REFRESHEDTIME", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date refreshedTime;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(final int userId) {
		this.userId = userId;
	}

	/** @return the uuid of the client process that opened the session */
	public String getClientProcessUuid() {
		return clientProcessUuid;
	}

	public void setClientProcessUuid(final String clientProcessUuid) {
		this.clientProcessUuid = clientProcessUuid;
	}

	/** @return the configuration the session works on, null before one is selected */
	public Long getConfigId() {
		return configId;
	}

	public void setConfigId(final Long configId) {
		this.configId = configId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(final String locale) {
		this.locale = locale;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(final Date loginTime) {
		this.loginTime = loginTime;
	}

	public Date getRefreshedTime() {
		return refreshedTime;
	}

	public void setRefreshedTime(final Date refreshedTime) {
		this.refreshedTime = refreshedTime;
	}
}
