/*
 * Declares the properties operations that other server code calls, all scoped by a session id. The
 * load methods take a list of element id strings and return a list of transfer objects, so one
 * call can cover several elements. Most save methods take the edited transfer objects and return
 * the same type. The sort methods take an ordered id list plus the id of the owner and return a
 * single properties object rather than a list.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.properties.AssignedRightsTO;
import de.vw.exam.shared.ws1.properties.ClassAttributesPropertiesTO;
import de.vw.exam.shared.ws1.properties.ClassOperationsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DescriptionPropertiesTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainCirclesPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.EffectiveRightsTO;
import de.vw.exam.shared.ws1.properties.GeneralPropertiesTO;
import de.vw.exam.shared.ws1.properties.OPGeneralTO;
import de.vw.exam.shared.ws1.properties.OperationArgumentsPropertiesTO;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.properties.VariableMappingsUsingTO;

import java.util.List;

/**
 * Local view of {@code modul.properties.PropertiesSessionFacade}: the operations its clients call.
 */
public interface PropertiesLocal {

	/**
	 * The element parameter is a List of id strings even though its name is singular; the result
	 * is a list of GeneralPropertiesTO.
	 */
	List<GeneralPropertiesTO> loadGeneral(String sessionId, List<String> element);

	/**
	 * Takes and returns GeneralPropertiesTO lists, so a list got from loadGeneral can be passed
	 * back here after editing.
	 */
	List<GeneralPropertiesTO> saveGeneral(String sessionId, List<GeneralPropertiesTO> properties);

	List<DescriptionPropertiesTO> loadDescription(String sessionId, List<String> element);

	List<DescriptionPropertiesTO> saveDescription(String sessionId, List<DescriptionPropertiesTO> properties);

	/**
	 * Loading stereotypes returns RefContextTO values, not a properties type of its own.
	 */
	List<RefContextTO> loadAssignedStereotypes(String sessionId, List<String> element);

	/**
	 * Unlike the other saves in this interface, this one takes StereotypeAssignmentsCTO values and
	 * returns LockedObjectTO values instead of the type it was given.
	 */
	List<LockedObjectTO> saveAssignedStereotypes(String sessionId, List<StereotypeAssignmentsCTO> properties);

	List<DomainCirclesPropertiesTO> loadDomainUserCircles(String sessionId, List<String> elementToIds);

	List<DomainCirclesPropertiesTO> saveDomainUserCircles(String sessionId, List<DomainCirclesPropertiesTO> properties);

	/**
	 * Effective rights come back as EffectiveRightsTO, while loadRights and saveRights below both
	 * use AssignedRightsTO, so only the assigned rights can be written back.
	 */
	List<EffectiveRightsTO> loadEffectiveRights(String sessionId, List<String> elementToIds);

	List<AssignedRightsTO> loadRights(String sessionId, List<String> elementToIds);

	List<AssignedRightsTO> saveRights(String sessionId, List<AssignedRightsTO> properties);

	List<DetailsPropertiesTO> loadDetails(String sessionId, List<String> element);

	List<DetailsPropertiesTO> saveDetails(String sessionId, List<DetailsPropertiesTO> properties);

	/**
	 * Relations are only loaded here; no matching save exists in this interface, and domain
	 * relations are changed through saveDomainRelation instead.
	 */
	List<RefContextTO> loadRelations(String sessionId, List<String> element);

	List<ClassAttributesPropertiesTO> loadClassAttributes(String sessionId, List<String> cls);

	/**
	 * The attribute ids come as a List, which keeps the order the caller passes, and cls is the id
	 * of the class they belong to; the result is one ClassAttributesPropertiesTO.
	 */
	ClassAttributesPropertiesTO sortClassAttributes(String sessionId, List<String> attributeIds, String cls);

	List<ClassOperationsPropertiesTO> loadClassOperations(String sessionId, List<String> cls);

	ClassOperationsPropertiesTO sortClassOperations(String sessionId, List<String> operationIds, String cls);

	/**
	 * The op parameter is a list of operation ids, as in the other load methods.
	 */
	List<OperationArgumentsPropertiesTO> loadOperationArguments(String sessionId, List<String> op);

	OperationArgumentsPropertiesTO sortOperationArguments(String sessionId, List<String> argumentIds, String opId);

	List<VariableMappingsUsingTO> loadMappings(String sessionId, List<String> element);

	/**
	 * Works on one object id and one OPGeneralTO rather than lists, as does saveObjectGeneral
	 * below.
	 */
	OPGeneralTO loadObjectGeneral(String sessionId, String obj);

	OPGeneralTO saveObjectGeneral(String sessionId, OPGeneralTO properties);

	/**
	 * Takes one domain id and its DomainRelationItemTO list and returns a single
	 * RelationPropertiesCTO.
	 */
	RelationPropertiesCTO saveDomainRelation(String sessionId, String domainId, List<DomainRelationItemTO> domainRelationItem);

	/**
	 * Two VersionPickerKind values, min and max, are given along with the referenced domain ids,
	 * and the result is one RelationPropertiesCTO for the given domain id.
	 */
	RelationPropertiesCTO editDomainRelationBaselines(String sessionId, String domainId, List<String> referencedDomainIds, VersionPickerKind min, VersionPickerKind max);
}
