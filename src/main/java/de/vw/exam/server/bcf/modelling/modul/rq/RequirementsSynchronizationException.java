/*
 * Exception for synchronization failures that carries one free-text parameter with no cause. The
 * base class reads the text back at index 0.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;
import de.vw.exam.shared.common.constants.ExceptionIds;

import java.util.Collection;
import java.util.List;

public class RequirementsSynchronizationException
    extends
    AbstractRequestParametersException {

    private static final long serialVersionUID = 1L;

    private final List<String> text;

    public RequirementsSynchronizationException(String text) {
        super(ExceptionIds.REQUIREMENTSSYNCHRONIZATION, null);
        // The text is wrapped once at construction, so every getRawParameter(0) call returns the
        // same list.
        this.text = wrapName(text);
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public Collection<?> getRawParameter(int i) {
        // Only index 0 exists; any other index throws the createException result.
        switch (i) {
            case 0 :
                return this.text;
            default :
                throw createException(i);
        }
    }

}
