/*
 * Checks the depth-first walk of ADNodeSOTreeIterator over an activity diagram. A region yields
 * itself, then its start node, then its passage nodes (descending into nested regions), then its
 * end nodes. The empty diagram's root, start and end appear as 1, 2 and 3, framing the added
 * nodes. A region without children yields only itself, and a null root gives an empty walk.
 */
package de.vw.exam.server.data.design.so.ad.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.vw.exam.server.data.design.so.ad.ADJoinForkRegionSO;
import de.vw.exam.server.data.design.so.ad.ADNodeSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.ad.AdMeta;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The walk over the nodes of an activity diagram that the repair functions patch.
 */
class ADNodeSOTreeIteratorTest {

	/**
	 * Sets the local id and returns the node with its created type, so nodes can be built and
	 * labelled inline.
	 */
	private static <T extends ADNodeSO> T node(T node, String id) {
		node.setLocalId(id);
		return node;
	}

	@Test
	void regionsAreWalkedIntoStartPassagesEnd() {
		ADSubActivityRegionSO root = EmptySOFactory.getEmptyADActivityDiagramSO().getRoot();
		ADJoinForkRegionSO fork = node(AdMeta.FACTORY.createADJoinForkRegionSO(), "fork");
		fork.setStartNode(node(AdMeta.FACTORY.createADMultiStartNodeSO(), "forkStart"));
		fork.getPassageNodes().add(node(AdMeta.FACTORY.createADActionNodeSO(), "action"));
		fork.getEndNodes().add(node(AdMeta.FACTORY.createADEndNodeSO(), "forkEnd"));
		root.getPassageNodes().add(fork);
		root.getPassageNodes().add(node(AdMeta.FACTORY.createADDecisionNodeSO(), "decision"));
		// A synchronized region with no start, passages or ends is still visited once.
		root.getPassageNodes().add(node(AdMeta.FACTORY.createADSynchronizedRegionSO(), "emptyRegion"));

		List<String> walk = new ArrayList<>();
		new ADNodeSOTreeIterator(root).forEachRemaining(n -> walk.add(n.getLocalId()));
		assertEquals(List.of("1", "2", "fork", "forkStart", "action", "forkEnd", "decision", "emptyRegion", "3"), walk);
		assertFalse(new ADNodeSOTreeIterator(null).hasNext());
	}
}
