/*
 * Declares variable mapping import and export: createImportTasks takes a FileTO,
 * importVariableMapping takes VMImportTaskTO values, and all three return an int.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;

import java.util.List;

/**
 * Local view of {@code modul.vm.VariableMappingSessionFacade}: the operations its clients call.
 */
public interface VariableMappingLocal {

	int createImportTasks(String sessionId, String varmappingId, FileTO importFile);

	int importVariableMapping(String sessionId, String varmappingId, List<VMImportTaskTO> tasks);

	int exportVariableMapping(String sessionId, String mapping);
}
