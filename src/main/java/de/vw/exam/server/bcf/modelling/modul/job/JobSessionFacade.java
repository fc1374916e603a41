/*
 * Exposes job operations as a stateless EJB over jobs held by the injected ExamJobHandler and
 * addressed by int id. getResult and getFileResult read the job's result and rethrow a stored
 * ServerFaultException. If the result is non-null they also pass the id to removeJob, so fetching
 * a finished result consumes the job. getProgress polls each job for up to 60 seconds until it is
 * initialized or leaves RUNNING, then reports its state. cancel and resume only change job fields
 * before reporting them. Every report is built by JobTOAssembler from the live ExamJob.
 */
package de.vw.exam.server.bcf.modelling.modul.job;

import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.bcf.modelling.base.BaseBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.InvalidJobException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.basetypes.JobState;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.FileJobResultTO;
import de.vw.exam.shared.ws1.types.JobTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/** Manages the compute jobs which execute outside of a tool/modeling sessions.
 */
@Stateless
@Local (JobLocal.class)
@DeclareRoles ("AxisWS")
@RolesAllowed ("AxisWS")
@ExamInterceptors ({ CreateCurrentEntityManagerInterceptor.class,
    SessionInterceptor.class, LogActivityInterceptor.class})
public class JobSessionFacade extends BaseBCF implements JobLocal {
    // Shared registry of jobs keyed by int id; every lookup, wait and removal in this facade goes
    // through it.
    @EJB
    private ExamJobHandler jobHandler;

    // While the result is still null the job is neither removed nor failed, so the caller gets a
    // TO with the current state and no result.
    public CTOJobResultTO getResult(String sessionId, int id) {
        ExamJob job = getJob(id);
        checkResult(job, id);
        // success case
        JobTOAssembler assembler = new JobTOAssembler();
        CTOJobResultTO jobResultTO = assembler.createCTOResult(id, job);
        return jobResultTO;
    }


    public FileJobResultTO getFileResult(String sessionId, int id) {
        ExamJob job = getJob(id);
        checkResult(job, id);
        JobTOAssembler assembler = new JobTOAssembler();
        FileJobResultTO jobResultTO = assembler.createFileResult(id, job);
        return jobResultTO;
    }

    public List<JobTO> getProgress(String sessionId, List<Integer> ids) {
    	// Results keep the order of ids; a missing id, timeout or job fault aborts the whole call
    	// and returns nothing for the ids already processed.
    	List<JobTO> resultList = new ArrayList<JobTO>(ids.size());
    	JobTOAssembler assembler = new JobTOAssembler();
    	for (Integer elem : ids) {
    		final int jobId = elem;
    		final ExamJob job = getJob(jobId);
    		try {
    			/** 
    			 * This call will either block until the job is ready to produce the initial progress information (or has
    			 * already finished), or throw an exception if there seems to be some fatal error.
    			 */
    			waitForJob(jobId);
    		}
    		catch (TimeoutException e) {
    			// The job was found by getJob above, so its type can be read safely for the
    			// message.
    			final String message = "Job '" + job.getType() + "' (ID " + jobId
    			+ ") does not respond to the request. ";
    			ExamLogger.getLogger(getClass()).error(LogCode.JOB_NOT_RESPONDING, e, message);
    			// The timeout is logged, then rethrown with the TimeoutException as cause, so the
    			// caller sees a server error rather than a checked exception.
    			throw new ServerInternalErrorException(message, null, e);
    		}
    		// Read only after the wait, since a job that failed early stores its
    		// ServerFaultException as its result.
    		Object result = job.getResult();
    		// a failure of the job is passed on to the caller as an exception
    		if (result instanceof ServerFaultException)
    		{
    			throw (ServerFaultException) result;
    		}
    		resultList.add(assembler.create(jobId, job));
    	}
		return resultList;
        
    	}

    // Only the state is set to ABORTED; the returned TO shows that new state.
    public List<JobTO> cancel(String sessionId, List<Integer> ids) {
    	List<JobTO> resultList = new ArrayList<JobTO>(ids.size());
        JobTOAssembler assembler = new JobTOAssembler();
        for (Integer elem : ids)
        {
        	ExamJob job = getJob(elem);
        	job.setState(JobState.ABORTED);
        	resultList.add(assembler.create(elem.intValue(), job));
        }
        return resultList;
    }

    // An aborted job stays ABORTED, while any other job is set back to RUNNING.
    public List<JobTO> resume(String sessionId, List<Integer> ids) {
    	List<JobTO> resultList = new ArrayList<JobTO>(ids.size());
    	JobTOAssembler assembler = new JobTOAssembler();
    	for (Integer elem : ids) {
    		final ExamJob job = getJob(elem);
    		if (job.getState() != JobState.ABORTED) {
    			job.setState(JobState.RUNNING);
    		}
    		// Clearing the question id makes JobTOAssembler.create skip both the question id and
    		// the arguments in the returned TO.
    		job.setQuestionId(null);
    		job.getArguments().clear();
    		resultList.add(assembler.create(elem.intValue(), job));
    	}
    	return resultList;
    }
    
    
    /** Waits for the first progress information of a new job.
     * @param jobId   ID of the job to wait for.
     * @throws TimeoutException  if this job still does not produce any data
     *     after 60 seconds.
     */
    private void waitForJob(int jobId) throws TimeoutException {
        // Budget in milliseconds; each 100 ms poll subtracts 100, giving at most 600 polls before
        // the timeout.
        int timeout = 60000;
        ExamJob job = this.jobHandler.getJob(jobId);
        // The loop ends as soon as the job is no longer RUNNING, for example finished or aborted,
        // or the handler reports it initialized.
        while ((JobState.RUNNING == job.getState()) && ! this.jobHandler.isInitialized(jobId)) {
        	try {
        		Thread.sleep(100L);
        		timeout -= 100;
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	if (timeout <= 0)
        	{
        		throw new TimeoutException();
        	}
        }
    }
    
    // Turns an unknown id into InvalidJobException instead of a null job.
    private ExamJob getJob(int jobId) throws InvalidJobException {
        ExamJob job = this.jobHandler.getJob(jobId);
        if (job == null) {
            throw new InvalidJobException(jobId);
        }
        return job;
    }
    
    // Removal happens before the fault check, so a failed job is also dropped from the handler
    // when its fault is thrown.
    private void checkResult(ExamJob job, int id) {
        Object result = job.getResult();
        if (result != null) {
            this.jobHandler.removeJob(id);
        }
        if (result instanceof ServerFaultException)
        {
            throw (ServerFaultException) result;
        }
    }
    
    
}
