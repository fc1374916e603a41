/*
 * Stores a stereotype as an element detail; the applicable kinds live in one text column as
 * comma-separated ElementKind values and are converted on every get and set. Each setter hands the
 * value from before the change to changed, together with a feature id. updateSha1 refreshes the
 * icon hash from the serialized icon.
 */
package de.vw.exam.server.data.design.po.classification;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.EnumSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A stereotype (XMELMTSTEREO): the element kinds it applies to and its icon.
 */
@Entity
@Table(name = "XMELMTSTEREO")
public class XmStereotypePO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_APPLICABLE_TO = 5, F_ICON_DATA_SERIALIZED = 7;

	@Column(name = "APPLICABLETO", length = 4000)
	private String applicableToImpl;

	@Column(name = "ISSYSTEMOBJECT", nullable = false)
	private boolean systemObject;

	@Column(name = "ICONSER", columnDefinition = "text")
	private String iconDataSerialized;

	@Column(name = "ICONSHA1", length = 1000)
	private String iconDataSha1;

	/** @return the element kinds this applies to, empty if none are stored */
	public EnumSet<ElementKind> getApplicableTo() {
		EnumSet<ElementKind> result = EnumSet.noneOf(ElementKind.class);
		// Null and the empty string both read back as an empty set, and a fresh set is built on
		// each call.
		if (applicableToImpl != null && !applicableToImpl.isEmpty()) {
			for (String value : applicableToImpl.split(",")) {
				result.add(ElementKind.get(Integer.parseInt(value)));
			}
		}
		return result;
	}

	/** @param applicableTo the element kinds this applies to, null for none */
	public void setApplicableTo(final Collection<ElementKind> applicableTo) {
		// The old set is read before any assignment, so changed always receives the value being
		// replaced.
		changed(F_APPLICABLE_TO, getApplicableTo());
		if (applicableTo == null) {
			this.applicableToImpl = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
		// EnumSet, so empty input is replaced by an empty EnumSet and stored as "" (null input
		// stores NULL). Copying also writes a kind given twice only once, in declaration order.
		for (ElementKind kind : EnumSet.copyOf(applicableTo.isEmpty() ? EnumSet.noneOf(ElementKind.class) : applicableTo)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(kind.getValue());
		}
		this.applicableToImpl = sb.toString();
	}

	public boolean isSystemObject() {
		return systemObject;
	}

	public String getIconDataSerialized() {
		return iconDataSerialized;
	}

	public void setIconDataSerialized(final String iconDataSerialized) {
		changed(F_ICON_DATA_SERIALIZED, getIconDataSerialized());
		this.iconDataSerialized = iconDataSerialized;
	}

	public void setIconDataSha1(final String iconDataSha1) {
		this.iconDataSha1 = iconDataSha1;
	}

	@Override
	protected void updateSha1() {
		iconDataSha1 = signatureOf(iconDataSerialized);
	}
}
