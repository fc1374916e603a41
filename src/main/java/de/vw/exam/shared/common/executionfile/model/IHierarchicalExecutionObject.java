package de.vw.exam.shared.common.executionfile.model;

/**
 * A node of the execution structure (exchange data, campaign, suite, group, test case); the nodes
 * below the root are given the node containing them. The parent link is not written to XML; the
 * nesting of the elements expresses it.
 */
public interface IHierarchicalExecutionObject {
}
