/*
 * Creates ADMIN_CASE elements. makeNewPO wraps an XmAdminCasePO in a new element version, clone
 * produces a working copy of the registered template, and fillPO attaches an empty parameter table
 * after the inherited filling.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateAdminCaseTO;

@SuppressWarnings({ "PMD.UseUnderscoresInNumericLiterals", "PMD.NcssTypeCount",
    "PMD.TooManyStaticImports", "PMD.CommentSize", "PMD.ExcessiveParameterList" })
public class AdminCasePOCreator extends AbstractAdminCasePOCreator<XmAdminCasePO, CreateAdminCaseTO> {

  protected AdminCasePOCreator(final String sessionId, final IModelAPI modelAPI) {
    super(sessionId, modelAPI, ElementKind.ADMIN_CASE);
  }

  @Override
  public AdminCasePOCreator clone(final String realSessionId, final IModelAPI realModelAPI) {
    // This is how the null-session template from fillTemplateCreators becomes an instance bound to
    // a real session and model.
    return new AdminCasePOCreator(realSessionId, realModelAPI);
  }

  @Override
  protected XmAdminCasePO makeNewPO(final IdObjBranchVersion newId) {
    // The admin case PO is the detail of a freshly created element version with the same id.
    return makeNewElementPO(newId, new XmAdminCasePO());
  }

  @Override
  protected void fillPO(final IFullNameFetcher fullName, final XmAdminCasePO po,
    final CreateAdminCaseTO createElement) {
    // The inherited filling runs first; only then is the empty parameter table SO attached through
    // the shared full-name fetcher.
    super.fillPO(fullName, po, createElement);

    SOGetterSetter.setParameterTableSO(fullName, po, EmptySOFactory.getEmptyPTParameterTableSO());
  }
}
