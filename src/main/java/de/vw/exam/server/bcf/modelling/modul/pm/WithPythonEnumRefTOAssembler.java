package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumRefTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.List;

/**
 * Assembler filling a WithPythonEnumRefTO from a parameter element and producing the parameter's
 * default as an expression.
 */
public class WithPythonEnumRefTOAssembler extends NameAssembler {

	public WithPythonEnumRefTOAssembler(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	/**
	 * Do not do anything if the parameter element has no version detail.
	 * If the type of the parameter is enumeration then the enum id will be set
	 * also the enum literal id, otherwise the default value
	 * will be assembled to an expression.
	 */
	public ExamExpressionTO fillEnumRefAndReturnDefault(WithPythonEnumRefTO to, IElement paramElement) {
		// This empty expression is returned when there is no version detail, when an enum
		// parameter has no TYPE_IS_ENUM relation, and when a non-enum parameter has no default
		// value.
		ExamExpressionTO exprTO = TypesMeta.FACTORY.createExamExpressionTO();
		if (!paramElement.hasVersionDetail()) {
			return exprTO;
		}

		XmParameterPO parameterPO = (XmParameterPO) paramElement.getDetail();
		PythonType pyType = parameterPO.getPyType();
		// The python type is set before branching, so it is filled even when no enum relation
		// exists.
		to.setPyType(pyType);
		String defaultValue = parameterPO.getDefaultValue();
		if (PythonType.ENUM == pyType) {
			List<Long> paramIds = IdUtil.asPOList0(paramElement.getPOId());
			List<XmElementRelationPO> rels = modelAPI.findRelation(paramIds, null, RelationKind.TYPE_IS_ENUM);
			// parameter without an enum relation
			if (!rels.isEmpty()) {
				// Only the first TYPE_IS_ENUM relation is used; any further ones are ignored.
				to.setEnumId(IdUtilPO.toAsXML(rels.get(0)));
				// For enums the default value is read as a literal id; the returned expression
				// holds only the reference to that literal, not the converted default text.
				String literalId = ExpressionUtil.getLiteralIdFromDefaultValue(defaultValue);
				to.setDefaultLiteralId(literalId);
				// add also the literal reference
				Long literalPoId = IdUtil.asPO(literalId);
				IElement literal = modelAPI.getElementById(literalPoId, ElementKind.ENUM_LITERAL, false);
				NameUtil.addReference(exprTO.getFragments(), literalId,
						literal.getElementKind(), literal.getName(),
						AuthModelHolder.getAuthModel().isVisible(literalPoId));
			}
		} else {
			if (defaultValue != null) {
				return createExamExpressionTO(defaultValue);
			}
		}
		return exprTO;
	}

}
