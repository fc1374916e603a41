/*
 * Finds the Python file encoding a model configuration actually uses: its own stored setting, else
 * the first one found by walking its base configurations breadth first, else UTF-8.
 * getEffectiveDefaultEncoding drives the walk through the version configuration API under the
 * current call's model session and asks getOwnEncoding about each configuration it visits.
 * EncodingInfo returns the result together with whether it came from anywhere other than the
 * configuration asked about.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.so.vc.VcPackage;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.Encoding;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of model configurations that are inherited from their base configurations.
 */
public final class VersionConfigUtil {

	/** Encoding of Python files if no configuration sets one. */
	public static final Encoding DEFAULT_ENCODING = Encoding.UTF_8;

	/**
	 * The effective encoding of a configuration's Python files and whether it is inherited.
	 */
	public static final class EncodingInfo {

		private final Encoding encoding;

		private final boolean inherited;

		/**
		 * @param anEncoding
		 *            the encoding
		 * @param isInherited
		 *            whether it comes from a base configuration (or the default)
		 */
		public EncodingInfo(final Encoding anEncoding, final boolean isInherited) {
			this.encoding = anEncoding;
			this.inherited = isInherited;
		}

		/**
		 * @return the encoding
		 */
		public Encoding getEncoding() {
			return this.encoding;
		}

		/**
		 * @return whether it comes from a base configuration (or the default)
		 */
		public boolean isInherited() {
			return this.inherited;
		}
	}

	private VersionConfigUtil() {
		// static access only
	}

	/**
	 * The encoding a configuration sets itself (its stored properties), else the one of the
	 * nearest base configuration that sets one (breadth first), else {@link #DEFAULT_ENCODING}.
	 *
	 * @param vcAPI
	 *            the version configuration API
	 * @param configId
	 *            the configuration
	 * @return the effective encoding
	 */
	public static EncodingInfo getEffectiveDefaultEncoding(final IVersionConfigAPI vcAPI, final Long configId) {
		// All lookups use the model session of the current call, so the caller context must hold
		// one before this is called.
		final String sessionId = CallerContext.getSessionIdWithModel();
		// seen keeps configurations reached twice, through diamonds or cycles in the base graph,
		// from being loaded again, so the loop always ends.
		final Set<Long> seen = new HashSet<>();
		final Deque<Long> queue = new ArrayDeque<>();
		if (configId != null) {
			queue.add(configId);
		}
		while (!queue.isEmpty()) {
			final Long id = queue.poll();
			if (!seen.add(id)) {
				continue;
			}
			final XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, id);
			// A configuration that cannot be loaded counts as setting nothing, and its base ids
			// are still queued.
			final Encoding own = config == null ? null : getOwnEncoding(config);
			if (own != null) {
				// The result counts as inherited whenever the hit is not the requested
				// configuration. Example: config 1 has bases 2 and 3, 2 has base 4, and only 3 and
				// 4 set an encoding; the visit order is 1, 2, 3, 4, so 3 wins over 4 and the
				// result is inherited.
				return new EncodingInfo(own, !id.equals(configId));
			}
			queue.addAll(vcAPI.findBaseVersionConfigIds(sessionId, id));
		}
		// Reached when no visited configuration sets an encoding, and also for a null configId,
		// which queues nothing.
		return new EncodingInfo(DEFAULT_ENCODING, true);
	}

	/**
	 * @param config
	 *            a configuration
	 * @return the encoding of Python files the configuration sets itself, <code>null</code> if it
	 *         inherits it
	 */
	public static Encoding getOwnEncoding(final XmVersionConfigPO config) {
		// the encoding is set when it differs from the default (stored properties always hold one)
		final VersionConfigPropertiesSO so = SOGetterSetter.getVersionConfigPropertiesSO(config);
		return so.eIsSet(VcPackage.Literals.VERSION_CONFIG_PROPERTIES_SO__PYTHON_FILE_ENCODING)
				? so.getPythonFileEncoding()
				: null;
	}
}
