package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for retrieving the IDs of version configs and pickers.
 *
 */
public class ConfigCodeManager {

	private final String sessionId;

	private final Collection<GCCodeConfigTO> configOrPickers;

	private final IVersionConfigAPI versionConfigAPI;


	/**
	 * Ctor.
	 * @param configOrPickers to be used
	 * @param sessionId the session ID
	 * @param vcAPI the {@link IVersionConfigAPI}
	 */
	public ConfigCodeManager(Collection<GCCodeConfigTO> configOrPickers, String sessionId, IVersionConfigAPI vcAPI) {
		this.configOrPickers = configOrPickers;
		this.versionConfigAPI = vcAPI;
		this.sessionId = sessionId;
	}


	/**
	 * Map with synchronization timestamp as key and a list of model elements (i.e configs or pickers)
	 * @return the appropriate config linked to the requested codeSyncTimeStamp
	 */
	public Map<Long, List<Long>> getConfigAndPickerIds() {
		Map<Long, List<Long>> timestampToPickerMap = new HashMap<>();
		Map<String, Long> uuidToIdMap = new HashMap<>();
		uuidToIdMap.putAll(getConfigIds());
		// Picker ids are put after config ids, so a picker replaces a config with the same uuid.
		uuidToIdMap.putAll(getPickerIds());


		// Uuids found in neither lookup are dropped. A uuid that appears twice adds its id twice.
		for (GCCodeConfigTO codeCfgTO : configOrPickers) {
			Long curId = uuidToIdMap.get(codeCfgTO.getUuid());
			if (curId != null) {
				// The result groups the ids by the code sync timestamp of their entry.
				Collection<Long> ids = CollectionUtil.getList(timestampToPickerMap, codeCfgTO.getCodeSyncTimeStamp(), 0);
				ids.add(curId);
			}
		}

		return timestampToPickerMap;
	}


	private Map<String, Long> getConfigIds() {
		// Both lookups are sent every uuid, since a uuid can stand for either a config or a
		// picker.
		Collection<String> uuids = new ArrayList<>(configOrPickers.size());
		for (GCCodeConfigTO cfg : configOrPickers) {
			uuids.add(cfg.getUuid());
		}
		return versionConfigAPI.findVersionConfigIdsByUuids(sessionId, uuids);
	}


	private Map<String, Long> getPickerIds() {
		Collection<String> uuids = new ArrayList<>(configOrPickers.size());
		for (GCCodeConfigTO cfg : configOrPickers) {
			uuids.add(cfg.getUuid());
		}
		return versionConfigAPI.findVersionPickerIdsByUuids(sessionId, uuids);
	}

}
