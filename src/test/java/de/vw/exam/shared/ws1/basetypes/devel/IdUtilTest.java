/*
 * Checks the XML id formats: element ids "I<n>" with suffixes for views (~KIND), parts (#n),
 * read-only ids (_RO), artificial operations (_vget, _vset, _pget) and steps (-n), plus the
 * subject ids "A<n>" and branch ids "B<n>". Parsing must lead every suffixed form back to its
 * element number and any malformed id to the shared NULLID_PO instance. The kind and type lookups
 * must then read the suffix.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The XML id formats the clients send: elements, their views and parts, users and branches.
 */
class IdUtilTest {

	@Test
	void elementIdsAndTheirSuffixes() {
		assertEquals("I42", IdUtil.asXML(42L));
		assertNull(IdUtil.asXML((Long) null));
		// The view kind is appended only when it differs from the element's own kind.
		assertEquals("I42~ACTIVITY_DIAGRAM", IdUtil.asXML(42L, ElementKind.TEST_CASE, ElementKind.ACTIVITY_DIAGRAM));
		assertEquals("I42", IdUtil.asXML(42L, ElementKind.TEST_CASE, ElementKind.TEST_CASE));
		assertEquals("I5_RO", IdUtil.asXML(5L, true));

		// every id of a view or part belongs to its element
		for (String id : new String[] { "I42", "I42~ACTIVITY_DIAGRAM", "I42#3", "I42_RO", "I42_vget", "I42_vset#0", "I42-7" }) {
			// asPO drops whatever follows the number, so every form yields 42.
			assertEquals(42L, IdUtil.asPO(id).longValue(), id);
			assertEquals("I42", IdUtil.convertXML2XMLElement(id), id);
		}
		// null, empty and foreign ids are the null id, always the same instance
		for (String id : new String[] { null, "", "I", "I0", "A42", "Ix1", "I-1", "I99999999999999999999", "i42" }) {
			// Compared by identity: a zero, a negative number, a number beyond the long range, a
			// lowercase i or missing digits all give the one NULLID_PO.
			assertSame(IdUtil.NULLID_PO, IdUtil.asPO(id), id);
			assertTrue(IdUtil.isNull(id), id);
			assertNull(IdUtil.asPONull(id), id);
			assertNull(IdUtil.getSuffix(id), id);
			assertFalse(IdUtil.isPOId(id), id);
		}
		assertTrue(IdUtil.isPOId("I42"));
		// Only a bare element id is a PO id.
		assertFalse(IdUtil.isPOId("I42#1"));
		assertFalse(IdUtil.isPOId("I42~ACTIVITY_DIAGRAM"));
		// Malformed ids and null are dropped, and a part id gives its element's number, in input
		// order.
		assertEquals(Arrays.asList(1L, 2L), IdUtil.xmlAsPOList1(Arrays.asList("I1", "x", "I2#4", null)));

		// A bare id has the empty suffix, while an invalid id gives null.
		assertEquals("", IdUtil.getSuffix("I42"));
		assertEquals("~ACTIVITY_DIAGRAM", IdUtil.getSuffix("I42~ACTIVITY_DIAGRAM"));
		// The owner is everything before '#', and the local id follows '#' or '-'; the getter
		// suffix alone carries no local id.
		assertEquals("I42_vset", IdUtil.getOwnerId("I42_vset#0"));
		assertEquals("0", IdUtil.getLocalId("I42_vset#0"));
		assertEquals("7", IdUtil.getLocalId("I42-7"));
		assertNull(IdUtil.getLocalId("I42"));
		assertNull(IdUtil.getLocalId("I42_vget"));

		// A local id survives the round trip, and anything that is not a non-negative integer
		// gives -1.
		assertEquals(3, IdUtil.convertFromLocalId(IdUtil.convert2LocalID(3)));
		for (String wrong : new String[] { null, "", "-2", "x", "3.0" }) {
			assertEquals(-1, IdUtil.convertFromLocalId(wrong), wrong);
		}
	}

	@Test
	void kindAndTypeOfAnId() {
		// A bare id and _RO carry no kind, and an unknown kind name also gives null.
		assertNull(IdUtil.getElementKind("I42"));
		assertNull(IdUtil.getElementKind("I42_RO"));
		assertNull(IdUtil.getElementKind("nonsense"));
		assertNull(IdUtil.getElementKind("I42~NO_SUCH_KIND"));
		assertEquals(ElementKind.SEQUENCE_DIAGRAM, IdUtil.getElementKind("I42~SEQUENCE_DIAGRAM"));
		// _pget gives ARTIFICIAL_OPERATION, '#' gives ARGUMENT, and both together give
		// ARTIFICIAL_OPERATION_ARGUMENT.
		assertEquals(ElementKind.ARTIFICIAL_OPERATION, IdUtil.getElementKind("I42_pget"));
		assertEquals(ElementKind.ARGUMENT, IdUtil.getElementKind("I42#3"));
		assertEquals(ElementKind.ARTIFICIAL_OPERATION_ARGUMENT, IdUtil.getElementKind("I42_vset#0"));

		// Unlike getElementKind, ElementType treats bare ids, _RO and ~TEST_CASE all as PO; only
		// the diagram and table views have types of their own.
		assertEquals(ElementType.PO, ElementType.getFromId("I42"));
		assertEquals(ElementType.PO, ElementType.getFromId("I42_RO"));
		assertEquals(ElementType.PO, ElementType.getFromId("I42~TEST_CASE"));
		assertEquals(ElementType.ACTIVITY_DIAGRAM, ElementType.getFromId("I42~ACTIVITY_DIAGRAM"));
		assertEquals(ElementType.SEQUENCE_DIAGRAM, ElementType.getFromId("I42~SEQUENCE_DIAGRAM"));
		assertEquals(ElementType.PARAMETER_TABLE, ElementType.getFromId("I42~PARAMETER_TABLE"));
		assertEquals(ElementType.ARGUMENT, ElementType.getFromId("I42#3"));
		// a step of a diagram, as the search names it
		assertEquals(ElementType.ARGUMENT, ElementType.getFromId("I42-7"));
		assertEquals(ElementType.ARTIFICIAL_OPERATION, ElementType.getFromId("I42_vget"));
		assertEquals(ElementType.ARTIFICIAL_OPERATION_ARGUMENT, ElementType.getFromId("I42_vset#0"));
		// The A prefix is not an element id, so there is no type.
		assertNull(ElementType.getFromId("A42"));
	}

	@Test
	void subjectAndBranchIds() {
		assertEquals("A7", IdUtilAuth.asXML(7));
		assertEquals(7, IdUtilAuth.asPO("A7").intValue());
		assertEquals("B7", IdUtilBranch.asXML(7));
		assertEquals(7, IdUtilBranch.asVAL("B7"));
		// Bare prefixes, letters, trailing characters and the foreign prefix give each helper's
		// NULLID_PO; the branch check swaps A for B, so the same list tests B forms, while I7
		// stays foreign.
		for (String id : new String[] { null, "", "A", "B", "I7", "Ax", "A7x" }) {
			assertSame(IdUtilAuth.NULLID_PO, IdUtilAuth.asPO(id), id);
			assertSame(IdUtilBranch.NULLID_PO, IdUtilBranch.asPO(id == null ? null : id.replace('A', 'B')), id);
		}
		assertSame(IdUtilAuth.NULLID_PO, IdUtilAuth.asPO("B7"));
		assertSame(IdUtilBranch.NULLID_PO, IdUtilBranch.asPO("A7"));
		// Repeats are collapsed, the invalid x becomes 0, and the order of first appearance is
		// kept: A3, x, A3 gives 3, 0.
		assertEquals(Arrays.asList(3, 0), Arrays.asList(IdUtilAuth.xmlAsPOSet0(Arrays.asList("A3", "x", "A3")).toArray()));
	}
}
