/*
 * Checks two rules that new and edited content depends on. EmptySOFactory hands out fresh diagrams
 * whose fixed nodes already hold distinct local ids, with the diagram's counter placed after them,
 * and CallIDUtil joins an owner id with a local id. ReferenceFinderFactory collects the numeric
 * element ids that content refers to, from id fields as well as from @I…@ links in text.
 */
package de.vw.exam.server.data.design.so.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The content new elements start with, and the references found in content (from which the
 * content relations and the visibility checks of saves follow).
 */
class SOCommonRulesTest {

	@Test
	void newDiagramsHoldTheirFixedNodesWithDistinctLocalIds() {
		ADActivityDiagramSO ad = EmptySOFactory.getEmptyADActivityDiagramSO();
		ADSubActivityRegionSO root = ad.getRoot();
		// Compared as sets because only the distinctness of the three ids is fixed, not which node
		// holds which.
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")),
				new HashSet<>(Arrays.asList(root.getLocalId(), root.getStartNode().getLocalId(), root.getEndNodes().get(0).getLocalId())));
		// With ids 1 to 3 taken, createNextLocalId returns 4 and advances the counter to 5, so
		// getNextLocalId names the id the next call will hand out.
		assertEquals("4", ad.createNextLocalId());
		assertEquals(5, ad.getNextLocalId());
		// Each call builds a new tree, so edits to one diagram cannot reach another.
		assertNotSame(root, EmptySOFactory.getEmptyADActivityDiagramSO().getRoot());

		SDSequenceDiagramSO sd = EmptySOFactory.getEmptySDSequenceDiagramSO();
		assertEquals("1", sd.getRootStep().getLocalId());
		assertEquals("2", sd.createNextLocalId());
		assertTrue(sd.getLifelines().isEmpty());
		// A new group holds no fixed nodes, so its first id is 1.
		assertEquals("1", EmptySOFactory.getEmptyTGGroupSO().createNextLocalId());
		// Owner id and local id are joined with an underscore.
		assertEquals("u-1_3", CallIDUtil.getCallId("u-1", "3"));
	}

	@Test
	void referencesOfContent() {
		SDSequenceDiagramSO sd = EmptySOFactory.getEmptySDSequenceDiagramSO();
		SDOperationCallSO call = SdMeta.FACTORY.createSDOperationCallSO();
		call.setOperation("I42_vget");
		SDArgumentValueSO value = SdMeta.FACTORY.createSDArgumentValueSO();
		value.setArgumentLocalId("3");
		value.setValue("@I7@ + @I8#2@ + @@I9");
		call.getArgumentValues().add(value);
		call.setStepText("@I10~ACTIVITY_DIAGRAM@");
		sd.getRootStep().getContainedSteps().add(call);
		// Expected ids: 42 from the operation I42_vget, 7 and 8 from @I7@ and @I8#2@ (the part
		// after # is dropped), and 10 from @I10~ACTIVITY_DIAGRAM@. The text @@I9 yields nothing,
		// and the argument's local id 3 is not collected.
		assertEquals(new HashSet<>(Arrays.asList(42L, 7L, 8L, 10L)), ReferenceFinderFactory.collectReferences(sd));

		TagAssignmentsSO tags = EmptySOFactory.getEmptyTagAssignmentsSO();
		TagStereotypeAssignmentSO assignment = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
		assignment.setStereoId("I5");
		TagValueSO tagValue = TagMeta.FACTORY.createTagValueSO();
		tagValue.setTagDefId("I6");
		tagValue.setValue("see @I11@");
		assignment.getTagValues().add(tagValue);
		tags.getAssignedStereotypes().add(assignment);
		// The stereotype id and the tag definition id count as references, together with the link
		// inside the tag value.
		assertEquals(new HashSet<>(Arrays.asList(5L, 6L, 11L)), ReferenceFinderFactory.collectReferences(tags));

		assertEquals(new HashSet<>(Arrays.asList(3L)), ReferenceFinderFactory.collectReferences("x @I3@ @not-an-id@"));
		// Objects of other types, and content without any reference, give an empty set.
		assertTrue(ReferenceFinderFactory.collectReferences(Integer.valueOf(3)).isEmpty());
		assertTrue(ReferenceFinderFactory.collectReferences(EmptySOFactory.getEmptyDocSO()).isEmpty());
	}
}
