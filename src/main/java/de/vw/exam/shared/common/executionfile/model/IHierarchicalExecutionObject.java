package de.vw.exam.shared.common.executionfile.model;

/**
 * A node of the execution structure (exchange data, campaign, suite, group, test case) that knows
 * the node containing it. The parent link is not written to XML; the nesting of the elements
 * expresses it.
 */
public interface IHierarchicalExecutionObject {

	/**
	 * @return the containing node, or null for the root
	 */
	IHierarchicalExecutionObject getParent();
}
