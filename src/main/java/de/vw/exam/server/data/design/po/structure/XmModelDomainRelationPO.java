/*
 * Maps one domain dependency row: an embedded key plus three nullable bounds on which baselines of
 * the referenced domain it admits. The bounds are only stored here and are not checked.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdVersionRelation;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A dependency of a model domain on another model domain (XMDOMAINRELATION) in the view of a
 * picker of the depending domain (the latest picker's relation is shared by its latest views; a
 * baseline that changes it gets its own copy). It is limited to a range of baselines of the
 * referenced domain: baselines written between the minimum and the maximum picker date, on branches
 * up to the maximum branch id (null: no limit).
 */
@Entity
@Table(name = "XMDOMAINRELATION")
public class XmModelDomainRelationPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private IdVersionRelation id;

	/**
	 * Lower and upper picker date bounds. With 100 and 200 and a branch limit of 3, a baseline
	 * written at 150 on branch 2 falls in range; one written at 250, or on branch 4, does not.
	 */
	@Column(name = "MINPICKERDATE")
	private Long minPickerDate;

	@Column(name = "MAXPICKERDATE")
	private Long maxPickerDate;

	/**
	 * Null means baselines on any branch are admitted.
	 */
	@Column(name = "MAXBRANCHID")
	private Integer maxBranchId;

	public IdVersionRelation getId() {
		return id;
	}

	public void setId(final IdVersionRelation id) {
		this.id = id;
	}

	public Long getMinPickerDate() {
		return minPickerDate;
	}

	public void setMinPickerDate(final Long minPickerDate) {
		this.minPickerDate = minPickerDate;
	}

	public Long getMaxPickerDate() {
		return maxPickerDate;
	}

	public void setMaxPickerDate(final Long maxPickerDate) {
		this.maxPickerDate = maxPickerDate;
	}

	public Integer getMaxBranchId() {
		return maxBranchId;
	}

	public void setMaxBranchId(final Integer maxBranchId) {
		this.maxBranchId = maxBranchId;
	}

	@Override
	public String toString() {
		return "XmModelDomainRelationPO(" + id + ")";
	}
}
