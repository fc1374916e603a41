package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Full name of an element version, its ancestors read through an {@link IModelElement} when the
 * name is first asked for. The hidden root package is not part of full names.
 */
public class FullNameModelElementFetcher extends FullNameStringFetcher {

	private final IModelElement modelElement;
	private final Long parentId;
	private final String name;

	/**
	 * @param modelElement reading access
	 * @param po the element version (or detail)
	 */
	public FullNameModelElementFetcher(IModelElement modelElement, IElementVersionPO po) {
		super(null);
		this.modelElement = modelElement;
		this.parentId = po.getParentId();
		this.name = po.getName();
	}

	@Override
	protected void buildFullName() {
		Deque<String> parts = new ArrayDeque<>();
		parts.push(this.name == null ? "?" : this.name); //$NON-NLS-1$
		Set<Long> seen = new HashSet<>();
		Long id = this.parentId;
		while (!IdUtil.isNull(id) && seen.add(id)) {
			Long next = modelElement.getParentId(id);
			if (IdUtil.isNull(next)) {
				// the element without parent is the hidden root package
				break;
			}
			String partName = modelElement.getName(id);
			parts.push(partName == null ? IdUtil.asXML(id) : partName);
			id = next;
		}
		setFullName(String.join(SEPARATOR, parts), null);
	}
}
