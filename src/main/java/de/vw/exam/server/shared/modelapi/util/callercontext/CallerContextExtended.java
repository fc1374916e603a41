/*
 * Builds the version pickers of a model configuration from the version configuration API and
 * stores them, with the configuration's id, name and uuid, in the caller context of the current
 * call. setCurrentModelConfigurationByID collects the effective pickers and marks as writable
 * those that are of kind LATEST and come from writable lines of the configuration itself. It then
 * appends the model's non-versioned picker. replaceVersionPickersByID narrows the context to a
 * single read-only picker, the getters read back what the context holds, and the enlarge methods
 * pad picker id lists for queries.
 */
package de.vw.exam.server.shared.modelapi.util.callercontext;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sets the model configuration of the current call ({@link CallerContext}) from the database.
 */
public final class CallerContextExtended {

	/** Sizes picker id lists are padded to, so the database reuses the plans of its queries. */
	private static final int[] ENLARGE_SIZES = { 1, 4, 16, 64, 128, 256, 512, 1024 };

	private CallerContextExtended() {
		// static access only
	}

	/**
	 * Makes a model configuration the current one: its effective pickers (its own lines and those
	 * inherited from base configurations, plus the non-versioned picker). A picker is writable if it
	 * is a latest picker of a writable line of the configuration itself; a release configuration
	 * has no writable picker.
	 *
	 * @param configId
	 *            the configuration; <code>null</code> clears the current configuration
	 * @param vcAPI
	 *            the version configuration API
	 * @param modelAPI
	 *            the model API
	 * @return the element whose visibility decides access to the configuration: the test suite of
	 *         a release configuration, else the configuration; <code>null</code> if none is set
	 */
	public static Long setCurrentModelConfigurationByID(final Long configId, final IVersionConfigAPI vcAPI,
			final IModelAPI modelAPI) {
		// Both a null reference and the id IdUtil treats as null clear the context, so a caller
		// can pass either to leave no configuration selected.
		if (configId == null || IdUtil.isNull(configId)) {
			CallerContext.clearCurrentModelConfigurationAndPickers();
			return null;
		}
		final String sessionId = CallerContext.getSessionIdWithModel();
		final XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configId);
		// An unknown id fails before anything in the caller context changes, so the previous
		// configuration stays current.
		if (config == null) {
			throw new NonExistentConfigurationException(Collections.singleton(configId));
		}
		final boolean release = VersionConfigKind.RELEASE_CONFIG.equals(config.getConfigKind());
		// A release configuration gets an empty writable set, so every one of its versioned
		// pickers is read only whatever its lines say, and the config lines are not even loaded.
		final Set<Long> writable = release ? Collections.<Long> emptySet() : writablePickerIds(sessionId, configId, vcAPI);
		final List<VersionPicker> pickers = new ArrayList<>();
		for (final XmVersionPickerPO picker : vcAPI.getEffectiveVersionPickersForConfig(sessionId, configId)) {
			// A picker from a writable line still stays read only unless its kind is LATEST; the
			// set is built from this configuration's own lines, so an inherited picker is marked
			// writable only when one of those lines names it too.
			final boolean isWritable = writable.contains(Long.valueOf(picker.getId()))
					&& VersionPickerKind.LATEST.equals(picker.getPickerKind());
			pickers.add(makeVersionPicker(picker, isWritable));
		}
		// The non-versioned picker goes after the configuration's pickers and is always writable,
		// in release configurations too.
		final VersionPicker nonVersioned = nonVersionedPicker(sessionId, vcAPI, modelAPI);
		if (nonVersioned != null) {
			pickers.add(nonVersioned);
		}
		// The context is replaced in one call after all pickers are built, so a failing lookup
		// above leaves it unchanged.
		CallerContext.setCurrentModelConfiguration(configId, config.getName(), config.getUuid(), pickers);
		// For a release configuration the caller is told to check the visibility of its test suite
		// instead of the configuration.
		return release ? config.getTestSuiteId() : configId;
	}

	/**
	 * Replaces the pickers of the current configuration by one picker (read only).
	 *
	 * @param pickerId
	 *            the picker
	 * @param vcAPI
	 *            the version configuration API
	 */
	public static void replaceVersionPickersByID(final Long pickerId, final IVersionConfigAPI vcAPI) {
		// The single picker is made read only even if it is a LATEST picker of a writable line.
		final XmVersionPickerPO picker = vcAPI.getVersionPicker(CallerContext.getSessionIdWithModel(), pickerId);
		CallerContext.setVersionPickers(Collections.singletonList(makeVersionPicker(picker, false)));
	}

	/**
	 * @param picker
	 *            a picker
	 * @param writable
	 *            whether the caller may change elements through it
	 * @return the picker as the caller context holds it
	 */
	public static VersionPicker makeVersionPicker(final XmVersionPickerPO picker, final boolean writable) {
		// Copies id, target branch, domain, kind and name from the stored picker; writability is
		// not read from the picker but decided by the caller.
		return new VersionPicker(picker.getId(), picker.getTargetBranchId(), picker.getDomainId(),
				picker.getPickerKind(), writable, picker.getName());
	}

	/**
	 * @return the pickers of the current configuration
	 */
	public static Collection<VersionPicker> getVersionPickers() {
		return CallerContext.getVersionPickers();
	}

	/**
	 * @return ids of the pickers of the current configuration, padded (see
	 *         {@link #enlargePickerIds(Collection)})
	 */
	public static Collection<Long> getPickerIdsEnlarged() {
		// Reads the ids of the pickers now in the context, so the result reflects the last set or
		// replace call.
		return enlargePickerIds(CallerContext.getCurrentPickerIDs());
	}

	/**
	 * Pads a list of picker ids (repeating its last id) to the next of a few fixed sizes, so a
	 * query with the list as parameter has only a few forms.
	 *
	 * @param pickerIds
	 *            picker ids
	 * @return the padded list; empty for an empty list
	 */
	public static Collection<Long> enlargePickerIds(final Collection<Long> pickerIds) {
		// With ENLARGE_SIZES and the contract above, 5 ids would become a list of 16 and 200 ids
		// one of 256, so many list lengths share one query shape.
		return QueryUtil.enlarge(pickerIds, ENLARGE_SIZES);
	}

	private static Set<Long> writablePickerIds(final String sessionId, final Long configId,
			final IVersionConfigAPI vcAPI) {
		final Set<Long> result = new HashSet<>();
		// Only lines of this configuration are read, not those of its bases.
		for (final XmVersionConfigLinePO line : vcAPI.getConfigLinesForConfig(sessionId, configId.longValue())) {
			if (line.isWritable()) {
				result.add(Long.valueOf(line.getPickerId()));
			}
		}
		return result;
	}

	private static VersionPicker nonVersionedPicker(final String sessionId, final IVersionConfigAPI vcAPI,
			final IModelAPI modelAPI) {
		// The model may have no non-versioned picker; a missing id, the null id or a picker that
		// cannot be loaded all leave it out instead of failing.
		final Long id = SpecialElementIdGetter.getNonVersionedPickerId(modelAPI);
		if (id == null || IdUtil.isNull(id)) {
			return null;
		}
		final XmVersionPickerPO picker = vcAPI.getVersionPicker(sessionId, id);
		if (picker == null) {
			return null;
		}
		// The domain is left null and the kind forced to NON_VERSIONED, whatever the stored picker
		// holds, and the picker is always writable.
		return new VersionPicker(picker.getId(), picker.getTargetBranchId(), null, VersionPickerKind.NON_VERSIONED, true,
				picker.getName());
	}
}
