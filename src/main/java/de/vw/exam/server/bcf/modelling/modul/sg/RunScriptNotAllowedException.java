/*
 * Rights exception raised when the current user may not run a script; it has no message
 * parameters.
 */
package de.vw.exam.server.bcf.modelling.modul.sg;

import de.vw.exam.server.shared.common.exception.AbstractRightsException;
import de.vw.exam.shared.common.constants.ExceptionIds;

import java.util.Collection;

/**
 * The current user should not run the script
 */
public class RunScriptNotAllowedException extends AbstractRightsException {

    /** see {@link java.io.Serializable} */
    private static final long serialVersionUID = 1L;

    public RunScriptNotAllowedException() {
        super(ExceptionIds.RUNSCRIPTNOTALLOWED, null);
    }

    @Override
    public int getParameterCount() {
        return 0;
    }

    @Override
    public Collection<?> getRawParameter(final int index) {
        // There are no parameters, so any index is out of range and always throws the exception
        // from createException.
        throw createException(index);
    }
}
