package de.vw.exam.server.bcf.modelling.authorization;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.so.common.ReferenceFinderFactory;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;

import java.util.Collection;
import java.util.Set;

/**
 * Helper that bundles authorization checking in the ModelAPI.
 *
 * @generated NOT
 */
public final class InvisibleRefChecker {

    private InvisibleRefChecker() {
        // Prevent instantiation
    }

    /**
     * Check if any References is invisible or deleted and throw an exception if so.
     * @param sessionId
     * @param elementId
     * @param object
     * @param modelAPI not used
     */
    public static void checkSO(String sessionId, Long elementId, Object object, IModelAPI modelAPI) {
        if (object instanceof SCSystemConfigSO) {
            // system configurations are not checked.
            return;
        }
        Set<Long> refs = ReferenceFinderFactory.collectReferences(object);
        Set<Long> invisible = AuthModelHolder.getAuthModel().isVisible(refs);
        // deleted references are reported as non-existent as well.
        invisible.addAll(AuthModelHolder.getAuthModel().isDeleted(refs));
        if (!invisible.isEmpty()) {
            throw new NonExistentElementException((Collection) invisible);
        }
    }

}
