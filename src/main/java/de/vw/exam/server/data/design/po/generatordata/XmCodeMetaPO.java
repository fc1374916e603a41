/*
 * Maps a generated code file; the class offers getters only. The named query lists the ids of
 * files generated for given configurations or pickers and changed after a date.
 * ENativeGeneratorQueries instead finds files tied to the element versions that pickers show, so
 * together the two queries cover both ways a file can be owned.
 */
package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.XmCodeMetaKind;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A generated code file (XMGENCODEMETA): either generated for a configuration or picker (then
 * {@code configOrPickerId} is set), or the code of an element version (e.g. a library module, then
 * element, branch and version are set). The content is a shared blob.
 */
@Entity
@Table(name = "XMGENCODEMETA")
@NamedQuery(name = "XmCodeMetaPO.id.byConfigOrPickerId", query = "SELECT C.id FROM XmCodeMetaPO C"
		+ " WHERE C.configOrPickerId IN (:configOrPickerId) AND C.lastChangeDate > :lastChangeDate")
public class XmCodeMetaPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	/**
	 * Wrapper types hold SQL NULL for whichever owner form the file does not use.
	 */
	@Column(name = "CONFIGORPICKERID")
	private Long configOrPickerId;

	@Column(name = "ELEMENTID")
	private Long elementId;

	@Column(name = "BRANCHID")
	private Integer branchId;

	@Column(name = "VERSIONID")
	private Integer versionId;

	@Column(name = "CODEKIND", nullable = false)
	private short codeKindImpl;

	@Column(name = "FILENAME", nullable = false, length = 1000)
	private String fileName;

	/**
	 * Loaded lazily, so reading the blob after its EntityManager is closed may fail; access it
	 * while the persistence context is open.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FILECONTENTID")
	private XmSharedReadonlyBlobPO fileContent;

	@Column(name = "LASTCHANGEDATE", nullable = false)
	private long lastChangeDate;

	public Long getElementId() {
		return elementId;
	}

	public XmCodeMetaKind getCodeKind() {
		// Resolves the stored short through XmCodeMetaKind.get on every call.
		return XmCodeMetaKind.get(codeKindImpl);
	}

	public String getFileName() {
		return fileName;
	}

	public XmSharedReadonlyBlobPO getFileContent() {
		return fileContent;
	}

	/** @return the time of the last change in ms (UTC) */
	public long getLastChangeDate() {
		return lastChangeDate;
	}
}
