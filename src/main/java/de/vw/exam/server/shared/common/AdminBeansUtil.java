/*
 * Validates the model ids and file names handed to administration operations. Ids are checked
 * against the models the initializer reports. File names are completed with an extension and
 * resolved against a configurable import directory. Both methods reject bad input with an
 * IllegalArgumentException whose message carries the offending value.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers of the administration beans.
 */
public final class AdminBeansUtil {

	/**
	 * System property naming the directory of the files the administration reads (model imports);
	 * relative file names are resolved against it (default: the working directory).
	 */
	public static final String IMPORT_DIRECTORY_PROPERTY = "exam.admin.import.dir"; //$NON-NLS-1$

	private AdminBeansUtil() {
		// static access only
	}

	/**
	 * Checks model ids given to an administration operation.
	 *
	 * @param emfInitializer
	 *            knows the models of the server
	 * @param modelIds
	 *            the given ids; <code>null</code> means all models
	 * @return the ids, each once, in the given order
	 * @throws IllegalArgumentException
	 *             for an id that is no model of the server
	 */
	public static Collection<String> getUniqueModelIds(final EntityManagerFactoryInitializerLocal emfInitializer,
			final String[] modelIds) {
		final Collection<String> all = emfInitializer.getAllModelIDs();
		if (modelIds == null) {
			// A null array means all models and returns a fresh copy, so callers may change the
			// result.
			return new ArrayList<>(all);
		}
		final Set<String> result = new LinkedHashSet<>();
		for (final String id : modelIds) {
			// Ids are trimmed before the check, so ' m1 ' matches m1; the error quotes the
			// untrimmed id and lists all known models. Repeats collapse in the LinkedHashSet:
			// ['m1', 'm1 '] yields [m1].
			final String modelId = id == null ? null : id.trim();
			if (modelId == null || !all.contains(modelId)) {
				throw new IllegalArgumentException("Unknown model '" + id + "'. The models are " + all); //$NON-NLS-1$ //$NON-NLS-2$
			}
			result.add(modelId);
		}
		return result;
	}

	/**
	 * Resolves the name of a file the administration reads.
	 *
	 * @param fileName
	 *            absolute, or relative to the directory of {@link #IMPORT_DIRECTORY_PROPERTY}
	 * @param extension
	 *            the extension the file must have (e.g. <code>.xmmdl</code>), added if missing
	 * @return the absolute path of the file
	 * @throws IllegalArgumentException
	 *             if there is no such readable file
	 */
	public static String getFilePath(final String fileName, final String extension) {
		if (fileName == null || fileName.trim().isEmpty()) {
			throw new IllegalArgumentException("No file name given"); //$NON-NLS-1$
		}
		String name = fileName.trim();
		// The extension check ignores case using the root locale: 'Model' with '.xmmdl' becomes
		// 'Model.xmmdl', while 'Model.XMMDL' stays unchanged.
		if (extension != null && !name.toLowerCase(java.util.Locale.ROOT).endsWith(extension.toLowerCase(java.util.Locale.ROOT))) {
			name = name + extension;
		}
		File file = new File(name);
		if (!file.isAbsolute()) {
			// Relative names resolve against the import directory property, falling back to the
			// working directory when the property is unset.
			file = new File(System.getProperty(IMPORT_DIRECTORY_PROPERTY, System.getProperty("user.dir")), name); //$NON-NLS-1$
		}
		if (!file.isFile() || !file.canRead()) {
			throw new IllegalArgumentException("File not found or not readable: " + file.getAbsolutePath()); //$NON-NLS-1$
		}
		return file.getAbsolutePath();
	}
}
