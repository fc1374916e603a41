package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.Collection;
import java.util.List;

/**
 * Assembles the unused test suites.
 */
public class UpdateTestSuiteUnusedSuiteAssembler extends ElementTOAssembler {

	public UpdateTestSuiteUnusedSuiteAssembler(
			String sessionId,
			HasModelAPI hasModelAPI) {
		
		super(sessionId, hasModelAPI);

	}

	/**
	 * Recursively finds unused test suites after the use of a statement. The unused test suite will be
	 * added to the collection.
	 * 
	 * @param packageId
	 * @param unusedIds the unused test suite IDs (result)
	 * @param usedIds the test suite IDs that have been used by the statement
	 * @param suffix
	 */
	public void addUnusedTestSuiteIds(
			Long packageId,
			Collection<Long> unusedIds,
			Collection<Long> usedIds,
			String suffix) {
		
		// get the package object
		IElement packagePO = modelAPI.getElementById(packageId, ElementKindUtil.PACKAGE_VARIANTS, false);

		// We need the capitalized form in the test suite name
		String suiteName = packagePO.getName().substring(0, 1).toUpperCase() + packagePO.getName().substring(1) + suffix;

		// search for the test suite in the package
		IElement suitePO = modelAPI.findElementByParentIdAndName(
				packageId, suiteName,
				ElementKind.TEST_SUITE.getSingleton(), false);
		// The name is the package name with its first letter upper-cased plus the suffix: package
		// "engine" with "_SUITE" looks for "Engine_SUITE". Package names must be non-empty, or
		// substring throws StringIndexOutOfBoundsException.
		if (suitePO != null) {
			Long suiteId = suitePO.getPOId();
			// Only suites absent from usedIds are collected. A package without such a suite adds
			// nothing but is still descended into.
			if (!usedIds.contains(suiteId)) {
				unusedIds.add(suiteId);
			}
		}
		
		// recursively go through the package hierarchy looking for test suites
		List<IElement> subPackages = modelAPI.findElementsByParentIdSorted(
				packageId, ElementKindUtil.PACKAGE_VARIANTS, false);
		// Depth-first: each package's own suite is added before those of its sub-packages.
		for (IElement subPackage : subPackages) {
			addUnusedTestSuiteIds(IdUtilElement.asPO(subPackage), unusedIds, usedIds, suffix);
		}
	}
	
}
