/*
 * Declares the browsing and editing operations of the modeler, each taking the session id first.
 * Browser lookups work by id, UUID, fullname or test case id. Further operations cover test-suite
 * metadata, test-case state and variants, and creating elements, model domains and relations. The
 * interface also deletes model domains and relations, transfers attachments, exports execution
 * structures and returns inheritance, implementation and dependency trees. updateTestCaseState,
 * deleteModelDomains, importTestCaseDurations and exportExecutionStructure each come as an
 * int-returning form and a void form that adds an IJobProgressMonitor.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.model.FoundElementTO;
import de.vw.exam.shared.ws1.model.GroupedBrowserElementTO;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoTO;

import java.util.List;

/**
 * Local view of {@code modul.modeler.ModelerSessionFacade}: the operations its clients call.
 */
public interface ModelerLocal {

	/**
	 * Puts includedTypes before the parent id, the reverse of getAUChildren in AuthorizationLocal.
	 */
	List<BrowserElementTO> getBrowserChildren(String sessionId, List<ElementKind> includedTypes, String id);

	List<BrowserElementTO> getBrowserElement(String sessionId, List<String> ids);

	List<BrowserElementTO> getParent(String sessionId, List<String> elementIds);

	List<BrowserElementTO> findById(String sessionId, List<String> ids);

	/**
	 * Returns GroupedBrowserElementTO values, where the other find methods return BrowserElementTO
	 * values.
	 */
	List<GroupedBrowserElementTO> findByTestCaseId(String sessionId, List<String> testCaseIds);

	List<BrowserElementTO> findByUuid(String sessionId, List<String> uuids);

	List<BrowserElementTO> findByFullname(String sessionId, List<String> fullnames);

	List<FullnameTO> getFullname(String sessionId, List<String> elementIds);

	List<String> getElementUUID(String sessionId, List<String> ids);

	List<TSMetaDataItemTO> getTestSuiteMetadata(String sessionId, String testSuiteId);

	int updateTestCaseState(String sessionId, TestCaseState newState, List<String> elementIds);

	void updateTestCaseState(String sessionId, TestCaseState newState, List<String> elementIds, IJobProgressMonitor monitor);

	void createTestCaseVariants(String sessionId, String testCaseId, String subFlowCallId, List<String> parameterSetIds);

	/**
	 * A relation is given from one element to a list of targets. deleteRelationFrom keeps that
	 * shape, while deleteRelationTo takes a list of sources and one target.
	 */
	void createRelation(String sessionId, RelationshipKind relationType, String from, List<String> to);

	List<BrowserElementTO> createElements(String sessionId, List<CreateElementTO> newElements);

	List<BrowserElementTO> createModelDomains(String sessionId, List<CreateModelDomainTO> newModelDomains);

	int deleteModelDomains(String sessionId, List<String> elementIds);

	void deleteModelDomains(String sessionId, List<String> elementIds, IJobProgressMonitor monitor);

	/**
	 * Takes a single from id and a single to id, not lists, and returns an int.
	 */
	int calculateDeleteRelationImpact(String sessionId, RelationshipKind relationType, String from, String to);

	void deleteRelationFrom(String sessionId, RelationshipKind relationType, String from, List<String> to);

	void deleteRelationTo(String sessionId, RelationshipKind relationType, List<String> from, String to);

	int importTestCaseDurations(String sessionId, List<TestCaseDurationInfoTO> durations);

	void importTestCaseDurations(String sessionId, List<TestCaseDurationInfoTO> durations, IJobProgressMonitor monitor);

	/**
	 * Takes an attachment XML id, while uploadAttachment takes an attachment id plus FileTO
	 * content.
	 */
	FileTO downloadAttachment(String sessionId, String attachmentXmlId);

	void uploadAttachment(String sessionId, String attachmentId, FileTO content);

	int exportExecutionStructure(String sessionId, String element, String releaseConfigId);

	void exportExecutionStructure(String sessionId, String element, String releaseConfigId, IJobProgressMonitor monitor);

	/**
	 * Returns a FileTO directly, unlike the int and monitor forms of exportExecutionStructure.
	 */
	FileTO exportPackageExecutionStructure(String sessionId, String packageId, ElementKind type);

	/**
	 * incoming is a BooleanOrNull; getImplementation takes only an operation id.
	 */
	RefContextTO getInheritanceTree(String sessionId, BooleanOrNull incoming, String elementId);

	RefContextTO getImplementation(String sessionId, String opId);

	RefContextTO getDependencyTree(String sessionId, BooleanOrNull incoming, String elementId);

	/**
	 * Takes an id, a UUID and a fullname together and returns a single FoundElementTO.
	 */
	FoundElementTO findBy(String sessionId, String id, String uuid, String fullname);
}
