/*
 * Stores a relationship diagram as serialized text plus a signature column. The base class fills
 * that column from the text before a write, after the signature was marked invalid.
 */
package de.vw.exam.server.data.design.po.modeldoc;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A relationship diagram (XMELMTRELATIONDIAGRAM).
 */
@Entity
@Table(name = "XMELMTRELATIONDIAGRAM")
public class XmRelationDiagramPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_DIAGRAM_SERIALIZED = 5;

	@Column(name = "DIAGRAMSER", columnDefinition = "text")
	private String diagramSerialized;

	/**
	 * Derived from diagramSerialized in updateSha1 and null when the text is null.
	 */
	@Column(name = "DIAGRAMSHA1", length = 1000)
	private String diagramSha1;

	public String getDiagramSerialized() {
		return diagramSerialized;
	}

	public void setDiagramSerialized(final String diagramSerialized) {
		changed(F_DIAGRAM_SERIALIZED, getDiagramSerialized());
		this.diagramSerialized = diagramSerialized;
	}

	/**
	 * Assigns the signature without recording a change or validating it against the text.
	 */
	public void setDiagramSha1(final String diagramSha1) {
		this.diagramSha1 = diagramSha1;
	}

	@Override
	protected void updateSha1() {
		diagramSha1 = signatureOf(diagramSerialized);
	}
}
