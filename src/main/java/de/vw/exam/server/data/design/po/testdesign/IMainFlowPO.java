/*
 * Declares the accessors shared by main flows that carry variants, so callers can read and write
 * the implementation and the variants table without knowing the concrete entity.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;

/**
 * A main flow that has a parameter table of variants: an admin case or a test case (the legacy
 * main flows have none).
 */
public interface IMainFlowPO extends IElementVersionPO {

	/**
	 * In XmAdminCasePO these two setters are met by the public ones it inherits from
	 * XmAbstractFlowPO.
	 */
	void setImplementationSerialized(String implementationSerialized);

	void setImplementationSha1(String implementationSha1);

	/** @return the serialized parameter table (PTParameterTableSO) of the variants */
	String getVariantsSerialized();

	void setVariantsSerialized(String variantsSerialized);

	void setVariantsSha1(String variantsSha1);
}
