/*
 * Adds to flows the kind of implementation and a duration text, tracked as features 9 and 10,
 * right after the flow ids. The kind is kept as a nullable short column and converted through
 * XmImplementedAsKind on each access.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the main flows (admin cases and test cases, legacy or not): implemented by an activity or a sequence diagram, with a duration.
 */
@MappedSuperclass
public abstract class XmAbstractMainFlowPO extends XmAbstractFlowPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_IMPLEMENTED_AS = 9, F_DURATION = 10;

	/** a main flow without a diagram is not implemented here (readers map the kind to a diagram type) */
	@Column(name = "IMPLAS")
	private Short implementedAsImpl = Short.valueOf((short) XmImplementedAsKind.NOT_IMPLEMENTED_HERE.getValue());

	@Column(name = "DURATION", length = 1000)
	private String duration;

	@Override
	public XmImplementedAsKind getImplementedAs() {
		// A null column reads back as null rather than as the default kind.
		return implementedAsImpl == null ? null : XmImplementedAsKind.get(implementedAsImpl.intValue());
	}

	public void setImplementedAs(final XmImplementedAsKind implementedAs) {
		changed(F_IMPLEMENTED_AS, getImplementedAs());
		// Narrows the kind's int value to short, the same narrowing StructureUtil applies to other
		// kinds.
		this.implementedAsImpl = implementedAs == null ? null : Short.valueOf((short) implementedAs.getValue());
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(final String duration) {
		changed(F_DURATION, getDuration());
		this.duration = duration;
	}
}
