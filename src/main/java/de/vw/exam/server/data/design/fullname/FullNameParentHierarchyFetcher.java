/*
 * Supplies names and parent ids to FullnameUtil while it builds an element's full name, and stores
 * the result through setFullName. Answers come from the ParentHierarchy. When built from a
 * version, the element's own name and parent come from that version instead.
 */
package de.vw.exam.server.data.design.fullname;

import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * The full name of an element, built from the parents known to a {@link ParentHierarchy} when it is
 * asked for. Parents the hierarchy does not know end the name with their XML id.
 */
public class FullNameParentHierarchyFetcher extends FullNameStringFetcher implements IElementNameFetcher {

	private final ParentHierarchy parentHierarchy;

	private final Long elementId;

	private final String name;

	private final Long parentId;

	/** The full name of the element known to the hierarchy. */
	public FullNameParentHierarchyFetcher(final ParentHierarchy parentHierarchy, final Long elementId) {
		// The cast picks which superclass constructor receives null.
		super((String) null);
		this.parentHierarchy = parentHierarchy;
		this.elementId = elementId;
		this.name = null;
		// With no name set, getName and getParentId never take the version shortcut and ask the
		// hierarchy about the element too.
		this.parentId = null;
	}

	/** The full name of the given version, whose parents are known to the hierarchy. */
	public FullNameParentHierarchyFetcher(final ParentHierarchy parentHierarchy, final IElementVersionPO version) {
		super((String) null);
		this.parentHierarchy = parentHierarchy;
		this.elementId = version.getId().getElementId();
		this.name = version.getName();
		this.parentId = version.getParentId();
	}

	@Override
	protected void buildFullName() {
		FullnameStringBuilder builder = new FullnameStringBuilder();
		// Passes this fetcher as the source of names and parents, so getName and getParentId below
		// decide every segment of the name.
		FullnameUtil.buildFullName(elementId, false, builder, this);
		setFullName(builder.getObject(), null);
	}

	@Override
	public String getName(final Long id) {
		// For the element itself, the version's own name takes precedence over what the hierarchy
		// holds.
		if (name != null && id.equals(elementId)) {
			return name;
		}
		String result = parentHierarchy.getName(id);
		// A deleted element the hierarchy has no name for is shown by its XML id. An unknown
		// element that is not deleted gives null.
		if (result == null && parentHierarchy.isDeleted(id)) {
			return IdUtil.asXML(id);
		}
		return result;
	}

	@Override
	public Long getParentId(final Long id) {
		// The version's parent is used even when it is null, so the element itself is never looked
		// up in the hierarchy.
		if (name != null && id.equals(elementId)) {
			return parentId;
		}
		// A deleted element reports no parent, so the name ends at it with its XML id.
		if (parentHierarchy.isDeleted(id)) {
			return null;
		}
		return parentHierarchy.getParentId(id);
	}
}
