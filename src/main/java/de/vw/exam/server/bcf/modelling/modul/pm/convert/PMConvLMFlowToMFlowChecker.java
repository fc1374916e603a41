package de.vw.exam.server.bcf.modelling.modul.pm.convert;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.IModelElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for checking the selected LegacyMainFlow elements.
 */
public class PMConvLMFlowToMFlowChecker {

	private static final String DIFFERENT_ELEMENT_KINDS = "The elements %s (%s) and %s (%s) have the different ElementKinds %s and %s.";
	private static final String NO_ELEMENT_VERSION_DETAIL = "Element %s (%s) has no element version detail.";
	private static final String SELECTION_CONTAINS_LEGACY_MAIN_FLOW_WITH_ACTIVITY_DIAGRAM = "The LegacyMainFlows %s contain an ActivityDiagram.";
	private static final String PARAMETER_CLASSES_USED = "LegacyMainFlow %s (%s) uses at least one ParameterClass in a parameter set of its test composition, which is not allowed. %s";
	private static final String NON_EXISTING_ELEMENT = "LegacyMainFlow %s (%s) uses at least one ParameterClass/ParameterGroup in a parameter set of its test composition, which is not existing. %s";
	private static final String NAME_ID_TEMPLATE = "%s (%s)";
	private static final String DELIMITER = ", ";

	/**
	 * Private constructor to prevent instantiation.
	 */
	private PMConvLMFlowToMFlowChecker() {
		// empty
	}
	
	/**
	 * Checks {@link IElement}s (Legacy Main Flows) according to the following rules:
	 * <ul>
	 * <li>current user has the needed functional rights for the element kinds;</li>
	 * <li>element is an instance of {@link XmAbstractMainFlowPO};</li>
	 * <li>elements have the same ElementKind;</li>
	 * <li>if {@code checkSdSimilarity} is {@code true}, Sequence Diagrams of the elements are similar;</li>
	 * <li>if {@code checkSdSimilarity} is {@code true} and at least one of several Legacy Main Flows is implemented as ActivityDiagram, an exception will be thrown.</li>
	 * </ul>
	 * @param legacyMainFlows elements to check
	 * @param checkSdSimilarity {@code true}, if similarity of sequence diagrams should be checked
	 * @param modelElement the {@link IModelElement}
	 */
	public static void checkPreconditions(final Collection<IElement> legacyMainFlows,
			final boolean checkSdSimilarity, final IModelElement modelElement) {
		// The version, kind and rights checks run for every flow, whatever checkSdSimilarity is.
		// The ActivityDiagram list is used only in the branch below.
		List<XmAbstractMainFlowPO> legacyMainFlowsWithActivityDiagram = checkRightsAndTypes(legacyMainFlows);
		// If similarity is not requested, or only one flow is selected, both the ActivityDiagram
		// rejection and the sequence diagram comparison are skipped. A single ActivityDiagram flow
		// therefore passes.
		if (checkSdSimilarity && legacyMainFlows.size() > 1) {
			if (!legacyMainFlowsWithActivityDiagram.isEmpty()) {
				// Every offending flow is listed as "name (id)", joined by ", ". The message then
				// names all of them, not only the first.
				List<String> collect = legacyMainFlowsWithActivityDiagram.stream()
					.map(e -> String.format(NAME_ID_TEMPLATE, e.getName(), IdUtil.asXML(e.getElement().getId())))
					.collect(Collectors.toList());
				throw new ConvertException(String.format(SELECTION_CONTAINS_LEGACY_MAIN_FLOW_WITH_ACTIVITY_DIAGRAM, StringUtil.concat(collect, DELIMITER)));
			} else {
				// This is reached only when no selected flow is implemented as ActivityDiagram.
				CompareSequenceDiagram compareSD = new CompareSequenceDiagram(modelElement);
				compareSD.assertEqual(legacyMainFlows);
			}
		}
	}

	/**
	 * Checks rights on IElements (Legacy Main Flows) and returns a List of IElements (Legacy Main Flows) 
	 * with implemented as kind ActivityDiagram.
	 * @param legacyMainFlows list of IElement (Legacy Main Flows) to check
	 * @return list of IElements (Legacy Main Flows) with implemented as kind ActivityDiagram
	 */
	private static List<XmAbstractMainFlowPO> checkRightsAndTypes(final Collection<IElement> legacyMainFlows) {
		// This starts as null, so the first flow has nothing to compare against. Each later flow
		// is compared with its predecessor only. Because equals is transitive, this means all
		// flows share one kind, and the first mismatch throws.
		IElementVersionPO lastLegacyMainFlow = null;
		final List<XmAbstractMainFlowPO> legacyMainFlowsWithActivityDiagram = new ArrayList<>();
		// The cache is local to one call, so checkRights runs at most once per right, however many
		// flows of that kind are selected.
		final Map<FunctionalRight, Boolean> grantedFunctionalRightsMap = new HashMap<>();
		for (IElement legacyMainFlow : legacyMainFlows) {
			// Prüfe, ob ein Element-Versionsdetail vorhanden ist
			final XmAbstractMainFlowPO curLegacyMainFlow = checkAndGetVersionDetail(legacyMainFlow);

			// Prüfe, ob gleiche ElementKinds vorhanden sind
			checkForSameElementKind(lastLegacyMainFlow, curLegacyMainFlow);
			// This must be assigned after the comparison, so that the next flow is checked against
			// this one.
			lastLegacyMainFlow = curLegacyMainFlow;

			collectLegacyMainFlowsWithActivityDiagram(
				curLegacyMainFlow, legacyMainFlowsWithActivityDiagram);
			
			// checks functional rights if needed (depends on element kind)
			checkFunctionalRightIfNeeded(curLegacyMainFlow, grantedFunctionalRightsMap);
		}
		return legacyMainFlowsWithActivityDiagram;
	}

	/**
	 * Filters IElement a (Legacy Main Flow) by implemented as kind ActivityDiagram
	 * @param legacyMainFlow the element to check
	 * @param legacyMainFlowsWithActivityDiagram list of IElements (Legacy Main Flows) with implemented as kind ActivityDiagram
	 */
	private static void collectLegacyMainFlowsWithActivityDiagram(final XmAbstractMainFlowPO legacyMainFlow,
			final List<XmAbstractMainFlowPO> legacyMainFlowsWithActivityDiagram) {
		// filter
		if (!XmImplementedAsKind.ACTIVITY_DIAGRAM.equals(legacyMainFlow.getImplementedAs())) {
			// Flows implemented as anything else, including null, are skipped. Calling equals on
			// the constant keeps a null getImplementedAs from failing.
			return;
		}
		
		// add
		legacyMainFlowsWithActivityDiagram.add(legacyMainFlow);
	}

	/**
	 * Checks the IElements (Legacy Main Flows) for same elementKinds, if both are not {@code null}
	 * @param e1 last processed IElement
	 * @param e2 the current IElement
	 */
	private static void checkForSameElementKind(final IElementVersionPO e1, final IElementVersionPO e2) {
		// On the first loop iteration e1 is null.
		if (e1 == null || e2 == null) {
			return;
		}
		if (!e1.getElementKind().equals(e2.getElementKind())) {			
			// Exception werfen, da verschiedene ElementKinds
			throw new ConvertException(String.format(DIFFERENT_ELEMENT_KINDS,
				e1.getName(), IdUtil.asXML(e1.getElement().getId()),
				e2.getName(), IdUtil.asXML(e2.getElement().getId()),
				e1.getElementKind(), e2.getElementKind()));
		}
	}

	/**
	 * Checks IElement for element version detail.
	 * @param legacyMainFlow to check
	 */
	private static XmAbstractMainFlowPO checkAndGetVersionDetail(final IElement legacyMainFlow) {
		// A flow without a version causes a ConvertException naming the flow.
		if (legacyMainFlow.hasVersion()) {
			// The cast enforces the XmAbstractMainFlowPO rule. Any other detail type fails here
			// with a ClassCastException.
			return (XmAbstractMainFlowPO) legacyMainFlow.getIElementVersionPO();
		}

		// Exception werfen, da kein Element detail vorhanden.
		throw new ConvertException(String.format(NO_ELEMENT_VERSION_DETAIL,
			legacyMainFlow.getName(), IdUtil.asXML(legacyMainFlow.getId())));
	}

	/**
	 * Checks functional rights if needed. Depends on element kind.
	 * @param elementVersion the element
	 * @param grantedFunctionalRightsMap map with granted functional rights
	 */
	private static void checkFunctionalRightIfNeeded(final IElementVersionPO elementVersion,
			final Map<FunctionalRight, Boolean> grantedFunctionalRightsMap) {
		// Only the two legacy kinds require a right. Every other kind passes without a check.
		switch (elementVersion.getElementKind()) {
		case LEGACY_ADMIN_CASE:
			// A missing map entry yields null, and null counts as not yet granted. TRUE is
			// recorded only after checkRights has returned.
			if (!Boolean.TRUE.equals(grantedFunctionalRightsMap.get(FunctionalRight.CREATE_ADMIN_CASE))) {
				FunctionalRightsChecker.checkRights(Arrays.asList(FunctionalRight.CREATE_ADMIN_CASE));
				grantedFunctionalRightsMap.put(FunctionalRight.CREATE_ADMIN_CASE, Boolean.TRUE);
			}
			break;
		case LEGACY_TEST_CASE:
			if (!Boolean.TRUE.equals(grantedFunctionalRightsMap.get(FunctionalRight.CREATE_TEST_CASE))) {
				FunctionalRightsChecker.checkRights(Arrays.asList(FunctionalRight.CREATE_TEST_CASE));
				grantedFunctionalRightsMap.put(FunctionalRight.CREATE_TEST_CASE, Boolean.TRUE);
			}
			break;
		default:
			// Nothing to do
			break;
		}
	}

	/**
	 * Checks Legacy Main Flow for unallowed or non existing ParameterClasses (or ParameterGroups)
	 * @param modelAPI {@link IModelAPI}
	 * @param legacyMainFlow the Legacy Main Flow to check
	 * @param potentialParameterClasses set of String with uuids of potential Parameter Classes (or ParameterGroups)
	 */
	public static void checkForUnallowedParameterClasses(final IModelAPI modelAPI,
			final XmElementDetailPO legacyMainFlow, final Set<String> potentialParameterClasses) {
		try {
			// The result is discarded, and only the exceptions matter. An unknown id is reported
			// as non-existing. An id whose element is not a ParameterGroup, such as a
			// ParameterClass, is reported as a disallowed ParameterClass.
			modelAPI.getElementsById(IdUtil.xmlAsPOList0(potentialParameterClasses), ElementKind.PARAMETER_GROUP.getSingleton(), false);
		} catch (NonExistentElementException e) {
			// The cause message fills the trailing %s of the text.
			throw new ConvertException(String.format(NON_EXISTING_ELEMENT,
				legacyMainFlow.getName(), IdUtil.asXML(legacyMainFlow.getId().getElementId()), e.getMessage()));
		} catch (ElementKindMismatchException e) {
			throw new ConvertException(String.format(PARAMETER_CLASSES_USED,
				legacyMainFlow.getName(), IdUtil.asXML(legacyMainFlow.getId().getElementId()), e.getMessage()));
		}
	}

}
