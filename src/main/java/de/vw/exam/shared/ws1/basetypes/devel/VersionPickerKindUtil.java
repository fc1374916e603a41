/*
 * Fixed, unmodifiable sets of the version picker kinds each configuration type may use, and a
 * check for the kinds the system keeps itself.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.VersionPickerKind.*;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Groups of version picker kinds.
 */
public final class VersionPickerKindUtil {

	/** pickers a model configuration may use for a model domain */
	public static final Set<VersionPickerKind> MODEL_CONFIG_USABLE_TYPES = Collections.unmodifiableSet(EnumSet.of(
			LATEST, LATEST_PUBLISHED, MODEL_DOMAIN_BASELINE));

	/** pickers a release configuration may use: only frozen baselines */
	public static final Set<VersionPickerKind> RELEASE_CONFIG_USABLE_TYPES = Collections.unmodifiableSet(EnumSet
			.of(MODEL_DOMAIN_BASELINE));

	private VersionPickerKindUtil() {
	}

	/**
	 * @return whether pickers of the kind are kept by the system (latest, latest published, non
	 *         versioned) rather than made by users
	 */
	public static boolean isSystemBaselineKind(VersionPickerKind kind) {
		// LATEST_READONLY and NON_VERSIONED count as system kinds although neither usable set
		// contains them; null gives false.
		return kind == LATEST || kind == LATEST_PUBLISHED || kind == LATEST_READONLY || kind == NON_VERSIONED;
	}
}
