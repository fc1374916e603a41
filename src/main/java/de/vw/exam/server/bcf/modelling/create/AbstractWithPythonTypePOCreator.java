/*
 * Shared base for creators whose elements carry a Python type and a default value, with a helper
 * that subclasses can call from their own filling code.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumRefTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonTypeTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;

import org.eclipse.jdt.annotation.Checks;

/**
 * Create default for this kind.
 *
 * @param <P> Type of result
 * @param <C> Type of create element
 */
public abstract class AbstractWithPythonTypePOCreator<P extends IElementVersionPO & IWithPyType, C extends CreateElementTO & WithPythonEnumRefTO & WithDefaultValueTO>
    extends AbstractPOCreator<P, C> {

  protected AbstractWithPythonTypePOCreator(final String sessionId, final IModelAPI modelAPI,
    final ElementKind elementKind) {
    super(sessionId, modelAPI, elementKind);
  }

  /**
   * Returns the default value and sets the Python type on the PO as a side effect. A non-empty
   * default literal id overrides the plain value: with a literal id, the result is derived from
   * it, otherwise the request's plain default is returned unchanged.
   */
  protected String fillPOAndCalculateDefaultValue(final P po, final C createElement) {
    String defaultValue = createElement.getDefaultValue();
    final String defaultLiteral = createElement.getDefaultLiteralId();
    if (!defaultLiteral.isEmpty()) {
      // Throws if ExpressionUtil derives no value for the literal id.
      defaultValue = Checks.requireNonNull(ExpressionUtil.getDefaultValueWithLiteralId(defaultLiteral));
    }
    // The cast requires the request object to also implement WithPythonTypeTO, which the type
    // bound on C does not declare.
    po.setPyType(((WithPythonTypeTO) createElement).getPyType());
    return defaultValue;
  }
}
