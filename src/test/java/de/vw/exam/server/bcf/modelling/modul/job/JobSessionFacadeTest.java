/*
 * Drives asynchronous server jobs from the client side. Another facade starts a job and returns
 * its int id. follow then polls getProgress until the job ends or stops on a question, and
 * getResult or getFileResult hands the outcome over exactly once. The setup logs in as a system
 * user and creates a domain holding a package that is never published, so a domain baseline over
 * that domain stops with a question, which resume answers or cancel ends. All tests share the
 * session and the domain through static fields.
 */
package de.vw.exam.server.bcf.modelling.modul.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.api.view.ModelLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.shared.common.exception.InvalidJobException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.base.BaselineTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.JobState;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.FileJobResultTO;
import de.vw.exam.shared.ws1.types.JobTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Progress, results, questions, cancel and resume of asynchronous jobs, as clients follow them
 * through the job facade. The jobs are version configuration objects created by the model
 * configuration facade (a domain baseline over never published elements asks the user) and the
 * model export (a file).
 */
class JobSessionFacadeTest extends ServerTestBase {

	static JobLocal jobs;
	static ModelConfigurationLocal mc;
	/**
	 * s is the session that every call in every test passes. domainId is the domain that holds the
	 * unpublished package.
	 */
	static String s, domainId;

	@BeforeAll
	static void domainWithUnpublishedPackage() throws Exception {
		jobs = facade(JobLocal.class, "JobSessionFacade");
		mc = facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade");
		// login returns a session object, and only its id is passed to the facades.
		s = login("job_sys", "SYSTEM").getSessionId();
		domainId = createDomain(s, ElementKind.TEST_LOGIC, "job domain").getId();
		// The package is created but never published, which makes every baseline job over this
		// domain stop with a question.
		create(s, domainId, ElementKind.PACKAGE, "unpublished", CreateMeta.FACTORY.createCreatePackageTO());
	}

	static JobTO progress(int jobId) {
		// With a single id in the request list, the first entry of the answer belongs to that job.
		return jobs.getProgress(s, List.of(jobId)).get(0);
	}

	/** Polls the job until it ended (progress reaches the task count) or asks a question. */
	static JobTO follow(int jobId) throws Exception {
		// The loop polls at most 600 times with 50 ms between polls, so about 30 seconds pass
		// before the test fails instead of hanging.
		for (int i = 0; i < 600; i++) {
			JobTO p = progress(jobId);
			// && binds tighter than ||, so a question ends the wait whatever the counts say. While
			// the task count is negative, the job is never treated as ended. Example: a task count
			// of 3 with a progress of 3 returns; a task count of -1 keeps polling.
			if (p.getQuestionID() != null || p.getTaskCount() >= 0 && p.getProgress() >= p.getTaskCount()) {
				return p;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("job " + jobId + " neither ends nor asks");
	}

	static int createVC(CreateVCObjectTO to) {
		// One create request goes in, and the returned int is the id of the job that does the
		// work.
		return mc.createVCObjects(s, List.of(to));
	}

	static CreateVCDomainBaselineTO baseline(String name) {
		// A description is always set, because creating a domain baseline without one is refused
		// with IllegalParameterException.
		CreateVCDomainBaselineTO b = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
		b.setName(name);
		b.setDescription("baseline of the job test");
		b.setDomainId(domainId);
		return b;
	}

	@Test
	void progressThenResultOfAFinishedJob() throws Exception {
		CreateVCModelConfigurationTO config = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		config.setName("job config");
		int jobId = createVC(config);
		JobTO done = follow(jobId);
		assertEquals(jobId, done.getId());
		assertEquals("Create Version Configuration Objects", done.getType());
		// The state still reads RUNNING when progress has reached the task count, so the end of a
		// job is read from the counts, not from the state.
		assertEquals(JobState.RUNNING, done.getState());
		assertNull(done.getQuestionID());

		CTOJobResultTO result = jobs.getResult(s, jobId);
		assertEquals(jobId, result.getId());
		assertEquals("job config", ((ConfigurationBrowserTO) result.getJobResults().get(0)).getName());
		// a delivered result is gone from the server
		assertThrows(InvalidJobException.class, () -> jobs.getResult(s, jobId));
		// Once the result has been fetched, progress refuses the id as well.
		assertThrows(InvalidJobException.class, () -> progress(jobId));
	}

	@Test
	void fileResultDeliversTheModelExport() throws Exception {
		// The export is a job like the others, so the same follow loop waits for it before the
		// file is fetched.
		int jobId = facade(ModelLocal.class, "ModelSessionFacade").exportModel(s, List.of(root()), null);
		follow(jobId);
		FileJobResultTO result = jobs.getFileResult(s, jobId);
		List<String> entries = new ArrayList<>();
		// The file content is read as a zip stream. Try-with-resources closes both streams even if
		// reading an entry fails.
		try (InputStream in = result.getJobResult().getFileContent().getInputStream();
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.contains("model.xml"), entries.toString());
		// A file result can also be fetched only once.
		assertThrows(InvalidJobException.class, () -> jobs.getFileResult(s, jobId));
	}

	@Test
	void resumeAnswersTheQuestionAndTheJobGoesOn() throws Exception {
		int jobId = createVC(baseline("resumed baseline"));
		JobTO asked = follow(jobId);
		// The first argument of the question names the unpublished package, so a client can show
		// which elements were never published.
		assertEquals(EnquiryIds.LATEST_CONTAINS_NEVER_PUBLISHED_ELEMS, asked.getQuestionID());
		assertTrue(asked.getArguments().get(0).contains("unpublished"), asked.getArguments().toString());
		// resume answers the pending question, clears it and leaves the job running. follow is
		// therefore called again to wait for the real end.
		JobTO resumed = jobs.resume(s, List.of(jobId)).get(0);
		assertNull(resumed.getQuestionID());
		assertEquals(JobState.RUNNING, resumed.getState());
		follow(jobId);
		BaselineTO created = (BaselineTO) jobs.getResult(s, jobId).getJobResults().get(0);
		// The server appends the branch name in brackets to the name of the baseline.
		assertEquals("resumed baseline [Main]", created.getName());
		assertEquals(VersionPickerKind.MODEL_DOMAIN_BASELINE, created.getBaselineType());
	}

	@Test
	void cancelEndsTheJobWithoutItsChanges() throws Exception {
		int jobId = createVC(baseline("canceled baseline"));
		assertEquals(EnquiryIds.LATEST_CONTAINS_NEVER_PUBLISHED_ELEMS, follow(jobId).getQuestionID());
		// Cancelling a job that waits on its question returns it as ABORTED at once, and a later
		// resume does not revive it.
		assertEquals(JobState.ABORTED, jobs.cancel(s, List.of(jobId)).get(0).getState());
		// a canceled job stays canceled
		assertEquals(JobState.ABORTED, jobs.resume(s, List.of(jobId)).get(0).getState());
		// The aborted job still reports progress equal to its task count, so follow returns
		// normally. Its result can then be fetched, and that result is empty.
		JobTO ended = follow(jobId);
		assertEquals(ended.getTaskCount(), ended.getProgress());
		CTOJobResultTO result = jobs.getResult(s, jobId);
		assertEquals(JobState.ABORTED, result.getState());
		assertTrue(result.getJobResults().isEmpty());
		// nothing was created: the same name is free
		int again = createVC(baseline("canceled baseline"));
		follow(again);
		// The new job asks the same question again, so it is resumed between two follows before
		// its result exists.
		jobs.resume(s, List.of(again));
		follow(again);
		assertEquals("canceled baseline [Main]", ((BaselineTO) jobs.getResult(s, again).getJobResults().get(0)).getName());
	}

	@Test
	void aFailedJobReportsItsFaultAndUnknownJobsAreRefused() throws Exception {
		// root is no model domain of the configuration: the job fails
		CreateVCDomainBaselineTO wrong = baseline("failing baseline");
		wrong.setDomainId(root());
		int jobId = createVC(wrong);
		// Here the loop waits for the failure itself. progress throws once the job has failed, and
		// the loop stops at that call.
		for (int i = 0; i < 600; i++) {
			try {
				progress(jobId);
				Thread.sleep(50);
			} catch (OperationNotPossibleException expected) {
				break;
			}
		}
		// The failure is reported again on every progress call and once by getResult. After that
		// the job is gone, and getResult reports it as unknown.
		assertThrows(OperationNotPossibleException.class, () -> progress(jobId));
		assertThrows(OperationNotPossibleException.class, () -> jobs.getResult(s, jobId));
		assertThrows(InvalidJobException.class, () -> jobs.getResult(s, jobId));

		// Integer.MAX_VALUE is not the id of any job started here, and every job method refuses it
		// with InvalidJobException.
		int unknown = Integer.MAX_VALUE;
		assertThrows(InvalidJobException.class, () -> progress(unknown));
		assertThrows(InvalidJobException.class, () -> jobs.cancel(s, List.of(unknown)));
		assertThrows(InvalidJobException.class, () -> jobs.resume(s, List.of(unknown)));
		assertThrows(InvalidJobException.class, () -> jobs.getFileResult(s, unknown));
	}
}
