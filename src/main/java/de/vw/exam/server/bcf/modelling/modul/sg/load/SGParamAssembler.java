/*
 * Builds transfer objects for parameter-like elements whose Python type decides how the default
 * value is carried. After the base assembly, the detail record supplies the default value and
 * type. Enum-typed elements resolve their enum through a model relation, and all others keep the
 * default as plain text.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumRefTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonTypeTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.scripting.SGElementTO;

import java.util.List;

public class SGParamAssembler<T extends WithDefaultValueTO & WithPythonEnumRefTO & SGElementTO, P extends XmElementDetailPO> extends SGElementTOAssembler<T, P> {
	public SGParamAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
		super(sessionId, hasModelAPI, elementKind);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T assemble() {
		T to = (T) super.assemble();
		P detailPO = getDetailPO(getElement());

		String defaulValue = AttributePOUtil.getDefaultValue(detailPO);
		PythonType pyType = AttributePOUtil.getPyType(detailPO);
		// For ENUM the raw default text is never stored; if no TYPE_IS_ENUM relation exists,
		// neither the enum id nor the default literal id is set, and only the Python type below is
		// filled.
		if (pyType.equals(PythonType.ENUM)) {
			List<XmElementRelationPO> relations = modelAPI.findRelation(IdUtilPO.asPOList0(detailPO), null, RelationKind.TYPE_IS_ENUM);
			if (!relations.isEmpty()) {
				String enumId = IdUtilPO.toAsXML(relations.get(0));
				to.setEnumId(enumId);
				to.setDefaultLiteralId(ExpressionUtil.getLiteralIdFromDefaultValue(defaulValue));
			}
		} else {
			to.setDefaultValue(defaulValue);
		}
		((WithPythonTypeTO) to).setPyType(pyType);
		return to;
	}

}
