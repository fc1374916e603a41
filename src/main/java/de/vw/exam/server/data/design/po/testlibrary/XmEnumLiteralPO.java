/*
 * Maps an enumeration literal with its position among sibling literals and its value text. Both
 * setters pass the previous value to changed before assigning, and the ordinal is shared with
 * other ordered details through IOrderedByOrdinal.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A literal of an enumeration (XMELMTLITERAL).
 */
@Entity
@Table(name = "XMELMTLITERAL")
public class XmEnumLiteralPO extends XmElementDetailPO implements IOrderedByOrdinal {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ORDINAL = 5, F_VALUE = 6;

	/**
	 * A primitive position, 0 on a new literal and never null in the column.
	 */
	@Column(name = "ORDINAL", nullable = false)
	private int ordinal;

	@Column(name = "THEVALUE", columnDefinition = "text")
	private String value;

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public void setOrdinal(final int ordinal) {
		// The old ordinal is read before the assignment, so the change record holds the replaced
		// position.
		changed(F_ORDINAL, getOrdinal());
		this.ordinal = ordinal;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		// Same order: the old value goes to the change record first.
		changed(F_VALUE, getValue());
		this.value = value;
	}
}
