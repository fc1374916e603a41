/*
 * Produces a full name of a model element for messages, resolved only when the
 * FullNameStringFetcher base calls buildFullName. The public constructors reduce their inputs to
 * either an element id or a parent id with an own name. The private constructor stores these.
 * buildFullName prefers the name pair, then the element id, then a placeholder, and falls back to
 * ids if the model API throws.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Full name of a model element, read through the model API when it is first asked for. The element
 * is given by id, by xml id, as element or PO, or as parent id and own name (for elements not yet
 * stored).
 */
public class FullNameModelAPIFetcher extends FullNameStringFetcher {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(FullNameModelAPIFetcher.class);

	private final IModelAPI modelAPI;
	private final Long elementId;
	private final Long parentId;
	private final String name;

	/**
	 * @param modelAPI model access
	 * @param elementId the stored element
	 */
	public FullNameModelAPIFetcher(IModelAPI modelAPI, Long elementId) {
		super(null);
		this.modelAPI = modelAPI;
		this.elementId = elementId;
		this.parentId = null;
		this.name = null;
	}

	/**
	 * @param modelAPI model access
	 * @param xmlId xml id of the stored element
	 */
	public FullNameModelAPIFetcher(IModelAPI modelAPI, String xmlId) {
		this(modelAPI, IdUtil.asPO(xmlId));
	}

	/**
	 * @param modelAPI model access
	 * @param element the element
	 */
	public FullNameModelAPIFetcher(IModelAPI modelAPI, IElement element) {
		// Only a versioned element supplies parent and name; an unversioned one is named by its PO
		// id alone.
		this(modelAPI, element.hasVersion() ? element.getParentId() : null, element.getPOId(),
				element.hasVersion() ? element.getName() : null);
	}

	/**
	 * @param modelAPI model access
	 * @param po the element version or detail, stored or new
	 */
	public FullNameModelAPIFetcher(IModelAPI modelAPI, IElementVersionPO po) {
		// A PO without an element has a null element id and is named from its parent and own name.
		this(modelAPI, po.getParentId(), po.getElement() == null ? null : po.getElement().getId(), po.getName());
	}

	/**
	 * @param modelAPI model access
	 * @param parentId the parent of the element
	 * @param name the element's own name
	 */
	public FullNameModelAPIFetcher(IModelAPI modelAPI, Long parentId, String name) {
		this(modelAPI, parentId, null, name);
	}

	private FullNameModelAPIFetcher(IModelAPI modelAPI, Long parentId, Long elementId, String name) {
		super(null);
		this.modelAPI = modelAPI;
		this.parentId = parentId;
		this.elementId = elementId;
		this.name = name;
	}

	/**
	 * @return a fetcher for each of the elements
	 */
	public static Map<Long, IFullNameFetcher> createFullNameFetchers(IModelAPI modelAPI, Collection<Long> ids) {
		// Using twice the number of ids as capacity keeps the map below the default load factor.
		// For example, 10 ids give a capacity of 32 after rounding, with a threshold of 24.
		Map<Long, IFullNameFetcher> result = new HashMap<>(ids.size() * 2);
		for (Long id : ids) {
			result.put(id, new FullNameModelAPIFetcher(modelAPI, id));
		}
		return result;
	}

	@Override
	protected void buildFullName() {
		String fullName;
		try {
			if (this.name != null) {
				String parentName = IdUtil.isNull(this.parentId) ? null
						: this.modelAPI.getFullname(this.parentId, new FullnameStringBuilder());
				// An empty or missing parent name yields the own name alone; otherwise parent "A"
				// and name "b" give "A" + SEPARATOR + "b".
				fullName = parentName == null || parentName.isEmpty() ? this.name
						: parentName + SEPARATOR + this.name;
			} else if (!IdUtil.isNull(this.elementId)) {
				fullName = this.modelAPI.getFullname(this.elementId, new FullnameStringBuilder());
			} else {
				// With neither a name nor an element id, only the parent is known, so a question
				// mark stands for the last part.
				fullName = IdUtil.asXML(this.parentId) + SEPARATOR + "?"; //$NON-NLS-1$
			}
		} catch (RuntimeException e) {
			// a name for messages must not fail the operation that reports
			LOGGER.warn(LogCode.ERR_FETCHING_FULLNAME, e, "Cannot build full name of %s", //$NON-NLS-1$
					IdUtil.asXML(this.elementId != null ? this.elementId : this.parentId));
			// The fallback uses the xml id of the element, or else of the parent, followed by the
			// own name when there is one.
			fullName = IdUtil.asXML(this.elementId != null ? this.elementId : this.parentId)
					+ (this.name == null ? "" : SEPARATOR + this.name); //$NON-NLS-1$
		}
		setFullName(fullName, null);
	}
}
