/*
 * Declares job operations keyed by session id that address jobs by int id. They read one result as
 * a CTO or as a file, and read progress of, cancel or resume several jobs, each returning JobTO
 * values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.FileJobResultTO;
import de.vw.exam.shared.ws1.types.JobTO;

import java.util.List;

/**
 * Local view of {@code modul.job.JobSessionFacade}: the operations its clients call.
 */
public interface JobLocal {

	CTOJobResultTO getResult(String sessionId, int id);

	FileJobResultTO getFileResult(String sessionId, int id);

	List<JobTO> getProgress(String sessionId, List<Integer> ids);

	List<JobTO> cancel(String sessionId, List<Integer> ids);

	List<JobTO> resume(String sessionId, List<Integer> ids);
}
