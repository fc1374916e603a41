/*
 * Builds attribute details properties. It fills lock information with the element's own kind,
 * copies the Python type, sets the default value either as an enum reference or as raw text, and
 * adds the full name.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.properties.AttributeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class AttributePropertiesAssembler extends
		PropertiesTOAssembler<AttributeDetailsPropertiesTO, XmAttributePO> {

	public AttributePropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public AttributeDetailsPropertiesTO assembleDetails(IFullNameFetcher fetcher, IElement detailsPO) {
		AttributeDetailsPropertiesTO result = PropertiesMeta.FACTORY.createAttributeDetailsPropertiesTO();
		fillLockedObjectTOOnLoad(result,detailsPO.getElementKind(), detailsPO, true);
		XmAttributePO attributePO = getDetailPO(detailsPO);
		result.setPyType(attributePO.getPyType());
		/*
		 * TODO: Is this where a literal id should be transformed into a name?
		 */
		String literalId = ExpressionUtil.getLiteralIdFromDefaultValue(attributePO.getDefaultValue());
		// When the default value holds a literal id, the enum-type fill replaces setDefaultValue,
		// so the raw default string is not copied in that case. When ExpressionUtil returns null,
		// the default is copied unchanged.
		if (literalId != null) {
			fillWithPythonEnumTypeTO(result, literalId);
		} else {
			result.setDefaultValue(attributePO.getDefaultValue());
		}
		// The full name is set after either default-value branch and does not depend on which one
		// ran.
		result.setFullname(getFullNameTO(detailsPO));
		return result;
	}
	
}
