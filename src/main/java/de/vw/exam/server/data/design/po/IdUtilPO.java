package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.IWithElementPO;
import de.vw.exam.server.data.design.po.structure.XmAbstractVersionControlPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ids of persistent objects: "PO" ids (the element id as Long), "VAL" (as long), "XML" (the id
 * clients see, see {@code IdUtil}), versions ({@link IdObjBranchVersion}), and the ids at both ends
 * of relations ("from" is the version a relation starts at, "to" the element it points to).
 */
public final class IdUtilPO {

	private IdUtilPO() {
		// utility
	}

	// --- element ids of single objects

	/** @return the element id of the object (element version, detail, picker, configuration) */
	private static long idOf(final IWithElementPO po) {
		if (po instanceof IElementVersionPO) {
			return ((IElementVersionPO) po).getId().getElementId();
		}
		if (po instanceof XmAbstractVersionControlPO) {
			return ((XmAbstractVersionControlPO) po).getId();
		}
		return po.getElement().getId();
	}

	/** @return the element id, {@link IdUtil#NULLID_PO} for no PO (as IdUtil.asPO for no id) */
	public static Long asPO(final IElementVersionPO po) {
		return po == null ? IdUtil.NULLID_PO : Long.valueOf(po.getId().getElementId());
	}

	public static Long asPO(final XmElementPO element) {
		return Long.valueOf(element.getId());
	}

	public static Long asPO(final XmAbstractVersionControlPO pickerOrConfig) {
		return Long.valueOf(pickerOrConfig.getId());
	}

	public static Long asPO(final IdObjBranchVersion version) {
		return Long.valueOf(version.getElementId());
	}

	public static long asVAL(final IElementVersionPO po) {
		return po.getId().getElementId();
	}

	public static long asVAL(final XmElementPO element) {
		return element.getId();
	}

	public static String asXML(final IElementVersionPO po) {
		return IdUtil.asXML(po.getId().getElementId());
	}

	public static String asXML(final XmElementPO element) {
		return IdUtil.asXML(element.getId());
	}

	/** @return the XML id of the picker or configuration, null for null */
	public static String asXML(final XmAbstractVersionControlPO pickerOrConfig) {
		return pickerOrConfig == null ? null : IdUtil.asXML(pickerOrConfig.getId());
	}

	public static String asXML(final IdObjBranchVersion version) {
		return IdUtil.asXML(version.getElementId());
	}

	/**
	 * @param po the version holding the serialized child (e.g. a flow holding its diagram or its
	 *            parameter table)
	 * @param parentKind the kind of the holding element
	 * @param childKind the kind of the serialized child
	 * @return the XML id of the serialized child
	 */
	public static String asXML(final IElementVersionPO po, final ElementKind parentKind, final ElementKind childKind) {
		return IdUtil.asXML(Long.valueOf(po.getId().getElementId()), parentKind, childKind);
	}

	public static List<Long> asPOList0(final IElementVersionPO po) {
		List<Long> result = new ArrayList<>(1);
		result.add(asPO(po));
		return result;
	}

	public static Set<Long> asPOSet0(final IElementVersionPO po) {
		Set<Long> result = new HashSet<>(2);
		result.add(asPO(po));
		return result;
	}

	/** @return the XML ids of the objects */
	public static List<String> asXMLList0(final IWithElementPO[] pos) {
		List<String> result = new ArrayList<>(pos.length);
		for (IWithElementPO po : pos) {
			result.add(IdUtil.asXML(idOf(po)));
		}
		return result;
	}

	// --- collections of objects

	public static List<Long> idAsPOList0(final Collection<? extends IWithElementPO> pos) {
		List<Long> result = new ArrayList<>(pos.size());
		for (IWithElementPO po : pos) {
			result.add(Long.valueOf(idOf(po)));
		}
		return result;
	}

	public static Set<Long> idAsPOSet0(final Collection<? extends IWithElementPO> pos) {
		Set<Long> result = new HashSet<>();
		for (IWithElementPO po : pos) {
			result.add(Long.valueOf(idOf(po)));
		}
		return result;
	}

	public static List<String> idAsXMLList0(final Collection<? extends IWithElementPO> pos) {
		List<String> result = new ArrayList<>(pos.size());
		for (IWithElementPO po : pos) {
			result.add(IdUtil.asXML(idOf(po)));
		}
		return result;
	}

	// --- versions

	public static List<Long> versionAsPOList0(final Collection<IdObjBranchVersion> versions) {
		List<Long> result = new ArrayList<>(versions.size());
		for (IdObjBranchVersion version : versions) {
			result.add(asPO(version));
		}
		return result;
	}

	public static Set<Long> versionAsPOSet0(final Collection<IdObjBranchVersion> versions) {
		Set<Long> result = new HashSet<>();
		for (IdObjBranchVersion version : versions) {
			result.add(asPO(version));
		}
		return result;
	}

	public static List<String> versionAsXMLList0(final Collection<IdObjBranchVersion> versions) {
		List<String> result = new ArrayList<>(versions.size());
		for (IdObjBranchVersion version : versions) {
			result.add(asXML(version));
		}
		return result;
	}

	/** @return the version the picker shows */
	public static IdObjBranchVersion asVersion(final XmVersionPickedElementPO picked) {
		return picked.getVersion();
	}

	/** @return the version the picker shows, as a list */
	public static List<IdObjBranchVersion> asVersionList1(final XmVersionPickedElementPO picked) {
		return Collections.singletonList(picked.getVersion());
	}

	/** @return the versions the pickers show */
	public static Set<IdObjBranchVersion> pickedAsVersionSet1(final Collection<XmVersionPickedElementPO> pickeds) {
		Set<IdObjBranchVersion> result = new HashSet<>();
		for (XmVersionPickedElementPO picked : pickeds) {
			result.add(picked.getVersion());
		}
		return result;
	}

	// --- relations

	public static Long fromAsPO(final IdRelation relation) {
		return Long.valueOf(relation.getFromElementId());
	}

	public static Long fromAsPO(final XmElementRelationPO relation) {
		return fromAsPO(relation.getId());
	}

	public static String fromAsXML(final IdRelation relation) {
		return IdUtil.asXML(relation.getFromElementId());
	}

	public static String fromAsXML(final XmElementRelationPO relation) {
		return fromAsXML(relation.getId());
	}

	public static IdObjBranchVersion fromAsVersion(final IdRelation relation) {
		return relation.getFromVersion();
	}

	public static Set<IdObjBranchVersion> fromAsVersionSet0(final Collection<IdRelation> relations) {
		Set<IdObjBranchVersion> result = new HashSet<>();
		for (IdRelation relation : relations) {
			result.add(relation.getFromVersion());
		}
		return result;
	}

	public static Set<Long> fromAsPOSet1(final Collection<IdRelation> relations) {
		Set<Long> result = new HashSet<>();
		for (IdRelation relation : relations) {
			result.add(fromAsPO(relation));
		}
		return result;
	}

	public static Set<Long> fromIdAsPOSet1(final Collection<XmElementRelationPO> relations) {
		Set<Long> result = new HashSet<>();
		for (XmElementRelationPO relation : relations) {
			result.add(fromAsPO(relation));
		}
		return result;
	}

	public static Long toAsPO(final IdRelation relation) {
		return Long.valueOf(relation.getToElementId());
	}

	public static Long toAsPO(final XmElementRelationPO relation) {
		return toAsPO(relation.getId());
	}

	/** @return the referenced domain */
	public static Long toAsPO(final XmModelDomainRelationPO relation) {
		return Long.valueOf(relation.getId().getToElementId());
	}

	public static String toAsXML(final IdRelation relation) {
		return IdUtil.asXML(relation.getToElementId());
	}

	public static String toAsXML(final XmElementRelationPO relation) {
		return toAsXML(relation.getId());
	}

	public static Set<Long> toAsPOSet1(final Collection<XmElementRelationPO> relations) {
		Set<Long> result = new LinkedHashSet<>();
		for (XmElementRelationPO relation : relations) {
			result.add(toAsPO(relation));
		}
		return result;
	}

	public static Set<Long> toRelAsPOSet1(final Collection<IdRelation> relations) {
		Set<Long> result = new LinkedHashSet<>();
		for (IdRelation relation : relations) {
			result.add(toAsPO(relation));
		}
		return result;
	}

	/** @return whether the relation points to the element with the XML id */
	public static boolean equalToId(final XmElementRelationPO relation, final String toXmlId) {
		Long toId = IdUtil.asPO(toXmlId);
		return toId != null && toId.longValue() == relation.getId().getToElementId();
	}

	/** Adds, per start element, the elements the relations point to. @return the map */
	public static <M extends Map<Long, List<Long>>> M idAsFrom1ToNMap0(final Collection<XmElementRelationPO> relations,
			final M map) {
		for (XmElementRelationPO relation : relations) {
			map.computeIfAbsent(fromAsPO(relation), key -> new ArrayList<>()).add(toAsPO(relation));
		}
		return map;
	}

	/** Adds, per referenced element, the elements the relations start at. @return the map */
	public static <M extends Map<Long, List<Long>>> M idAsTo1FromNMap0(final Collection<XmElementRelationPO> relations,
			final M map) {
		for (XmElementRelationPO relation : relations) {
			map.computeIfAbsent(toAsPO(relation), key -> new ArrayList<>()).add(fromAsPO(relation));
		}
		return map;
	}

	/** @return per start element (XML id) the element the relation points to (XML id) */
	public static Map<String, String> idAsFromNTo1XMLMap0(final Collection<XmElementRelationPO> relations) {
		Map<String, String> result = new HashMap<>();
		for (XmElementRelationPO relation : relations) {
			result.put(fromAsXML(relation), toAsXML(relation));
		}
		return result;
	}

	/** @return per referenced element (XML id) the elements the relations start at (XML ids) */
	public static Map<String, List<String>> idAsTo1FromNXMLMap0(final Collection<XmElementRelationPO> relations) {
		Map<String, List<String>> result = new HashMap<>();
		for (XmElementRelationPO relation : relations) {
			result.computeIfAbsent(toAsXML(relation), key -> new ArrayList<>()).add(fromAsXML(relation));
		}
		return result;
	}
}
