/*
 * Orders variable-mapping import tasks by their concrete class. Package creation comes first, then
 * mapping classes, variables, class instances, new values and value updates; any other task type
 * sorts last. Tasks of equal rank compare as 0, so a stable sort keeps their input order.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.impl.VMCreateMappingClassInstanceTaskTOImpl;
import de.vw.exam.shared.ws1.varmapping.impl.VMCreateMappingClassTaskTOImpl;
import de.vw.exam.shared.ws1.varmapping.impl.VMCreateMappingValueTaskTOImpl;
import de.vw.exam.shared.ws1.varmapping.impl.VMCreateMappingVariableTaskTOImpl;
import de.vw.exam.shared.ws1.varmapping.impl.VMCreatePackageTaskTOImpl;
import de.vw.exam.shared.ws1.varmapping.impl.VMUpdateMappingValueTaskTOImpl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TaskComparator implements Comparator<VMImportTaskTO> {

    private static final Map<Class<? extends VMImportTaskTO>, Integer> PRIORITIES;
    private static final Integer OTHER;

    static {
        PRIORITIES = new HashMap<>();
        PRIORITIES.put(VMCreatePackageTaskTOImpl.class, 0);
        PRIORITIES.put(VMCreateMappingClassTaskTOImpl.class, 1);
        PRIORITIES.put(VMCreateMappingVariableTaskTOImpl.class, 2);
        PRIORITIES.put(VMCreateMappingClassInstanceTaskTOImpl.class, 3);
        PRIORITIES.put(VMCreateMappingValueTaskTOImpl.class, 4);
        PRIORITIES.put(VMUpdateMappingValueTaskTOImpl.class, 5);

        // One above the highest listed rank, so unlisted task types follow every listed one.
        OTHER = 6;
    }

    @Override
    public int compare(VMImportTaskTO o1, VMImportTaskTO o2) {
        // Looks up the exact runtime class, so a subclass of a listed class gets OTHER. For
        // example, create package (0) against update value (5) gives a negative result, and the
        // package task sorts first.
        Integer o1Prio = PRIORITIES.get(o1.getClass());
        Integer o2Prio = PRIORITIES.get(o2.getClass());

        if (o1Prio == null) {
            o1Prio = OTHER;
        }
        if (o2Prio == null) {
            o2Prio = OTHER;
        }

        return o1Prio.compareTo(o2Prio);
    }

}
