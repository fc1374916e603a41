/*
 * Checks how full names are built by walking from an element up through its parents. The first
 * test feeds FullnameUtil a map-backed IElementNameFetcher and reuses one FullnameStringBuilder,
 * which starts empty after each getObject. The second builds a ParentHierarchy from element
 * versions, some added as deleted, and reads names through FullNameParentHierarchyFetcher. Unknown
 * and deleted parents, along with unknown placeholders, are written with their id behind an "I".
 */
package de.vw.exam.server.data.design.fullname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Full names as every job shows them in names and messages: the parents' names up to the hidden
 * root package, placeholders of generic names, unknown and deleted parents.
 */
class FullnameRulesTest {

	@Test
	void fullNamesWalkUpToTheRoot() {
		// Id to name and parent id, the parent as text and null for the root.
		Map<Long, String[]> elements = new HashMap<>();
		elements.put(10L, new String[] { FullnameUtil.ROOT_PACKAGE_NAME, null });
		elements.put(20L, new String[] { "Lib", "10" });
		// A name with a placeholder for element 40; its "@@" stands for a single "@".
		elements.put(30L, new String[] { "Test_@I40@@@x", "20" });
		elements.put(40L, new String[] { "Param", "30" });
		elements.put(50L, new String[] { "Gen@I41@", "20" });
		// Parent 99 is not in the map, so its name is unknown.
		elements.put(98L, new String[] { "Orphan", "99" });
		IElementNameFetcher fetcher = new IElementNameFetcher() {
			@Override
			public String getName(final Long id) {
				// Unknown ids give null, which the walk shows as an id.
				return elements.containsKey(id) ? elements.get(id)[0] : null;
			}

			@Override
			public Long getParentId(final Long id) {
				String parent = elements.get(id)[1];
				return parent == null ? null : Long.valueOf(parent);
			}
		};
		FullnameStringBuilder builder = new FullnameStringBuilder();
		// false leaves out the root package; the placeholder shows the name of element 40 in angle
		// brackets.
		FullnameUtil.buildFullName(40L, false, builder, fetcher);
		assertEquals("Lib.Test_<Param>@x.Param", builder.getObject());
		// the builder starts anew after getObject
		FullnameUtil.buildFullName(20L, true, builder, fetcher);
		assertEquals(FullnameUtil.ROOT_PACKAGE_NAME + ".Lib", builder.getObject());
		// a placeholder that is not known is named by its id, an unknown parent by its id
		FullnameUtil.buildFullName(50L, false, builder, fetcher);
		// Element 41 is unknown, so its placeholder shows "I41" in brackets.
		assertEquals("Lib.Gen<I41>", builder.getObject());
		FullnameUtil.buildFullName(98L, false, builder, fetcher);
		// Unknown parent 99 appears as I99, and the walk stops there.
		assertEquals("I99.Orphan", builder.getObject());
	}

	@Test
	void parentHierarchyNamesVisibleAndDeletedParents() {
		ParentHierarchy hierarchy = new ParentHierarchy();
		hierarchy.addElement(version(10, null, FullnameUtil.ROOT_PACKAGE_NAME, null));
		hierarchy.addElement(version(20, 10L, "Domain", 20L));
		hierarchy.addElement(version(30, 20L, "Cls", 20L));
		// Element 25 is added as deleted, while its child 26 is added normally.
		hierarchy.addDeletedElement(version(25, 20L, "Gone", 20L));
		hierarchy.addElement(version(26, 25L, "Child", 20L));

		// The root package is hidden from the name.
		assertEquals("Domain.Cls", new FullNameParentHierarchyFetcher(hierarchy, 30L).fullName());
		// a new version, not yet in the hierarchy
		assertEquals("Domain.Cls.New", new FullNameParentHierarchyFetcher(hierarchy, version(50, 30L, "New", 20L))
				.fullName());
		// a deleted parent ends the name with its id
		assertEquals("I25.Child", new FullNameParentHierarchyFetcher(hierarchy, 26L).fullName());
		// An element unknown to the hierarchy is named by its id alone.
		assertEquals("I77", new FullNameParentHierarchyFetcher(hierarchy, 77L).fullName());

		// A deleted element still counts as contained and keeps its parent.
		assertTrue(hierarchy.isDeleted(25L) && hierarchy.contains(25L));
		assertEquals(Long.valueOf(20L), hierarchy.getParentId(25L));
		// Adding it again clears the deleted flag, and the new name is used.
		hierarchy.addElement(version(25, 20L, "Back", 20L));
		assertFalse(hierarchy.isDeleted(25L));
		assertEquals("Domain.Back.Child", new FullNameParentHierarchyFetcher(hierarchy, 26L).fullName());
	}

	/**
	 * Builds version 1 on branch 1 of a PACKAGE element with the given id, parent, name and
	 * domain.
	 */
	private static XmElementVersionPO version(final long id, final Long parentId, final String name, final Long domainId) {
		XmElementPO element = new XmElementPO();
		element.setId(id);
		element.setDomainId(domainId);
		XmElementVersionPO version = new XmElementVersionPO();
		version.setId(new IdObjBranchVersion(id, 1, 1));
		version.setElement(element);
		version.setParentId(parentId);
		version.setName(name);
		version.setElementKind(ElementKind.PACKAGE);
		return version;
	}
}
