/*
 * Builds full names of model elements by id, either as FullnameTO transfer objects or as plain
 * strings, through one walk that feeds any IFullnameBuilder. Ids that are PO ids are resolved by
 * climbing the cached ParentHierarchy from AuthModelHolder, falling back to the model API for
 * uncached or unversioned elements; other ids go straight to the model API. Visibility from the
 * auth model decides whether a real name or only the element's id is shown. createNameTO turns a
 * name containing '@' into a placeholder name whose fragments come from TOTextAssembler.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.shared.modelapi.util.ModelAPIAssembler;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.PlaceholderNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.List;

/**
 * Creates FullnameTO and NameTO objects
 *
 */
public class NameAssembler extends ModelAPIAssembler implements HasModelAPI {

	private static final String ROOT_PACKAGE_NAME = "Hidden_Root_Package";


	public NameAssembler(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	/**
	 * Splits on dots and passes each part as both name and id, so createNameTO skips its
	 * visibility check; "A.B" gives the two parts "A" and "B", and null gives an empty FullnameTO.
	 */
	public FullnameTO getFullNameTOFromFullName(String pFullName) {
		FullnameTO fullNameTO = TypesMeta.FACTORY.createFullnameTO();
		if (pFullName == null) {
			return fullNameTO;
		}
		String[] splitFullName = pFullName.split("\\.");
		for (String name : splitFullName) {
			fullNameTO.getParts().add(createNameTO(name, name));
		}
		return fullNameTO;
	}

	public FullnameTO getFullNameTO(IElement element) {
		return getFullNameTO(element.getPOId());
	}

	public FullnameTO getFullNameTO(Long id) {
		return getFullNameTO(IdUtil.asXML(id));
	}

	public FullnameTO getFullNameTO(String toId) {
		// A missing or null id yields an empty FullnameTO rather than an error.
		if (toId == null || IdUtil.isNull(toId)) {
			return TypesMeta.FACTORY.createFullnameTO();
		}
		FullnameTOBuilder nameBuilder = new FullnameTOBuilder();
		boolean visible = AuthModelHolder.getAuthModel().isVisible(IdUtil.asPO(toId));
		// An invisible start element contributes only its id as the single part, so none of its
		// parents' names are revealed.
		if (!visible) {
			// first entry is not visible
			FullnameUtil.addNamePart(toId, nameBuilder, this);
			return nameBuilder.getObject();
		}
		return getFullName(toId, nameBuilder);
	}

	public String getFullName(String toId) {
		if (toId == null || IdUtil.isNull(toId)) {
			return "";
		}
		FullnameStringBuilder nameBuilder = new FullnameStringBuilder();
		return getFullName(toId, nameBuilder);
	}

	/**
	 * Only PO ids can be walked in the local parent hierarchy; any other id kind is resolved
	 * entirely by the model API.
	 */
	private <T> T getFullName(String toId, IFullnameBuilder<T> nameBuilder) {
		if (IdUtil.isPOId(toId)) {
			return getFullNameImpl(toId, nameBuilder);
		} else {
			return modelAPI.getFullname(toId, nameBuilder);
		}
	}

	private <T> T getFullNameImpl(String toId, IFullnameBuilder<T> nameBuilder) {

		Long id = IdUtil.asPO(toId);
		// walk up the cached parent hierarchy; elements missing there are read from
		// the model, and elements without a version are resolved by the model API

		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();
		// Each pass adds one part for the current id and then moves to its parent; the walk ends
		// at a deleted element (added by id), at the hidden root package (not added) or when the
		// parent id is null.
		while (true) {
			if (parentHierarchy.isDeleted(id)) {
				FullnameUtil.addNamePart(IdUtil.asXML(id), nameBuilder, this);
			} else {
				Long parentId = parentHierarchy.getParentId(id);
				String name = parentHierarchy.getName(id);
				// A cache miss reads the element from the model; if it has no version, the walk is
				// dropped and the model API builds the name from the original id with the same
				// builder.
				if (name == null) {
					IElement elem = modelAPI.getElementById(id);
					if (!elem.hasVersion()) {
						nameBuilder.getObject();
						return modelAPI.getFullname(toId, nameBuilder);
					}
					parentId = elem.getParentId();
					name = elem.getName();
				}
				if (!ROOT_PACKAGE_NAME.equals(name)) {
					FullnameUtil.addNamePart(name, nameBuilder, this);
					id = parentId;
					if (!IdUtil.isNull(id)) {
						continue;
					}
				}
			}
			break;
		}
		return nameBuilder.getObject();
	}

	/**
	 * Collects only package-variant ancestors, each inserted at index 0 so the outermost comes
	 * first; for class C in package P2 in package P1 the result is [P1, P2], and the start element
	 * is included only if it is a package itself.
	 */
	public FullnameTO getPackageName(IElement startElement) {
		FullnameTO fullNameTO = TypesMeta.FACTORY.createFullnameTO();
		List<NameTO> parts = fullNameTO.getParts();
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();

		ElementKind elementKind = startElement.getElementKind();
		if (ElementKindUtil.PACKAGE_VARIANTS.contains(elementKind)) {
			String id = IdUtilElement.asXML(startElement);
			parts.add(0, createNameTO(startElement.getName(), id));
		}
		Long poId = startElement.getParentId();
		while (!IdUtil.isNull(poId)) {
			String id = IdUtil.asXML(poId);
			// A deleted parent shows up as its id and ends the walk.
			if (parentHierarchy.isDeleted(poId)) {
				parts.add(0, createNameTO(id, id));
				break;
			}
			String name = parentHierarchy.getName(poId);
			if (name == null) {
				// load the missing parents into the parent hierarchy
				modelAPI.addParentHierarchy(IdUtil.asPOList0(poId), parentHierarchy, false);
				name = parentHierarchy.getName(poId);
				if (name == null) {
					parts.add(0, createNameTO(id, id));
					break;
				}
			}
			if (ROOT_PACKAGE_NAME.equals(name)) {
				break;
			}
			elementKind = parentHierarchy.getElementKind(poId);
			if (ElementKindUtil.PACKAGE_VARIANTS.contains(elementKind)) {
				parts.add(0, createNameTO(name, id));
			}
			poId = parentHierarchy.getParentId(poId);
		}
		return fullNameTO;
	}

	public NameTO createNameTO(String pName, String pId) {
		String name = pName;
		// When name and id differ, the id is parsed as a PO id and an invisible element is shown
		// by its id instead of its name.
		if (!name.equals(pId)) {
			Long elementId = IdUtil.asPO(pId);
			if (!AuthModelHolder.getAuthModel().isVisible(elementId)) {
				name = pId;
			}
		}
		if (name.indexOf('@') < 0) {
			return NameUtil.createSimpleNameTO(name);
		}
		PlaceholderNameTO placeHolderNameTO = TypesMeta.FACTORY.createPlaceholderNameTO();
		TOTextAssembler textAssembler = new TOTextAssembler(placeHolderNameTO.getFragments(), modelAPI, sessionId);
		textAssembler.addTextFragments(name);
		textAssembler.updateVisibility();
		return placeHolderNameTO;
	}

	/**
	 * Unlike createNameTO, the expression is always split into fragments, with no '@' check.
	 */
	public ExamExpressionTO createExamExpressionTO(String pExpression) {
		ExamExpressionTO examExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
		TOTextAssembler textAssembler = new TOTextAssembler(examExpressionTO.getFragments(), modelAPI, sessionId);
		textAssembler.addTextFragments(pExpression);
		textAssembler.updateVisibility();
		return examExpressionTO;
	}

	@Override
	public IModelAPI modelAPI() {
		return modelAPI;
	}

}
