/*
 * Builds an element version's full name lazily. The constructor only copies the parent id and the
 * name out of the PO. buildFullName, run when the superclass needs the name, writes the own name
 * as the first part and lets FullnameUtil append the ancestors read through the IModelElement.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;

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
		FullnameStringBuilder builder = new FullnameStringBuilder();
		builder.nextNamePart(true);
		// A version without a name shows as "?" rather than stopping the build.
		builder.addPlainTextFragment(this.name == null ? "?" : this.name); //$NON-NLS-1$
		FullnameUtil.buildFullName(this.parentId, false, builder, modelElement);
		setFullName(builder.getObject(), null);
	}
}
