/*
 * Tests MoveAcrossDomains through the repair timer, with the command file written into a temporary
 * directory that a system property names for the whole class. move runs the function and returns
 * null on success, or the innermost cause's message on failure. twoDomains builds a package with a
 * class in domain A and a target package in domain B, with the change log and missions emptied.
 * The tests check a real move, a dry run that reverts, and refusals for bad commands, pending
 * generator work and release baselines.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.movedomains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bcf.modelling.admin.AdminTestSupport;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.RepairModelTimer;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelSchedule;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelTask;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MoveAcrossDomains moves a package with its content from one model domain into another, as the
 * command file in the import directory tells.
 */
class MoveAcrossDomainsTest extends AdminTestSupport {

	/**
	 * The import directory property, set before all tests and cleared after all of them.
	 */
	private static final String DIR_PROPERTY = "de.vw.exam.server.modelling.modelimport";

	@TempDir
	static File dir;

	@BeforeAll
	static void setUp() {
		System.setProperty(DIR_PROPERTY, dir.getAbsolutePath());
	}

	@AfterAll
	static void tearDown() {
		System.clearProperty(DIR_PROPERTY);
	}

	private static void command(String... lines) throws Exception {
		// Files.write replaces the file on each call, so every test sees only its own command.
		Files.write(dir.toPath().resolve("MoveAcrossDomains.txt"), List.of(lines));
	}

	/** Runs the function as the repair timer does; @return its failure message, null on success */
	private static String move() throws Exception {
		RepairModelTimer timer = (RepairModelTimer) lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/RepairModelTimer");
		RepairModelSchedule schedule = new RepairModelSchedule("move-test") {
			// a schedule of this test only
		};
		schedule.addTasks(List.of(new RepairModelTask("MoveAcrossDomains", "now")));
		// A normal return is success, which the callers check by comparing the result with null.
		try {
			timer.doRepairModel(MODEL, "MoveAcrossDomains", schedule);
			return null;
		} catch (EJBException e) {
			// Unwraps to the innermost cause, whose message may join several problems, as the
			// bad-command test shows.
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			return t.getMessage();
		}
	}

	/**
	 * Domain A (9700, branch 9700) holds package P (9710, uuid p) with class C (9711); domain B (9800,
	 * branch 9800) holds package T (9810, uuid t).
	 */
	private static void twoDomains(Connection c) throws Exception {
		domain(c, 9700, "A", 9700);
		domain(c, 9800, "B", 9800);
		element(c, 9710, 9700L, ElementKind.PACKAGE, "p");
		version(c, 9710, 9700, 1, ElementKind.PACKAGE, 9700L, "P", 9701, 9702);
		update(c, "insert into XMELMTPACKAGE(ELEMENTID,BRANCHID,VERSIONID,SYNCID) values(9710,9700,1,'sync')");
		element(c, 9711, 9700L, ElementKind.IMPLEMENTATION_CLASS, "c");
		version(c, 9711, 9700, 1, ElementKind.IMPLEMENTATION_CLASS, 9710L, "C", 9701, 9702);
		// C's inheritance relation points at T in domain B, so after the move it stays inside one
		// domain.
		relation(c, 9711, 9700, 1, RelationKind.IMPLEMENTATION_INHERITANCE, 9810);
		// An authorization row for C, which the move removes.
		update(c, "insert into XMAUTHRELUSER2ELEMENT(SUBJECTID,AUTHRIGHT,ELEMENTID) values(1,1,9711)");
		element(c, 9810, 9800L, ElementKind.PACKAGE, "t");
		version(c, 9810, 9800, 1, ElementKind.PACKAGE, 9800L, "T", 9801, 9802);
		// the generator has worked off everything
		update(c, "delete from XMGENCHANGELOG");
		// Emptying missions and the change log matters because the move refuses while either has
		// rows.
		update(c, "delete from XMGENMISSION");
	}

	@Test
	void movesThePackageWithItsContentIntoTheOtherDomain() throws Exception {
		inRolledBackTransaction(c -> {
			twoDomains(c);
			command("NewParentUuid=t", "ChildUuids=p", "DryRun=false", "MayDeleteFromModelDomainBaseline=false",
					"DataOwnerSignedBy=Owner", "FkfSignedBy=Fkf");
			assertEquals(null, move());

			// Both elements now belong to domain 9800, with versions on branch 9800. P moves under
			// T and C stays under P.
			assertEquals("9800,9800", value(c, "select string_agg(DOMAINID::text, ',' order by ID) from XMELMT where ID in(9710,9711)"));
			assertEquals("9710/9800/1/9810,9711/9800/1/9710", value(c, "select string_agg(ELEMENTID||'/'||BRANCHID||'/'"
					+ "||VERSIONID||'/'||PARENTID, ',' order by ELEMENTID) from XMELMTVERSION where ELEMENTID in(9710,9711)"));
			// Both elements are now picked by B's pickers 9801 and 9802 instead of A's.
			assertEquals("9801:9710,9801:9711,9802:9710,9802:9711", value(c, "select string_agg(PICKERID||':'||ELEMENTID,"
					+ " ',' order by PICKERID,ELEMENTID) from XMVERSIONRELPICKER2ELEMENT where ELEMENTID in(9710,9711)"));
			assertEquals("9800/sync", value(c, "select BRANCHID||'/'||SYNCID from XMELMTPACKAGE where ELEMENTID=9710"));
			assertEquals("9800>9810", value(c, "select string_agg(FROMBRANCHID||'>'||TOELEMENTID, ',') from XMRELATION"
					+ " where FROMELEMENTID=9711"));
			assertEquals("0", value(c, "select count(*) from XMAUTHRELUSER2ELEMENT where ELEMENTID=9711"));
			// Each element gets a D entry on the old branch 9700 and a C entry on the new branch
			// 9800. distinct folds repeated entries.
			assertEquals("9710/9700/D,9710/9800/C,9711/9700/D,9711/9800/C", value(c, "select string_agg(distinct"
					+ " ELEMENTID||'/'||BRANCHID||'/'||CHANGEKIND, ',') from XMGENCHANGELOG"));
		});
	}

	@Test
	void aDryRunChangesNothing() throws Exception {
		inRolledBackTransaction(c -> {
			twoDomains(c);
			command("NewParentUuid=t", "ChildUuids=p", "DryRun=true", "MayDeleteFromModelDomainBaseline=false",
					"DataOwnerSignedBy=Owner", "FkfSignedBy=Fkf");
			// A dry run ends through the failure path with this message, and the model keeps C in
			// domain 9700 on branch 9700.
			assertTrue(move().contains("Success (but reverting): Will not modify model due to DryRun"));
			assertEquals("9700/9700", value(c, "select DOMAINID||'/'||BRANCHID from XMELMT e join XMELMTVERSION v"
					+ " on v.ELEMENTID=e.ID where e.ID=9711"));
		});
	}

	@Test
	void refusesBadCommandsAndMovesThatWouldBreakBaselines() throws Exception {
		// Runs before any transaction, since a bad command is refused first. The message lists
		// every problem found, not just the first.
		command("NewParentUuid=t", "ChildUuids=p,p", "DryRun=maybe", "Colour=red");
		String message = move();
		assertTrue(message.contains("Property DryRun is neither true nor false"), message);
		assertTrue(message.contains("unknown property"), message);
		assertTrue(message.contains("Duplicate or illegal UUID"), message);
		assertTrue(message.contains("Missing Property DataOwnerSignedBy"), message);

		inRolledBackTransaction(c -> {
			twoDomains(c);
			// C is also in a release baseline, and there is work left for the generator
			picker(c, 9703, 9700, 'R', 9700);
			update(c, "insert into XMVERSIONRELPICKER2ELEMENT(PICKERID,ELEMENTID,BRANCHID,VERSIONID) values(9703,9711,9700,1)");
			update(c, "insert into XMGENMISSION(ID) values(9799)");
			command("NewParentUuid=t", "ChildUuids=p", "DryRun=false", "MayDeleteFromModelDomainBaseline=false",
					"DataOwnerSignedBy=Owner", "FkfSignedBy=Fkf");
			String refused = move();
			// The generator check runs first and reports the counts: 0 change log entries and 1
			// mission.
			assertTrue(refused.contains("The schema still contains 0 ChangeLogEntries and 1 Missions."), refused);
			update(c, "delete from XMGENMISSION");
			// With the mission gone, the move stops at C's version in the release baseline.
			refused = move();
			assertTrue(refused.contains("Some Versions(s) cannot be moved: I9711 in ReleaseBl 'Picker9703'"), refused);
		});
	}
}
