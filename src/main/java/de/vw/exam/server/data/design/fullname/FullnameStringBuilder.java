/*
 * Builds a dotted text name from parts that are handed in innermost first, which is the order
 * FullnameUtil uses while walking up the parents, and gives the parts back outermost first. Each
 * nextNamePart opens a new StringBuilder in the list, and the fragment methods append to the last
 * one. getObject joins the parts in reverse and empties the list, so one builder can be reused for
 * the next name.
 */
package de.vw.exam.server.data.design.fullname;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a full name as text: the parts separated by ".", a placeholder written as its name in
 * angle brackets ("Test_&lt;Param&gt;").
 */
public class FullnameStringBuilder implements IFullnameBuilder<String> {

	/** Separator of the parts. */
	public static final String SEPARATOR = ".";

	private static final ExamLogger LOGGER = ExamLogger.getLogger(FullnameStringBuilder.class);

	private static final ILogCode LOGCODE = new ILogCode() {
		@Override
		public String code() {
			return "Fullname";
		}
	};

	/** The parts, innermost first. */
	private List<StringBuilder> parts = new ArrayList<>();

	@Override
	public void nextNamePart(final boolean isPlainText) {
		// The flag makes no difference to the text: plain and generic parts are both kept as one
		// StringBuilder.
		parts.add(new StringBuilder());
	}

	@Override
	public void addPlainTextFragment(final String nameFragment) {
		current().append(nameFragment);
	}

	@Override
	public void addPlaceholderFragment(final String referencedId, final String placeholderName) {
		// The name falls back to the referenced id, so a null name still yields a bracketed
		// fragment such as "<id>".
		current().append('<').append(placeholderName == null ? referencedId : placeholderName).append('>');
	}

	private StringBuilder current() {
		// A fragment added before any nextNamePart gets a part of its own instead of failing on an
		// empty list.
		if (parts.isEmpty()) {
			parts.add(new StringBuilder());
		}
		return parts.get(parts.size() - 1);
	}

	@Override
	public String getObject() {
		StringBuilder sb = new StringBuilder();
		// Walks backwards so the outermost part comes first: parts "Test", "Pkg", "Root" added in
		// that order give "Root.Pkg.Test", and no parts give "".
		for (int i = parts.size() - 1; i >= 0; i--) {
			sb.append(parts.get(i));
			if (i > 0) {
				sb.append(SEPARATOR);
			}
		}
		// The list is replaced rather than reused, so the returned name does not change with later
		// calls and the next name starts empty.
		parts = new ArrayList<>();
		return sb.toString();
	}

	/**
	 * Gives some name for an element whose full name could not be built, and logs why.
	 *
	 * @param builder the builder that failed, its parts built so far are used
	 * @param name the name found so far, may be null
	 * @param id the XML id of the element
	 * @param e why the full name could not be built
	 * @return the name found so far, else the parts built so far, else the id
	 */
	public static String buildSomeNameAndLogException(final FullnameStringBuilder builder, final String name,
			final String id, final RuntimeException e) {
		LOGGER.warn(LOGCODE, e, "Cannot build the full name of %s", id);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		// getObject also clears the builder. With partial "Pkg.Sub" and id "x" the result is
		// "Pkg.Sub.x"; with nothing built it is just the id.
		String partial = builder.getObject();
		return partial.isEmpty() ? id : partial + SEPARATOR + id;
	}
}
