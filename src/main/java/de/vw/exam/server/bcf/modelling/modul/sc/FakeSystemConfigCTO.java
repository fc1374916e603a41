package de.vw.exam.server.bcf.modelling.modul.sc;

import de.vw.exam.shared.ws1.anyeditor.impl.LockedObjectTOImpl;
import de.vw.exam.shared.ws1.sysconfig.SCAssignmentTO;

import java.util.List;

/**
 * Wraps the assignment TOs of one save request so they can pass through the generic locked-object
 * save path together with the ID and lock version.
 */
public class FakeSystemConfigCTO
    extends LockedObjectTOImpl
{
    private static final long serialVersionUID = -3280532438951798656L;

    /** Holds SCAssignmentTOs. */
    private final List<SCAssignmentTO> tos;

    /**
     * Constructor.
     *
     * @param toId        The TO ID.
     * @param lockVersion The lock version, 0 if null.
     * @param tos         The SCAssignmentTOs list.
     */
    public FakeSystemConfigCTO(String toId, Integer lockVersion, List<SCAssignmentTO> tos)
    {
        this.tos = tos;
        setId(toId);
        // A null lock version is stored as 0.
        setLockVersion(lockVersion == null ? 0 : lockVersion);
    }

    public List<SCAssignmentTO> getSCAssignmentTOs()
    {
        return this.tos;
    }
}
