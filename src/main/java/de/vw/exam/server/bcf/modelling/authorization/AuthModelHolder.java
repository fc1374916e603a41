package de.vw.exam.server.bcf.modelling.authorization;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;

import org.eclipse.jdt.annotation.Checks;

/**
 * Holder for {@link AuthModel}.
 *
 * @generated NOT
 */
public class AuthModelHolder {

    private static ThreadLocal<AuthModel> authModel = new ThreadLocal<>();

    private AuthModelHolder() {
        // Prevent instantiation
    }

    /**
     * Creates an AuthModel from the given APIs and sets it for the current thread.
     *
     * @param modelAPI
     * @param vcAPI
     * @param authAccess
     * @return the constructed auth model
     */
    public static AuthModel init(IModelAPI modelAPI, IVersionConfigAPI vcAPI, AuthAccess authAccess) {
        AuthModel authM = new AuthModel(modelAPI, vcAPI, authAccess);
        authModel.set(authM);
        return authM;
    }

    /**
     * @return the AuthModel for this thread
     */
    public static AuthModel getAuthModel() {
        return Checks.requireNonNull(authModel.get());
    }

    /** @return the authAccess
     * @generated NOT */
    public static AuthAccess getAuthAccess() {
        return getAuthModel().getAuthAccess();
    }
}
