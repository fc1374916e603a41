package de.vw.exam.server.data.design.fullname;

/**
 * Builds a full name from its parts, given from the innermost to the outermost part. A part is plain
 * text, or a text with placeholders (a generic name).
 *
 * @param <T> the kind of full name built
 */
public interface IFullnameBuilder<T> {

	/**
	 * Starts the next part (outwards).
	 *
	 * @param isPlainText whether the part is plain text; else it has placeholder fragments
	 */
	void nextNamePart(boolean isPlainText);

	/** Adds plain text to the current part. */
	void addPlainTextFragment(String nameFragment);

	/** Adds a placeholder (a link to the placeholder element) to the current part. */
	void addPlaceholderFragment(String referencedId, String placeholderName);

	/** @return the full name built, the builder starts anew */
	T getObject();
}
