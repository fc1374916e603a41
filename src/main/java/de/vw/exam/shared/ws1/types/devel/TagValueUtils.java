/*
 * Creates a tag value TO bound to a given tag definition and leaves the value itself for the
 * caller to fill.
 */
package de.vw.exam.shared.ws1.types.devel;

import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.properties.TagValueTO;

/**
 * Tag values of stereotype assignments.
 */
public final class TagValueUtils {

	private TagValueUtils() {
	}

	/**
	 * @return a new tag value of the tag definition (without value yet)
	 */
	public static TagValueTO createTagValueTOFor(TagDefTO tagDef) {
		TagValueTO result = PropertiesMeta.FACTORY.createTagValueTO();
		result.setTagDef(tagDef);
		return result;
	}
}
