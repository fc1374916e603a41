/*
 * Maps a class operation: on top of the shared operation columns it stores how the operation is
 * implemented, as a nullable short code, and a serialized implementation with its signature.
 * Setters record the previous value before assigning. updateSha1 first refreshes the inherited
 * argument signature, then this one.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An operation of a class (XMELMTOPERATION): its arguments and its implementation.
 */
@Entity
@Table(name = "XMELMTOPERATION")
public class XmOperationPO extends XmAbstractOperationPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_IMPLEMENTED_AS = 10, F_IMPLEMENTATION_SERIALIZED = 13;

	/**
	 * Null means no kind is set; otherwise it holds XmImplementedAsKind.getValue truncated to a
	 * short.
	 */
	@Column(name = "IMPLAS")
	private Short implementedAsImpl;

	@Column(name = "IMPLSER", columnDefinition = "text")
	private String implementationSerialized;

	@Column(name = "IMPLSHA1", length = 1000)
	private String implementationSha1;

	public XmImplementedAsKind getImplementedAs() {
		// Looks the kind up from the stored code on each call; a null code gives null.
		return implementedAsImpl == null ? null : XmImplementedAsKind.get(implementedAsImpl.intValue());
	}

	public void setImplementedAs(final XmImplementedAsKind implementedAs) {
		changed(F_IMPLEMENTED_AS, getImplementedAs());
		// The old kind is recorded before the field changes; the cast keeps only the low 16 bits.
		this.implementedAsImpl = implementedAs == null ? null : Short.valueOf((short) implementedAs.getValue());
	}

	public String getImplementationSerialized() {
		return implementationSerialized;
	}

	public void setImplementationSerialized(final String implementationSerialized) {
		// The getter reads the old text before it is replaced, so the change record gets the prior
		// implementation.
		changed(F_IMPLEMENTATION_SERIALIZED, getImplementationSerialized());
		this.implementationSerialized = implementationSerialized;
	}

	public String getImplementationSha1() {
		return implementationSha1;
	}

	public void setImplementationSha1(final String implementationSha1) {
		// Stored as given; the next updateSha1 overwrites it with the signature of the current
		// text.
		this.implementationSha1 = implementationSha1;
	}

	@Override
	protected void updateSha1() {
		super.updateSha1();
		// Runs after the base call, so one call leaves both argumentListSha1 and
		// implementationSha1 matching their texts.
		implementationSha1 = signatureOf(implementationSerialized);
	}
}
