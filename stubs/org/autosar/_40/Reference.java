// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A *-REF element: the AUTOSAR path of the referred element. The reference is resolved in the file
 * it was read from.
 *
 * @param <T>
 *            the type of the referred element
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Reference<T> {

	/**
	 * This stub does not map the DEST attribute that AUTOSAR reference elements carry, so only the
	 * path text is read.
	 */
	@XmlValue
	protected String path;

	@XmlTransient
	private AutosarUnmarshaller owner;

	/**
	 * @return the referred element, or null if the file holds no element of that path
	 */
	@SuppressWarnings("unchecked")
	public T getInstance() {
		if (owner == null || path == null) {
			return null;
		}
		return (T) owner.resolve(path.trim());
	}

	void setOwner(AutosarUnmarshaller owner) {
		this.owner = owner;
	}
}
