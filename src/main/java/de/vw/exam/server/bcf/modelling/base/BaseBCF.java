package de.vw.exam.server.bcf.modelling.base;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.em.BCF;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.PackageInitializer;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * EXAM Business Use Case Implementations<br>
 * 
 * Gives access to the injected ModelAPILocal.
 */
@Stateless
@SuppressWarnings("nls")
public class BaseBCF extends BCF {
  static {
    // Runs once when the class is loaded, so these three package initializers are done before any
    // bean instance, including a subclass instance, exists.
    PackageInitializer.init();
    de.vw.exam.shared.ws1.basetypes.PackageInitializer.init();
    de.vw.exam.server.data.design.so.PackageInitializer.init();
  }

  protected ModelAPILocal modelAPI;

  /**
   * Returns injected ModelAPILocal implementation
   * 
   * @return the injected ModelAPILocal implementation
   */
  public IModelAPI modelAPI() {
    // Fails at once if setter injection has not happened, instead of handing null to callers.
    return Checks.requireNonNull(this.modelAPI);
  }

  /**
   * Sets the ModelAPILocal implementation to be injected and used.
   * 
   * @param aModelAPI
   *          the ModelAPILocal implementation
   */
  @EJB(lookup = "java:global/exam/ModelAPILocal")
  public void setModelAPILocal(ModelAPILocal aModelAPI) {
    this.modelAPI = aModelAPI;
  }

  /**
   * Returns the implicit IModelAPI decorator for operation
   * "createElement..."
   * 
   * @see HasModelAPI
   * 
   * @return the IModelAPI decorator for operation "createElement..."
   */
  public HasModelAPI getHasModelAPI() {
    // Builds a new holder on each call; subclasses override this to return a holder with more
    // APIs.
    return new HoldModelAPI(modelAPI());
  }

  /**
   * Passes on any wrapped ServerFaultException or JobCanceledException
   * 
   * @param ex
   *          the RuntimeException to investigate
   * @throws RuntimeException
   *           in any case
   */
  protected void processException(RuntimeException ex) {
    // Walks the cause chain from the outermost exception inward and rethrows the first
    // ServerFaultException or JobCanceledException found, unwrapped. If there is none, the
    // original exception is rethrown, so this method never returns normally.
    Throwable test = ex;
    while (test != null) {
      if (test instanceof ServerFaultException) {
        throw (ServerFaultException) test;
      } else if (test instanceof JobCanceledException) {
        throw (JobCanceledException) test;
      }
      test = test.getCause();
    }
    throw ex;
  }
}
