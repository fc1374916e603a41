/*
 * Adds interface-to-class assignments to the implementation text of every system config that
 * already assigns a given interface. Subclasses first register pairs with addAssignment and uuids
 * to skip with addUuidToIgnore, then call addAllAssigments. That method finds the configs through
 * their SYS_CONFIG_ASSIGNS_INTERFACE relations and patches each one in turn. The per-row hook
 * applies the whole collected assignment map to every config it patches.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

public abstract class AbstractAddAssigmentsFunction extends AbstractPatchImplFunction {

    /**
     * Holds element uuids; system configs with these uuids are logged as blacklisted and left
     * unpatched.
     */
    private final Set<String> uuidsToIgnore = CollectionUtil.newSet(0);
    /**
     * Maps the interface's XML id to the class's XML id; registering the same interface a second
     * time replaces its class.
     */
    private final Map<String, String> assignmentsToAdd = CollectionUtil.newMap(0);

    public AbstractAddAssigmentsFunction(String modelId, EntityManager em) {
        super(modelId, em);
    }

    public AbstractAddAssigmentsFunction(String modelId, Connection connection) {
        super(modelId, connection);
    }

    protected void addUuidToIgnore(String uuid) {
        this.uuidsToIgnore.add(uuid);
    }

    /**
     * If either element is null, the pair is dropped without a message.
     */
    protected void addAssignment(XmElementPO interfacePO, XmElementPO classPO) {
        if (interfacePO == null || classPO == null) {
            return;
        }
        this.assignmentsToAdd.put(
                IdUtilPO.asXML(interfacePO), 
                IdUtilPO.asXML(classPO));
    }

    /**
     * Ignores the row and its current implementation details and always adds the full assignment
     * map to the patched version's system config.
     */
    @Override
    protected String patchImplementation(ElementVersion patchedV, ImplRow implRow, int implAs, String impl)
            throws SQLException {

        return this.addToSystemConfig(patchedV, impl, this.assignmentsToAdd);
    }


    /**
     * alreadyAssignedInterface is an XML id; it is converted to a value id for the relation
     * lookup, and the relation ends are turned into the set of system-config versions to patch.
     */
    protected String addAllAssigments(String alreadyAssignedInterface) throws SQLException {

        Collection<IdRelation> rels = findRelations(RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE, IdUtil.asVAL(alreadyAssignedInterface));
        Set<IdObjBranchVersion> jobs = IdUtilPO.fromAsVersionSet0(rels);
        // Without any assigning config, nothing is patched and a warning is returned; the name
        // from the id2Name cache appears in it only when one was recorded.
        if (jobs.isEmpty()) {
            final String name = this.id2Name(alreadyAssignedInterface);
            if (name != null) {
                return LOGGER.warn(LOGCODE, "No class is assigned to %s (%s)", 
                        IF, name);
            }
            return LOGGER.warn(LOGCODE, "No class is assigned to %s", IF);
        }
        int count = 0;
        for (IdObjBranchVersion sysConId : jobs) {
            // Both the element and its version must already be remembered; a missing one fails at
            // once instead of being skipped.
            XmElementPO patchedE = Checks.requireNonNull(this.findRememberedElement(IdUtilPO.asPO(sysConId), true));
            ElementVersion patchedV = Checks.requireNonNull(this.findRememberedVersions(sysConId, true));
            if (uuidsToIgnore.contains(patchedE.getUuid())) {
                LOGGER.warn(LOGCODE, BLACKLISTED_3, patchedV.getElementKind(), patchedV.getName(), sysConId);
                continue;
            }
            // Adds each config's patch count; for example, three configs with one of them
            // blacklisted give a sum over just the other two.
            count += this.patchImplementation(patchedV);
        }
        return "Successfully patched " + count + " implementations";
    }


    
}
