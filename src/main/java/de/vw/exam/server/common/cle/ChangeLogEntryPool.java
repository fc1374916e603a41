/*
 * Collects change log data per element version during one transaction and turns it into change log
 * entry POs. `getChangeLogEntryData` returns the same `ChangeLogEntryData` for the same version,
 * so callers fill it over several calls. `addPickerElementInfo` records, separately, which pickers
 * pick the version. `getAllChangeLogEntriesToPersist` then makes one PO per version and picker, or
 * one without a picker, and empties the pool, so later calls start fresh.
 */
package de.vw.exam.server.common.cle;

import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.GenMeta;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.util.ChangedFeatures;
import de.vw.exam.server.data.design.util.SOGetterSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the change log entries of one transaction (e.g. a repair of the model): per element
 * version its {@link ChangeLogEntryData} and the pickers that pick the version. One change log
 * entry is written per picker (one without picker if none is known).
 */
public class ChangeLogEntryPool {

	private final String modelId;

	private final String causingUser;

	private final long transactionDate;

	/**
	 * Insertion order decides the order of the built entries.
	 */
	private final Map<IdObjBranchVersion, ChangeLogEntryData> entries = new LinkedHashMap<>();

	/**
	 * May hold versions that have no data in `entries`; such pickers yield no entry.
	 */
	private final Map<IdObjBranchVersion, Set<String>> pickers = new LinkedHashMap<>();

	/**
	 * @param aModelId
	 *            the model (or a session id with model)
	 * @param aCausingUser
	 *            full name of the user who causes the changes
	 * @param aTransactionDate
	 *            time of the transaction (millis)
	 */
	public ChangeLogEntryPool(final String aModelId, final String aCausingUser, final long aTransactionDate) {
		this.modelId = aModelId;
		this.causingUser = aCausingUser;
		this.transactionDate = aTransactionDate;
	}

	/**
	 * @param id
	 *            an element version
	 * @return the data of its change log entry, created empty at the first request
	 */
	public ChangeLogEntryData getChangeLogEntryData(final IdObjBranchVersion id) {
		// Creates data on the first request and returns that same object afterwards.
		return this.entries.computeIfAbsent(id, ChangeLogEntryData::new);
	}

	/**
	 * Records a picker that picks the element version.
	 *
	 * @param id
	 *            an element version
	 * @param pickerId
	 *            XML id of the picker
	 */
	public void addPickerElementInfo(final IdObjBranchVersion id, final String pickerId) {
		// A `null` picker id is ignored, and the set drops duplicates. For example, adding "p1"
		// twice and then "p2" gives {p1, p2} and two entries.
		if (pickerId != null) {
			this.pickers.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(pickerId);
		}
	}

	/**
	 * Records pickers that pick the element version.
	 *
	 * @param id
	 *            an element version
	 * @param pickerIds
	 *            XML ids of the pickers
	 */
	public void addPickerElementInfo(final IdObjBranchVersion id, final Collection<String> pickerIds) {
		for (final String pickerId : pickerIds) {
			addPickerElementInfo(id, pickerId);
		}
	}

	/**
	 * Builds the change log entries of all element versions that have a change kind and forgets
	 * them; the caller writes the entries.
	 *
	 * @return the entries, with new ids
	 */
	public List<XmChangeLogEntryPO> getAllChangeLogEntriesToPersist() {
		final List<XmChangeLogEntryPO> result = new ArrayList<>();
		for (final ChangeLogEntryData data : this.entries.values()) {
			// Data that never got a change kind yields no entry, but is still cleared below.
			if (data.getChangeKind() == null) {
				continue;
			}
			final Set<String> pickerIds = this.pickers.get(data.getId());
			// For example, a version picked by two pickers gives two POs with the same data that
			// differ only in the picker id.
			if (pickerIds == null || pickerIds.isEmpty()) {
				result.add(create(data, null));
			} else {
				for (final String pickerId : pickerIds) {
					result.add(create(data, pickerId));
				}
			}
		}
		// Clearing both maps makes a second call return an empty list unless new data has been
		// recorded.
		this.entries.clear();
		this.pickers.clear();
		return result;
	}

	private XmChangeLogEntryPO create(final ChangeLogEntryData data, final String pickerId) {
		final XmChangeLogEntryPO cle = new XmChangeLogEntryPO();
		// Each PO, including each picker copy of the same version, draws its own id from the
		// generator of the model.
		cle.setId(IdGeneratorUtil.generateNextId(this.modelId, XmChangeLogEntryPO.class).longValue());
		cle.setChangeKind(data.getChangeKind());
		cle.setStatus(XmProcessingState.NEW);
		cle.setTransactionTimestamp(this.transactionDate);
		cle.setCausingUser(this.causingUser);
		cle.setElementId(data.getId().getElementId());
		cle.setBranchId(data.getId().getBranchId());
		cle.setVersionId(data.getId().getVersionId());
		// The SO is read from the new PO, filled, and written back with
		// `setChangeLogEntryPropertiesSO` at the end of this method.
		final ChangeLogEntrySO so = SOGetterSetter.getChangeLogEntryPropertiesSO(cle);
		so.setElementKind(data.getElementKind());
		so.setElementUUID(data.getUuid());
		so.setOriginalName(data.getOldName());
		so.setVersionPickerId(pickerId);
		so.setParentElementId(data.getParentId());
		// Features are filtered for the element kind only when the kind is known and some feature
		// was recorded; otherwise the SO keeps its default.
		if (data.getElementKind() != null && !data.getDetailFeatureIds().isEmpty()) {
			so.setChangedElementDetailFeatures(
					ChangedFeatures.getRelevantDetailFeatures(data.getElementKind(), data.getDetailFeatureIds()));
		}
		for (final Map.Entry<de.vw.exam.shared.ws1.basetypes.RelationKind, String> relation : data
				.getCreatedRelations()) {
			final RelationSO rel = GenMeta.FACTORY.createRelationSO();
			rel.setRelationKind(relation.getKey());
			rel.setToElementId(relation.getValue());
			so.getCreatedRelations().add(rel);
		}
		SOGetterSetter.setChangeLogEntryPropertiesSO(cle, so);
		return cle;
	}
}
