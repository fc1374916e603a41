/*
 * Reads a tag definition into the details TO subtype that matches its tag kind. The stored
 * default-value string is parsed into that kind's typed form: a boolean, enum literals, or a set
 * of allowed element kinds. Rich text and every other kind keep the raw string. After the subtype
 * is chosen, the common fields are filled: tag type, lock and element data, full name, and at most
 * one related stereotype.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TagDefBooleanDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefEnumDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefReferencesDetailsTO;
import de.vw.exam.shared.ws1.properties.TagDefRichTextDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefStringDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionStereotypeTO;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Lesen für Eigenschaften für {@link XmTagDefinitionPO}
 */
public class TagDefinitionPropertiesAssembler extends PropertiesTOAssembler<TagDefinitionDetailsPropertiesTO, XmTagDefinitionPO> {

	public TagDefinitionPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TagDefinitionDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {

		XmTagDefinitionPO tagDefinitionPO = getDetailPO(detailsPO);
		TagDefType tagKind = tagDefinitionPO.getTagKind();
		String defaultValue = tagDefinitionPO.getDefaultValue();
		TagDefinitionDetailsPropertiesTO t = null;

		// Switching on a null tag kind throws NullPointerException, so the PO must carry a kind.
		switch (tagKind) {
		case BOOL:
			TagDefBooleanDetailsPropertiesTO b = PropertiesMeta.FACTORY.createTagDefBooleanDetailsPropertiesTO();
			// Boolean.parseBoolean gives true only for "true" in any letter case. "yes", "1", ""
			// and null all give false.
			boolean dv = Boolean.parseBoolean(defaultValue);
			b.setDefaultValue(dv);
			t = b;
			break;
		case ENUM:
			TagDefEnumDetailsPropertiesTO e = PropertiesMeta.FACTORY.createTagDefEnumDetailsPropertiesTO();
			e.getEnumLiterals().addAll(TagDefUtil.convertDefaultValueToEnumLiterals(defaultValue));
			t = e;
			break;
		case REFERENCES:
			TagDefReferencesDetailsTO r = PropertiesMeta.FACTORY.createTagDefReferencesDetailsTO();
			// The default-value string is converted into the set of element kinds a reference tag
			// may point to.
			EnumSet<ElementKind> kinds = EnumSetConverter.convertStringToEnumSetValues(defaultValue, ElementKind.getEnumeratorClass(), null);
			r.getAllowedReferences().addAll(kinds);
			t = r;
			break;
		case RICH_TEXT:
			TagDefRichTextDetailsPropertiesTO rt = PropertiesMeta.FACTORY.createTagDefRichTextDetailsPropertiesTO();
			rt.setDefaultValue(defaultValue);
			t = rt;
			break;
		default:
			break;

		}
		// Kinds not handled in the switch, through the default branch, fall through to here with t
		// still null and get the string TO.
		if (t == null) {// all other tag kinds use the string details
			TagDefStringDetailsPropertiesTO s = PropertiesMeta.FACTORY.createTagDefStringDetailsPropertiesTO();
			s.setDefaultValue(defaultValue);
			t = s;
		}
		// This is set after the subtype is chosen, so every variant carries its kind.
		t.setTagDefType(tagKind);

		fillLockedObjectTOOnLoad(t, ElementKind.TAG_DEFINITION, detailsPO, true);

		t.setFullname(getFullNameTO(detailsPO));

		Map<Long, IElement> steretypes = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOList0(detailsPO), RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.STEREOTYPE.getSingleton(), false);
		Iterator<IElement> iterator = steretypes.values().iterator();
		// Only the first related stereotype is used. With none, the stereotype stays unset.
		if (iterator.hasNext()) {
			IElement styp = iterator.next();
			TagDefinitionStereotypeTO stypTO = PropertiesMeta.FACTORY.createTagDefinitionStereotypeTO();
			fillElementTO(stypTO, ElementKind.STEREOTYPE, styp);
			stypTO.setFullname(getFullNameTO(styp));
			t.setStereotype(stypTO);

		}

		return t;
	}
}
