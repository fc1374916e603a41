/*
 * Builds element relation objects that lead from a source version to a target element, and
 * converts kind enums to the short values stored in columns. All three createRelation overloads
 * end in the first one: the XML-id form converts the id with IdUtil.asPO, and the version form
 * keeps only the target's element id. A relation therefore starts at one exact version but points
 * at an element, not at a version of it.
 */
package de.vw.exam.server.data.design.po.structure.devel;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Relations between element versions, and the stored values of kinds. */
public final class StructureUtil {

	private StructureUtil() {
		// utility
	}

	/** @return a new relation of the kind from the version to the element */
	public static XmElementRelationPO createRelation(final IElementVersionPO from, final RelationKind kind, final Long toId) {
		IdObjBranchVersion id = from.getId();
		// Copies element, branch and version from the source key and unboxes toId, so a null
		// target id throws NullPointerException.
		return new XmElementRelationPO(
				new IdRelation(id.getElementId(), id.getBranchId(), id.getVersionId(), toId.longValue(), kind));
	}

	/** @return a new relation of the kind from the version to the element with the XML id */
	public static XmElementRelationPO createRelation(final IElementVersionPO from, final RelationKind kind,
			final String toXmlId) {
		return createRelation(from, kind, IdUtil.asPO(toXmlId));
	}

	/** @return a new relation of the kind from the version to the element of the other version */
	public static XmElementRelationPO createRelation(final IElementVersionPO from, final RelationKind kind,
			final IElementVersionPO to) {
		// The target's branch and version are dropped, so two versions of the same element produce
		// the same key values.
		return createRelation(from, kind, Long.valueOf(to.getId().getElementId()));
	}

	/** @return the stored value of the relation kind */
	public static Short toPO(final RelationKind kind) {
		// Narrows the int value to short, so values beyond the short range would wrap; for
		// example, 40000 becomes -25536.
		return Short.valueOf((short) kind.getValue());
	}

	/** @return the stored values of the element kinds */
	public static List<Short> elementKindToPO(final Collection<ElementKind> kinds) {
		// The list is sized to the input and keeps its iteration order and duplicates. An empty
		// collection gives an empty list, and a null one throws NullPointerException.
		List<Short> result = new ArrayList<>(kinds.size());
		for (ElementKind kind : kinds) {
			// Applies the same narrowing as toPO.
			result.add(Short.valueOf((short) kind.getValue()));
		}
		return result;
	}
}
