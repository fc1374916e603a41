/*
 * Maps an interface with an optional group name; the setter records the previous name before
 * replacing it.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An interface (XMELMTINTERFACE).
 */
@Entity
@Table(name = "XMELMTINTERFACE")
public class XmInterfacePO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_GROUP = 5;

	/**
	 * Limited to 1000 characters by the column definition; null is allowed.
	 */
	@Column(name = "THEGROUP", length = 1000)
	private String group;

	public String getGroup() {
		return group;
	}

	public void setGroup(final String group) {
		changed(F_GROUP, getGroup());
		this.group = group;
	}
}
