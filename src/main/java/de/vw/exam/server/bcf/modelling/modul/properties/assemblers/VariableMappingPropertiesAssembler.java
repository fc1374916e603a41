/*
 * Builds the properties TO for a variable mapping. It holds the mapping's current category and the
 * list of categories it could have. The candidates are the names of the versioned enum literals
 * under a special category enumeration, with a blank choice first.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.VariableMappingDetailsPropertiesTO;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Lesen für Mapping Kopftfail {@link XmVariableMappingPO}
 *
 */
public class VariableMappingPropertiesAssembler extends PropertiesTOAssembler<VariableMappingDetailsPropertiesTO, XmVariableMappingPO> {
	
	public VariableMappingPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public VariableMappingDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		VariableMappingDetailsPropertiesTO o = PropertiesMeta.FACTORY.createVariableMappingDetailsPropertiesTO();
		
		fillLockedObjectTOOnLoad(o, ElementKind.VARIABLE_MAPPING, detailsPO, true);
		
		o.setCategory(getDetailPO(detailsPO).getCategory());
		
		// The empty string goes first in the list, so "no category" is always a valid choice.
		o.getPossibleCategories().add("");
		String categoryEnumId = SpecialElementIdGetter.getVariableMappingCategoryEnum(modelAPI);
		// The enumeration's id is looked up through SpecialElementIdGetter, and its direct
		// ENUM_LITERAL children are fetched as the candidate categories.
		Collection<IElement> categoryLiterals = modelAPI.findElementsByParentId(IdUtil.asPO(categoryEnumId), EnumSet.of(ElementKind.ENUM_LITERAL), false).values();
		for (IElement elem : categoryLiterals) {
			if(!elem.hasVersion()) {
				// literal den es nicht mehr gibt
				continue;
			}
			o.getPossibleCategories().add(elem.getName());
		}
		
		return o;
	}
}
