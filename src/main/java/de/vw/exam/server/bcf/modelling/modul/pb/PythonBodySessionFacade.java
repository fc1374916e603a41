/*
 * Serves the Python body editor: load turns operation ids into PBOperationCTOs carrying body text,
 * writability and lock data, and save writes edited bodies back to XmOperationPO rows through a
 * single change-model save. Both methods start with a functional-right check. Load also checks
 * read access on all ids up front, while save looks up soft locks before touching any operation.
 * getElementById chooses between the version-config API for versioned ids and the current model,
 * so load can show historic versions read-only. Any operation whose implementation kind is not
 * Python aborts the whole call with XmImplementedAsKindMismatchException.
 */
package de.vw.exam.server.bcf.modelling.modul.pb;

import de.vw.exam.server.api.view.PythonBodyLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.FullnameTOBuilder;
import de.vw.exam.server.bcf.modelling.util.IdUtilTOPO;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.XmImplementedAsKindMismatchException;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.pythonbody.PythonBodyMeta;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@Local(PythonBodyLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({
   CreateCurrentEntityManagerInterceptor.class, 
   SessionInterceptor.class,
   LogActivityInterceptor.class})
public class PythonBodySessionFacade extends BaseChangeModelBCF implements PythonBodyLocal {

   // Used only by getElementById for versioned ids; there the session id comes from the caller
   // context rather than from a parameter.
   @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
   private VersionConfigAPILocal versionConfigAPI;

   // Versioned ids become a branch/version pair resolved through versionConfigAPI, and plain ids
   // become a PO id read from the current model; the kind filter and detail flag are passed on
   // unchanged in both cases.
   IElement getElementById(ElementVersionIdTO id, Collection<ElementKind> elementKinds, boolean loadDetail){
      if(id.isVersioned()){
         IdObjBranchVersion idbv = IdUtilTOPO.asVersion(id);
         String sessionId = CallerContext.getCurrentSessionIdWithModel();
         return versionConfigAPI.getElementByIdVersion(sessionId, idbv, elementKinds, loadDetail);
      }
      return modelAPI().getElementById(IdUtil.asPO(id.getId()), elementKinds, loadDetail);
   }

   @Override
   public List<PBOperationCTO> load(String sessionId, List<ElementVersionIdTO> elementVersionIds) {
      FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_PYTHON_BODY);
      
      List<PBOperationCTO> result = new ArrayList<>();
      LockedObjectTOAssembler lockedObjectTOAssembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());

      // Read access is checked once for the whole id list before the loop loads any element.
      List<String> operations = IdUtilTOPO.eviAsXML0(elementVersionIds);
      AuthModelHolder.getAuthModel().checkReadable(IdUtil.xmlAsPOList0(operations));

      for (ElementVersionIdTO versionId : elementVersionIds) {
         String operationId = versionId.getId(); 
         PBOperationCTO cto = PythonBodyMeta.FACTORY.createPBOperationCTO();
         // poId is reused later for the full-name fetcher and for the mismatch message.
         Long poId = IdUtil.asPO(operationId);
         OperationTemplate opTemplate;
                  
         if (!IdUtil.isPOId(operationId)) {
            // artificial operation: read-only template built from the owning element
            IElement detailPO = getElementById (versionId, ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION, true);
            detailPO.getVersion();
            String enumId = null;
                        
            // Only the first TYPE_IS_ENUM relation of the owning element is used; if there is
            // none, enumId stays null when the template is built.
            List<XmElementRelationPO> relations = 
                  modelAPI().findRelation(IdUtilElement.asPOList0(detailPO), null, RelationKind.TYPE_IS_ENUM);
            if (!relations.isEmpty()) {
               enumId = IdUtilPO.toAsXML(relations.get(0));
            }
         
            opTemplate = OperationTemplate.getOperationTemplate(operationId, detailPO, enumId);
            cto.setWritable(false);
            lockedObjectTOAssembler.fillElementTO(cto, opTemplate);
            // Lock data is taken from the owning element detailPO, not from the operation itself.
            LockedObjectTOAssembler.fillOptimisticLock(detailPO, cto, true);
                                
         } else {
            // Real operations are loaded as OPERATION_IMPLEMENTATION with detail and filled as
            // editable; a versioned id is still made read-only just below.
            IElement detailPO = getElementById(versionId, ElementKind.OPERATION_IMPLEMENTATION.getSingleton(), true);
            detailPO.getVersion();
            
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), poId);
            opTemplate = OperationTemplate.getOperationTemplate(fullName, detailPO);
            lockedObjectTOAssembler.fillEditableElementTOOnLoad(cto, ElementKind.OPERATION_IMPLEMENTATION, detailPO, true);
            if(versionId.isVersioned()) {
               cto.setWritable(false);
            }
         }

         // The CTO is marked Python before the check. If the template reports another type, the
         // exception discards every CTO built so far in this call.
         cto.setImplementationType(ImplementationType.PYTHON);
         if (!ImplementationType.PYTHON.equals(opTemplate.getImplementationType())) {

            String fullname = modelAPI().getFullname(poId, new FullnameStringBuilder());
            throw new XmImplementedAsKindMismatchException(
                  fullname, 
                  ImplementedAsKindMapper.map2ImplementedAsKind (opTemplate.getImplementationType()), 
                  XmImplementedAsKind.PYTHON_BODY);
         }

         // The fullname TO is sent to the client, and its display text is also passed to getBody
         // as the name context.
         FullnameTO fullnameTO = modelAPI().getFullname(operationId, new FullnameTOBuilder());
         cto.setFullname(fullnameTO);
         cto.setUuid(opTemplate.getUuid());

         {
            String pythonBody = opTemplate.getBody(new FullNameStringFetcher(fullnameTO.getDisplayText()));
            ExamExpressionTO pythonBodyExpressionTO = lockedObjectTOAssembler.createExamExpressionTO(pythonBody);
            cto.setBody(pythonBodyExpressionTO);
         }
         result.add(cto);
      }
      // This overrides any writable flag set per element above, so without EDIT_PYTHON_BODY
      // nothing is writable, even where the lock assembler allowed edits.
      if (!FunctionalRightsChecker.hasRights(FunctionalRight.EDIT_PYTHON_BODY)) {
         for (LockedObjectTO elmt : result) {
            elmt.setWritable(false);
         }
      }
      return result;
   }

   @Override
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public List<LockedObjectTO> save(String sessionId, List<PBOperationCTO> body) {
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PYTHON_BODY);
      AuthAccess authAccess = new AuthAccess(sessionId);
      XmSessionPO sessionPO = authAccess.getCurrentSession();
      // The client process uuid and user id identify the caller when the soft locks are filtered
      // below.
      String clientUuid = sessionPO.getClientProcessUuid();
      int clientUserId = sessionPO.getUserId();

      List<Long> poIds = IdUtilTO.asPOList0(body);
      // Soft locks are looked up by the branch ids of all posted operations, and full-name
      // fetchers are built only for the locked ids before filtering.
      Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
      Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
      AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, clientUuid, clientUserId, fnFetchres);

      // Loaded in one batch; every CTO id must be present in this map, because the loop
      // dereferences its entry directly.
      Map<Long, IElement> detailPOs = modelAPI().getElementsById(poIds, ElementKind.OPERATION_IMPLEMENTATION, true);
      SaveContext ctx = new SaveContext();
      for (PBOperationCTO cto : body) {
         Long operationId = IdUtil.asPO(cto.getId());
         XmOperationPO operationPO = (XmOperationPO) detailPOs.get(operationId).getDetail();
         IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), operationId);
         if (XmImplementedAsKind.PYTHON_BODY != operationPO.getImplementedAs()) {

            String fullname = modelAPI().getFullname(operationId, new FullnameStringBuilder());
            throw new XmImplementedAsKindMismatchException(
                  fullname, operationPO.getImplementedAs(), XmImplementedAsKind.PYTHON_BODY);         
         }
         // Called before any field of operationPO is set.
         PreparePOModification.prepare(sessionId, operationPO);
         
         // do not update lock version if soft lock exists
         XmSoftLockPO softLock = softLocks.get(operationId);
         if (softLock == null) {
            // The client's lock version is narrowed to short when it is copied into lockv2.
            operationPO.setLockv2((short) cto.getLockVersion());
         }
         // The expression TO is reduced to its database text, and that same text is both checked
         // and stored.
         String bodyText = NameUtil.getDatabaseText(cto.getBody());

         // invisible refs
         InvisibleRefChecker.checkSO(sessionId, operationId, bodyText, modelAPI());
         // The body is written only after the reference check has run on the same text.
         SOGetterSetter.setPythonBody(fullName, operationPO, bodyText);

         ctx.addModifyElement(operationPO);
      }

      // All modified operations go through one save call. The result is built from the returned
      // elements, not from the posted CTOs.
      List<IElement> savedPOs = changeModelAPI().save(sessionId, ctx); 

      LockedObjectTOAssembler lockedObjectTOAssembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
      List<LockedObjectTO> result = new ArrayList<>();
      for (IElement po: savedPOs) {
         result.add(lockedObjectTOAssembler.assembleLockedObject(po, ElementKind.OPERATION_IMPLEMENTATION, po.hasVersionDetail()));
      }

      return result;
   }
}
