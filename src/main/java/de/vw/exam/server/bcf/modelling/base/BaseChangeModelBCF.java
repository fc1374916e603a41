package de.vw.exam.server.bcf.modelling.base;

import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * EXAM Business Use Case Implementations for changing model elements<br>
 * 
 * Gives access to the injected ChangeModelAPILocal.
 */
@Stateless
public class BaseChangeModelBCF extends BaseBCF {
  /**
   * Typed as the interface, while the setter accepts only the local bean type.
   */
  protected IChangeModelAPI changeModelAPI;

  /**
   * Returns injected ModelAPIChangeLocal implementation
   * 
   * @return the injected ChangeModelAPILocal implementation
   */
  public IChangeModelAPI changeModelAPI() {
    // Fails if the change API was not injected.
    return Checks.requireNonNull(this.changeModelAPI);
  }

  /**
   * Sets the ChangeModelAPILocal implementation to be injected and used.
   * 
   * @param aChangeModelAPI
   *          the ModelAPIChangeLocal to be injected and used
   */
  @EJB
  public void setChangeModelAPILocal(ChangeModelAPILocal aChangeModelAPI) {
    this.changeModelAPI = aChangeModelAPI;
  }

  /**
   * Returns the implicit IChangeModelAPI decorator for operations changing
   * model elements
   * 
   * @see HasChangeModelAPI
   * 
   * @return the IChangeModelAPI decorator for operations changing model
   *         elements
   */
  @Override
  public HasChangeModelAPI getHasModelAPI() {
    // The covariant return type keeps callers of this class typed to the change decorator. Fails
    // if either API is missing.
    return new HoldChangeModelAPI(this.modelAPI(), this.changeModelAPI());
  }

}
