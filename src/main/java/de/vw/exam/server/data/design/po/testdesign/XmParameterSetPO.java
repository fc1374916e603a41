/*
 * Maps a parameter set row that holds the serialized parameter values and their signature. Setting
 * the values records the old text under feature id 5, and updateSha1 recomputes the signature from
 * the current text. The signature setter stores whatever it is given without checking it against
 * the text.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A parameter set (XMELMTPARAMETERSET): the values of the parameters.
 */
@Entity
@Table(name = "XMELMTPARAMETERSET")
public class XmParameterSetPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_PARAMETERS_WITH_VALUES_SERIALIZED = 5;

	@Column(name = "PARAMVALSER", columnDefinition = "text")
	private String parametersWithValuesSerialized;

	@Column(name = "PARAMVALSHA1", length = 1000)
	private String parametersWithValuesSha1;

	public String getParametersWithValuesSerialized() {
		return parametersWithValuesSerialized;
	}

	public void setParametersWithValuesSerialized(final String parametersWithValuesSerialized) {
		// The old value is recorded first, so changed sees the text being replaced.
		changed(F_PARAMETERS_WITH_VALUES_SERIALIZED, getParametersWithValuesSerialized());
		this.parametersWithValuesSerialized = parametersWithValuesSerialized;
	}

	public void setParametersWithValuesSha1(final String parametersWithValuesSha1) {
		this.parametersWithValuesSha1 = parametersWithValuesSha1;
	}

	@Override
	protected void updateSha1() {
		// Overrides without calling super, so XmElementDetailPO's own updateSha1 is not run from
		// here.
		parametersWithValuesSha1 = signatureOf(parametersWithValuesSerialized);
	}
}
