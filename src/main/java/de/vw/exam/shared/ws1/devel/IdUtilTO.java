/*
 * Converts transfer objects into the id forms used elsewhere: the string XML id a TO carries, the
 * Long PO id that IdUtil derives from it, and ElementVersionIdTO values that may name a branch and
 * version. The list helpers give exactly one output per input position, except asXMLList1, which
 * drops missing ids. The set helper keeps first-seen order and drops duplicates. Every collection
 * method needs a non-null collection but accepts null elements.
 */
package de.vw.exam.shared.ws1.devel;

import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ids of transfer objects: the XML ids they carry, their PO ids (see {@link IdUtil}) and
 * {@link ElementVersionIdTO}s.
 */
public final class IdUtilTO {

	private IdUtilTO() {
	}

	/**
	 * @return the XML id of the TO, null for null
	 */
	public static String asXML(ObjectTO to) {
		return to == null ? null : to.getId();
	}

	/**
	 * @return the PO id of the TO; {@link IdUtil#NULLID_PO} for null or a TO without element id
	 */
	public static Long asPO(ObjectTO to) {
		// A null TO short-circuits to NULLID_PO; otherwise the id string is converted by
		// IdUtil.asPO.
		return to == null ? IdUtil.NULLID_PO : IdUtil.asPO(to.getId());
	}

	/**
	 * @return the PO ids of the TOs, one per TO in the same order
	 */
	public static List<Long> asPOList0(Collection<? extends ObjectTO> tos) {
		// The list is presized to the input, and a null element adds NULLID_PO, so the output size
		// always equals the input size.
		List<Long> result = new ArrayList<>(tos.size());
		for (ObjectTO to : tos) {
			result.add(asPO(to));
		}
		return result;
	}

	/**
	 * @return the XML ids of the TOs, one per TO in the same order
	 */
	public static List<String> asXMLList0(Collection<? extends ObjectTO> tos) {
		List<String> result = new ArrayList<>(tos.size());
		for (ObjectTO to : tos) {
			result.add(asXML(to));
		}
		return result;
	}

	/**
	 * @return the XML ids of the TOs in the same order, without null TOs and TOs without id
	 */
	public static List<String> asXMLList1(Collection<? extends ObjectTO> tos) {
		// Null ids (from a null TO or an unset id) and empty ids are both skipped, so TOs with ids
		// "a", "" and null give ["a"].
		List<String> result = new ArrayList<>(tos.size());
		for (ObjectTO to : tos) {
			String id = asXML(to);
			if (id != null && !id.isEmpty()) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * @return the PO ids that the TOs' XML ids stand for, in iteration order (its one caller,
	 *         the soft-lock check of SaveSOBase, looks the locks up by PO id)
	 */
	public static Set<Long> asXMLSet0(Collection<? extends ObjectTO> tos) {
		// LinkedHashSet keeps first-occurrence order and collapses duplicates, so two TOs with the
		// same id, or several null TOs that all map to NULLID_PO, give one entry.
		Set<Long> result = new LinkedHashSet<>();
		for (ObjectTO to : tos) {
			result.add(asPO(to));
		}
		return result;
	}

	/**
	 * @return a new id of the given version of the element
	 */
	public static ElementVersionIdTO asEVI(String xmlId, int branchId, int versionId) {
		ElementVersionIdTO result = TypesMeta.FACTORY.createElementVersionIdTO();
		result.setId(xmlId);
		result.setBranchId(branchId);
		result.setVersionId(versionId);
		// Marks the id as naming exactly this branch and version.
		result.setVersioned(true);
		return result;
	}

	/**
	 * @return a new id of the element that names no particular version
	 */
	public static ElementVersionIdTO asEVI(String xmlId) {
		ElementVersionIdTO result = TypesMeta.FACTORY.createElementVersionIdTO();
		result.setId(xmlId);
		// Branch and version are not set here; only the versioned flag is cleared.
		result.setVersioned(false);
		return result;
	}

	/**
	 * @return unversioned ids of the elements, one per XML id in the same order
	 */
	public static List<ElementVersionIdTO> asEVIList0(String... xmlIds) {
		// A null array throws NullPointerException at length, while null entries become
		// unversioned ids whose id is null.
		List<ElementVersionIdTO> result = new ArrayList<>(xmlIds.length);
		for (String id : xmlIds) {
			result.add(asEVI(id));
		}
		return result;
	}
}
