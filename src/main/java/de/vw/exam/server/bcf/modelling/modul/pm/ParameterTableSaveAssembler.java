/*
 * Converts parameter-table transfer objects from the client into storage objects for saving.
 * assembleModifySODatas reads the current session, looks up soft locks for the requested tables
 * and builds each table through fillParameterTableSOs. That method first runs
 * fillParameterVariants. It validates every variant with checkConstraints, which throws
 * IllegalParameterException on any violation. It then keeps only the variants that must be saved
 * and records the ids of the dimensions, groups and parameters they use in a shared set.
 * Dimensions, groups and parameters are written only when that set contains their id, while
 * filters, expressions and criteria are copied with incomplete entries dropped.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.so.pt.PTClassificationDimensionSO;
import de.vw.exam.server.data.design.so.pt.PTClassificationValueSO;
import de.vw.exam.server.data.design.so.pt.PTFilterCriterionSO;
import de.vw.exam.server.data.design.so.pt.PTFilterExpressionSO;
import de.vw.exam.server.data.design.so.pt.PTFilterSO;
import de.vw.exam.server.data.design.so.pt.PTParameterGroupSO;
import de.vw.exam.server.data.design.so.pt.PTParameterSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.pt.PTValueSO;
import de.vw.exam.server.data.design.so.pt.PTVariantSO;
import de.vw.exam.server.data.design.so.pt.PtMeta;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.python.PythonUtil;
import de.vw.exam.shared.common.types.BooleanByRef;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.base.ClassificationValueTO;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.parameter.PTClassificationDimensionTO;
import de.vw.exam.shared.ws1.parameter.PTFilterExpressionTO;
import de.vw.exam.shared.ws1.parameter.PTFilterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.PTParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;
import de.vw.exam.shared.ws1.parameter.PTVariantFilterCriterionTO;
import de.vw.exam.shared.ws1.parameter.devel.ParameterUtil;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transformiert TO vom Fachlichen in die Technische Schicht. Verwendung: Beim Speichern der Daten.
 *
 */
public class ParameterTableSaveAssembler extends BrowserElementTOAssembler {
	
	/**
	 * In welchen Fällen ist eine Parametervariante zu speichern.
	 */
	public static boolean isParameterVariantToSave(PTParameterVariantTO variantTO) {
		// A variant that is inherited from another table, unnamed, or named "<default>" is skipped
		// only when its description, execution order and test case id are all unset. Any other
		// variant returns true at once, e.g. a variant named "v1".
		if (!variantTO.getInheritedParameterTableFSN().isEmpty() || variantTO.getName().isEmpty() || "<default>".equals(variantTO.getName())) {
			if (variantTO.getDescription().isEmpty() && (variantTO.getExecutionOrder() == null) && (variantTO.getTestCaseId().isEmpty())) {
				// Die Default-Variante muss nicht gespeichert werden, wenn Sie inherited ist
				// oder Name und Zusatzinfo leer sind
				return false;
			}
			return true;
		}
		return true;
	}

	public ParameterTableSaveAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}
	
	/**
	 * Builds one ModifySOData per input CTO, in input order. The session's client process uuid and
	 * user id are handed to filterSoftLocks, and the keys left in softLocks afterwards decide
	 * which elements are loaded with details.
	 */
	public List<ModifySOData<PTParameterTableSO>> assembleModifySODatas(Collection<PTParameterTableCTO> parameterTableCTOs) {

		AuthAccess authAccess = AuthModelHolder.getAuthAccess();
		XmSessionPO sessionPO = authAccess.getCurrentSession();
		String clientUuid = sessionPO.getClientProcessUuid();
		int clientUserId = sessionPO.getUserId();
		
		List<Long> poIds = IdUtilTO.asPOList0(parameterTableCTOs);
		
		AuthModel authModel = AuthModelHolder.getAuthModel();
		authModel.collectVisibilities(poIds, null);
		Map<Long,XmSoftLockPO> softLocks = authAccess.findSoftLock(authModel.getIdObjBranch(poIds));
		Map<Long, IFullNameFetcher> fnFetchers = FullNameModelAPIFetcher.createFullNameFetchers (modelAPI, softLocks.keySet());
		authAccess.filterSoftLocks(softLocks, clientUuid, clientUserId, fnFetchers);
		
		Map<Long,IElement> iElementsWithDetails = modelAPI.getElementsById(softLocks.keySet(), ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE, true);
		
		List<ModifySOData<PTParameterTableSO>> result = new ArrayList<ModifySOData<PTParameterTableSO>>(parameterTableCTOs.size());
		for (PTParameterTableCTO parameterTableCTO : parameterTableCTOs) {
			Long ptId = IdUtil.asPO(parameterTableCTO.getId());
				
				// TODO Werden die aktuellen Lockversionen verwendet?
				IElement iElementWithDetail = iElementsWithDetails.get(ptId);
				// The lock version comes from the loaded element's detail when one was found for
				// this id, and otherwise from the CTO as sent by the client. A table with no entry
				// in iElementsWithDetails therefore keeps the client's lock version.
				int lockVersion = iElementWithDetail != null
						? (int) iElementWithDetail.getDetail().getLockv2()
								: parameterTableCTO.getLockVersion();
				result.add(new ModifySOData<PTParameterTableSO>(
						ptId,
						assembleParameterTableSOs(parameterTableCTO),
						lockVersion));
		}
		return result;
		
	}

	/** Überschreibbare Methode **/
	protected PTParameterTableSO assembleParameterTableSOs(PTParameterTableCTO parameterTableCTO) {
		// Overridable entry point: the default starts from a fresh table object from
		// PtMeta.FACTORY and fills it.
		return fillParameterTableSOs(parameterTableCTO, PtMeta.FACTORY.createPTParameterTableSO());
	}
	
	/**
	 * Order matters: fillParameterVariants must run first because it fills relevantReferences, and
	 * the dimension, group and parameter streams below filter on that set. A group is kept only if
	 * some saved variant references it, and then all of its parameters are added, including those
	 * without values. Filters are not filtered by relevance.
	 */
	protected  PTParameterTableSO fillParameterTableSOs(PTParameterTableCTO parameterTableCTO, PTParameterTableSO parameterTableSO) {
		// Leere Parametervarianten auslassen
		Set<Long> relevantReferences = new HashSet<Long>();
		fillParameterVariants(parameterTableCTO, parameterTableSO, relevantReferences);
		// Classification Dimensions
		parameterTableCTO.getClassificationDimensions()
			.stream()
			.filter(classifDimTO -> relevantReferences.contains(IdUtilTO.asPO(classifDimTO)))
			.map(classifDimTO -> assembleClassificationDimensionSO(classifDimTO))
			.forEachOrdered(classifDimSO -> parameterTableSO.getDimensions().add(classifDimSO) );
		// Parameter Groups
		parameterTableCTO.getParameterGroups()
			.stream()
			.filter(groupTO -> relevantReferences.contains(IdUtilTO.asPO(groupTO)))
			.map(groupTO -> assembleParameterGroupSO(groupTO))
			.forEachOrdered(groupSO -> parameterTableSO.getGroups().add(groupSO) );
		// Parameter
		parameterTableCTO.getParameterGroups()
			.stream()
			.filter(groupTO -> relevantReferences.contains(IdUtilTO.asPO(groupTO)))
			.flatMap(groupTO -> groupTO.getParameters().stream())
			.map(paramTO -> assembleParameterSO(paramTO))
			.forEachOrdered(paramSO -> parameterTableSO.getParameters().add(paramSO) );
		// Filter
		parameterTableCTO.getFilters()
			.stream()
			.map(filterTO -> assembleFilterSO(filterTO))
			.filter(filterSO -> filterSO != null)
			.forEach(filterSO -> parameterTableSO.getFilters().add(filterSO) );
		return parameterTableSO;
	}

	/**
	 * The default variant from ParameterUtil is appended after the CTO's own variants, so it is
	 * also validated and considered for saving. The list is sized for exactly that one extra
	 * entry.
	 */
	protected void fillParameterVariants(PTParameterTableCTO parameterTableCTO, PTParameterTableSO parameterTableSO, Set<Long> relevantReferences) {
		// Variants (die Default Variant mit hinzufuegen)
		PTParameterVariantTO defaultVariant = ParameterUtil.getOrCreateDefaultVariant(parameterTableCTO);

		// variantsToSave kann niemals null sein, zum Traversieren kann auf die parameterTableCTO auch verzichtet werden
		// daher sobald die defaultVariant aus dem CTO enthalten ist: wird etwas aufgebaut und statt der parameterTableCTO wird dieses verwendet
		List<PTParameterVariantTO> variantsToSave = new ArrayList<PTParameterVariantTO>(parameterTableCTO.getVariants().size()+1);
		variantsToSave.addAll(parameterTableCTO.getVariants());
		variantsToSave.add(defaultVariant);
		
		// Validation covers all variants, including those that will not be saved, and throws
		// before any variant is assembled.
		checkConstraints(variantsToSave, parameterTableCTO);
		
		// The filter call adds a variant's used ids to relevantReferences only when it returns
		// true, so dropped variants contribute no references.
		variantsToSave
			.stream()
			.filter(variantTO -> getSaveRequiredAndActuallyUsedElementIds(variantTO, relevantReferences))
			.forEach(variantTO -> parameterTableSO.getVariants().add(assembleParameterVariantSO(variantTO)));

	}

	protected PTVariantSO assembleParameterVariantSO(
			PTParameterVariantTO parameterVariantTO) {
		PTVariantSO variantSO = PtMeta.FACTORY.createPTVariantSO();
		fillVariantSO(parameterVariantTO, variantSO);
		return variantSO;
	}
	
	/**
	 * Prueft ob ein Speichern noetig ist und es werden die verwendeten Elemente ermittelt
	 * @param actuallyUsedElementIds IDs aller von dieser Variante verwendeten Parameter, Parametergruppen und der Klassifikationsdimensionen
	 */
	protected boolean getSaveRequiredAndActuallyUsedElementIds(PTParameterVariantTO parameterVariantTO, Set<Long> actuallyUsedElementIds) {
		
		// Bereinigter Filter aller IDs, die auf Referenzen in der geerbten Value wirken: Damit wird die geerbte Value schlank gehalten
		// TODO Dieser Filter gehoert eigentlich im Paramter Service
		Set<Long> actuallyUsedElementIdsInThisVariant = new HashSet<Long>();
		// Starts from the base rule in isParameterVariantToSave. Assigned classification values or
		// the variant's own parameter values can only switch this to true, never back to false.
		BooleanByRef toBeSaved = new BooleanByRef(isParameterVariantToSave(parameterVariantTO));
				BooleanByRef hasCV = new BooleanByRef(false);
				
				// Bei gesetzten Klassifikations-Values bleiben die Ids enthalten...										
				parameterVariantTO.getClassificationValues().forEach(cdTO -> {
					// A dimension with assigned values both forces saving and marks that dimension
					// as used.
					if (!cdTO.getAssignedValues().isEmpty()) {
						actuallyUsedElementIdsInThisVariant.add(IdUtilTO.asPO(cdTO.getDimension()));
						hasCV.set(true);
					}
				});
				
				// Dimensions that have only inherited values count as used only when no dimension
				// in this variant has assigned values, and inherited values never force saving.
				// E.g. with dimension A assigned and dimension B inherited, only A's id is
				// collected.
				if (hasCV.toBoolean()) {
					toBeSaved.set(true);
				} else {
					parameterVariantTO.getClassificationValues().forEach(cdTO -> {
						if (!cdTO.getInheritedValues().isEmpty()) {
					actuallyUsedElementIdsInThisVariant.add(IdUtilTO.asPO(cdTO.getDimension()));
						}
					});
				}
				
				// Nicht gesetzte Values werden entfernt -> Ggf. die Variante entfernt..
				getSaveRequiredAndActuallyUsedElementIds(parameterVariantTO, toBeSaved, actuallyUsedElementIdsInThisVariant);				
				
				// The ids are gathered in a local set and merged into the caller's set only when
				// the variant is to be saved.
				boolean result = toBeSaved.toBoolean();
				if (result) {
					// Dazuaddieren
					actuallyUsedElementIds.addAll(actuallyUsedElementIdsInThisVariant);
				}
				return result;
	}
	
	// TODO Filter kann ggf. auch im Parameter Service stattfinden
	private static void getSaveRequiredAndActuallyUsedElementIds (PTParameterVariantTO parameterVariantTO, BooleanByRef toBeSaved, Set<Long> actuallyUsedElementIds) {
		// Variante ohne gesetzte Variablen
		parameterVariantTO.getParameterValues().forEach(paramValueTO -> {
			// Any value marks the parameter and its group as used, whether it is the variant's own
			// value or an inherited one. Only an own value with non-null database text forces the
			// variant to be saved.
			String value = NameUtil.getDatabaseText(paramValueTO.getValue());
			// Inherited Werte wirken auch!
			if ((value != null) || (NameUtil.getDatabaseText(paramValueTO.getInheritedValue())) != null) {
				// Alle Referenzen auf den Parameter und die Parametergruppe direkt im Resultat aufnehmen
				PTParameterTO parameter = paramValueTO.getParameter();
				actuallyUsedElementIds.add(IdUtilTO.asPO(parameter));
				actuallyUsedElementIds.add(IdUtilTO.asPO(parameter.getGroup()));
				if (value != null) {
					toBeSaved.set(true);
				}
			}
		});
	}
	
	/**
	 * Copies the name, description, test case id and execution order. It then adds the assigned
	 * classification values of all dimensions (inherited ones are not written) and every parameter
	 * value that assembleParameterValueSO does not drop.
	 */
	protected void fillVariantSO(PTParameterVariantTO parameterVariantTO, PTVariantSO parameterVariantSO) {
		// Variant
		parameterVariantSO.setName(parameterVariantTO.getName());
		parameterVariantSO.setDescription(parameterVariantTO.getDescription());
		parameterVariantSO.setTcId(parameterVariantTO.getTestCaseId());
		parameterVariantSO.setExecutionOrder(parameterVariantTO.getExecutionOrder());
		// Assigned Classification Values
		parameterVariantTO.getClassificationValues()
		.stream()
		.flatMap(cdTO -> cdTO.getAssignedValues().stream())
		.map(cvTO -> assembleClassificationValueSO(cvTO))
		.filter(cvTO -> cvTO != null)
		.forEach(cvSO -> parameterVariantSO.getAssignedClassificationValues().add(cvSO));
		// Values
		parameterVariantTO.getParameterValues()
			    .stream()
			    .map(pvTO -> assembleParameterValueSO(pvTO))
				.filter(pvSO -> pvSO != null)
			    .forEach(pvSO -> parameterVariantSO.getValues().add(pvSO));
	}
	
	
	protected PTClassificationValueSO assembleClassificationValueSO(ClassificationValueTO classificationValueTO) {
		PTClassificationValueSO cvSO = PtMeta.FACTORY.createPTClassificationValueSO();
		cvSO.setId(classificationValueTO.getId());
		return cvSO;
	}
	
	/**
	 * Returns null when StringUtil.isEmpty reports the own database text as empty, and
	 * fillVariantSO then drops the value. An inherited value on its own is never stored here.
	 */
	protected PTValueSO assembleParameterValueSO(PTParameterValueTO paramValueTO) {
		// Es muessen nur die Parameterwerte mitgespeichert werden, die einen Wert besitzen
		String value = NameUtil.getDatabaseText(paramValueTO.getValue());
		if (!StringUtil.isEmpty(value)) {
			PTValueSO pvSO = PtMeta.FACTORY.createPTValueSO();
			pvSO.setParamId(paramValueTO.getParameter().getId());
			pvSO.setValue(value);
			return pvSO;
		}
		return null;
	}
	
	/**
	 * Dimension, group and parameter storage objects carry only the id taken from the transfer
	 * object.
	 */
	protected PTClassificationDimensionSO assembleClassificationDimensionSO(PTClassificationDimensionTO classifDimTO) {
		PTClassificationDimensionSO dimensionSO = PtMeta.FACTORY.createPTClassificationDimensionSO();
		dimensionSO.setId(classifDimTO.getId());
		return dimensionSO;
	}
	
	protected PTParameterGroupSO assembleParameterGroupSO(PTParameterContainerTO paramContTO) {
		PTParameterGroupSO groupSO = PtMeta.FACTORY.createPTParameterGroupSO();
		groupSO.setId(paramContTO.getId());
		return groupSO;
	}
	
	protected PTParameterSO assembleParameterSO(PTParameterTO parameterTO) {
		PTParameterSO parameterSO = PtMeta.FACTORY.createPTParameterSO();
		parameterSO.setId(parameterTO.getId());
		return parameterSO;
	}
	
	protected PTFilterSO assembleFilterSO(PTFilterTO filterTO) {
		return fillFilterSO(filterTO, PtMeta.FACTORY.createPTFilterSO());
	}
	
	/**
	 * Returns null for a filter whose parent table name is set, and fillParameterTableSOs then
	 * drops it. An own filter is kept even when all of its expressions are dropped.
	 */
	protected PTFilterSO fillFilterSO(PTFilterTO filterTO, PTFilterSO filterSO) {
		// Filter aus einer uebergeordneten Tabelle werden nicht gespeichert
		if (!filterTO.getParentTableName().isEmpty()) {
			// Ist ein Nur-Lese Filter, daher keine Speicherung
			return null;
		}
		filterSO.setName(filterTO.getName());
		filterTO.getExpressions()
			.stream()
			.map(exprTO -> assembleFilterExpressionSO(exprTO))
			.filter(exprSO -> exprSO != null)
			.forEach(exprSO -> filterSO.getExpressions().add(exprSO) );
		return filterSO;
	}
	
	protected PTFilterExpressionSO assembleFilterExpressionSO(PTFilterExpressionTO filterExprTO) {
		return fillFilterExpressionSO(filterExprTO, PtMeta.FACTORY.createPTFilterExpressionSO());
	}
	
	/**
	 * The parameter id takes precedence over the classification dimension id, and an expression
	 * with neither id is dropped.
	 */
	protected PTFilterExpressionSO fillFilterExpressionSO(PTFilterExpressionTO filterExprTO, PTFilterExpressionSO filterExprSO) {
		// Parameter
		PTParameterTO param = filterExprTO.getParameter();
		
		// Klassifikation
		PTClassificationDimensionTO dim = filterExprTO.getClassificationDimension();
		// ID, keine Nachschlagedaten
		String id = param != null ? param.getId() : (dim != null ? dim.getId() : null);
		if (id == null) {
			// fehlende IDs erlauben nicht zu speichern
			return null;
		}
		filterExprSO.setId(id);
		filterExprSO.setAnd(filterExprTO.isIsAnd());
		filterExprSO.setKeep(filterExprTO.isMatchNotAvailableParameter());
		filterExprTO.getCriteria()
			.stream()
			.map(criterionTO -> assembleFilterCriterionSO(criterionTO))
			.filter(criterionSO -> criterionSO != null)
			.forEachOrdered(criterionSO -> filterExprSO.getCriteria().add(criterionSO) );
		// An expression whose criteria were all dropped is dropped itself. E.g. a single criterion
		// with an empty string and a null number makes this return null.
		return filterExprSO.getCriteria().isEmpty() ? null : filterExprSO;
	}
	
	protected PTFilterCriterionSO assembleFilterCriterionSO(PTVariantFilterCriterionTO filterCriterionTO) {
		return fillFilterCriterionSO(filterCriterionTO, PtMeta.FACTORY.createPTFilterCriterionSO());
	}
	
	/**
	 * A non-empty string value wins over the numeric one and marks the criterion as non-numeric.
	 * Otherwise a number is stored as its Double text, e.g. 5 becomes "5.0". With neither value
	 * set, the criterion is dropped.
	 */
	protected PTFilterCriterionSO fillFilterCriterionSO(PTVariantFilterCriterionTO criterionTO, PTFilterCriterionSO criterionSO) {
		criterionSO.setOperator(criterionTO.getOperator());
		if (!criterionTO.getStrValue().isEmpty()) {
			criterionSO.setNum(false);
			criterionSO.setValue(criterionTO.getStrValue());
			return criterionSO;
		}
		Double numValue = criterionTO.getNumValue();
		if (numValue != null) {
			criterionSO.setNum(true);
			criterionSO.setValue(numValue.toString());
			return criterionSO;
		}
		return null;
	}
	
	/**
	 * Validierung aller von einem Speichervorgang betroffenen Variablenvarianten
	 * @param variantsToCheck Varianten, die auf Konsistenz zu pruefen sind
	 * @param ptCto Die gesamte PTCTO
	 */
	protected static void checkConstraints(Collection<PTParameterVariantTO> variantsToCheck, PTParameterTableCTO ptCto) {
		// Alle Unique Spaltenwerte basierten Verletzungen der Gesamt CTO in die Fehlerliste sammeln
		Set<String> errors = new HashSet<String>();
		// Unique separat 
		Set<String> seenNames = new HashSet<String>();
		Set<String> seenTestCaseIDs = new HashSet<String>();
		StringBuilder b = new StringBuilder();
		// All three checks run for every variant, so every violation is collected before throwing,
		// and because errors is a set, identical messages collapse into one. The name check comes
		// first because its duplicate flag suppresses the test case id uniqueness check for the
		// same variant.
		for (PTParameterVariantTO ptParameterVariantTO : variantsToCheck) {
			boolean duplicateName = addConstraintViolationsForName(ptParameterVariantTO, b, errors, seenNames);
			addConstraintViolationsForTcId(ptParameterVariantTO, b, errors, seenTestCaseIDs, duplicateName);
			addConstraintViolationsForValues(ptParameterVariantTO, b, errors);
		}
		
		// Reasons are sorted so the message order is stable. The element label becomes "name (id)"
		// when the table has a name, and is only the id otherwise.
		if (!errors.isEmpty()) {
			List<String> reasons = new ArrayList<String>(errors);
			Collections.sort(reasons);
			String name = ptCto.getNameText();
			String element = ptCto.getId();
			if (!name.isEmpty()) {
				// The shared builder still holds the last error message, so it is cleared before
				// the label is built.
				b.delete(0, Integer.MAX_VALUE);
				element = b.append(name)
				.append(" (")
				.append(element)
				.append(")")
				.toString();
			}
			throw new IllegalParameterException(
					RejectedOperation.SAVE,
					reasons,
					element);
		}
	}
	
	/**
	 * Returns true only for a duplicate name; the caller uses this to skip the test case id
	 * uniqueness check.
	 */
	protected static boolean addConstraintViolationsForName(PTParameterVariantTO pvTO, StringBuilder b, Collection<String> errors, Set<String> seenNames) {
		String name = pvTO.getName();
		// Empty names and "default" are rejected, while "<default>" is accepted even though it is
		// not tested for Python conformity.
		if (name.isEmpty() 
				|| "default".equals(name)) {	// TODO: Ist dieser Wert noetig? Im Fahrwerk abpruefen  
			b.delete(0, Integer.MAX_VALUE);
			b.append("ParameterVariant name \"")
					.append(name)
					.append("\" is not allowed");
			errors.add(b.toString());
		} else if ("<default>".equals(name)
				|| PythonUtil.isPythonConformName(name)) {
			int length = name.length();
			// A name longer than 255 characters is shown shortened, e.g. a 300-character name
			// appears as its first 10 characters, "...", and its last 10, followed by the length
			// 300. A name that is too long is not checked for uniqueness.
			if (length > 255) {
				b.delete(0, Integer.MAX_VALUE);
				b.append("ParameterVariant name \"")
					    .append(name.substring(0, 10))
					    .append("...")
					    .append(name.substring(length - 10))
					    .append("\" is too long. Only ")
					    .append(255)
					    .append(" characters allowed, but has ")
					    .append(length);
				errors.add(b.toString());
			} else {
				// Set.add returns false for a name already seen, so the second and any later
				// occurrence of a name are reported.
				if (!seenNames.add(name)) {
					b.delete(0, Integer.MAX_VALUE);
					b.append("ParameterVariant name \"")
							.append(name)
							.append("\" is not unique");
					errors.add(b.toString());
					return true;
				}
			}
		} else {
			// Reached by any name other than "<default>" that fails
			// PythonUtil.isPythonConformName.
			b.delete(0, Integer.MAX_VALUE);
			b.append("ParameterVariant name \"")
					.append(name)
					.append("\" is not Python conform");
			errors.add(b.toString());
		} 
		return false;
	}

	protected static void addConstraintViolationsForTcId(PTParameterVariantTO pvTO, StringBuilder b, Collection<String> errors, Set<String> seenTestCaseIDs, boolean duplicateName) {
		String testCaseId = pvTO.getTestCaseId();
		// An id containing '|' is rejected outright, and only ids without it go on to the length
		// and uniqueness checks.
		if (testCaseId.indexOf('|') >= 0) {
			b.delete(0, Integer.MAX_VALUE);
			b.append("TestCaseId \"")
					.append(testCaseId)
					.append("\" of ParameterVariant \"")
					.append(pvTO.getName())
					.append("\" must not contain character '")
					.append('|')
					.append('\'');
			errors.add(b.toString());
		} else {
			int length = testCaseId.length();
			// Same 255-character limit and shortening as for names, with first 10 and last 10
			// characters shown.
			if (length > 255) {
				b.delete(0, Integer.MAX_VALUE);
				b.append("TestCaseId \"")
						.append(testCaseId.substring(0, 10))
						.append("...")
						.append(testCaseId.substring(length - 10))
						.append("\" of ParameterVariant \"")
						.append(pvTO.getName())
						.append("\" is too long. Only ")
						.append(255)
						.append(" characters allowed, but has ")
						.append(length);
				errors.add(b.toString());
			} else {
				// Uniqueness is checked on ParameterUtil.getEffectiveTestCaseIdPart rather than on
				// the raw id. The check is skipped for a variant whose name was already reported
				// as duplicate, so that variant gets no second error.
				if (!duplicateName) {
					testCaseId = ParameterUtil.getEffectiveTestCaseIdPart(pvTO);
					if (!seenTestCaseIDs.add(testCaseId)) {
						b.delete(0, Integer.MAX_VALUE);
						b.append("TestCaseId \"")
								.append(testCaseId)
								.append("\" of ParameterVariant \"")
								.append(pvTO.getName())
								.append("\" is not unique");
						errors.add(b.toString());
					}
				}	
			}
		}
	}
	
	/**
	 * Prueft, dass jeder Parameter in einer Parametervariante hoechstens einen zugewiesenen Wert hat
	 */
	protected static void addConstraintViolationsForValues(PTParameterVariantTO pvTO, StringBuilder b, Collection<String> errors) {
		// The initial capacity uses the larger of the two list sizes, but only parameter values
		// are put into the map.
		int size = Math.max(pvTO.getClassificationValues().size(), pvTO.getParameterValues().size());
		Map<String, String> values = new HashMap<String, String>(size);
		pvTO.getParameterValues().forEach(value -> {
			String id = value.getParameter().getId();
			String text = StringUtil.nonNull(NameUtil.getDatabaseText(value.getValue()));
			// A non-null previous text from Map.put means the parameter id was already seen in
			// this variant. E.g. id P1 appearing with texts "a" and then "b" reports both "a" and
			// "b", and two equal texts are reported as well.
			String other = values.put(id, text);
			if (other != null) {
				b.delete(0, Integer.MAX_VALUE);
				b.append("Parameter ")
						.append(id)
						.append(" has two assigned values in ParameterVariant \"")
						.append(pvTO.getName())
						.append("\": \"")
						.append(other)
						.append("\" and \"")
						.append(text)
						.append('\"');
				errors.add(b.toString());
			}
		});
	}
}
