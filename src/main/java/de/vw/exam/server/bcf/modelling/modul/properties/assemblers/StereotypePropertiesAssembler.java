/*
 * Builds the properties transfer object for a stereotype. Lock and element fields, full name and
 * system flag come first, then the icon data is copied into a view-data object and the applicable
 * element kinds are added. Each related tag definition becomes a nested TO whose default value is
 * rendered as display text according to its tag kind. The tag definitions are fetched through the
 * model API and passed to the auth model's collectVisibilities before the loop reads them.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.StereotypeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.StereotypeTagDefinitionTO;
import de.vw.exam.shared.ws1.types.StereotypeViewDataTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.EnumSet;
import java.util.Map;

/**
 * Assembler for StereotypeDetailsPropertiesTO
 */
public class StereotypePropertiesAssembler extends
		PropertiesTOAssembler<StereotypeDetailsPropertiesTO, XmStereotypePO> {
	/**
	 * Constructor
	 * 
	 * @param sessionId
	 *            sessionId
	 * @param hasModelAPI
	 *            model API
	 */
	public StereotypePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public StereotypeDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		StereotypeDetailsPropertiesTO to = PropertiesMeta.FACTORY.createStereotypeDetailsPropertiesTO();

		fillLockedObjectTOOnLoad(to, ElementKind.STEREOTYPE, detailsPO, true);
		to.setFullname(getFullNameTO(detailsPO));

		XmStereotypePO stereotypePO = getDetailPO(detailsPO);
		to.setSystemStereotype(stereotypePO.isSystemObject());

		IconDataSO iconDataSO = SOGetterSetter.getIconDataSO(fullName, stereotypePO);

		StereotypeViewDataTO viewData = TypesMeta.FACTORY.createStereotypeViewDataTO();
		viewData.setBgColor(iconDataSO.getBgColor());
		viewData.setFgColor(iconDataSO.getFgColor());
		viewData.setFontName(iconDataSO.getFontName());
		viewData.setFontSize(iconDataSO.getFontSize());
		viewData.setFontStyle(iconDataSO.getFontStyle());
		viewData.setIconData(iconDataSO.getIconData());
		// Ties the view data to this stereotype through the stereotype's own id in XML form.
		viewData.setStereotypeId(IdUtilElement.asXML(detailsPO));

		to.setViewData(viewData);

		@SuppressWarnings("unchecked")
		EnumSet<ElementKind> applicableTo = stereotypePO.getApplicableTo();
		to.getApplicableTo().addAll(applicableTo);

		// The query returns elements reached from this stereotype over
		// TAG_DEFINITION_OF_STEREOTYPE and limited to the TAG_DEFINITION kind, keyed by their ids.
		Map<Long, IElement> tagDefs = modelAPI.findElementsRelatedTo(IdUtilElement.asPOSet0(detailsPO),
				RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.TAG_DEFINITION.getSingleton(),
				true);

		// The call receives both the map's key set and the map itself. It runs before the loop, so
		// the loop sees the map as it stands after this call.
		AuthModelHolder.getAuthModel().collectVisibilities(tagDefs.keySet(), tagDefs);

		for (IElement tagDef : tagDefs.values()) {
			StereotypeTagDefinitionTO tdTO = PropertiesMeta.FACTORY.createStereotypeTagDefinitionTO();
			fillElementTO(tdTO, ElementKind.TAG_DEFINITION, tagDef);
			// The cast relies on the TAG_DEFINITION kind filter in the query to deliver only tag
			// definition records as details.
			XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) tagDef.getDetail();

			TagDefType tagKind = tagDefPO.getTagKind();

			String defaultValue = tagDefPO.getDefaultValue();
			StringBuilder b = new StringBuilder(100);

			// For ENUM and REFERENCES the raw default value is replaced by display text; every
			// other kind keeps its stored default value.
			switch (tagKind) {
			case ENUM:
				for (String literal : TagDefUtil.convertDefaultValueToEnumLiterals(defaultValue)) {
					if (b.length() > 0) {
						b.append(", ");
					}
					b.append(literal);
				}

				// For example, literals A and B build "A, B", which the brackets turn into "[A,
				// B]". With no literals the result is "[]".
				b.insert(0, '[');
				b.append(']');
				defaultValue = b.toString();
				break;
			case REFERENCES:
				@SuppressWarnings("unchecked")
				EnumSet<ElementKind> kinds = EnumSetConverter.convertStringToEnumSetValues(defaultValue, ElementKind
						.getEnumeratorClass(), null);
				// Kinds outside the browser element set are dropped before display. Two kept kinds
				// X and Y give "To [" + English text of X + ", " + English text of Y + "]".
				kinds.retainAll(ElementKindUtil.ELEMENT_ALL_FOR_BROWSER);
				for (ElementKind kind : kinds) {
					if (b.length() > 0) {
						b.append(", ");
					}
					b.append(EnumPresentationUtil.getEnglishText(kind));
				}
				b.insert(0, "To [");
				b.append(']');
				defaultValue = b.toString();
				break;
			default:
			}
			tdTO.setDefinition(defaultValue);

			tdTO.setFullname(getFullNameTO(tagDef));
			tdTO.setTagDefType(tagKind);
			to.getTagDefinitions().add(tdTO);
		}

		return to;
	}
}
