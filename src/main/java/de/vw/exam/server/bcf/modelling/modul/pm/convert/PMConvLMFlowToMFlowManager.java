/*
 * Converts legacy admin cases and legacy test cases into new admin cases and test cases. Each new
 * main flow gets a parameter table whose variants come from the parameter sets used in the legacy
 * flow's test composition. The public conversion method loads the legacy flows and checks them,
 * then either merges all of them into one main flow with one variant per legacy flow, or creates
 * one main flow per legacy flow. It saves all save contexts in one call and assembles the result.
 * The modelElement field is set at the start of each conversion and used by every later helper, so
 * the helpers only work after the conversion has set it. Conversion problems are raised as
 * ConvertException and rethrown as OperationNotPossibleException.
 */
package de.vw.exam.server.bcf.modelling.modul.pm.convert;

import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.modul.modeler.ExportExecutionStructureAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.FullNameModelElementFetcher;
import de.vw.exam.server.bo.modelling.modelapi.impl.IModelElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.data.design.po.devel.ElementPOByNameComparator;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.IMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCompositionPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.devel.CPCallSOTreeIterator;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.pt.PTValueSO;
import de.vw.exam.server.data.design.so.pt.PTVariantSO;
import de.vw.exam.server.data.design.so.pt.PtMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.base.MainFlowTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateMainFlowBaseTO;
import de.vw.exam.shared.ws1.create.impl.CreateFactoryImpl;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.impl.TypesFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

import org.eclipse.emf.common.util.EList;

public class PMConvLMFlowToMFlowManager {

	
	
	
	/**
	 * Model access used for reading; changeModelAPI performs the final save and hasModelAPI is
	 * passed to the assemblers.
	 */
	private IModelAPI modelAPI;
	private IChangeModelAPI changeModelAPI;
	private HasRefactorModelAPI hasModelAPI;
	/**
	 * Message templates for ConvertException; the %s slots take names, ids, parameter ids and
	 * values.
	 */
	private static final String MISSING_TEST_COMPOSITION = "LegacyMainFlow %s (%s) does not have a TestComposition.";
	private static final String AMBIGUOUS_TEST_COMPOSITION = "LegacyMainFlow %s (%s) contains different ParameterSet assignments for TestFlow %s in TestComposition.";
	private static final String AMBIGUOUS_PARAMETER_VALUES = "Parameter %s in ParameterSet %s has different values %s and %s.";
	private static final String PARAMETER_SET_INHERITANCE_CYCLE = "ParameterSets %s contain an inheritance cycle.";
	private static final String PARAMETER_SET_INHERITANCE_CONFLICT = "ParameterSet %s has an inheritance conflict for parameter %s.";
	private static final String NO_LEGACY_MAIN_FLOW = "The selected elements are no LegacyMainFlows.";
	private static final String PARAMETER_SET_HAS_NO_ELEMENT_VERSION = "The ParameterSet %s (%s) has no element version.";
	private static final String EMPTY_STRING = "";

	/**
	 * Replaced by a new ModelElement for the session at the start of each conversion and shared by
	 * all fetcher-based helpers after that; it stays null before the first conversion.
	 */
	private IModelElement modelElement;

	private static final String MAIN_FLOW_NAME_TEMPLATE = "%s_NEW";
	private static final String VARIANT_NAME_TEMPLATE = "%s_%d";
	private static final String NAME_ID_TEMPLATE = "%s (%s)";
	private static final String PATH_TEMPLATE = "%s->%s";
	private static final String DELIMITER = ", ";
	private static final String DOUBLE_CARRIAGE_RETURN = "\n\n";
	private static final String ERROR_READING_RICH_TEXT = "Exception when reading RichText";
	private String sessionId;
	private static final ExamLogger LOG = ExamLogger.getLogger(ExportExecutionStructureAssembler.class);

	/**
	 * Gap between the execution orders of consecutive variants, so three legacy flows get the
	 * orders 0, 10 and 20.
	 */
	private static final int EXECUTION_ORDER_OFFSET = 10;

	public PMConvLMFlowToMFlowManager(String sessionId, final IModelAPI modelAPI, final IChangeModelAPI changeModelAPI, final HasRefactorModelAPI hasModelAPI) {
		this.modelAPI = modelAPI;
		this.changeModelAPI = changeModelAPI;
		this.hasModelAPI = hasModelAPI;
		this.sessionId = sessionId;
	}
	
	/**
	 * converts the given legacy main flows into new main flows
	 */
	public List<MainFlowTO> convertLegacyMainFlowToMainFlow(final List<String> legacyMainFlowIds, 
			final NameTO name, 
			final String destinationPackageId, 
			final BooleanOrNull merge) {
		
		// Declared outside the try block so the catch blocks can name the loaded elements; it
		// stays null if the lookup itself throws.
		Map<Long, IElement> legacyMainFlowsMap = null;
		try {
			// An empty result returns an empty list before anything is checked or saved.
			legacyMainFlowsMap = modelAPI.getElementsById(IdUtil.xmlAsPOList1(legacyMainFlowIds), ElementKindUtil.LEGACY_MAIN_FLOW_KINDS, true);
			if(legacyMainFlowsMap.isEmpty()) {
				return new ArrayList<>();
			}
			
			this.modelElement = new ModelElement(sessionId);
			
			// Both null and FALSE mean one main flow per legacy flow.
			boolean isMerge = BooleanOrNull.TRUE.equals(merge);
			/* check all preconditions before calling save */
			PMConvLMFlowToMFlowChecker.checkPreconditions(legacyMainFlowsMap.values(), isMerge, this.modelElement);
			
			// Sorting by name fixes which flow supplies the attributes of a merged main flow and
			// the order, and so the execution order, of its variants.
			List<XmElementDetailPO> legacyMainFlowVersions = legacyMainFlowsMap.values().stream().map(e -> e.getDetail())
					.sorted(ElementPOByNameComparator.INSTANCE).collect(Collectors.toList());

			StereotypeAssignmentsConverter assConv = new StereotypeAssignmentsConverter(modelAPI, this.modelElement);

			
			SaveContext ctx = new SaveContext();
			/* create only one main flow for all given versions */
			if(isMerge && legacyMainFlowVersions.size() > 1) {
				// The first flow by name provides the main flow's attributes, and every flow in
				// the list becomes one variant.
				ctx.add(createMainFlow(name, destinationPackageId, (XmAbstractMainFlowPO) legacyMainFlowVersions.iterator().next(), 
						legacyMainFlowVersions, assConv));
				
			} else {
				/* create a main flow for every version */
				for(XmElementDetailPO legacyMainFlowVersion : legacyMainFlowVersions) {
					// Passing null as the name makes the new main flow take the derived name
					// "<legacy name>_NEW".
					ctx.add(createMainFlow(null, destinationPackageId, (XmAbstractMainFlowPO) legacyMainFlowVersion, 
							Arrays.asList(legacyMainFlowVersion), assConv));
				}
			}
			
			// All collected contexts are saved together in one save call.
			List<IElement> createdMainFlows = changeModelAPI.save(sessionId, ctx);
			
			return PMConvLMFlowToMFlowAssembler.assembleMainFlows(sessionId, createdMainFlows, hasModelAPI);
		} catch (NonExistentElementException e) {
			// Each of the three failure kinds becomes the same OperationNotPossibleException,
			// carrying the element information and the original message.
			throw new OperationNotPossibleException(RejectedOperation.CONVERT, 
					createElementInformation(legacyMainFlowIds, legacyMainFlowsMap), e.getMessage());
		} catch (ElementKindMismatchException e) {
			throw new OperationNotPossibleException(RejectedOperation.CONVERT, 
					createElementInformation(legacyMainFlowIds, legacyMainFlowsMap), e.getMessage());
		} catch (ConvertException e) {
			throw new OperationNotPossibleException(RejectedOperation.CONVERT, 
					createElementInformation(legacyMainFlowIds, legacyMainFlowsMap), e.getMessage());
		}
	}

	/**
	 * Builds the element description for error messages: the raw ids joined by ", " when no
	 * elements were loaded, otherwise "name (id)" for each element, using the version's name when
	 * a version detail exists.
	 */
	private static String createElementInformation(List<String> legacyMainFlowIds, Map<Long, IElement> legacyMainFlowsMap) {
		if(legacyMainFlowsMap == null || legacyMainFlowsMap.isEmpty()) {
			return StringUtil.concat(legacyMainFlowIds, DELIMITER);
		} else {
			List<String> legacyMainFlowsNameIdList = legacyMainFlowsMap.values().stream().map(el -> {
				if(el.hasVersionDetail()) {
					return String.format(NAME_ID_TEMPLATE, el.getVersion().getName(), IdUtil.asXML(el.getElement().getId()));
				} else {
					return String.format(NAME_ID_TEMPLATE, el.getName(), IdUtil.asXML(el.getElement().getId()));
				}
				
			}).collect(Collectors.toList());
			
			return StringUtil.concat(legacyMainFlowsNameIdList, DELIMITER);
		}
		
	}

	
	/**
	 * creates a new main flow out of the given legacy main flow
	 * the name of the legacy main flow is taken for the new main flow and the variant
	 */
	private SaveContext createMainFlow(final NameTO name, 
			final String parentPackageId, 
			final XmAbstractMainFlowPO legacyMainFlow,
			final Collection<XmElementDetailPO> legacyMainFlowsForVariants, 
			final StereotypeAssignmentsConverter assConv) {
		
		// Throws ConvertException for any kind other than the two legacy main flow kinds.
		CreateMainFlowBaseTO createMainFlowBaseTO = createCreateMainFlowBaseTO(legacyMainFlow);
		fillCreateMainFlowBaseTO(createMainFlowBaseTO, name, parentPackageId, legacyMainFlow);

		CreateElementManager manager = new CreateElementManager(sessionId, modelAPI);
		// The create manager builds the main flow element inside a new save context; nothing is
		// persisted until the caller saves.
		SaveContext ctx = manager.createElements(Arrays.asList(createMainFlowBaseTO));

		// Reads the first new element of the context as the created main flow.
		IMainFlowPO mainFlowPO = (IMainFlowPO) ctx.getUnmodifiableNewElements().get(0);

		/* copies the other attributes of the legacy main flow */
		mainFlowPO.setImplementationSerialized(legacyMainFlow.getImplementationSerialized());
		mainFlowPO.setImplementationSha1(legacyMainFlow.getImplementationSha1());
		mainFlowPO.setDescriptionSerialized(legacyMainFlow.getDescriptionSerialized());
		mainFlowPO.setDescriptionSha1(legacyMainFlow.getDescriptionSha1());

		/* copy Steretyp assignments */
		assConv.copyStereoTypeAssignments(legacyMainFlow, mainFlowPO);

		// The test-case attributes are only copied when both the new and the legacy element are
		// test cases; admin cases skip this.
		if (mainFlowPO instanceof XmTestCasePO && legacyMainFlow instanceof XmLegacyTestCasePO) {
			XmTestCasePO testCasePO = (XmTestCasePO) mainFlowPO;
			XmLegacyTestCasePO lTestCasePO = (XmLegacyTestCasePO) legacyMainFlow;

			testCasePO.setImplementationPriority(lTestCasePO.getImplementationPriority());
			testCasePO.setRiskEvaluation(lTestCasePO.getRiskEvaluation());
			testCasePO.setTestCaseState(lTestCasePO.getTestCaseState());
			testCasePO.setTestCaseStateComment(lTestCasePO.getTestCaseStateComment());
			testCasePO.setVersion(lTestCasePO.getVersion());
			testCasePO.setFunctionalRequirement(lTestCasePO.getFunctionalRequirement());

		}

		// Variants are added to the parameter table of the element held in ctx, so they are saved
		// with it.
		createVariants(mainFlowPO, legacyMainFlowsForVariants);

		return ctx;
	}
	
	/**
	 * Chooses the create TO type from the legacy kind: admin case or test case.
	 */
	private static CreateMainFlowBaseTO createCreateMainFlowBaseTO(final XmAbstractMainFlowPO legacyMainFlow) {
		switch (legacyMainFlow.getElementKind()) {
		case LEGACY_ADMIN_CASE:
			return CreateFactoryImpl.eINSTANCE.createCreateAdminCaseTO();
		case LEGACY_TEST_CASE:
			return CreateFactoryImpl.eINSTANCE.createCreateTestCaseTO();
		default:
			throw new ConvertException(NO_LEGACY_MAIN_FLOW);
		}
	}
	
	private static void fillCreateMainFlowBaseTO(CreateMainFlowBaseTO createMainFlowBaseTO,
			final NameTO name, 
			final String parentPackageId,
			final XmAbstractMainFlowPO legacyMainFlow) {
		
		// Without a given name, a legacy flow named "Foo" yields the main flow name "Foo_NEW".
		if(name==null)
		{
			SimpleNameTO tmpName = TypesFactoryImpl.eINSTANCE.createSimpleNameTO();
			tmpName.setDisplayText(String.format(MAIN_FLOW_NAME_TEMPLATE, legacyMainFlow.getName()));
			createMainFlowBaseTO.setName(tmpName);
		}
		else 
			createMainFlowBaseTO.setName(name);
		createMainFlowBaseTO.setContainerElementId(parentPackageId);
		// Maps LEGACY_ADMIN_CASE to ADMIN_CASE and every other kind to TEST_CASE.
		createMainFlowBaseTO.setType(legacyMainFlow.getElementKind() == ElementKind.LEGACY_ADMIN_CASE ? ElementKind.ADMIN_CASE : ElementKind.TEST_CASE);
		// The diagram type is looked up by the numeric value of the legacy flow's implementedAs.
		createMainFlowBaseTO.setDiagramType(ImplementationDiagramType.get(legacyMainFlow.getImplementedAs().getValue()));
		createMainFlowBaseTO.setDefaultStepText(legacyMainFlow.getDefaultStepText());
		createMainFlowBaseTO.setDuration(legacyMainFlow.getDuration());
	}
	
	/**
	 * creates a variant for each of the given legacy main flows
	 */
	private void createVariants(IMainFlowPO mainFlow, Collection<XmElementDetailPO> legacyMainFlowsForVariants) {
		// Name set scoped to one main flow, so variant names only need to be unique within its
		// parameter table.
		Set<String> variantNamesAlreadyUsed = new HashSet<>();
		FullNameModelElementFetcher fullNameFetcher = new FullNameModelElementFetcher(modelElement, mainFlow);
		// The parameter table is read once, extended in the loop, and written back after all
		// variants have been appended.
		PTParameterTableSO parameterTableSO = SOGetterSetter.getParameterTableSO(fullNameFetcher, (XmElementDetailPO) mainFlow);
		EList<PTVariantSO> variants = parameterTableSO.getVariants();
		
		// The counter grows by EXECUTION_ORDER_OFFSET per legacy flow, in the sorted order it
		// receives.
		int executionOrder = 0;
		for (XmElementDetailPO legacyMainFlowForVariant : legacyMainFlowsForVariants) {
			variants.add(createVariant(legacyMainFlowForVariant, variantNamesAlreadyUsed, mainFlow, executionOrder));
			executionOrder += EXECUTION_ORDER_OFFSET;
		}
		SOGetterSetter.setParameterTableSO(fullNameFetcher, (XmElementDetailPO) mainFlow, parameterTableSO);
	}
	
	/**
	 * creates a variant out of the parameter sets composed in a legacy main flow
	 */
	private PTVariantSO createVariant(
			final XmElementDetailPO variantMainFlow, 
			final Set<String> variantNamesAlreadyUsed, 
			final IMainFlowPO mainFlow, 
			final Integer executionOrder) {
		
		// The variant is built in four steps: collect the parameter sets from the composition,
		// resolve each set's values through inheritance, check the parameter classes, then flatten
		// the values into one value per parameter.
		Set<String> parameterSetsFromTestComposition = collectAllComposedParameterSetsFromMainFlow(variantMainFlow);
		Map<String, Map<String, Pair<String, String>>> parameterSetParameterValuesMap = new HashMap<>();

		Set<String> potentialParameterClasses = new HashSet<>();
		for (String parameterSetId : parameterSetsFromTestComposition) {
			Map<String, Pair<String, String>> parameterValuesMap = new HashMap<>();
			// The path starts as the set's own id, and each top-level set gets an empty cycle set
			// of its own.
			collectParameterValues(IdUtil.asPO(parameterSetId), parameterSetId, parameterValuesMap, potentialParameterClasses, 
					new HashSet<>());
			parameterSetParameterValuesMap.put(parameterSetId, parameterValuesMap);
		}
		// The class ids of all instances in all resolved sets are checked together after
		// collection.
		PMConvLMFlowToMFlowChecker.checkForUnallowedParameterClasses(this.modelAPI, variantMainFlow, potentialParameterClasses);
		
		final PTVariantSO createPTVariantSO = PtMeta.FACTORY.createPTVariantSO();
		
		// The variant is named after the legacy flow, and its description is taken from the legacy
		// flow's documentation.
		createPTVariantSO.setName(createUniqueVariantName(variantMainFlow, variantNamesAlreadyUsed));
		createPTVariantSO.setDescription(getDescriptionAsPlainText(variantMainFlow));
		createPTVariantSO.setExecutionOrder(executionOrder);
		
		
		
		// Throws ConvertException if two parameter sets give one parameter different values.
		Collection<PTValueSO> paramValueSOs = createParamValueSOs(parameterSetParameterValuesMap);
		createPTVariantSO.getValues().addAll(paramValueSOs);
		return createPTVariantSO;
	}

	/**
	 * gets a given elements description - the description used in the create element combines
	 * the description and beschreibung fields of the rich text model objects
	 */
	private String getDescriptionAsPlainText(XmElementDetailPO elementDetail) {
		// Combines the plain text of description and beschreibung with a blank line between them;
		// trim removes the separator when one of them is empty, so an empty description leaves
		// only the beschreibung.
		FullNameModelElementFetcher fullName = new FullNameModelElementFetcher(modelElement, elementDetail);
		DocSO docSO = SOGetterSetter.getDocSO(fullName, elementDetail);
		RichTextConverter converter = new RichTextConverter();
		StringBuffer buf = new StringBuffer();
		ElementTOAssembler assembler = new ElementTOAssembler(sessionId, hasModelAPI);
		try {
			buf.append(converter.getPlainText(DescriptionUtil.getDescription(docSO, assembler)));
			buf.append(DOUBLE_CARRIAGE_RETURN);
			buf.append(converter.getPlainText(DescriptionUtil.getBeschreibung(docSO, assembler)));
		} catch (BadLocationException e) {
			LOG.warn(LogCode.ERR_MODUL_MODELER, e, ERROR_READING_RICH_TEXT);
		}
		return buf.toString().trim();
	}

	/**
	 * the name is ensured to be unique by appending the element id
	 */
	private static String createUniqueVariantName(final XmElementDetailPO legacyMainFlow,
			final Set<String> variantNamesAlreadyUsed) {
		// The first use of a name keeps it; a repeated name "Foo" becomes "Foo_" followed by the
		// legacy flow's element id.
		String variantName = legacyMainFlow.getName();
		if (variantNamesAlreadyUsed.contains(variantName)) {
			variantName = String.format(VARIANT_NAME_TEMPLATE, variantName, (legacyMainFlow.getId().getElementId()));
		}
		variantNamesAlreadyUsed.add(variantName);
		return variantName;
	}

	/**
	 * collects all parameter sets from the test composition of the given main flow
	 * @throws ConvertException if different parameter sets are assigned to the same test flow
	 */
	private Set<String> collectAllComposedParameterSetsFromMainFlow(final XmElementDetailPO legacyMainFlow) {
		// Maps each test flow id to the parameter set assigned to it in the composition.
		Map<String, String> flowParameterSetMap = new HashMap<>();
		XmTestCompositionPO testComposition = getTestComposition(legacyMainFlow);
		FullNameModelElementFetcher fullNameFetcher = new FullNameModelElementFetcher(modelElement, testComposition);
		CPCallSOTreeIterator cpIterator = new CPCallSOTreeIterator(SOGetterSetter.getCompositionSO(fullNameFetcher, testComposition).getRoot());
		while (cpIterator.hasNext()) {
			CPCallSO next = cpIterator.next();
			String testFlowId = next.getTestFlowId();
			String parameterSetId = next.getParameterSetId();
			// Calls without a test flow or without a parameter set do not contribute.
			if (testFlowId == null || EMPTY_STRING.equals(testFlowId) || parameterSetId == null
					|| EMPTY_STRING.equals(parameterSetId)) {
				continue;
			}
			// put returns the previous assignment; using the same set for a flow twice is allowed,
			// but a different one throws.
			String previousParameterSetId = flowParameterSetMap.put(testFlowId, parameterSetId);
			if (previousParameterSetId != null && !previousParameterSetId.equals(parameterSetId)) {
				throw new ConvertException(String.format(AMBIGUOUS_TEST_COMPOSITION, legacyMainFlow.getName(),
						IdUtil.asXML(legacyMainFlow.getElement().getId()), testFlowId));
			}
		}
		// Distinct parameter set ids; the same set used for several flows appears once.
		return flowParameterSetMap.values().stream().collect(Collectors.toSet());
	}

	/**
	 * for each distinct parameter, one PTValueSO is created which holds its value
	 * and {@link ConvertException} is thrown if a parameter has different values in different parameter sets
	 */
	private static Collection<PTValueSO> createParamValueSOs(
			final Map<String, Map<String, Pair<String, String>>> parameterSetParameterValuesMap) {
		// Maps parameter id to its single PTValueSO across all parameter sets of the variant.
		Map<String, PTValueSO> globalParameterValuesMap = new HashMap<>();
		for (Map.Entry<String, Map<String, Pair<String, String>>> parameterSetParameterValuesMapEntry : parameterSetParameterValuesMap
				.entrySet()) {
			Map<String, Pair<String, String>> parameterValuesMap = parameterSetParameterValuesMapEntry.getValue();
			for (Map.Entry<String, Pair<String, String>> parameterValuesMapEntry : parameterValuesMap.entrySet()) {
				createParamValueSOsHandleParameterValuesMap(parameterSetParameterValuesMapEntry.getKey(),
						parameterValuesMapEntry, globalParameterValuesMap);
			}
		}
		return globalParameterValuesMap.values();
	}

	private static void createParamValueSOsHandleParameterValuesMap(final String parameterSet,
			Map.Entry<String, Pair<String, String>> parameterValuesMapEntry,
			final Map<String, PTValueSO> globalParameterValuesMap) {
		// A parameter already seen with a different value throws; an equal value is simply
		// replaced by a fresh PTValueSO with that same value.
		if (globalParameterValuesMap.containsKey(parameterValuesMapEntry.getKey())) {
			PTValueSO ptValueSO = globalParameterValuesMap.get(parameterValuesMapEntry.getKey());

			if (!ptValueSO.getValue().equals(parameterValuesMapEntry.getValue().getT1())) {
				throw new ConvertException(String.format(AMBIGUOUS_PARAMETER_VALUES, ptValueSO.getParamId(),
						parameterSet, ptValueSO.getValue(), parameterValuesMapEntry.getValue().getT1()));
			}
		}
		PTValueSO paramValueSO = PtMeta.FACTORY.createPTValueSO();
		paramValueSO.setParamId(parameterValuesMapEntry.getKey());
		paramValueSO.setValue(parameterValuesMapEntry.getValue().getT1());
		globalParameterValuesMap.put(parameterValuesMapEntry.getKey(), paramValueSO);
	}
	
	/**
	 * traverses the inheritance tree of the given parameter set and collects all parameter values: 
	 * values of a parameter set take precedence over the values it inherits
	 */
	private void collectParameterValues(final Long parameterSetId, 
			final String path, 
			final Map<String, Pair<String, String>> parameterValuesMap, 
			final Set<String> potentialParameterClasses,
			final Set<Long> parameterSetCycle) {
		
		// The cycle set holds the ids on the current inheritance path; revisiting one, as in A
		// inherits B inherits A, fails the add and throws.
		if(!parameterSetCycle.add(parameterSetId)) {
			throw new ConvertException(String.format(PARAMETER_SET_INHERITANCE_CYCLE, 
					StringUtil.concat(IdUtil.poAsXMLSet0(parameterSetCycle))));
		}
		
		// Loads the parameter set; the fetcher is built from its element version to read the
		// parameter set structure.
		IElement curParamSet = modelAPI.getElementById(parameterSetId, ElementKind.PARAMETER_SET.getSingleton(), true);
		XmElementDetailPO detail = curParamSet.getDetail();
		FullNameModelElementFetcher fullNameFetcher = new FullNameModelElementFetcher(modelElement, curParamSet.getIElementVersionPO());
		PMParameterSetSO parameterSetSO = SOGetterSetter.getParameterSetSO(fullNameFetcher, detail);		
		
		for (PMInstanceSO instance : parameterSetSO.getInstances()) {
			
			// The class id of each instance is recorded for the later class check.
			potentialParameterClasses.add(instance.getClazzId());
			
			for (PMValueSO value : instance.getValues()) {
				// The set is processed before its parents, so the first value stored wins and a
				// child's value takes precedence over inherited ones.
				if (!parameterValuesMap.containsKey(value.getParamId())) {
					parameterValuesMap.put(value.getParamId(), new Pair<>(value.getValue(), path));
				} else {
					Pair<String, String> alreadyContainedParameterValue = parameterValuesMap.get(value.getParamId());
					// The stored path is a prefix of the current path when the current set is an
					// ancestor of where the value came from, so the inherited value is ignored.
					// Otherwise the value comes from another branch and throws: if A has parents B
					// and C that both set p, B stores "A->B" and C's path "A->C" conflicts. A set
					// reached through two branches that sets a parameter nobody overrides
					// conflicts in the same way.
					if (!path.startsWith(alreadyContainedParameterValue.getT2())) {
						throw new ConvertException(String.format(PARAMETER_SET_INHERITANCE_CONFLICT,
								IdUtil.asXML(parameterSetId), value.getParamId()));
					}
				}
			}
		}

		// Fetches the direct parents of this set through the inheritance relation.
		Map<Long, IElement> parentParameterSets = modelAPI.findElementsRelatedFrom(Arrays.asList(parameterSetId),
				Arrays.asList(RelationKind.PARAMETER_SET_INHERITANCE), ElementKind.PARAMETER_SET.getSingleton(), false);

		for (final IElement elm : parentParameterSets.values()) {
			// A parent without a version cannot be read, so the conversion stops with an error.
			if (!elm.hasVersion()) {
				throw new ConvertException(String.format(PARAMETER_SET_HAS_NO_ELEMENT_VERSION, elm.getName(),
						IdUtil.asXML(elm.getId())));
			}

			// The child path is extended with the parent's id, for example "A" becomes "A->B".
			collectParameterValues(elm.getId(), String.format(PATH_TEMPLATE, path, IdUtil.asXML(elm.getId())),
					parameterValuesMap, potentialParameterClasses, parameterSetCycle);
			parameterSetCycle.remove(elm.getId());
		}
		// Removing the id on exit lets the same set appear again on a different branch without
		// being reported as a cycle.
		parameterSetCycle.remove(parameterSetId);
	}

	/**
	 * gets the composition assigned to the given legacy main flow
	 */
	private XmTestCompositionPO getTestComposition(final XmElementDetailPO legacyMainFlow) {
		// Looks for test compositions whose parent is the legacy flow; when several exist, the
		// first one returned is used.
		Map<Long, IElement> testCompositions = modelAPI.findElementsByParentId(legacyMainFlow.getElement().getId(),
				ElementKind.TEST_COMPOSITION.getSingleton(), true);
		if (testCompositions.isEmpty()) {
			throw new ConvertException(String.format(MISSING_TEST_COMPOSITION, legacyMainFlow.getName(),
					IdUtil.asXML(legacyMainFlow.getElement().getId())));
		} else {
			IElement existingComposition = testCompositions.values().iterator().next();
			// A composition without a version detail is reported the same way as a missing
			// composition.
			if (!existingComposition.hasVersionDetail()) {
				throw new ConvertException(String.format(MISSING_TEST_COMPOSITION, legacyMainFlow.getName(),
						IdUtil.asXML(legacyMainFlow.getElement().getId())));
			}
			return (XmTestCompositionPO) existingComposition.getDetail();
		}
	}

}
