/*
 * Static conversions from elements to their ids, in the forms that other APIs take: boxed or
 * primitive id, xml id, picked version id, and lists, sets and maps of ids. asPOList0, asPOSet0
 * and asMap0 collect element ids, while asVersionList1 collects version ids and skips elements
 * without a version. Null handling differs between methods: asPO and asXML pass a null element
 * through as null, and all others dereference the element.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Id conversions for {@link IElement}s.
 */
public final class IdUtilElement {

	private IdUtilElement() {
	}

	/**
	 * @return the element id, <code>null</code> for <code>null</code>
	 */
	public static Long asPO(IElement element) {
		return element == null ? null : element.getPOId();
	}

	/**
	 * @return the element id as primitive value
	 */
	public static long asVAL(IElement element) {
		// Unboxes the id, so a null element or null id throws NullPointerException.
		return element.getPOId().longValue();
	}

	/**
	 * @return the xml id of the element
	 */
	public static String asXML(IElement element) {
		return element == null ? null : IdUtil.asXML(element.getPOId());
	}

	/**
	 * @return the id of the picked version, <code>null</code> without version
	 */
	public static IdObjBranchVersion asVersion(IElement element) {
		// Unlike asPO, this does not accept a null element; an element without a version yields
		// null.
		return element.hasVersion() ? element.getVersion().getId() : null;
	}

	/**
	 * @return the ids of the picked versions of the elements having one
	 */
	public static List<IdObjBranchVersion> asVersionList1(Collection<? extends IElement> elements) {
		// Sized for all elements even though elements without a version are skipped, so the result
		// can be shorter than the input.
		List<IdObjBranchVersion> result = new ArrayList<>(elements.size());
		for (IElement element : elements) {
			if (element.hasVersion()) {
				result.add(element.getVersion().getId());
			}
		}
		return result;
	}

	/**
	 * @return a one-element list with the element id
	 */
	public static List<Long> asPOList0(IElement element) {
		List<Long> result = new ArrayList<>(1);
		result.add(element.getPOId());
		return result;
	}

	/**
	 * @return the element ids, in the order of the elements
	 */
	public static List<Long> asPOList0(Collection<? extends IElement> elements) {
		List<Long> result = new ArrayList<>(elements.size());
		for (IElement element : elements) {
			result.add(element.getPOId());
		}
		return result;
	}

	/**
	 * @return a one-element set with the element id
	 */
	public static Set<Long> asPOSet0(IElement element) {
		// The capacity holds the single id without resizing.
		Set<Long> result = new HashSet<>(2);
		result.add(element.getPOId());
		return result;
	}

	/**
	 * @return the set of element ids
	 */
	public static Set<Long> asPOSet0(Collection<? extends IElement> elements) {
		// Twice the element count as capacity, so the set holds all ids under the default load
		// factor without resizing; duplicate ids collapse.
		Set<Long> result = new HashSet<>(elements.size() * 2);
		for (IElement element : elements) {
			result.add(element.getPOId());
		}
		return result;
	}

	/**
	 * @return the elements by id, in the order of the list
	 */
	public static Map<Long, IElement> asMap0(Collection<? extends IElement> elements) {
		// For duplicate ids, the last element is kept at the position of the first; elements a(1),
		// b(2), c(1) give {1=c, 2=b}.
		Map<Long, IElement> result = new LinkedHashMap<>(elements.size() * 2);
		for (IElement element : elements) {
			result.put(element.getPOId(), element);
		}
		return result;
	}
}
