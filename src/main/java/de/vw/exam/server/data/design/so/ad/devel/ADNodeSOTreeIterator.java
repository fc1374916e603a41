/*
 * Lists the nodes of an activity diagram in depth-first pre-order through EMF's
 * AbstractTreeIterator, which asks getChildren for the children of each node it returns.
 */
package de.vw.exam.server.data.design.so.ad.devel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.AbstractTreeIterator;

import de.vw.exam.server.data.design.so.ad.ADJoinForkRegionSO;
import de.vw.exam.server.data.design.so.ad.ADNodeSO;
import de.vw.exam.server.data.design.so.ad.ADRegionSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.ad.ADSynchronizedRegionSO;

/**
 * Walks the nodes of an activity diagram depth-first, starting with the given region itself.
 * The children of a region are its start node, its passage nodes (regions among them are
 * walked into) and its end nodes. Comments and edges are not visited. A {@code null} root gives
 * an empty walk.
 */
public class ADNodeSOTreeIterator extends AbstractTreeIterator<ADNodeSO> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param root the region to start with, usually the root region of a diagram
	 */
	public ADNodeSOTreeIterator(ADRegionSO root) {
		// The flag makes the root itself the first element; for a null root it is false, and
		// getChildren(null) yields nothing, so the walk is empty.
		super(root, root != null);
	}

	@Override
	protected Iterator<? extends ADNodeSO> getChildren(Object object) {
		// Nodes other than regions are leaves.
		if (!(object instanceof ADRegionSO)) {
			return Collections.emptyIterator();
		}
		ADRegionSO region = (ADRegionSO) object;
		List<ADNodeSO> children = new ArrayList<>();
		// Only these three region kinds carry a start node; other regions begin with their passage
		// nodes.
		ADNodeSO start = null;
		if (region instanceof ADSubActivityRegionSO) {
			start = ((ADSubActivityRegionSO) region).getStartNode();
		} else if (region instanceof ADSynchronizedRegionSO) {
			start = ((ADSynchronizedRegionSO) region).getStartNode();
		} else if (region instanceof ADJoinForkRegionSO) {
			start = ((ADJoinForkRegionSO) region).getStartNode();
		}
		if (start != null) {
			children.add(start);
		}
		// Children come in the order start node, passage nodes, end nodes; a region among the
		// passage nodes is walked completely before the next passage node.
		addAll(children, region.getPassageNodes());
		addAll(children, region.getEndNodes());
		return children.iterator();
	}

	private static void addAll(List<ADNodeSO> children, List<? extends ADNodeSO> nodes) {
		for (ADNodeSO node : nodes) {
			// Null entries in the lists are skipped rather than returned.
			if (node != null) {
				children.add(node);
			}
		}
	}
}
