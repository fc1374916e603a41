/*
 * Copies ExamJob data into EMF transfer objects created by TypesFactoryImpl.eINSTANCE. Every
 * method copies id, state and type, then adds the data specific to that kind of TO. create also
 * copies the progress fields and a pending question. createCTOResult and createFileResult attach
 * the job result.
 */
package de.vw.exam.server.bcf.modelling.modul.job;

import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.FileJobResultTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.JobTO;
import de.vw.exam.shared.ws1.types.impl.TypesFactoryImpl;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

public class JobTOAssembler {
    /**
     * The job id is passed in separately rather than read from the job.
     */
    public JobTO create(int jobId, ExamJob job) {
        JobTO result = TypesFactoryImpl.eINSTANCE.createJobTO();
        result.setId(jobId);
        result.setProgress(job.getProgress());
        result.setState(job.getState());
        result.setTaskCount(job.getTaskCount());
        result.setTaskName(job.getTaskName());
        result.setType(job.getType());
        String questionId = job.getQuestionId();
        // Arguments are copied only together with a question id; with a null question id both are
        // left unset.
        if (questionId != null) {
            result.setQuestionID(questionId);
            result.getArguments().addAll(job.getArguments());
        }
        return result;
    }

    /** Creates a CTOJobResultTO holding the job's result, which is either a
     * single EObject or a collection of them.
     */
    public CTOJobResultTO createCTOResult(int jobId, ExamJob job) {
    	CTOJobResultTO jr = TypesFactoryImpl.eINSTANCE.createCTOJobResultTO();
        jr.setId(jobId);
        jr.setState(job.getState());
        jr.setType(job.getType());
        Object result = job.getResult();
        // A collection result is added element by element to jobResults. Any other non-null result
        // is cast to a single EObject, and a null result leaves both fields empty.
        if (result instanceof Collection<?>) {
            @SuppressWarnings("unchecked")
            Collection<? extends EObject> collection = (Collection<? extends EObject>) result;
            jr.getJobResults().addAll(collection);
        }
        else if (result != null) {
            jr.setJobResult((EObject) result);
        }
        return jr;
    }

    /** Creates a FileJobResultTO for jobs whose result is a FileTO.
	 */
	public FileJobResultTO createFileResult(int jobId, ExamJob job) {
		FileJobResultTO result = TypesFactoryImpl.eINSTANCE.createFileJobResultTO();
		result.setId(jobId);
		result.setState(job.getState());
		result.setType(job.getType());

		// The cast fails with ClassCastException for a non-null result that is not a FileTO; a
		// null result gives a TO with no file.
		FileTO fileResult = (FileTO) job.getResult();
		result.setJobResult(fileResult);
		return result;
	}

}
