/*
 * Drives the server administration MXBean through a typed JMX proxy against the shared test model.
 * It checks the effects in the database, in sessions and in the activity log. Import and repair
 * tasks run in the background: a test schedules one with a start an hour in the past so it is due
 * at once, then polls the history until the task ends. Planned tasks are dated a day ahead and
 * cancelled again, and maintenance schedules and activity logging are reset in finally blocks, so
 * no test leaves state that changes the others. A refused call reaches the test as a
 * RuntimeException whose message fails returns.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.admin.AdminTestSupport;
import de.vw.exam.server.bcf.modelling.admin.mbean.MaintenanceInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.ModelImportTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.RepairModelTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.ServerAdministrationMXBean;
import de.vw.exam.server.bcf.modelling.admin.mbean.TaskInfo;
import de.vw.exam.server.shared.common.AdminBeansUtil;
import de.vw.exam.server.shared.common.exception.MaintenanceOngoingException;
import de.vw.exam.server.shared.common.log.ActivityLogFileKind;
import de.vw.exam.shared.common.util.DateUtil;
import de.vw.exam.shared.ws1.model.XmModelTO;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server operations as an administrator calls them over JMX (the "Server" MXBean): maintenance
 * schedule, scheduled model imports and repairs with their histories, cache, activity log.
 */
class ServerAdministrationTest extends AdminTestSupport {

	/**
	 * One hour in milliseconds, 3 600 000, used as the offset for all dates here.
	 */
	private static final long HOUR = 3600_000L;
	private static ServerAdministrationMXBean server;

	/**
	 * JUnit creates this directory once for the class. setUp makes it the import directory, and
	 * importFile writes its archives there.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		container();
		// the import files are given by name, found in the import directory
		System.setProperty(AdminBeansUtil.IMPORT_DIRECTORY_PROPERTY, dir.getAbsolutePath());
		// Calls on the proxy go through the platform MBean server to the "Server" MXBean, so
		// results and failures arrive as JMX passes them on.
		server = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				new ObjectName("de.vw.exam.server:type=Server"), ServerAdministrationMXBean.class);
	}

	@AfterAll
	static void tearDown() {
		// Cleared after the class so the import directory does not carry over to other tests in
		// the same JVM.
		System.clearProperty(AdminBeansUtil.IMPORT_DIRECTORY_PROPERTY);
	}

	private static String date(long offset) {
		// The offset is in milliseconds from now, formatted by DateUtil. For example, date(-HOUR)
		// is one hour ago and date(24 * HOUR) one day ahead.
		return DateUtil.getDateAsString(new Date(System.currentTimeMillis() + offset));
	}

	private static String fails(Runnable jmxCall) {
		// Fails the test unless the call throws a RuntimeException or subclass, and returns that
		// exception's message for the caller to match.
		return assertThrows(RuntimeException.class, jmxCall::run).getMessage();
	}

	/** @return the last task of the history once it is finished or failed */
	private static <T extends TaskInfo> T awaitEnd(Supplier<T[]> history) throws InterruptedException {
		// 600 polls 100 ms apart give the task about one minute. Only the last entry of the
		// history is checked, so the task just scheduled must be the one appended last.
		for (int i = 0; i < 600; i++) {
			T[] tasks = history.get();
			T last = tasks[tasks.length - 1];
			if ("Finished".equals(last.getStatus()) || "Failed".equals(last.getStatus())) {
				return last;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The scheduled task did not end");
	}

	@Test
	void maintenanceScheduleIsSetReadChangedAndCleared() throws Exception {
		String sessionId = login("maint");
		SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
		// The window runs from an hour ago to an hour ahead, so the maintenance is active from the
		// moment it is set.
		String start = date(-HOUR);
		String end = date(HOUR);
		try {
			// The blanks around the description are trimmed away, as the read below shows.
			server.setMaintenanceScheduleForModel(MODEL, start, end, "  Update of the server ");
			MaintenanceInfo info = server.getMaintenanceScheduleForModel(MODEL);
			assertEquals(start, info.getStartDate());
			assertEquals(end, info.getEndDate());
			assertEquals("Update of the server", info.getDescription());
			assertTrue(info.isActive());
			// the sessions see it: calls are refused, a login tells the window
			assertThrows(MaintenanceOngoingException.class, () -> session.refreshSession(sessionId));
			// A login still succeeds during maintenance, and the model it returns carries the
			// trimmed description as its maintenance message.
			XmModelTO model = login("maint2", "TEST").getModels().get(0);
			assertEquals("Update of the server", model.getInMaintenanceMessage());

			String later = date(2 * HOUR);
			String latest = date(3 * HOUR);
			// The start moves to two hours ahead and the end to three, so the window is no longer
			// active and refreshSession is accepted again. Moving the start back to an hour ago
			// reactivates it.
			server.resetMaintenanceScheduleEndForAllModels(latest);
			server.resetMaintenanceScheduleStartForModels(new String[] { MODEL }, later);
			info = server.getMaintenanceScheduleForModels(new String[] { MODEL })[0];
			assertEquals(later, info.getStartDate());
			assertEquals(latest, info.getEndDate());
			assertFalse(info.isActive());
			session.refreshSession(sessionId);
			server.resetMaintenanceScheduleStartForAllModels(start);
			server.resetMaintenanceScheduleEndForModel(MODEL, end);
			assertTrue(server.getMaintenanceScheduleForModel(MODEL).isActive());
		} finally {
			// Cleared in finally so a failed assertion does not leave the model in maintenance for
			// the other tests.
			server.clearMaintenanceScheduleForAllModels();
		}
		MaintenanceInfo cleared = server.getMaintenanceScheduleForAllModels()[0];
		assertEquals("", cleared.getStartDate());
		assertEquals("", cleared.getDescription());
		assertEquals(null, value("select MAINTENANCESINCE from XMSCHEMA"));
	}

	@Test
	void maintenanceScheduleRefusesBadDatesAndTellsFailingModels() throws Exception {
		assertTrue(fails(() -> server.setMaintenanceScheduleForModel(MODEL, date(HOUR), date(-HOUR), "x"))
				.contains("has to be before end date"));
		assertTrue(fails(() -> server.setMaintenanceScheduleForModel(MODEL, "tomorrow", date(HOUR), "x"))
				.contains("Invalid date 'tomorrow'"));
		// Both refused calls stored nothing, so the description column is still null.
		assertEquals(null, value("select MAINTENANCEDESCRIPTION from XMSCHEMA"));
		try {
			// The list fails for NOPE only: the message names just the failing models, and MODEL
			// is given the schedule anyway.
			String message = fails(() -> server.setMaintenanceScheduleForModels(new String[] { "NOPE", MODEL },
					date(HOUR), date(2 * HOUR), "planned"));
			assertEquals("Could not set maintenance schedule for models: NOPE", message);
			// the other model got it all the same
			assertEquals("planned", server.getMaintenanceScheduleForModel(MODEL).getDescription());
			// Sets a window that ended an hour ago, with a null description. Resetting its end
			// then fails only for NOPE, again named at the end of the message.
			server.setMaintenanceScheduleForAllModels(date(-2 * HOUR), date(-HOUR), null);
			assertTrue(fails(() -> server.resetMaintenanceScheduleEndForModels(new String[] { MODEL, "NOPE" },
					date(HOUR))).endsWith("models: NOPE"));
		} finally {
			server.clearMaintenanceScheduleForModels(new String[] { MODEL });
		}
	}

	private static File importFile(String name, String packageName) throws Exception {
		// Writes a zip archive whose single entry model.xml holds one package element, with its
		// parent given by a ref to a fixed UUID. The packageName goes into the XML as is.
		File file = new File(dir, name);
		String xml = "<examModel formatVersion=\"1\">"
				+ "<element id=\"1\" uuid=\"" + UUID.randomUUID() + "\" kind=\"PACKAGE\" parentId=\"2\""
				+ " detail=\"de.vw.exam.server.data.design.po.structure.XmPackagePO\">"
				+ "<version><f n=\"name\">" + packageName + "</f></version><detail/></element>"
				+ "<ref id=\"2\" uuid=\"10574a4d-f0a4-4d00-0000-000000000000\"/></examModel>";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("model.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	@Test
	void scheduledModelImportRunsAndGoesIntoTheHistory() throws Exception {
		// A random suffix makes the name unique per run, so the count below finds only this
		// import.
		String name = "Imported" + UUID.randomUUID().toString().substring(0, 8);
		importFile("scheduled.xmmdl", name);
		// The step string is the file name and the may-delete flag, separated by a comma; the name
		// alone is resolved in the import directory. The start an hour ago makes the task due at
		// once.
		server.scheduleModelImportForModel(MODEL, "scheduled.xmmdl, false", date(-HOUR));
		ModelImportTaskInfo task = awaitEnd(() -> server.getModelImportStatusForModel(MODEL));
		assertEquals("Finished", task.getStatus(), task.getDescription());
		assertEquals("scheduled.xmmdl", task.getFileName());
		assertFalse(task.isMayDelete());
		// Exactly one version with the new name exists under element 11.
		assertEquals("1", value("select count(*) from XMELMTVERSION where THENAME=? and PARENTID=11", name));
		// it ran as the scheduled import user, whose session is closed again
		assertEquals("SYSTEM", value("select USERDOMAIN from XMAUTHUSERGROUP where THENAME='examscheduledimport'"));
		assertEquals("0", value("select count(*) from XMSESSION s join XMAUTHUSERGROUP u on u.ID=s.USERID"
				+ " where u.THENAME='examscheduledimport'"));
		assertTrue(List.of(server.getModelImportStatusForAllModels()).stream()
				.anyMatch(t -> t.getFileName().equals("scheduled.xmmdl")));

		// a file that is no model export: the task fails with the reason
		File broken = new File(dir, "broken.xmmdl");
		assertTrue(broken.createNewFile());
		// An absolute path is accepted too. The empty file created above is not readable as an
		// export, so the task ends as Failed.
		server.scheduleModelImportForModels(new String[] { MODEL }, broken.getAbsolutePath() + ",true", date(-HOUR));
		ModelImportTaskInfo failed = awaitEnd(() -> server.getModelImportStatusForModel(MODEL));
		assertEquals("Failed", failed.getStatus());
		assertTrue(failed.getDescription().contains("Cannot read the import file"), failed.getDescription());
	}

	@Test
	void plannedModelImportIsListedRefusesASecondPlanAndIsCancelled() throws Exception {
		File file = importFile("planned.xmmdl", "Planned");
		// A start one day ahead keeps the task Planned for the whole test.
		String tomorrow = date(24 * HOUR);
		// a name without extension
		server.scheduleModelImportForAllModels("planned,true", tomorrow);
		ModelImportTaskInfo[] tasks = server.getModelImportStatusForModel(MODEL);
		assertEquals(1, tasks.length);
		assertEquals("Planned", tasks[0].getStatus());
		assertEquals(tomorrow, tasks[0].getStartTime());
		assertEquals("planned", tasks[0].getFileName());
		assertTrue(tasks[0].isMayDelete());
		// While one import is planned for the model, a second plan is refused, even with another
		// file.
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, file.getAbsolutePath() + ",true", tomorrow))
				.contains("There are running or planned tasks"));

		server.cancelScheduledModelImport(MODEL);
		assertEquals("Cancelled", server.getModelImportStatusForModel(MODEL)[0].getStatus());
		// The second cancel finds nothing planned and is refused.
		assertTrue(fails(() -> server.cancelScheduledModelImport(MODEL)).contains("not found"));
	}

	@Test
	void modelImportScheduleRefusesBadSteps() throws Exception {
		String path = importFile("steps.xmmdl", "Steps").getAbsolutePath();
		// The path alone lacks the flag and is refused for its parameter count. "maybe" is refused
		// as a flag, the appended "x" names a file that does not exist, and "soon" is not a date.
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, path, date(HOUR)))
				.contains("Invalid number of parameters"));
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, path + ",maybe", date(HOUR)))
				.contains("Invalid MayDeleteOption \"maybe\""));
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, path + "x,true", date(HOUR)))
				.contains("File not found"));
		assertTrue(fails(() -> server.scheduleModelImportForModels(new String[] { "NOPE" }, path + ",true",
				date(HOUR))).contains("Unknown model 'NOPE'"));
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, path + ",true", "soon"))
				.contains("Invalid date 'soon'"));
	}

	@Test
	void blankDateIsRefusedAndLeavesNothingPlanned() throws Exception {
		String path = importFile("blank.xmmdl", "Blank").getAbsolutePath();
		// The blank date is refused before anything is planned, so the next schedule for the model
		// is not refused as a second plan.
		assertTrue(fails(() -> server.scheduleModelImportForModel(MODEL, path + ",false", ""))
				.contains("No date given"));
		// a later schedule of the model is taken
		server.scheduleModelImportForModel(MODEL, path + ",false", date(24 * HOUR));
		ModelImportTaskInfo[] tasks = server.getModelImportStatusForModel(MODEL);
		assertEquals("Planned", tasks[tasks.length - 1].getStatus());
		// Cancelled so the plan neither runs a day later nor blocks the schedules of other tests.
		server.cancelScheduledModelImport(MODEL);
	}

	@Test
	void scheduledRepairsRunInOrderAndTheFirstFailureStopsTheRest() throws Exception {
		// the bus mapping elements are missing in the test model, so the repair does nothing
		server.scheduleRepairModelForModel(MODEL, "insertBusMappingToSysConfigs", date(-HOUR));
		RepairModelTaskInfo done = awaitEnd(() -> server.getRepairModelStatusForModel(MODEL));
		assertEquals("Finished", done.getStatus());
		assertEquals("insertBusMappingToSysConfigs", done.getRepairFunction());
		// The description begins with the warning that the repair did nothing.
		assertTrue(done.getDescription().startsWith("Success with warnings (did nothing): Interface"),
				done.getDescription());

		// outside of maintenance PrepareInitialLatestConfig refuses, the function after it is not run
		server.scheduleRepairModelForModels(new String[] { MODEL }, "PrepareInitialLatestConfig,RepairModelPBLinks",
				date(-HOUR));
		// Polls the model's history until its first task has failed, again up to 600 polls 100 ms
		// apart. The first read covers all models and the later reads cover only MODEL.
		RepairModelTaskInfo[] tasks = server.getRepairModelStatusForAllModels();
		for (int i = 0; i < 600 && !"Failed".equals(tasks[0].getStatus()); i++) {
			Thread.sleep(100);
			tasks = server.getRepairModelStatusForModel(MODEL);
		}
		assertEquals("Failed", tasks[0].getStatus());
		assertTrue(tasks[0].getDescription().contains("to be in maintenance"), tasks[0].getDescription());
		// The function listed after the refused one is marked Failed as well.
		assertEquals("Failed", tasks[1].getStatus());
		assertEquals("RepairModelPBLinks", tasks[1].getRepairFunction());
	}

	@Test
	void repairScheduleRefusesUnknownFunctionsAndIsCancelled() throws Exception {
		// One unknown name refuses the whole list, so nothing is planned. The next schedule is
		// therefore accepted and then cancelled.
		assertTrue(fails(() -> server.scheduleRepairModelForAllModels("RepairModelPBLinks,NoSuchRepair", date(HOUR)))
				.contains("No repair funktion known that has the name 'NoSuchRepair'"));
		server.scheduleRepairModelForAllModels("RepairModelPBLinks", date(24 * HOUR));
		assertEquals("Planned", server.getRepairModelStatusForModel(MODEL)[0].getStatus());
		server.cancelScheduledRepairModel(MODEL);
		assertEquals("Cancelled", server.getRepairModelStatusForModel(MODEL)[0].getStatus());
	}

	@Test
	void clearCacheTellsTheModelsItCannotClear() {
		// Clearing per model and for all models passes silently. A list containing NOPE throws,
		// and the message names only NOPE.
		server.clearCacheForModel(MODEL);
		server.clearCacheForAllModels();
		assertEquals("Could not clear cache for models: NOPE",
				fails(() -> server.clearCacheForModels(new String[] { MODEL, "NOPE" })));
	}

	@Test
	void activityLogRecordsTheCallsWhileItIsOn() throws Exception {
		String sessionId = login("activity");
		SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
		List<String> lines = new ArrayList<>();
		// Keeps just the message of each record published to the logger. flush and close have
		// nothing to release.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				lines.add(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is attached to the logger of the THREAD activity log kind.
		Logger log = Logger.getLogger(ActivityLogFileKind.THREAD.getLoggerName());
		log.addHandler(handler);
		try {
			// One refreshSession runs with logging on and one with it off. Exactly one collected
			// line may contain ".refreshSession;".
			server.setLogActivity(true);
			assertTrue(server.getLogActivity());
			session.refreshSession(sessionId);
			server.setLogActivity(false);
			assertFalse(server.getLogActivity());
			session.refreshSession(sessionId);
		} finally {
			// Turned off again and the handler removed even when an assertion failed, so later
			// tests neither log activity nor add to these lines.
			server.setLogActivity(false);
			log.removeHandler(handler);
		}
		assertEquals(1, lines.stream().filter(l -> l.contains(".refreshSession;")).count(), lines.toString());
	}
}
