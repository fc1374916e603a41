/*
 * Turns an element id into a full name by asking a fetcher for each element's name and parent,
 * from the element outwards. Every name is fed as one part into an IFullnameBuilder, which decides
 * the final form, such as the dotted text of FullnameStringBuilder. Names holding links are split
 * so that the linked ids become placeholder fragments.
 */
package de.vw.exam.server.data.design.fullname;

import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.so.devel.NameFetcher;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.List;

/** Builds full names by walking up the parents of an element. */
public final class FullnameUtil {

	/** Name of the hidden root package, which full names leave out. */
	public static final String ROOT_PACKAGE_NAME = "Hidden_Root_Package";

	private FullnameUtil() {
		// utility
	}

	/**
	 * Adds the name as the next (outer) part. A name with links to placeholders ("@&lt;id&gt;@",
	 * a generic name) becomes a part with placeholder fragments named by the fetcher.
	 */
	public static <T> void addNamePart(final String name, final IFullnameBuilder<T> builder, final NameFetcher fetcher) {
		// Without a link tag the name is a single plain-text fragment and no splitting is needed.
		if (name.indexOf(TextWithLinksUtil.LINK_TAG) < 0) {
			builder.nextNamePart(true);
			builder.addPlainTextFragment(name);
			return;
		}
		List<String> split = TextWithLinksUtil.splitPythonCodeAtTypedIds(name);
		// The split pieces alternate: even indexes are text and odd indexes are linked ids. A
		// single piece therefore means no id was found, and the part counts as plain text. Empty
		// text pieces between ids are skipped unless they are the only piece.
		builder.nextNamePart(split.size() == 1);
		for (int i = 0; i < split.size(); i++) {
			String part = split.get(i);
			if (i % 2 == 0) {
				if (!part.isEmpty() || split.size() == 1) {
					builder.addPlainTextFragment(part);
				}
			} else {
				// The placeholder is named after the linked element when the fetcher knows it,
				// else after its raw id, so the builder never gets a null name here.
				String placeholderName = fetcher == null ? null : fetcher.getName(IdUtil.asPO(part));
				builder.addPlaceholderFragment(part, placeholderName == null ? part : placeholderName);
			}
		}
	}

	/**
	 * Builds the full name of the element: its name and the names of its parents up to (without)
	 * the hidden root package. An element whose name is unknown appears as its XML id and ends
	 * the walk.
	 *
	 * @param withRoot whether the hidden root package is part of the name
	 */
	public static <T> void buildFullName(final Long elementId, final boolean withRoot, final IFullnameBuilder<T> builder,
			final IElementNameFetcher fetcher) {
		Long id = elementId;
		// Each round adds one part and moves to the parent; a null or null-id parent ends the walk
		// after the topmost named element.
		while (id != null && !IdUtil.isNull(id)) {
			String name = fetcher.getName(id);
			if (name == null) {
				// An element without a name is written as its XML id, and the walk stops there.
				addNamePart(IdUtil.asXML(id), builder, fetcher);
				return;
			}
			// Stops before adding the hidden root package, so it appears in names only when
			// withRoot is set.
			if (!withRoot && ROOT_PACKAGE_NAME.equals(name)) {
				return;
			}
			addNamePart(name, builder, fetcher);
			id = fetcher.getParentId(id);
		}
	}
}
