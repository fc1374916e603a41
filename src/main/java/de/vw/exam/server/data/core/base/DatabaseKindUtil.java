/*
 * Maps a model id, a JDBC URL or a product name to a DatabaseKind by searching the text for a
 * vendor word.
 */
package de.vw.exam.server.data.core.base;

import de.vw.exam.server.common.em.ExamModelSettings;

import java.util.Locale;

/** Finds the kind of database of a model. */
public final class DatabaseKindUtil {

	private DatabaseKindUtil() {
		// utility
	}

	/**
	 * @param modelName id of a configured model
	 * @return the kind of database the model is stored in, by its JDBC URL
	 */
	public static DatabaseKind getDbKind(final String modelName) {
		// The model's configured URL decides the kind; the database itself is not contacted.
		return getDbKindOfUrl(ExamModelSettings.getUrl(modelName));
	}

	/**
	 * @param url a JDBC URL or a database product name
	 * @return the kind of database
	 */
	public static DatabaseKind getDbKindOfUrl(final String url) {
		// Locale.ROOT keeps the lower-casing independent of the server's default locale.
		String lower = url.toLowerCase(Locale.ROOT);
		// A case-insensitive substring test, done before the Oracle test, so a text containing
		// both words counts as PostgreSQL. Both "jdbc:postgresql:" and the product name
		// "PostgreSQL" match; anything else throws.
		if (lower.contains("postgres")) {
			return DatabaseKind.POSTGRESQL;
		}
		if (lower.contains("oracle")) {
			return DatabaseKind.ORACLE;
		}
		throw new IllegalArgumentException("Unsupported database: " + url);
	}
}
