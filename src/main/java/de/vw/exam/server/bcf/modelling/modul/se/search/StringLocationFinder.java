/*
 * Compiles the query's string pattern once in the constructor and then searches Python bodies and
 * sequence-diagram steps for it. Every search goes through the shared assembler, which holds that
 * pattern and locUID from the superclass. findInSequence walks the step tree from the root step,
 * searches each step's text and then passes the step to one subtype helper. The helpers add
 * guard-condition, for-loop or call-argument matches to the caller's list. Step locations are
 * keyed as elementId + "-" + the step's local id, with an SdField naming the searched field.
 */
package de.vw.exam.server.bcf.modelling.modul.se.search;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.devel.SDStepSOTreeIterator;
import de.vw.exam.shared.common.util.WildcardUtil;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStringSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SdField;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;

import java.util.regex.Pattern;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * Finds the locations of a string pattern in Python bodies and in the steps of sequence diagrams.
 */
public class StringLocationFinder extends AbstractLocationFinder {

  private final ImplLocationTOAssembler<Pattern> finder;

  public StringLocationFinder(
      final String sessionId,
      final IModelAPI modelAPI,
      final SRStringSearchQueryTO queryTO) {
    super(sessionId, modelAPI, queryTO.getTypes(), queryTO.getLimit());

    // EXAM wildcards are trimmed first, then everything except them is quoted, so only the
    // wildcards keep a regex meaning and other special characters match literally.
    String regex = WildcardUtil.trimExamWildcards(queryTO.getStringPattern());
    regex = WildcardUtil.quoteExceptEXAMWildcards(regex);
    // A flag value of 0 means no flags, so matching stays case-sensitive.
    int caseInsensitive = queryTO.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
    final Pattern pattern = Pattern.compile(regex, caseInsensitive);
    finder = new ImplLocationTOAssembler<Pattern>(pattern, locUID);
  }

  @Override
  protected EList<SRImplLocationTO> findInPython(final String elementId, final String pythonBody) {
    // The Python body is wrapped as an EXAM expression so the assembler can search it like the
    // step fields below.
    final NameAssembler assembler = new NameAssembler(sessionId, modelAPI);
    final ExpandedReferencingStringTO pbTO =
        assembler.createExamExpressionTO(pythonBody);
    return finder.find(elementId, pbTO);
  }

  @Override
  protected EList<SRImplLocationTO> findInSequence(
      final String elementId,
      final SDSequenceDiagramSO sequenceDiagramSO) {

    final EList<SRImplLocationTO> locations = new BasicEList<SRImplLocationTO>();
    for (final SDStepSOTreeIterator it = new SDStepSOTreeIterator(sequenceDiagramSO.getRootStep());
        it.hasNext();) {
      final SDStepSO sdStep = it.next();
      ExpandedReferencingStringTO stepTextTO =
          ExpandedReferencingStringConverter.getExpandedReferencingString(sdStep
              .getStepText(), modelAPI, sessionId);
      // Step text is searched for every step, before the subtype checks, so a guard, for or call
      // step can report both a text match and field matches.
      locations.addAll(
          finder.find(elementId + "-" + sdStep.getLocalId(), SdField.STEP_TEXT, stepTextTO));
      // The else-if chain runs at most one helper per step, the first subtype that matches.
      if (sdStep instanceof SDGuardStepSO) {
        findInGuardStepSO(elementId, (SDGuardStepSO)sdStep, locations);
      } else if (sdStep instanceof SDForSO) {
        findInForSO(elementId, (SDForSO)sdStep, locations);
      } else if (sdStep instanceof SDOperationCallSO) {
        findInOperationCallSO(elementId, (SDOperationCallSO)sdStep, locations);
      }
    }
    return locations;
  }

  private void findInOperationCallSO(final String elementId, final SDOperationCallSO operationCallStep,
      final EList<SRImplLocationTO> locations) {
    EList<SDArgumentValueSO> argValues = operationCallStep.getArgumentValues();
    for (SDArgumentValueSO argValue : argValues) {
      ExpandedReferencingStringTO argValueTO =
          ExpandedReferencingStringConverter.getExpandedReferencingString(argValue
              .getValue(), modelAPI, sessionId);
      // Argument matches also carry the argument's local id, which tells apart matches in
      // different arguments of the same call.
      locations.addAll(finder.find(elementId + "-" + operationCallStep.getLocalId(), argValue
          .getArgumentLocalId(), SdField.ARGUMENT_VALUE, argValueTO));
    }
  }

  private void findInForSO(final String elementId, final SDForSO forSO,
      final EList<SRImplLocationTO> locations) {
    ExpandedReferencingStringTO referencingStringTO =
        ExpandedReferencingStringConverter.getExpandedReferencingString(forSO
            .getListExpression(), modelAPI, sessionId);
    locations.addAll(finder.find(elementId + "-" + forSO.getLocalId(), SdField.LIST_EXPRESSION,
        referencingStringTO));
    
    // The loop variable name goes through createExamExpressionTO rather than the converter used
    // for the list expression. Both results share the step id and differ only in SdField.
    NameAssembler assembler = new NameAssembler(sessionId, modelAPI); 
    referencingStringTO = assembler.createExamExpressionTO(forSO.getVarName());
    locations.addAll(finder.find(elementId + "-" + forSO.getLocalId(), SdField.VAR_NAME,
        referencingStringTO));
  }

  private void findInGuardStepSO(final String elementId, final SDGuardStepSO guardStep,
      final EList<SRImplLocationTO> locations) {
    ExpandedReferencingStringTO referencingStringTO =
        ExpandedReferencingStringConverter.getExpandedReferencingString(guardStep
        .getGuardCondition(), modelAPI, sessionId);
    // Guard matches use the guard step's own local id, the same id as its step-text matches.
    locations.addAll(finder.find(elementId + "-" + guardStep.getLocalId(),
        SdField.GUARD_CONDITION, referencingStringTO));
  }
}
