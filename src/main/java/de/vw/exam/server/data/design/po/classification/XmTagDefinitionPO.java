/*
 * Stores a tag definition as an element detail, holding the TagDefType as a nullable short code
 * and the default value as text. Both setters pass the previous value to changed under their
 * feature id before assigning.
 */
package de.vw.exam.server.data.design.po.classification;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.TagDefType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A tag definition of a stereotype (XMELMTTAGDEF): its type and default value.
 */
@Entity
@Table(name = "XMELMTTAGDEF")
public class XmTagDefinitionPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_TAG_KIND = 5, F_DEFAULT_VALUE = 6;

	@Column(name = "TAGKIND")
	private Short tagKindImpl;

	@Column(name = "DEFAULTVALUE", columnDefinition = "text")
	private String defaultValue;

	public TagDefType getTagKind() {
		return tagKindImpl == null ? null : TagDefType.get(tagKindImpl.intValue());
	}

	public void setTagKind(final TagDefType tagKind) {
		changed(F_TAG_KIND, getTagKind());
		// Narrows the type's int value to short: a null type stores NULL, and a value of 3, for
		// example, is stored as 3.
		this.tagKindImpl = tagKind == null ? null : Short.valueOf((short) tagKind.getValue());
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(final String defaultValue) {
		changed(F_DEFAULT_VALUE, getDefaultValue());
		this.defaultValue = defaultValue;
	}
}
