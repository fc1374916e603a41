package de.vw.exam.server.bcf.modelling.base;

import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.RefactorModelAPILocal;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * EXAM Business Use Case Implementations for refactoring model elements<br>
 * 
 * Gives access to the injected RefactorModelAPILocal.
 */
@Stateless
public class BaseRefactorModelBCF extends BaseChangeModelBCF {
  protected RefactorModelAPILocal refactorModelAPI;

  /**
   * Returns injected RefactorModelAPILocal
   * 
   * @return the injected RefactorModelAPILocal
   */
  public IRefactorModelAPI refactorModelAPI() {
    // Fails if the refactor API was not injected.
    return Checks.requireNonNull(this.refactorModelAPI);
  }

  /**
   * Sets the RefactorModelAPILocal to be injected and used.
   * 
   * @param aRefactorModelAPI
   *          the RefactorModelAPILocal to be injected and used.
   */
  @EJB
  public void setRefactorModelAPILocal(
      RefactorModelAPILocal aRefactorModelAPI) {
    this.refactorModelAPI = aRefactorModelAPI;
  }

  /**
   * Returns the implicit decorator for refactoring model elements
   * 
   * @see HasRefactorModelAPI
   * 
   * @return the IRefactorModelAPI decorator for refactoring model elements
   */
  @Override
  public HasRefactorModelAPI getHasModelAPI() {
    // Each level of the hierarchy adds one API to the holder. All three must be injected, or the
    // accessors fail before the holder is built.
    return new HoldRefactorModelAPI(this.modelAPI(), this.changeModelAPI(),
        this.refactorModelAPI());
  }

}
