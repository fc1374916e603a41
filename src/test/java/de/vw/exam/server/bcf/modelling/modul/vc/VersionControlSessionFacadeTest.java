/*
 * Exercises the version control facade on one session of a system user, set up once through
 * VersioningTestBase. Each test creates its own library domain under a distinct name, fills it
 * with newElement, and publishes it. It then changes, deletes or restores elements and checks the
 * outcome through the modified-elements list, version lists, publish comments and the names the
 * session sees. Publish, discard and restore answer job ids and are awaited before any check.
 * Later tests cover a session switched to a read-only configuration, a second user's changes left
 * out of a publish, bad version ids and unknown elements, and a session lacking the functional
 * rights.
 */
package de.vw.exam.server.bcf.modelling.modul.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.HVElementVersionTO;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsEntryTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VersionControlSessionFacadeTest extends VersioningTestBase {

	@BeforeAll
	static void session() throws Exception {
		// All tests share this one session id and root id, so every domain name must differ
		// between tests.
		setUpSession("vcuser");
	}

	@Test
	void publishMakesTheLatestStatePublished() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcPublish");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "P1");
		// Before its first publish, a new package counts as added in its domain.
		assertTrue(modified(dom.getId()).getAddedIds().contains(pkg.getId()));

		publish(dom.getId(), "first");

		ModifiedElementsEntryTO entry = modified(dom.getId());
		// After the publish, the domain has neither added nor modified elements left.
		assertTrue(entry.getAddedIds().isEmpty() && entry.getModifiedIds().isEmpty());
		List<HVElementVersionTO> versions = vc().getVersions(sid, pkg.getId());
		// Collects the baseline type of every version; the list is printed if the check fails.
		List<VersionPickerKind> kinds = versions.stream().map(v -> v.getBaseline().getBaselineType())
				.collect(Collectors.toList());
		assertTrue(kinds.contains(VersionPickerKind.LATEST_PUBLISHED), kinds.toString());
		assertEquals("first", versions.get(0).getPublishComment());
		// The first publish of the package is its version "1"; in
		// restoreVersionMakesAnOlderVersionTheLatest the second publish is "2".
		assertEquals("first", vc().getPublishComment(sid, pkg.getId(), "1"));
	}

	@Test
	void discardChangesGoesBackToThePublishedVersion() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcDiscard");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "Before");
		publish(dom.getId(), "v1");
		rename(pkg.getId(), "After");
		assertTrue(modified(dom.getId()).getModifiedIds().contains(pkg.getId()));

		// The renamed package goes in the first list and the second list is empty; the job is
		// awaited before the enquiry check.
		awaitJob(sid, vc().discardChanges(sid, ids(pkg.getId()), Collections.emptyList()));
		// The collected enquiries must be exactly LATEST_NOT_EMPTY_DISCARD, so any other enquiry
		// raised by the discard fails the test.
		assertEquals(ids(EnquiryIds.LATEST_NOT_EMPTY_DISCARD), questions);

		assertEquals("Before", nameOf(pkg.getId()));
		assertTrue(modified(dom.getId()).getModifiedIds().isEmpty());
	}

	@Test
	void restoreDeletedElementsBringsBackDeletedElementsAndSubTrees() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcRestoreDeleted");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "Gone");
		BrowserElementTO tree = newElement(ElementKind.PACKAGE, dom.getId(), "GoneTree");
		newElement(ElementKind.PACKAGE, tree.getId(), "GoneChild");
		publish(dom.getId(), "v1");
		awaitJob(sid, refactoring().deleteElements(sid, ids(pkg.getId(), tree.getId())));
		assertTrue(childNames(dom.getId()).isEmpty());
		// Unlike the modeler's browser, this call with TRUE still lists deleted children and marks
		// them deleted.
		List<BrowserElementTO> withDeleted = vc().getBrowserChildren(sid, null, BooleanOrNull.TRUE, dom.getId());
		assertTrue(withDeleted.stream().anyMatch(c -> c.getId().equals(pkg.getId()) && c.isDeleted()));

		// The single package goes in the first list and the package with a child in the second;
		// the child coming back shows that the second list restores whole sub trees.
		awaitJob(sid, vc().restoreDeletedElements(sid, ids(pkg.getId()), ids(tree.getId())));

		// Sorted so that the check does not depend on the order in which the browser returns the
		// children.
		assertEquals(ids("Gone", "GoneTree"), childNames(dom.getId()).stream().sorted().collect(Collectors.toList()));
		assertEquals(ids("GoneChild"), childNames(tree.getId()));
	}

	@Test
	void restoreVersionMakesAnOlderVersionTheLatest() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcRestoreVersion");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "First");
		publish(dom.getId(), "v1");
		rename(pkg.getId(), "Second");
		publish(dom.getId(), "v2");
		assertEquals("v2", vc().getPublishComment(sid, pkg.getId(), "2"));

		// Restoring version "1" makes it the latest state again, so the first name returns without
		// a further publish.
		awaitJob(sid, vc().restoreVersion(sid, pkg.getId(), "1"));

		assertEquals("First", nameOf(pkg.getId()));
	}

	@Test
	void browserChildrenMarkAddedAndModifiedChildren() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcBrowse");
		BrowserElementTO old = newElement(ElementKind.PACKAGE, dom.getId(), "Old");
		publish(dom.getId(), "v1");
		rename(old.getId(), "Renamed");
		BrowserElementTO added = newElement(ElementKind.PACKAGE, dom.getId(), "New");

		List<BrowserElementTO> children = vc().getBrowserChildren(sid, null, BooleanOrNull.FALSE, dom.getId());

		BrowserElementTO oldTO = children.stream().filter(c -> c.getId().equals(old.getId())).findFirst().get();
		BrowserElementTO newTO = children.stream().filter(c -> c.getId().equals(added.getId())).findFirst().get();
		// A published element that was renamed is modified but not added, while an element never
		// published is added.
		assertTrue(oldTO.isModified() && !oldTO.isAdded());
		assertTrue(newTO.isAdded());
	}

	@Test
	void restoreWithChildrenGoesBackToABaseline() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcRestoreTree");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "Tree");
		BrowserElementTO child = newElement(ElementKind.PACKAGE, pkg.getId(), "Child");
		publish(dom.getId(), "v1");
		CreateVCDomainBaselineTO to = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
		to.setName("TreeBaseline");
		to.setDescription("before the changes");
		to.setDomainId(dom.getId());
		// The baseline is taken after the publish and before the rename and addition below, so
		// restoring to it must undo both.
		ConfigBrowserTO baseline = create(to);
		rename(child.getId(), "Changed");
		newElement(ElementKind.PACKAGE, pkg.getId(), "Added");

		awaitJob(sid, vc().restoreWithChildren(sid, pkg.getId(), baseline.getId(), BooleanOrNull.TRUE));

		// The child's rename is undone and the added package is gone, leaving only "Child".
		assertEquals(ids("Child"), childNames(pkg.getId()));
	}

	@Test
	void referencedElementsAreTheChangedRelationTargets() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcReferenced");
		BrowserElementTO sub = newElement(CreateMeta.FACTORY.createCreateInterfaceTO(), ElementKind.INTERFACE,
				dom.getId(), "Sub");
		BrowserElementTO base = newElement(CreateMeta.FACTORY.createCreateInterfaceTO(), ElementKind.INTERFACE,
				dom.getId(), "Base");
		BrowserElementTO other = newElement(CreateMeta.FACTORY.createCreateInterfaceTO(), ElementKind.INTERFACE,
				dom.getId(), "Other");
		publish(dom.getId(), "v1");
		// The inheritance is created after the publish, so it counts as a change of "Sub" pointing
		// at "Base".
		modeler().createRelation(sid, RelationshipKind.INHERITANCE, sub.getId(), ids(base.getId()));
		rename(base.getId(), "BaseChanged");
		rename(other.getId(), "OtherChanged");

		List<BrowserElementTO> referenced = vc().getReferencedElements(sid, BooleanOrNull.FALSE, ids(sub.getId()),
				Collections.emptyList());

		// "Other" was changed too but is not a relation target of "Sub", so only "Base" may be
		// answered.
		assertEquals(ids(base.getId()), ids(referenced));
	}

	@Test
	void readOnlyConfigurationRefusesVersionControlChanges() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcReadOnly");
		BrowserElementTO pkg = newElement(ElementKind.PACKAGE, dom.getId(), "Published");
		publish(dom.getId(), "v1");
		// A second session of the same user is switched to a configuration that shows the domain
		// through its latest published baseline.
		String readOnly = login("vcuser", "SYSTEM").getSessionId();
		facade(SessionLocal.class, "SessionSessionFacade").setConfiguration(readOnly,
				newModelConfig("VcReadOnly", dom.getId(), baseline(dom.getId(), VersionPickerKind.LATEST_PUBLISHED))
						.getUuid());

		// Publishing, browsing and restoring all fail with a data access error on the read-only
		// session.
		assertThrows(DataAccessAuthorizationException.class, () -> awaitJob(sid, vc().publish(readOnly, "no", BooleanOrNull.FALSE,
				BooleanOrNull.FALSE, Collections.emptyList(), ids(dom.getId()))));
		assertThrows(DataAccessAuthorizationException.class,
				() -> vc().getBrowserChildren(readOnly, null, BooleanOrNull.FALSE, dom.getId()));
		assertThrows(DataAccessAuthorizationException.class,
				() -> awaitJob(sid, vc().restoreWithChildren(readOnly, pkg.getId(), pkg.getId(), BooleanOrNull.FALSE)));
	}

	@Test
	void publishOnlyElementsWrittenByMeLeavesTheOthersChanges() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcMine");
		BrowserElementTO mine = newElement(ElementKind.PACKAGE, dom.getId(), "Mine");
		BrowserElementTO theirs = newElement(ElementKind.PACKAGE, dom.getId(), "Theirs");
		publish(dom.getId(), "v1");
		rename(mine.getId(), "MineChanged");
		// The rename comes from a separate session of another user, so that change is not written
		// by "vcuser".
		refactoring().renameElement(login("vcother", "SYSTEM").getSessionId(), name("TheirsChanged"),
				theirs.getId());

		// The TRUE flag here limits the publish to the session user's own changes, as the check
		// below shows.
		awaitJob(sid, vc().publish(sid, "mine", BooleanOrNull.FALSE, BooleanOrNull.TRUE, Collections.emptyList(),
				ids(dom.getId())));

		List<String> left = modified(dom.getId()).getModifiedIds();
		assertTrue(left.contains(theirs.getId()) && !left.contains(mine.getId()), left.toString());
	}

	@Test
	void discardAndRestoreEdgeCases() throws Exception {
		BrowserElementTO dom = createDomain(sid, ElementKind.LIBRARY, "VcEdges");
		BrowserElementTO kept = newElement(ElementKind.PACKAGE, dom.getId(), "Kept");
		publish(dom.getId(), "v1");
		BrowserElementTO added = newElement(ElementKind.PACKAGE, dom.getId(), "NeverPublished");

		// a discarded element that was never published is gone
		awaitJob(sid, vc().discardChanges(sid, ids(added.getId()), Collections.emptyList()));
		// Discarding the never-published package removes it, leaving only the published one.
		assertEquals(ids("Kept"), childNames(dom.getId()));
		// a version id must be a number, an element must exist
		assertThrows(ServerInternalErrorException.class, () -> awaitJob(sid, vc().restoreVersion(sid, kept.getId(), "one")));
		// For an id that names no element, getVersions throws directly without starting any job.
		assertThrows(NonExistentElementException.class, () -> vc().getVersions(sid, "I999999"));
	}

	@Test
	void versionControlNeedsItsFunctionalRights() throws Exception {
		// This session lacks the functional rights, so both calls are refused before a job id is
		// returned.
		String plain = plainSession("vcplain");

		assertThrows(OperationAuthorizationException.class, () -> vc().publish(plain, "no", BooleanOrNull.FALSE,
				BooleanOrNull.FALSE, Collections.emptyList(), ids(rootId)));
		assertThrows(OperationAuthorizationException.class,
				() -> vc().discardChanges(plain, Collections.emptyList(), ids(rootId)));
	}

	// ------------------------------------------------------------------ helpers

	static ModifiedElementsEntryTO modified(String domainId) throws Exception {
		// Picks the entry of the one domain asked for; get() throws NoSuchElementException if the
		// answer has no entry for it.
		return vc().getModifiedElements(sid, ids(domainId)).getDomains().stream()
				.filter(e -> e.getDomainId().equals(domainId)).findFirst().get();
	}
}
