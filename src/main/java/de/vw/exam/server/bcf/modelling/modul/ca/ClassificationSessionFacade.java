/*
 * Stateless EJB facade for classification work: assigning classification values to elements,
 * searching elements with a tagger selection statement, and listing, loading and saving DSL
 * expressions kept as text attachments. Every public method first checks a functional right. Most
 * then check visibility through the auth model before reading or changing data through modelAPI,
 * and build their TOs with one of the assemblers. loadAssignment and saveAssignment form a pair:
 * the load delegates to ClassificationLoadAssignmentAssembler, and the save turns that assembler's
 * toBeDeleted flags into deleted and new relations. The two save methods also run
 * NotifyGeneratorInterceptor on top of the class-wide interceptors.
 */
package de.vw.exam.server.bcf.modelling.modul.ca;

import de.vw.exam.server.api.view.ClassificationLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.AttachmentDownloadUtil;
import de.vw.exam.server.shared.tagger.compiler.CompilerFactory;
import de.vw.exam.server.shared.tagger.compiler.ITaggerCompiler;
import de.vw.exam.shared.common.tagger.EvaluationException;
import de.vw.exam.shared.common.tagger.InvalidSyntaxException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.classification.CAAssignableValueTO;
import de.vw.exam.shared.ws1.classification.CAClassificationExpressionTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementTO;
import de.vw.exam.shared.ws1.classification.CAEditableExpressionTO;
import de.vw.exam.shared.ws1.classification.CATagSearchQueryTO;
import de.vw.exam.shared.ws1.classification.ClassificationMeta;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.eclipse.core.runtime.IStatus;

/**
 * Only callers in the AxisWS role may invoke this bean. The interceptors listed here wrap every
 * method, and some methods add their own.
 */
@Stateless
@Local(ClassificationLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors( { CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class,
    LogActivityInterceptor.class })
public class ClassificationSessionFacade extends BaseChangeModelBCF implements ClassificationLocal {

  // Applies the assignment edits produced by loadAssignment. For each element, values marked
  // toBeDeleted lose their relation, and other values get a relation if they lack one. All changes
  // go into one SaveContext and are saved together.
  @Override
  @ExamInterceptors(value = { NotifyGeneratorInterceptor.class })
  public List<LockedObjectTO> saveAssignment(String sessionId, List<CAClassifiedElementTO> element) {
    FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_CLASSIFICATION_ASSIGNMENT);
    SaveContext saveContext = new SaveContext();

    // Every id is validated and converted before anything is read. The first non-PO id aborts with
    // a SAVE rejection.
    List<Long> elementIds = new ArrayList<Long>(element.size());
    for (CAClassifiedElementTO elementTO : element) {
      String toId = elementTO.getId();
      if (!IdUtil.isPOId(toId)) {
        throw new IllegalOperationException(RejectedOperation.SAVE, toId);
      }
      Long elementId = IdUtil.asPO(toId);
      elementIds.add(elementId);
    }
    AuthModelHolder.getAuthModel().checkVisible(elementIds);
    // One query fetches the existing value references of all given elements at once, instead of
    // one query per element.
    List<XmElementRelationPO> found = modelAPI.findRelation(elementIds, null,
        RelationKind.REFERS_CLASSIFICATION_VALUE);

    // create mapping from element id to relations
    Map<Long, Map<Long, XmElementRelationPO>> relations = new HashMap<Long, Map<Long, XmElementRelationPO>>();
    // Indexes the found relations by element id, then by value id. For example, relations 5→10 and
    // 5→11 give {5: {10: r1, 11: r2}}.
    for (XmElementRelationPO rel : found) {
      IdRelation id = rel.getId();
      Long from = IdUtilPO.fromAsPO(id);
      Long to = IdUtilPO.toAsPO(id);
      Map<Long, XmElementRelationPO> map = relations.get(from);
      if (map == null) {
        map = new HashMap<Long, XmElementRelationPO>();
        relations.put(from, map);
      }
      map.put(to, rel);
    }

    Set<Long> toCheckVisibity = new HashSet<Long>();
    for (CAClassifiedElementTO elementTO : element) {
      Long elementId = IdUtil.asPO(elementTO.getId());
      Map<Long, XmElementRelationPO> map = relations.get(elementId);

      for (CAAssignableValueTO valueTO : elementTO.getValues()) {
        Long valueId = IdUtil.asPO(valueTO.getRef().getId());

        // An element with no existing reference has no inner map, so every lookup for it yields no
        // relation.
        XmElementRelationPO relation = (map == null) ? null : map.get(valueId);

        if (valueTO.isToBeDeleted()) {
          saveContext.addRelationToDelete(relation);
        } else {
          // A relation is created only when none exists yet. An existing one is left as is, so an
          // unchanged assignment adds nothing to the SaveContext.
          if (relation == null) {
            XmElementRelationPO newRelation = modelAPI.createRelation(elementId,
                RelationKind.REFERS_CLASSIFICATION_VALUE, valueId);
            saveContext.addNewRelation(newRelation);
          } else {
            // do not manipulate existing relations
          }
          // Only values that stay or become assigned are collected for the visibility check.
          // Values being removed are not checked.
          toCheckVisibity.add(valueId);
        }
      }
    }
    // This check runs after all relations are prepared but before the single save call.
    AuthModelHolder.getAuthModel().checkVisible(toCheckVisibity);
    changeModelAPI.save(sessionId, saveContext);
    return null;
  }

  @Override
  public RefContextTO loadAssignment(String sessionId, List<String> element) {
    // Requires the same right as saving. The assembler does the id validation and builds the whole
    // context.
    FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_CLASSIFICATION_ASSIGNMENT);
    ClassificationLoadAssignmentAssembler assembler = new ClassificationLoadAssignmentAssembler(
        sessionId, getHasModelAPI());

    return assembler.loadAssignment(element);
  }

  // Returns at most query.getLimit() elements whose current version is selected by the compiled
  // selection statement. Syntax and evaluation errors become IllegalParameterException with a FIND
  // rejection.
  @Override
  public List<BrowserElementTO> bySelectionStatement(String sessionId, CATagSearchQueryTO query) {
    // validate user rights
    FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_TAGGER);
    List<BrowserElementTO> result = new ArrayList<BrowserElementTO>();
    BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
    try {
      // The expression TO is turned into its database text form before compiling. saveExpression
      // stores expressions in this same form.
      String expression = NameUtil.getDatabaseText(query.getExpression());
      ITaggerCompiler compiler = CompilerFactory.createCompiler(modelAPI, expression);
      // Candidates are elements of the query's search types that have a classification-value
      // reference. The map's iteration order decides which of them fill the limit.
      Map<Long, IElement> elements = modelAPI.findElementsRelatedTo(null,
          RelationKind.REFERS_CLASSIFICATION_VALUE.getSingleton(), query.getSearchTypes(), false);
      for (IElement element : elements.values()) {
        // check limit
        if (result.size() >= query.getLimit()) {
          return result;
        }
        // check compiler and add result
        if (element.hasVersion()) {
          IElementVersionPO eVersion = element.getVersion();
          if (compiler.select(eVersion)) {
            result.add(assembler.assembleBrowserElementTOFromElement(element));
          }
        }
      }
    } catch (EvaluationException e) {
      // Evaluation errors pass no status, so only the exception message is reported. Syntax errors
      // also add every child message of their status.
      String msg = logAndBuildSyntaxErrorString(e, null);
      throw new IllegalParameterException(RejectedOperation.FIND, msg);
    } catch (InvalidSyntaxException e) {
      String msg = logAndBuildSyntaxErrorString(e, e.getStatus());
      throw new IllegalParameterException(RejectedOperation.FIND, msg);
    }
    return result;
  }

  // Builds the message returned to the client and logs a warning when an exception is given.
  // Example: exception message m and a status with children a and b give the header line, then m,
  // a and b, each on its own line, with a trailing line break.
  private static String logAndBuildSyntaxErrorString(Throwable e, IStatus root) {
    StringBuilder reasons = new StringBuilder();
    reasons.append("Syntax error in SelectionStatement.");
    if (e != null) {
      reasons.append("\n");
      reasons.append(e.getMessage());
      // logging for warnings
      ExamLogger.getLogger(ClassificationSessionFacade.class).warn(LogCode.WARN_MODUL_CA_SYNTAX, e,
          "Syntax error in SelectionStatement. {}", e.getMessage());
    }
    if (root != null) {
      reasons.append("\n");
      for (IStatus child : root.getChildren()) {
        reasons.append(child.getMessage());
        reasons.append("\n");
      }
    }
    return reasons.toString();
  }

  // Finds the constraint and selection-statement attachments that refer to the given dimensions or
  // values. It also finds those referring to visible values related to the given ids by
  // value-of-dimension.
  @Override
  public List<CAClassificationExpressionTO> getRelatedExpressions(String sessionId,
      List<String> dimOrValues) {
    FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_DSL_EXPRESSION);
    ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());
    List<CAClassificationExpressionTO> result = new ArrayList<CAClassificationExpressionTO>();
    Set<Long> dimOrValueIds = IdUtil.xmlAsPOSet0(dimOrValues);
    AuthModelHolder.getAuthModel().checkVisible(dimOrValueIds);
    // check for relation to values (if dimensions are referenced only)
    Map<Long, IElement> values = modelAPI.findElementsRelatedTo(dimOrValueIds,
        RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION.getSingleton(),
        ElementKind.CLASSIFICATION_VALUE.getSingleton(), false);
    // Visibility of all found values is collected before the per-value isVisible checks on the
    // assembler.
    AuthModelHolder.getAuthModel().collectVisibilities(values.keySet(), values);
    for (Long valueId : values.keySet()) {
      if (assembler.isVisible(valueId)) {
        // Adding the visible values to the id set means expressions that refer to a value of a
        // given dimension are found as well.
        dimOrValueIds.add(valueId);
      }
    }
    // search for related expressions
    Map<Long, IElement> attachmentPOs = modelAPI.findElementsRelatedTo(dimOrValueIds,
        RelationKind.ATTACHMENT_REFERS.getSingleton(), ElementKindUtil.TAGGER_ATTACHMENTS, true);

    // Follows the same pattern for attachments: visibility is collected for all of them, then
    // invisible ones are skipped one by one.
    AuthModelHolder.getAuthModel().collectVisibilities(attachmentPOs.keySet(), attachmentPOs);

    for (Map.Entry<Long, IElement> entry : attachmentPOs.entrySet()) {
      Long attachmentId = entry.getKey();
      if (!assembler.isVisible(attachmentId)) {
        continue;
      }
      XmAttachmentPO attachmentPO = (XmAttachmentPO) entry.getValue().getDetail();
      // Content is downloaded before the kind check, so attachments of other kinds are also read
      // and then dropped.
      String expression = new AttachmentDownloadUtil(modelAPI).downloadAsString(attachmentPO);
      CAClassificationExpressionTO to = null;
      ElementKind elementKind = attachmentPO.getElementKind();
      // Only these two expression kinds map to a TO type. Any other tagger attachment kind is
      // skipped.
      if (ElementKind.CLASSIFICATION_CONSTRAINT == elementKind) {
        to = ClassificationMeta.FACTORY.createCAClassificationConstraintTO();
      } else if (ElementKind.SELECTION_STATEMENT == elementKind) {
        to = ClassificationMeta.FACTORY.createCASelectionStatementTO();
      } else {
        // elementKind not supported here, continue
        continue;
      }
      assembler.fillElementTO((ModelElementTO) to, elementKind, entry.getValue());
      to.setFullname(assembler.getFullNameTO(entry.getValue()));
      to.setExpression(assembler.createExamExpressionTO(expression));
      result.add(to);
    }
    return result;
  }

  @Override
  public CAEditableExpressionTO loadExpression(String sessionId, String expressionId) {
    FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_DSL_EXPRESSION);
    LockedObjectTOAssembler assembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
    Long attachmentId = IdUtil.asPO(expressionId);
    AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(attachmentId));
    IElement attachment = modelAPI.getElementById(attachmentId, ElementKindUtil.ATTACHMENT_KINDS,
        true);
    XmAttachmentPO attachmentPO = (XmAttachmentPO) attachment.getDetail();
    if (!attachmentPO.isContentMayContainReferences()) {
      throw new OperationNotPossibleException(RejectedOperation.LOAD, attachmentPO.getName(),
          "The Attachment does not contain text but binary content");
    }
    String expression = new AttachmentDownloadUtil(modelAPI).downloadAsString(attachmentPO);
    // fill CAEditableExpressionTO
    CAEditableExpressionTO result = ClassificationMeta.FACTORY.createCAEditableExpressionTO();
    result.setExpression(assembler.createExamExpressionTO(expression));
    // Fills the lock data with the fixed kind ATTACHMENT and true as the last argument.
    assembler.fillLockedObjectTOOnLoad(result, ElementKind.ATTACHMENT, attachment, true);
    return result;
  }

  @Override
  @ExamInterceptors(value = { NotifyGeneratorInterceptor.class })
  public LockedObjectTO saveExpression(String sessionId, CAEditableExpressionTO expression) {
    FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_DSL_EXPRESSION);
    LockedObjectTOAssembler assembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
    Long attachmentId = IdUtil.asPO(expression.getId());
    AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(attachmentId));
    IElement attachment = modelAPI.getElementById(attachmentId, ElementKindUtil.ATTACHMENT_KINDS,
        true);
    XmAttachmentPO attachmentPO = (XmAttachmentPO) attachment.getDetail();
    if (!attachmentPO.isContentMayContainReferences()) {
      throw new OperationNotPossibleException(RejectedOperation.SAVE, attachmentPO.getName(),
          "The Attachment does not contain text but binary content");
    }
    Set<Long> referedPOIds = new HashSet<Long>();
    ExamExpressionTO expressionTO = expression.getExpression();
    // Collects the ids of every element referenced by the expression's reference fragments. These
    // ids are checked for visibility and handed to the upload together with the text.
    for (TextFragmentTO fragmentTO : expressionTO.getFragments()) {
      if (fragmentTO instanceof TextReferenceTO) {
        String referedPOId = ((TextReferenceTO) fragmentTO).getId();
        referedPOIds.add(IdUtil.asPO(referedPOId));
      }
    }
    AuthModelHolder.getAuthModel().checkVisible(referedPOIds);
    String expr = NameUtil.getDatabaseText(expressionTO);
    // save expression in attachment
    new AttachmentUtil(getHasModelAPI()).uploadAttachment(attachmentPO, expr, referedPOIds);

    // clear persistence context to assure
    // correct relation computation of saved element
    ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();

    // Unlike loadExpression, which uses the fixed kind ATTACHMENT, this uses the element kind
    // stored on the attachment itself.
    return assembler.assembleLockedObject(attachment, attachmentPO.getElementKind(), true);
  }
}
