/*
 * Declares test-case synchronisation in two groups. Methods without a prefix work from a start
 * package with attribute pairs. Methods prefixed tss also cover tools, sync configurations,
 * attribute mappings and contexts. Reading and synchronising return an int, while lookups return
 * names, mappings, tools or contexts.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.base.SynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.browser.TestSpecToolBrowserTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeMappingCTO;
import de.vw.exam.shared.ws1.requirements.RQAttributePairTO;
import de.vw.exam.shared.ws1.requirements.RQContextTO;
import de.vw.exam.shared.ws1.requirements.RQCreateSyncContextTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseBiSyncAttributesTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQTestSpecToolTO;

import java.util.List;

/**
 * Local view of {@code modul.rq.RequirementsSessionFacade}: the operations its clients call.
 */
public interface RequirementsLocal {

	int readTestCases(String sessionId, String startPkg, List<RQAttributePairTO> attributes);

	/**
	 * Changed test cases and the ids of deleted ones come as separate lists; correctPath uses
	 * BooleanOrNull rather than a primitive boolean.
	 */
	int synchronize(String sessionId, String startPkg, List<RQExamTestCaseTO> testCases, List<String> deleted, BooleanOrNull correctPath);

	int synchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases);

	/**
	 * Reads only the listed UUIDs inside package pkg, using the same RQAttributePairTO list that
	 * readTestCases takes.
	 */
	int readTestCasesByUuid(String sessionId, String pkg, List<String> uuids, List<RQAttributePairTO> attributes);

	String getSyncPackageUUIDFullName(String sessionId, String syncPackageId);

	int tssReadTestCases(String sessionId, String startPkg);

	int tssReadTestCasesBySyncId(String sessionId, String pkg, List<String> syncIds);

	/**
	 * Same parameters as synchronize, with the package given as startPkgId.
	 */
	int tssSynchronize(String sessionId, String startPkgId, List<RQExamTestCaseTO> testCases, List<String> deleted, BooleanOrNull correctPath);

	int tssSynchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases);

	void tssCreateSyncContext(String sessionId, String pkg, RQCreateSyncContextTO ctx);

	/**
	 * Loads the mapping by sync configuration id; saving it through tssSaveAttributeMapping
	 * returns a single LockedObjectTO.
	 */
	RQAttributeMappingCTO tssLoadAttributeMapping(String sessionId, String syncConfigId);

	LockedObjectTO tssSaveAttributeMapping(String sessionId, RQAttributeMappingCTO mapping);

	/**
	 * Takes a comment with the sync ids and, unlike the other tss methods that take sync ids,
	 * returns a List of String rather than an int.
	 */
	List<String> tssIgnore(String sessionId, String pkg, String comment, List<String> syncIds);

	List<TestSpecToolBrowserTO> tssGetAllTools(String sessionId);

	List<SynchronizationConfigurationTO> tssGetSyncConfigsForTool(String sessionId, String tool);

	/**
	 * Returns the configuration as a String, and tssImportSyncConfig takes such a String as
	 * content together with a target package.
	 */
	String tssExportSyncConfig(String sessionId, String syncConfigId);

	void tssImportSyncConfig(String sessionId, String pkg, String content);

	RQContextTO tssLoadContext(String sessionId, String pkgId);

	/**
	 * The id may name an element or a release configuration, and tssFindContextByUUID below takes
	 * a UUID instead.
	 */
	RQContextTO tssFindContext(String sessionId, String elementOrReleaseCfgId);

	RQContextTO tssFindContextByUUID(String sessionId, String elementOrVersionCfgUUID);

	RQTestSpecToolTO tssGetToolForConfig(String sessionId, String config);
}
