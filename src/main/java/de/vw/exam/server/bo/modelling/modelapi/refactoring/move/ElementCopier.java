/*
 * Copies elements and everything contained in them below a new parent. It either gives them fresh
 * ids and UUIDs, or keeps ids and UUIDs and writes a new version in the target domain. The private
 * copy method first fills idMap with old-to-new ids for all affected elements, then builds a
 * version or detail per element by reflective field copying, and finally copies the relations of
 * the source versions. New elements and relations are handed to the SaveContext rather than
 * persisted here. idMap lives as long as the instance, so replaceIds and referToCopies also map
 * elements copied by earlier calls.
 */
package de.vw.exam.server.bo.modelling.modelapi.refactoring.move;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.LoadElementVersion;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

/**
 * Copies elements with everything they contain below a new parent: new ids and UUIDs, the same
 * attributes and serialized contents (references between copied elements are moved over to the
 * copies), and the relations of the copied versions.
 */
public class ElementCopier {

	private final String sessionId;
	private final ModelElement me;

	/** Old element id to the id of its copy. */
	private final Map<Long, Long> idMap = new LinkedHashMap<>();

	/**
	 * @param sessionId session id with model
	 * @param modelElement reading access
	 */
	public ElementCopier(String sessionId, ModelElement modelElement) {
		this.sessionId = sessionId;
		this.me = modelElement;
	}

	/**
	 * @return old element id to the id of its copy, of everything copied so far
	 */
	public Map<Long, Long> getIdMap() {
		// Returns the live map, so callers see later additions and changes they make affect
		// replaceIds.
		return idMap;
	}

	/**
	 * Copies the elements with their contents below the parent into the context.
	 *
	 * @param sourceIds the elements to copy
	 * @param newParent the version of the new parent
	 * @param names the names of the copied top elements by source id (unique names), or
	 *            <code>null</code> to keep the names
	 * @param monitor progress
	 * @return the copies of the top elements, by source id
	 */
	public Map<Long, IElementVersionPO> copy(Collection<Long> sourceIds, XmElementVersionPO newParent,
			Map<Long, String> names, SaveContext ctx, IJobProgressMonitor monitor) {
		return copy(sourceIds, newParent, names, ctx, monitor, false);
	}

	/**
	 * Puts the elements with their contents into the domain of the new parent keeping their ids and
	 * UUIDs: each gets a new version on the branch the current configuration shows of that domain
	 * (the top elements below the new parent), with the relations of its current version.
	 *
	 * @param sourceIds the elements to move
	 * @param newParent the version of the new parent
	 * @param names the names of the top elements by id (unique names)
	 * @param monitor progress
	 */
	public void copyKeepingIds(Collection<Long> sourceIds, XmElementVersionPO newParent, Map<Long, String> names,
			SaveContext ctx, IJobProgressMonitor monitor) {
		copy(sourceIds, newParent, names, ctx, monitor, true);
	}

	private Map<Long, IElementVersionPO> copy(Collection<Long> sourceIds, XmElementVersionPO newParent,
			Map<Long, String> names, SaveContext ctx, IJobProgressMonitor monitor, boolean keepIds) {
		// All copies go into the domain of the new parent's element, whatever domain the sources
		// came from.
		Long targetDomainId = newParent.getElement().getDomainId();
		// the copied elements, parents first
		List<Long> all = new ArrayList<>(sourceIds);
		// Contained elements are appended after the given sources.
		for (IdObjBranchVersion contained : me.findContained(sourceIds)) {
			all.add(Long.valueOf(contained.getElementId()));
		}
		// Every new id is assigned before any element is built, so the new id of a copied parent
		// is known whatever order the versions are handled in. With keepIds each id maps to
		// itself.
		for (Long id : all) {
			idMap.put(id, keepIds ? id : Long.valueOf(IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class)));
		}
		Map<Long, XmElementVersionPO> versions = me.findVersionsByElementId(all, false);
		Map<Long, IElementVersionPO> copies = new HashMap<>();
		Map<Long, IElementVersionPO> result = new LinkedHashMap<>();
		Set<Long> top = new HashSet<>(sourceIds);
		for (Long id : all) {
			monitor.checkCancel();
			XmElementVersionPO version = versions.get(id);
			// Elements without a found version are not copied, but their idMap entry stays and is
			// still used by replaceIds.
			if (version == null) {
				continue;
			}
			// Top elements go below newParent, and contained ones below the copy of their old
			// parent. E.g. source 10 with child 11 and new ids 50 and 51: 11's copy gets parent
			// idMap.get(10) = 50.
			Long newParentId = top.contains(id) ? Long.valueOf(newParent.getId().getElementId())
					: idMap.get(version.getParentId());
			// Only top elements are renamed, and only when names is given; a top id missing from
			// names gets a null name.
			String name = top.contains(id) && names != null ? names.get(id) : version.getName();
			// With keepIds a contained element keeps its old parent id directly, which also holds
			// where that parent is absent from idMap and the lookup above would give null.
			Long parentId = keepIds && !top.contains(id) ? version.getParentId() : newParentId;
			IElementVersionPO copy = copyElement(version, idMap.get(id).longValue(), parentId, name, targetDomainId, keepIds);
			copies.put(id, copy);
			// The context receives every copy; the result holds only top elements, in the order of
			// the list.
			ctx.addNewElement(copy);
			if (top.contains(id)) {
				result.put(id, copy);
			}
			monitor.worked(1);
		}
		// Relations are copied after all elements, so their targets are mapped through the
		// complete idMap.
		copyRelations(versions.values(), copies, ctx);
		return result;
	}

	/**
	 * Builds a new element and version; when the source has a detail, it returns a copied detail
	 * linked to the new version instead of the bare version.
	 */
	private IElementVersionPO copyElement(XmElementVersionPO version, long newId, Long newParentId, String name,
			Long domainId, boolean keepId) {
		XmElementPO element = new XmElementPO();
		element.setId(newId);
		element.setUuid(keepId ? version.getElement().getUuid() : RandomIDGenerator.get().randomUUID());
		element.setDomainId(domainId);
		element.setElementKind(version.getElementKind());
		// a kept element may have had versions on that branch before
		IdObjBranchVersion newVersionId = keepId ? me.nextVersionId(newId, domainId)
				: LoadElementVersion.get().createNewId(newId, domainId);

		XmElementVersionPO newVersion = new XmElementVersionPO();
		// Values set after copyFields override what it copied, such as the name and the parent id.
		copyFields(version, newVersion);
		newVersion.setId(newVersionId);
		newVersion.setElement(element);
		newVersion.setParentId(newParentId);
		newVersion.setName(name);
		// The copy starts with lockv 0 and its SHA-1 marked invalid, since its fields, including
		// rewritten serialized texts, differ from the source's.
		newVersion.setLockv((short) 0);
		newVersion.setInvalidSha1(true);

		XmElementDetailPO detail = me.loadDetail(version);
		if (detail == null) {
			return newVersion;
		}
		// The detail is created from its runtime class, so subclasses of XmElementDetailPO are
		// copied as their own type.
		XmElementDetailPO newDetail = newInstance(detail.getClass());
		copyFields(detail, newDetail);
		newDetail.setId(newVersionId);
		newDetail.setElementVersion(newVersion);
		newDetail.setLockv2((short) 0);
		newDetail.setInvalidSha1(true);
		return newDetail;
	}

	/**
	 * Each relation from a copied source moves onto its copy's version key. A copied target is
	 * redirected to its copy; any other target is kept. E.g. with 10→50 and 11→51, relation 10→11
	 * becomes 50→51 and 10→99 becomes 50→99.
	 */
	private void copyRelations(Collection<XmElementVersionPO> versions, Map<Long, IElementVersionPO> copies,
			SaveContext ctx) {
		List<Long> fromIds = new ArrayList<>();
		for (XmElementVersionPO v : versions) {
			fromIds.add(Long.valueOf(v.getId().getElementId()));
		}
		for (XmElementRelationPO relation : me.findRelations(fromIds, null, null)) {
			IdRelation old = relation.getId();
			IElementVersionPO copy = copies.get(Long.valueOf(old.getFromElementId()));
			// Relations from elements that got no copy are skipped.
			if (copy == null) {
				continue;
			}
			IdObjBranchVersion from = copy.getId();
			Long to = idMap.containsKey(Long.valueOf(old.getToElementId())) ? idMap.get(Long.valueOf(old.getToElementId()))
					: Long.valueOf(old.getToElementId());
			ctx.addNewRelation(new XmElementRelationPO(new IdRelation(from.getElementId(), from.getBranchId(),
					from.getVersionId(), to.longValue(), old.getRelationType())));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// field copy

	private static <T> T newInstance(Class<T> type) {
		try {
			// Needs a no-argument constructor; any reflective failure becomes an
			// IllegalStateException.
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the persistent attributes (no keys, no associations to versions or collections) from
	 * one PO to another of the same or a related class: fields of the same name and type. Texts
	 * holding serialized contents get the ids of the copies of referenced copied elements.
	 */
	public void copyFields(Object source, Object target) {
		Map<String, Field> targetFields = fields(target.getClass());
		for (Field f : fields(source.getClass()).values()) {
			Field t = targetFields.get(f.getName());
			if (t == null || !t.getType().equals(f.getType())) {
				continue;
			}
			try {
				Object value = f.get(source);
				if (value instanceof String && f.getName().endsWith("Serialized")) { //$NON-NLS-1$
					value = replaceIds((String) value);
				}
				t.set(target, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot copy " + f, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Cache of copyable fields per class, shared by all instances and guarded by synchronizing on
	 * the map itself.
	 */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

	/**
	 * @return the copyable (persistent) fields of the class and its superclasses by name: no keys,
	 *         no associations to elements, versions or collections
	 */
	public static Map<String, Field> fields(Class<?> type) {
		// Lookup and fill run under one lock, so each class's map is built once and the cached map
		// itself is returned.
		synchronized (FIELDS) {
			Map<String, Field> result = FIELDS.get(type);
			if (result == null) {
				result = new LinkedHashMap<>();
				// Walks from the class up to, but not including, Object; subclass fields come
				// first, and the containsKey check skips superclass fields of the same name.
				for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
					for (Field f : c.getDeclaredFields()) {
						int mod = f.getModifiers();
						if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Id.class)
								|| f.isAnnotationPresent(EmbeddedId.class) || f.isAnnotationPresent(OneToOne.class)
								|| f.isAnnotationPresent(OneToMany.class) || f.isAnnotationPresent(ManyToMany.class)
								|| f.isAnnotationPresent(Transient.class) || f.getType() == XmElementPO.class
								|| f.getType() == XmElementVersionPO.class || result.containsKey(f.getName())) {
							continue;
						}
						// Makes private fields readable and writable; this is done once, when the
						// field is cached.
						f.setAccessible(true);
						result.put(f.getName(), f);
					}
				}
				FIELDS.put(type, result);
			}
			return result;
		}
	}

	/**
	 * Moves the references to copied elements in the serialized contents of a PO (a version or a
	 * detail) over to the copies.
	 *
	 * @return whether the PO referred to a copied element
	 */
	public boolean referToCopies(IElementVersionPO po) {
		// Only fields named ...Serialized of type String are checked. They are written back only
		// when the text actually changed, and then the SHA-1 is marked invalid.
		boolean changed = false;
		for (Field f : fields(po.getClass()).values()) {
			if (f.getType() != String.class || !f.getName().endsWith("Serialized")) { //$NON-NLS-1$
				continue;
			}
			try {
				String value = (String) f.get(po);
				String replaced = replaceIds(value);
				// The null check is needed because replaceIds hands a null text back unchanged.
				if (value != null && !value.equals(replaced)) {
					f.set(po, replaced);
					changed = true;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot change " + f, e); //$NON-NLS-1$
			}
		}
		if (changed) {
			po.setInvalidSha1(true);
		}
		return changed;
	}

	/**
	 * @return the text with the xml ids of copied elements replaced by those of their copies
	 */
	String replaceIds(String text) {
		// With no copies there is nothing to replace, and null stays null.
		if (text == null || idMap.isEmpty()) {
			return text;
		}
		String result = text;
		// Pairs are applied one after another in idMap order; with keepIds old and new ids are
		// equal, so the text keeps its content.
		for (Map.Entry<Long, Long> e : idMap.entrySet()) {
			result = replaceId(result, IdUtil.asXML(e.getKey()), IdUtil.asXML(e.getValue()));
		}
		return result;
	}

	/**
	 * Replaces only occurrences that stand alone, with no letter or digit directly before or
	 * after. E.g. replacing "12" in "a 12,112" changes the first occurrence only, because the
	 * second is preceded by "1".
	 */
	private static String replaceId(String text, String oldId, String newId) {
		int at = text.indexOf(oldId);
		// A text without the id is returned as it is, without building a new string.
		if (at < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int from = 0;
		while (at >= 0) {
			int after = at + oldId.length();
			boolean alone = (at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1)))
					&& (after >= text.length() || !Character.isLetterOrDigit(text.charAt(after)));
			sb.append(text, from, at).append(alone ? newId : oldId);
			from = after;
			// The search resumes after the whole match, so overlapping occurrences are never
			// examined.
			at = text.indexOf(oldId, from);
		}
		sb.append(text, from, text.length());
		return sb.toString();
	}
}
