/*
 * Composite key of an element picked by a picker, both given by long ids. Only the picker id can
 * be changed after construction, and both ids decide equality and hashing.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a picked element (XMVERSIONRELPICKER2ELEMENT): the picker and the element it shows one version of. */
@Embeddable
public class IdPickerElementRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "PICKERID", nullable = false)
	private long pickerId;

	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	/** Creates an empty key (for JPA). */
	public IdPickerElementRelation() {
		// for JPA
	}

	/** Creates the key of the element picked by the picker. */
	public IdPickerElementRelation(final long pickerId, final long elementId) {
		this.pickerId = pickerId;
		this.elementId = elementId;
	}

	public long getPickerId() {
		return pickerId;
	}

	public void setPickerId(final long pickerId) {
		// Changing the picker id changes equals and hashCode, so do it only while the key is not
		// held in a hash-based collection.
		this.pickerId = pickerId;
	}

	public long getElementId() {
		return elementId;
	}

	@Override
	public int hashCode() {
		// Example: picker 1 and element 2 give 33; collisions are settled by equals.
		return Long.hashCode(pickerId) * 31 + Long.hashCode(elementId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdPickerElementRelation)) {
			return false;
		}
		IdPickerElementRelation o = (IdPickerElementRelation) obj;
		// Both ids must match; the same element under another picker is a different key.
		return pickerId == o.pickerId && elementId == o.elementId;
	}

	@Override
	public String toString() {
		// Prints the picker id first, then the element id.
		return "IdPickerElementRelation(" + pickerId + "," + elementId + ")";
	}
}
