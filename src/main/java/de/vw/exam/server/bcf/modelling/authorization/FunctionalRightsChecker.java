/*
 * Maps each AuthRole to a fixed set of FunctionalRight values and answers whether a user holds
 * requested rights. The static initializer builds one EnumSet per role when the class loads and
 * stores them in ROLE_TO_FUNCTIONAL_RIGHT. getFunctionalRights unions the sets of a user's roles.
 * A principal that AuthAccess classifies as system user, group or circle gets EMERGENCY_RIGHTS
 * outright instead. The hasRights and hasRightsOr variants return a boolean, while checkRights and
 * checkRightsOr throw OperationAuthorizationException carrying the missing rights. Overloads
 * without a user resolve the current user from the session id in CallerContext, and nothing in
 * this class modifies the role sets after the initializer.
 */
package de.vw.exam.server.bcf.modelling.authorization;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ecore.core.MyEnumeratorClass;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Holds no instance state: every public method reads the role tables filled by the static
 * initializer, or derives a fresh set from them and the caller's arguments.
 */
public final class FunctionalRightsChecker {

	/**
	 * Enumerator helper for FunctionalRight. Its noneOf() supplies every empty rights set built
	 * here, and its getEnumClass() feeds EnumSet.allOf for EMERGENCY_RIGHTS.
	 */
	private static final MyEnumeratorClass<FunctionalRight>	FR_CLASS;
	/**
	 * Shared empty set that asEnumSet returns for null or empty input. Because this same instance
	 * goes back to callers, any code that removes from an asEnumSet result clones it first, as
	 * checkRights and checkRightsOr do.
	 */
	private static final EnumSet<FunctionalRight>			NO_RIGHTS;

	/**
	 * Each of the eighteen role sets below is filled once in the static initializer and stored
	 * as-is in ROLE_TO_FUNCTIONAL_RIGHT. A right may sit in several sets; that causes no conflict,
	 * because a user's rights are the union over all of their roles.
	 */
	private static final EnumSet<FunctionalRight> USE_RIGHTS; 
	private static final EnumSet<FunctionalRight> DESIGN_RIGHTS; 
	private static final EnumSet<FunctionalRight> TEST_RIGHTS; 
	private static final EnumSet<FunctionalRight> RESULT_RIGHTS; 
	private static final EnumSet<FunctionalRight> IMPORT_RIGHTS; 
	private static final EnumSet<FunctionalRight> EXPORT_RIGHTS;
	private static final EnumSet<FunctionalRight> REVIEW_RIGHTS;
	private static final EnumSet<FunctionalRight> SCRIPT_RIGHTS;
	private static final EnumSet<FunctionalRight> MODEL_RIGHTS;
	private static final EnumSet<FunctionalRight> DOMAIN_RIGHTS;
	private static final EnumSet<FunctionalRight> RIGHTS_RIGHTS;
	private static final EnumSet<FunctionalRight> OPERATE_RIGHTS;
	private static final EnumSet<FunctionalRight> SUPPORT_RIGHTS;
	private static final EnumSet<FunctionalRight> SPECIFY_RIGHTS;
	private static final EnumSet<FunctionalRight> LIBRARY_RIGHTS;
	private static final EnumSet<FunctionalRight> EMERGENCY_RIGHTS;
	private static final EnumSet<FunctionalRight> ADMIN_RIGHTS;
	private static final EnumSet<FunctionalRight> RELEASE_RIGHTS;

	/*
	 * this map is static and read-only!!!
	 */
	private static final EnumMap<AuthRole, EnumSet<FunctionalRight>>	ROLE_TO_FUNCTIONAL_RIGHT;

	static {
		// Must be assigned before anything else in the block, because NO_RIGHTS and every role set
		// below are created through FR_CLASS, and static finals here are set in textual order.
		FR_CLASS = FunctionalRight.getEnumeratorClass();
		// Created before the role sets, so asEnumSet can hand out a non-null empty set as soon as
		// the class is initialised.
		NO_RIGHTS = FR_CLASS.noneOf();

		// Each set is filled in a local variable and assigned to its final field only once
		// complete. USE_RIGHTS holds navigation, search, properties and OPEN_* viewer rights, none
		// of which appears in another role set except EMERGENCY_RIGHTS. As a result, a user
		// holding only DESIGN has no OPEN_TEST_CAMPAIGN.
		EnumSet<FunctionalRight> useRights = FR_CLASS.noneOf();
		useRights.add(FunctionalRight.NAVIGATE_IN_BROWSER);
		useRights.add(FunctionalRight.PROPERTIES_GENERAL);
		useRights.add(FunctionalRight.PROPERTIES_DESCRIPTION);
		useRights.add(FunctionalRight.PROPERTIES_OTHER);
		useRights.add(FunctionalRight.SELECT_MODEL_CONFIGURATION);
		useRights.add(FunctionalRight.SEARCH_TOOLBAR);
		useRights.add(FunctionalRight.SEARCH_EXAM);
		useRights.add(FunctionalRight.REPORT_USAGE);
		useRights.add(FunctionalRight.OPEN_ACTIVITY_DIAGRAM);
		useRights.add(FunctionalRight.OPEN_COMPOSITION);
		useRights.add(FunctionalRight.OPEN_EVENT_MAPPING);
		useRights.add(FunctionalRight.OPEN_GROOVY_SCRIPT);
		useRights.add(FunctionalRight.OPEN_PARAMETER_TABLE);
		useRights.add(FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);
		useRights.add(FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);
		useRights.add(FunctionalRight.OPEN_PYTHON_BODY);
		useRights.add(FunctionalRight.OPEN_RELATION_DIAGRAM);
		useRights.add(FunctionalRight.OPEN_SEQUENCE_DIAGRAM);
		useRights.add(FunctionalRight.OPEN_SYSTEM_CONFIGURATION);
		useRights.add(FunctionalRight.OPEN_TEST_CAMPAIGN);
		useRights.add(FunctionalRight.OPEN_TEST_GROUP);
		useRights.add(FunctionalRight.OPEN_VARIABLE_MAPPING);
		useRights.add(FunctionalRight.OPEN_TYPE_HIERARCHY);
		USE_RIGHTS = useRights;

		// DESIGN covers creating, editing, converting and synchronising model content, plus
		// publish, restore and backup-baseline rights. It grants EXECUTE_GROOVY_SCRIPT but neither
		// CREATE_GROOVY_SCRIPT nor EDIT_GROOVY_SCRIPT; among role sets only SCRIPT, SUPPORT and
		// the emergency set carry those two.
		EnumSet<FunctionalRight> designRights = FR_CLASS.noneOf();
		designRights.add(FunctionalRight.CREATE_PACKAGE);
		designRights.add(FunctionalRight.CREATE_STEREOTYPE);
		designRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		designRights.add(FunctionalRight.CREATE_PLACEHOLDER);
		designRights.add(FunctionalRight.CREATE_ATTACHMENT);
		designRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		designRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);
		designRights.add(FunctionalRight.OPEN_ATTACHMENT);
		designRights.add(FunctionalRight.SEE_PROBLEMS);
		designRights.add(FunctionalRight.COPY);
		designRights.add(FunctionalRight.MOVE);
		designRights.add(FunctionalRight.DELETE);
		designRights.add(FunctionalRight.RENAME);
		designRights.add(FunctionalRight.INSERT_PLACEHOLDER);
		designRights.add(FunctionalRight.UPDATE_TEST_CASE_STATE);
		designRights.add(FunctionalRight.CREATE_TEST_CASE_VARIANTS);
		designRights.add(FunctionalRight.IMPORT_DURATION);
		designRights.add(FunctionalRight.CONVERT_TEST_FLOW_TYPE);
		designRights.add(FunctionalRight.CONVERT_OPERATION_IMPLEMENTATION);
		designRights.add(FunctionalRight.CONVERT_CLASS);
		designRights.add(FunctionalRight.CONVERT_MAIN_FLOW_IMPLEMENTATION);
		designRights.add(FunctionalRight.EDIT_RELATIONS);
		designRights.add(FunctionalRight.EDIT_PYTHON_BODY);
		designRights.add(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		designRights.add(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		designRights.add(FunctionalRight.EDIT_RELATION_DIAGRAM);
		designRights.add(FunctionalRight.CREATE_INTERFACE);
		designRights.add(FunctionalRight.CREATE_IMPLEMENTATION_CLASS);
		designRights.add(FunctionalRight.CREATE_OPERATION);
		designRights.add(FunctionalRight.CREATE_OPERATION_DECLARATION);
		designRights.add(FunctionalRight.CREATE_ARGUMENT);
		designRights.add(FunctionalRight.CREATE_ATTRIBUTE);
		designRights.add(FunctionalRight.CREATE_TEST_CASE);
		designRights.add(FunctionalRight.CREATE_ADMIN_CASE);
		designRights.add(FunctionalRight.CREATE_TEST_SEQUENCE);
		designRights.add(FunctionalRight.CREATE_TEST_ACTIVITY);
		designRights.add(FunctionalRight.CREATE_RELATIONDIAGRAM);
		designRights.add(FunctionalRight.CREATE_ENUM);
		designRights.add(FunctionalRight.CREATE_ENUM_LITERAL);
		designRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		designRights.add(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES);
		designRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES);
		designRights.add(FunctionalRight.UPDATE_TEST_SUITE);
		designRights.add(FunctionalRight.EDIT_GENERATED_PYTHON_CODE);
		designRights.add(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP);
		designRights.add(FunctionalRight.CREATE_COMPOSITION);
		designRights.add(FunctionalRight.EDIT_COMPOSITION);
		designRights.add(FunctionalRight.CREATE_SYSTEM_CONFIGURATION);
		designRights.add(FunctionalRight.EDIT_SYSTEM_CONFIGURATION);
		designRights.add(FunctionalRight.CREATE_VARIABLE_MAPPING);
		designRights.add(FunctionalRight.CREATE_MAPPING_CLASS);
		designRights.add(FunctionalRight.CREATE_MAPPING_VARIABLE);
		designRights.add(FunctionalRight.CREATE_SHORTNAME);
		designRights.add(FunctionalRight.EDIT_VARIABLE_MAPPING);
		designRights.add(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);
		designRights.add(FunctionalRight.REPORT_REFERRED_BY_MAPPING_VARIABLE);
		designRights.add(FunctionalRight.CREATE_EVENT_MAPPING);
		designRights.add(FunctionalRight.CREATE_EVENT);
		designRights.add(FunctionalRight.CREATE_EVENT_STATUS_VARIABLE);
		designRights.add(FunctionalRight.EDIT_EVENT_MAPPING);
		designRights.add(FunctionalRight.CREATE_PARAMETER_SET);
		designRights.add(FunctionalRight.CREATE_PARAMETER_TABLE);
		designRights.add(FunctionalRight.CREATE_PARAMETER_CLASS);
		designRights.add(FunctionalRight.CREATE_PARAMETER_GROUP);
		designRights.add(FunctionalRight.CREATE_PARAMETER);
		designRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);
		designRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);
		designRights.add(FunctionalRight.EDIT_PARAMETER_TABLE);
		designRights.add(FunctionalRight.CREATE_TEST_CAMPAIGN);
		designRights.add(FunctionalRight.CREATE_TEST_SUITE);
		designRights.add(FunctionalRight.CREATE_TEST_GROUP);
		designRights.add(FunctionalRight.EDIT_TEST_CAMPAIGN);
		designRights.add(FunctionalRight.EDIT_TEST_GROUP);
		designRights.add(FunctionalRight.SYNCHRONIZE_CODE);
		designRights.add(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);
		designRights.add(FunctionalRight.DEBUG_TEST_RUN);
		designRights.add(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
		designRights.add(FunctionalRight.EDIT_SHORTNAME_REFERENCES);
		designRights.add(FunctionalRight.CREATE_CLASSIFICATION_DIMENSION);
		designRights.add(FunctionalRight.CREATE_CLASSIFICATION_VALUE);
		designRights.add(FunctionalRight.CREATE_SELECTION_STATEMENT);
		designRights.add(FunctionalRight.CREATE_CLASSIFICATION_CONSTRAINT);
		designRights.add(FunctionalRight.EDIT_DSL_EXPRESSION);
		designRights.add(FunctionalRight.EDIT_CLASSIFICATION_ASSIGNMENT);
		designRights.add(FunctionalRight.SEARCH_TAGGER);
		designRights.add(FunctionalRight.DOORS_COMPARE);
		designRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM);
		designRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_DOORS);
		designRights.add(FunctionalRight.TSS_COMPARE);
		designRights.add(FunctionalRight.TSS_SYNCHRONIZE);
		designRights.add(FunctionalRight.CB_SYNCHRONIZE);
		designRights.add(FunctionalRight.CREATE_SYNC_CONFIG);
		designRights.add(FunctionalRight.EDIT_SYNC_CONFIG);
		designRights.add(FunctionalRight.OPEN_SYNC_CONFIG);
		designRights.add(FunctionalRight.CREATE_TEST_SPEC_TOOL);
		designRights.add(FunctionalRight.EXPORT_SYNC_CONFIG);
		designRights.add(FunctionalRight.IMPORT_SYNC_CONFIG);
		designRights.add(FunctionalRight.PUBLISH);
		designRights.add(FunctionalRight.RESTORE);
		designRights.add(FunctionalRight.CREATE_BACKUP_BASELINE);
		designRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		DESIGN_RIGHTS = designRights;
	
		// All four TEST rights are also in DESIGN_RIGHTS, so TEST adds nothing for a user who
		// already holds DESIGN.
		EnumSet<FunctionalRight> testRights = FR_CLASS.noneOf();
		testRights.add(FunctionalRight.SEE_PROBLEMS);
		testRights.add(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);
		testRights.add(FunctionalRight.DEBUG_TEST_RUN);
		testRights.add(FunctionalRight.SYNCHRONIZE_CODE);
		TEST_RIGHTS = testRights;
	
		// Left empty, so the RESULT role maps to no rights and contributes nothing to a user's
		// union.
		EnumSet<FunctionalRight> resultRights = FR_CLASS.noneOf();
		RESULT_RIGHTS = resultRights;
	
		// IMPORT_MODEL is granted only by IMPORT, SUPPORT and the emergency set.
		EnumSet<FunctionalRight> importRights = FR_CLASS.noneOf();
		importRights.add(FunctionalRight.IMPORT_MODEL);
		IMPORT_RIGHTS = importRights;
	
		// EXPORT also grants OPEN_MODEL_CONFIGURATION, which MODEL, DOMAIN and SUPPORT carry as
		// well.
		EnumSet<FunctionalRight> exportRights = FR_CLASS.noneOf();
		exportRights.add(FunctionalRight.EXPORT_MODEL);
		exportRights.add(FunctionalRight.OPEN_MODEL_CONFIGURATION);
		EXPORT_RIGHTS = exportRights;
	
		// REVIEW combines structural creation, attachment handling, test case state and the two
		// compare rights. It holds none of the synchronise rights, such as
		// DOORS_SYNCHRONIZE_TO_EXAM or TSS_SYNCHRONIZE.
		EnumSet<FunctionalRight> reviewRights = FR_CLASS.noneOf();
		reviewRights.add(FunctionalRight.CREATE_PACKAGE);
		reviewRights.add(FunctionalRight.CREATE_STEREOTYPE);
		reviewRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		reviewRights.add(FunctionalRight.CREATE_ATTACHMENT);
		reviewRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		reviewRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);
		reviewRights.add(FunctionalRight.OPEN_ATTACHMENT);
		reviewRights.add(FunctionalRight.UPDATE_TEST_CASE_STATE);
		reviewRights.add(FunctionalRight.IMPORT_DURATION);
		reviewRights.add(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
		reviewRights.add(FunctionalRight.DOORS_COMPARE);
		reviewRights.add(FunctionalRight.TSS_COMPARE);
		REVIEW_RIGHTS = reviewRights;
	
		// Apart from SUPPORT and the emergency set, SCRIPT is the only role set that grants
		// CREATE_GROOVY_SCRIPT and EDIT_GROOVY_SCRIPT. It also grants attachment access, publish,
		// restore and backup baselines.
		EnumSet<FunctionalRight> scriptRights = FR_CLASS.noneOf();
		scriptRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		scriptRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);
		scriptRights.add(FunctionalRight.OPEN_ATTACHMENT);
		scriptRights.add(FunctionalRight.SEE_PROBLEMS);
		scriptRights.add(FunctionalRight.CREATE_GROOVY_SCRIPT);
		scriptRights.add(FunctionalRight.EDIT_GROOVY_SCRIPT);
		scriptRights.add(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
		scriptRights.add(FunctionalRight.PUBLISH);
		scriptRights.add(FunctionalRight.RESTORE);
		scriptRights.add(FunctionalRight.CREATE_BACKUP_BASELINE);
		scriptRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		SCRIPT_RIGHTS = scriptRights;
	
		// MODEL contains every right of DOMAIN_RIGHTS, and DOMAIN_RIGHTS contains every right of
		// RIGHTS_RIGHTS. On top of DOMAIN, MODEL adds user and user-circle management, EDIT_ROLES
		// and domain library and model creation. Its CREATE_USER also triggers READ_USER_FROM_LDAP
		// in getFunctionalRights when LDAP is enabled.
		EnumSet<FunctionalRight> modelRights = FR_CLASS.noneOf();
		modelRights.add(FunctionalRight.CREATE_PACKAGE);
		modelRights.add(FunctionalRight.CREATE_STEREOTYPE);
		modelRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		modelRights.add(FunctionalRight.CREATE_USER);
		modelRights.add(FunctionalRight.EDIT_USER);
		modelRights.add(FunctionalRight.DELETE_USER);
		modelRights.add(FunctionalRight.CREATE_USER_GROUP);
		modelRights.add(FunctionalRight.DELETE_USER_GROUP);
		modelRights.add(FunctionalRight.EDIT_USER_GROUP);
		modelRights.add(FunctionalRight.EDIT_DATA_RIGHTS);
		modelRights.add(FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
		modelRights.add(FunctionalRight.EDIT_ROLES);
		modelRights.add(FunctionalRight.CREATE_DOMAIN_LIB);
		modelRights.add(FunctionalRight.CREATE_DOMAIN_MODEL);
		modelRights.add(FunctionalRight.CREATE_USER_CIRCLE);
		modelRights.add(FunctionalRight.EDIT_USER_CIRCLE);
		modelRights.add(FunctionalRight.DELETE_USER_CIRCLE);
		modelRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		modelRights.add(FunctionalRight.IMPORT_VARIABLE_MAPPING_CREATE);
		modelRights.add(FunctionalRight.MOVE_WITH_ID_PRESERVATION);
		modelRights.add(FunctionalRight.CONFIG_PERSPECTIVE);
		modelRights.add(FunctionalRight.CREATE_DOMAIN_BASELINE);
		modelRights.add(FunctionalRight.LOCK_BASELINE);
		modelRights.add(FunctionalRight.CREATE_BRANCH);
		modelRights.add(FunctionalRight.CREATE_MODEL_CONFIGURATION);
		modelRights.add(FunctionalRight.OPEN_MODEL_CONFIGURATION);
		modelRights.add(FunctionalRight.EDIT_MODEL_CONFIGURATION);
		modelRights.add(FunctionalRight.DELETE_MODEL_CONFIGURATION);
		modelRights.add(FunctionalRight.DELETE_BRANCH);
		modelRights.add(FunctionalRight.DELETE_DOMAIN_BASELINE);
		modelRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		MODEL_RIGHTS = modelRights;
	
		// DOMAIN covers user groups, data rights, both perspectives, baselines, branches and model
		// configurations. It does not cover individual users: CREATE_USER, EDIT_USER and
		// DELETE_USER are absent.
		EnumSet<FunctionalRight> domainRights = FR_CLASS.noneOf();
		domainRights.add(FunctionalRight.CREATE_USER_GROUP);
		domainRights.add(FunctionalRight.DELETE_USER_GROUP);
		domainRights.add(FunctionalRight.EDIT_USER_GROUP);
		domainRights.add(FunctionalRight.EDIT_DATA_RIGHTS);
		domainRights.add(FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
		domainRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		domainRights.add(FunctionalRight.IMPORT_VARIABLE_MAPPING_CREATE);
		domainRights.add(FunctionalRight.MOVE_WITH_ID_PRESERVATION);
		domainRights.add(FunctionalRight.CONFIG_PERSPECTIVE);
		domainRights.add(FunctionalRight.CREATE_DOMAIN_BASELINE);
		domainRights.add(FunctionalRight.LOCK_BASELINE);
		domainRights.add(FunctionalRight.CREATE_BRANCH);
		domainRights.add(FunctionalRight.CREATE_MODEL_CONFIGURATION);
		domainRights.add(FunctionalRight.OPEN_MODEL_CONFIGURATION);
		domainRights.add(FunctionalRight.EDIT_MODEL_CONFIGURATION);
		domainRights.add(FunctionalRight.DELETE_MODEL_CONFIGURATION);
		domainRights.add(FunctionalRight.DELETE_BRANCH);
		domainRights.add(FunctionalRight.DELETE_DOMAIN_BASELINE);
		domainRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		DOMAIN_RIGHTS = domainRights;
	
		// RIGHTS is limited to user-group and data-right editing plus ADMIN_PERSPECTIVE. Each of
		// these six rights is repeated in DOMAIN and MODEL.
		EnumSet<FunctionalRight> rightsRights = FR_CLASS.noneOf();
		rightsRights.add(FunctionalRight.CREATE_USER_GROUP);
		rightsRights.add(FunctionalRight.DELETE_USER_GROUP);
		rightsRights.add(FunctionalRight.EDIT_USER_GROUP);
		rightsRights.add(FunctionalRight.EDIT_DATA_RIGHTS);
		rightsRights.add(FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
		rightsRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		RIGHTS_RIGHTS = rightsRights;
	
		// OPERATE manages users and groups, may edit the OPERATE, SUPPORT and MODEL roles, and may
		// become the emergency user. Because it holds CREATE_USER, it gains READ_USER_FROM_LDAP
		// when LDAP is on, just as MODEL does.
		EnumSet<FunctionalRight> operateRights = FR_CLASS.noneOf();
		operateRights.add(FunctionalRight.CREATE_USER);
		operateRights.add(FunctionalRight.EDIT_USER);
		operateRights.add(FunctionalRight.CREATE_USER_GROUP);
		operateRights.add(FunctionalRight.DELETE_USER);
		operateRights.add(FunctionalRight.DELETE_USER_GROUP);
		operateRights.add(FunctionalRight.EDIT_USER_GROUP);
		operateRights.add(FunctionalRight.EDIT_DATA_RIGHTS);
		operateRights.add(FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
		operateRights.add(FunctionalRight.EDIT_ROLE_OPERATE);
		operateRights.add(FunctionalRight.EDIT_ROLE_SUPPORT);
		operateRights.add(FunctionalRight.SELF_ASSIGN_ROLE_SUPPORT);
		operateRights.add(FunctionalRight.EDIT_ROLE_MODEL);
		operateRights.add(FunctionalRight.BECOME_EMERGENCY_USER);
		operateRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		OPERATE_RIGHTS = operateRights;
	
		// SUPPORT holds most design rights, though not PUBLISH, RESTORE or CREATE_BACKUP_BASELINE.
		// It adds model import and export, Groovy authoring, shortname and bus tools, baselines,
		// branches and model configurations. It has no user management such as CREATE_USER or
		// EDIT_USER.
		EnumSet<FunctionalRight> supportRights = FR_CLASS.noneOf();
		supportRights.add(FunctionalRight.CREATE_DOMAIN_LIB);
		supportRights.add(FunctionalRight.CREATE_DOMAIN_MODEL);
		supportRights.add(FunctionalRight.CREATE_PACKAGE);
		supportRights.add(FunctionalRight.CREATE_STEREOTYPE);
		supportRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		supportRights.add(FunctionalRight.CREATE_ATTACHMENT);
		supportRights.add(FunctionalRight.CREATE_PLACEHOLDER);
		supportRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		supportRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);
		supportRights.add(FunctionalRight.OPEN_ATTACHMENT);
		supportRights.add(FunctionalRight.SEE_PROBLEMS);
		supportRights.add(FunctionalRight.COPY);
		supportRights.add(FunctionalRight.MOVE);
		supportRights.add(FunctionalRight.DELETE);
		supportRights.add(FunctionalRight.RENAME);
		supportRights.add(FunctionalRight.INSERT_PLACEHOLDER);
		supportRights.add(FunctionalRight.UPDATE_TEST_CASE_STATE);
		supportRights.add(FunctionalRight.CREATE_TEST_CASE_VARIANTS);
		supportRights.add(FunctionalRight.IMPORT_DURATION);
		supportRights.add(FunctionalRight.CONVERT_TEST_FLOW_TYPE);
		supportRights.add(FunctionalRight.CONVERT_OPERATION_IMPLEMENTATION);
		supportRights.add(FunctionalRight.CONVERT_CLASS);
		supportRights.add(FunctionalRight.CONVERT_MAIN_FLOW_IMPLEMENTATION);
		supportRights.add(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP);
		supportRights.add(FunctionalRight.EDIT_RELATIONS);
		supportRights.add(FunctionalRight.IMPORT_MODEL);
		supportRights.add(FunctionalRight.EXPORT_MODEL);
		supportRights.add(FunctionalRight.EDIT_PYTHON_BODY);
		supportRights.add(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		supportRights.add(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		supportRights.add(FunctionalRight.EDIT_RELATION_DIAGRAM);
		supportRights.add(FunctionalRight.CREATE_LIB_MODULE);
		supportRights.add(FunctionalRight.CREATE_INTERFACE);
		supportRights.add(FunctionalRight.CREATE_IMPLEMENTATION_CLASS);
		supportRights.add(FunctionalRight.CREATE_OPERATION);
		supportRights.add(FunctionalRight.CREATE_OPERATION_DECLARATION);
		supportRights.add(FunctionalRight.CREATE_ARGUMENT);
		supportRights.add(FunctionalRight.CREATE_ATTRIBUTE);
		supportRights.add(FunctionalRight.CREATE_TEST_CASE);
		supportRights.add(FunctionalRight.CREATE_ADMIN_CASE);
		supportRights.add(FunctionalRight.CREATE_TEST_SEQUENCE);
		supportRights.add(FunctionalRight.CREATE_TEST_ACTIVITY);
		supportRights.add(FunctionalRight.CREATE_RELATIONDIAGRAM);
		supportRights.add(FunctionalRight.CREATE_ENUM);
		supportRights.add(FunctionalRight.CREATE_ENUM_LITERAL);
		supportRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		supportRights.add(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES);
		supportRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES);
		supportRights.add(FunctionalRight.UPDATE_TEST_SUITE);
		supportRights.add(FunctionalRight.EDIT_GENERATED_PYTHON_CODE);
		supportRights.add(FunctionalRight.CREATE_COMPOSITION);
		supportRights.add(FunctionalRight.EDIT_COMPOSITION);
		supportRights.add(FunctionalRight.CREATE_SYSTEM_CONFIGURATION);
		supportRights.add(FunctionalRight.EDIT_SYSTEM_CONFIGURATION);
		supportRights.add(FunctionalRight.CREATE_VARIABLE_MAPPING);
		supportRights.add(FunctionalRight.CREATE_MAPPING_CLASS);
		supportRights.add(FunctionalRight.CREATE_MAPPING_VARIABLE);
		supportRights.add(FunctionalRight.CREATE_SHORTNAME);
		supportRights.add(FunctionalRight.EDIT_VARIABLE_MAPPING);
		supportRights.add(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);
		supportRights.add(FunctionalRight.REPORT_REFERRED_BY_MAPPING_VARIABLE);
		supportRights.add(FunctionalRight.CREATE_EVENT_MAPPING);
		supportRights.add(FunctionalRight.CREATE_EVENT);
		supportRights.add(FunctionalRight.CREATE_EVENT_STATUS_VARIABLE);
		supportRights.add(FunctionalRight.EDIT_EVENT_MAPPING);
		supportRights.add(FunctionalRight.CREATE_PARAMETER_SET);
		supportRights.add(FunctionalRight.CREATE_PARAMETER_TABLE);
		supportRights.add(FunctionalRight.CREATE_PARAMETER_CLASS);
		supportRights.add(FunctionalRight.CREATE_PARAMETER_GROUP);
		supportRights.add(FunctionalRight.CREATE_PARAMETER);
		supportRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);
		supportRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);
		supportRights.add(FunctionalRight.EDIT_PARAMETER_TABLE);
		supportRights.add(FunctionalRight.CREATE_TEST_CAMPAIGN);
		supportRights.add(FunctionalRight.CREATE_TEST_SUITE);
		supportRights.add(FunctionalRight.CREATE_TEST_GROUP);
		supportRights.add(FunctionalRight.EDIT_TEST_CAMPAIGN);
		supportRights.add(FunctionalRight.EDIT_TEST_GROUP);
		supportRights.add(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);
		supportRights.add(FunctionalRight.SYNCHRONIZE_CODE);
		supportRights.add(FunctionalRight.DEBUG_TEST_RUN);
		supportRights.add(FunctionalRight.CREATE_GROOVY_SCRIPT);
		supportRights.add(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
		supportRights.add(FunctionalRight.EDIT_GROOVY_SCRIPT);
		supportRights.add(FunctionalRight.SET_SHORTNAME_TAGS);
		supportRights.add(FunctionalRight.VERIFY_SHORTNAME_TAGS);
		supportRights.add(FunctionalRight.EDIT_SHORTNAME_REFERENCES);
		supportRights.add(FunctionalRight.SET_ROUTED_MESSAGES);
		supportRights.add(FunctionalRight.BUS_IMPORT);
		supportRights.add(FunctionalRight.IMPORT_SERVICE);
		supportRights.add(FunctionalRight.CREATE_CLASSIFICATION_DIMENSION);
		supportRights.add(FunctionalRight.CREATE_CLASSIFICATION_VALUE);
		supportRights.add(FunctionalRight.CREATE_SELECTION_STATEMENT);
		supportRights.add(FunctionalRight.CREATE_CLASSIFICATION_CONSTRAINT);
		supportRights.add(FunctionalRight.EDIT_DSL_EXPRESSION);
		supportRights.add(FunctionalRight.EDIT_CLASSIFICATION_ASSIGNMENT);
		supportRights.add(FunctionalRight.SEARCH_TAGGER);
		supportRights.add(FunctionalRight.DOORS_COMPARE);
		supportRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM);
		supportRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_DOORS);
		supportRights.add(FunctionalRight.TSS_COMPARE);
		supportRights.add(FunctionalRight.TSS_SYNCHRONIZE);
		supportRights.add(FunctionalRight.CB_SYNCHRONIZE);
		supportRights.add(FunctionalRight.CREATE_SYNC_CONFIG);
		supportRights.add(FunctionalRight.EDIT_SYNC_CONFIG);
		supportRights.add(FunctionalRight.OPEN_SYNC_CONFIG);
		supportRights.add(FunctionalRight.CREATE_TEST_SPEC_TOOL);
		supportRights.add(FunctionalRight.EXPORT_SYNC_CONFIG);
		supportRights.add(FunctionalRight.IMPORT_SYNC_CONFIG);
		supportRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		supportRights.add(FunctionalRight.SELF_ASSIGN_ROLE_SUPPORT);
		supportRights.add(FunctionalRight.CONFIG_PERSPECTIVE);
		supportRights.add(FunctionalRight.CREATE_DOMAIN_BASELINE);
		supportRights.add(FunctionalRight.LOCK_BASELINE);
		supportRights.add(FunctionalRight.CREATE_BRANCH);
		supportRights.add(FunctionalRight.CREATE_MODEL_CONFIGURATION);
		supportRights.add(FunctionalRight.OPEN_MODEL_CONFIGURATION);
		supportRights.add(FunctionalRight.EDIT_MODEL_CONFIGURATION);
		supportRights.add(FunctionalRight.DELETE_MODEL_CONFIGURATION);
		supportRights.add(FunctionalRight.DELETE_BRANCH);
		supportRights.add(FunctionalRight.DELETE_DOMAIN_BASELINE);
		supportRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		supportRights.add(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP);
		// These six release-configuration rights are exactly the contents of RELEASE_RIGHTS, so
		// SUPPORT includes everything RELEASE grants.
		supportRights.add(FunctionalRight.LOAD_RELEASE_CONFIGURATION);
		supportRights.add(FunctionalRight.CREATE_RELEASE_CONFIGURATION);
		supportRights.add(FunctionalRight.SET_RELEASE_CONFIGURATION_LOCKED);
		supportRights.add(FunctionalRight.SAVE_AS_MODEL_CONFIGURATION);
		supportRights.add(FunctionalRight.DELETE_RELEASE_CONFIGURATION);
		supportRights.add(FunctionalRight.SAVE_AS_DOMAIN_BASELINE);		
		SUPPORT_RIGHTS = supportRights;

		// Every SPECIFY right is also in DESIGN_RIGHTS. It is the part of design covering
		// structure, diagrams, test cases, enums, DOORS and TSS synchronisation, sync
		// configurations, publish, restore and backup baselines.
		EnumSet<FunctionalRight> specifyRights = FR_CLASS.noneOf();
		specifyRights.add(FunctionalRight.CREATE_PACKAGE);
		specifyRights.add(FunctionalRight.CREATE_STEREOTYPE);
		specifyRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		specifyRights.add(FunctionalRight.CREATE_ATTACHMENT);
		specifyRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		specifyRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);		
		specifyRights.add(FunctionalRight.OPEN_ATTACHMENT);
		specifyRights.add(FunctionalRight.SEE_PROBLEMS);
		specifyRights.add(FunctionalRight.COPY);
		specifyRights.add(FunctionalRight.MOVE);
		specifyRights.add(FunctionalRight.DELETE);
		specifyRights.add(FunctionalRight.RENAME);
		specifyRights.add(FunctionalRight.UPDATE_TEST_CASE_STATE);
		specifyRights.add(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		specifyRights.add(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		specifyRights.add(FunctionalRight.EDIT_RELATION_DIAGRAM);
		specifyRights.add(FunctionalRight.CREATE_TEST_CASE);
		specifyRights.add(FunctionalRight.CREATE_ADMIN_CASE);
		specifyRights.add(FunctionalRight.CREATE_TEST_SEQUENCE);
		specifyRights.add(FunctionalRight.CREATE_TEST_ACTIVITY);
		specifyRights.add(FunctionalRight.CREATE_ENUM);
		specifyRights.add(FunctionalRight.CREATE_ENUM_LITERAL);
		specifyRights.add(FunctionalRight.CONVERT_TEST_FLOW_TYPE);
		specifyRights.add(FunctionalRight.CONVERT_MAIN_FLOW_IMPLEMENTATION);
		specifyRights.add(FunctionalRight.DOORS_COMPARE);
		specifyRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM);
		specifyRights.add(FunctionalRight.DOORS_SYNCHRONIZE_TO_DOORS);
		specifyRights.add(FunctionalRight.TSS_COMPARE);
		specifyRights.add(FunctionalRight.TSS_SYNCHRONIZE);
		specifyRights.add(FunctionalRight.CB_SYNCHRONIZE);
		specifyRights.add(FunctionalRight.CREATE_SYNC_CONFIG);
		specifyRights.add(FunctionalRight.EDIT_SYNC_CONFIG);
		specifyRights.add(FunctionalRight.OPEN_SYNC_CONFIG);
		specifyRights.add(FunctionalRight.CREATE_TEST_SPEC_TOOL);
		specifyRights.add(FunctionalRight.EXPORT_SYNC_CONFIG);
		specifyRights.add(FunctionalRight.IMPORT_SYNC_CONFIG);
		specifyRights.add(FunctionalRight.PUBLISH);
		specifyRights.add(FunctionalRight.RESTORE);
		specifyRights.add(FunctionalRight.CREATE_BACKUP_BASELINE);
		specifyRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		SPECIFY_RIGHTS = specifyRights;
	
		// LIBRARY matches much of DESIGN. It adds CREATE_LIB_MODULE, which DESIGN lacks, and
		// leaves out the DOORS, TSS, CB and sync-configuration rights.
		EnumSet<FunctionalRight> libraryRights = FR_CLASS.noneOf();
		libraryRights.add(FunctionalRight.CREATE_PACKAGE);
		libraryRights.add(FunctionalRight.CREATE_STEREOTYPE);
		libraryRights.add(FunctionalRight.CREATE_TAG_DEFINITION);
		libraryRights.add(FunctionalRight.CREATE_ATTACHMENT);
		libraryRights.add(FunctionalRight.CREATE_PLACEHOLDER);
		libraryRights.add(FunctionalRight.UPLOAD_ATTACHMENT);
		libraryRights.add(FunctionalRight.DOWNLOAD_ATTACHMENT);
		libraryRights.add(FunctionalRight.OPEN_ATTACHMENT);
		libraryRights.add(FunctionalRight.SEE_PROBLEMS);
		libraryRights.add(FunctionalRight.CREATE_LIB_MODULE);
		libraryRights.add(FunctionalRight.COPY);
		libraryRights.add(FunctionalRight.MOVE);
		libraryRights.add(FunctionalRight.DELETE);
		libraryRights.add(FunctionalRight.RENAME);
		libraryRights.add(FunctionalRight.INSERT_PLACEHOLDER);
		libraryRights.add(FunctionalRight.UPDATE_TEST_CASE_STATE);
		libraryRights.add(FunctionalRight.CREATE_TEST_CASE_VARIANTS);
		libraryRights.add(FunctionalRight.IMPORT_DURATION);
		libraryRights.add(FunctionalRight.CONVERT_TEST_FLOW_TYPE);
		libraryRights.add(FunctionalRight.CONVERT_OPERATION_IMPLEMENTATION);
		libraryRights.add(FunctionalRight.CONVERT_CLASS);
		libraryRights.add(FunctionalRight.CONVERT_MAIN_FLOW_IMPLEMENTATION);
		libraryRights.add(FunctionalRight.EDIT_RELATIONS);
		libraryRights.add(FunctionalRight.EDIT_PYTHON_BODY);
		libraryRights.add(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		libraryRights.add(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		libraryRights.add(FunctionalRight.EDIT_RELATION_DIAGRAM);
		libraryRights.add(FunctionalRight.CREATE_INTERFACE);
		libraryRights.add(FunctionalRight.CREATE_IMPLEMENTATION_CLASS);
		libraryRights.add(FunctionalRight.CREATE_OPERATION);
		libraryRights.add(FunctionalRight.CREATE_OPERATION_DECLARATION);
		libraryRights.add(FunctionalRight.CREATE_ARGUMENT);
		libraryRights.add(FunctionalRight.CREATE_ATTRIBUTE);
		libraryRights.add(FunctionalRight.CREATE_TEST_CASE);
		libraryRights.add(FunctionalRight.CREATE_ADMIN_CASE);
		libraryRights.add(FunctionalRight.CREATE_TEST_SEQUENCE);
		libraryRights.add(FunctionalRight.CREATE_TEST_ACTIVITY);
		libraryRights.add(FunctionalRight.CREATE_RELATIONDIAGRAM);
		libraryRights.add(FunctionalRight.CREATE_ENUM);
		libraryRights.add(FunctionalRight.CREATE_ENUM_LITERAL);
		libraryRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		libraryRights.add(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES);
		libraryRights.add(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES);
		libraryRights.add(FunctionalRight.UPDATE_TEST_SUITE);
		libraryRights.add(FunctionalRight.EDIT_GENERATED_PYTHON_CODE);
		libraryRights.add(FunctionalRight.CREATE_COMPOSITION);
		libraryRights.add(FunctionalRight.EDIT_COMPOSITION);
		libraryRights.add(FunctionalRight.CREATE_SYSTEM_CONFIGURATION);
		libraryRights.add(FunctionalRight.EDIT_SYSTEM_CONFIGURATION);
		libraryRights.add(FunctionalRight.CREATE_VARIABLE_MAPPING);
		libraryRights.add(FunctionalRight.CREATE_MAPPING_CLASS);
		libraryRights.add(FunctionalRight.CREATE_MAPPING_VARIABLE);
		libraryRights.add(FunctionalRight.CREATE_SHORTNAME);
		libraryRights.add(FunctionalRight.EDIT_VARIABLE_MAPPING);
		libraryRights.add(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);
		libraryRights.add(FunctionalRight.REPORT_REFERRED_BY_MAPPING_VARIABLE);
		libraryRights.add(FunctionalRight.CREATE_EVENT_MAPPING);
		libraryRights.add(FunctionalRight.CREATE_EVENT);
		libraryRights.add(FunctionalRight.CREATE_EVENT_STATUS_VARIABLE);
		libraryRights.add(FunctionalRight.EDIT_EVENT_MAPPING);
		libraryRights.add(FunctionalRight.CREATE_PARAMETER_SET);
		libraryRights.add(FunctionalRight.CREATE_PARAMETER_TABLE);
		libraryRights.add(FunctionalRight.CREATE_PARAMETER_CLASS);
		libraryRights.add(FunctionalRight.CREATE_PARAMETER_GROUP);
		libraryRights.add(FunctionalRight.CREATE_PARAMETER);
		libraryRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);
		libraryRights.add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);
		libraryRights.add(FunctionalRight.EDIT_PARAMETER_TABLE);
		libraryRights.add(FunctionalRight.CREATE_TEST_CAMPAIGN);
		libraryRights.add(FunctionalRight.CREATE_TEST_SUITE);
		libraryRights.add(FunctionalRight.CREATE_TEST_GROUP);
		libraryRights.add(FunctionalRight.EDIT_TEST_CAMPAIGN);
		libraryRights.add(FunctionalRight.EDIT_TEST_GROUP);
		libraryRights.add(FunctionalRight.SYNCHRONIZE_CODE);
		libraryRights.add(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);
		libraryRights.add(FunctionalRight.DEBUG_TEST_RUN);
		libraryRights.add(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
		libraryRights.add(FunctionalRight.EDIT_SHORTNAME_REFERENCES);
		libraryRights.add(FunctionalRight.CREATE_CLASSIFICATION_DIMENSION);
		libraryRights.add(FunctionalRight.CREATE_CLASSIFICATION_VALUE);
		libraryRights.add(FunctionalRight.CREATE_SELECTION_STATEMENT);
		libraryRights.add(FunctionalRight.CREATE_CLASSIFICATION_CONSTRAINT);
		libraryRights.add(FunctionalRight.EDIT_DSL_EXPRESSION);
		libraryRights.add(FunctionalRight.EDIT_CLASSIFICATION_ASSIGNMENT);
		libraryRights.add(FunctionalRight.SEARCH_TAGGER);
		libraryRights.add(FunctionalRight.PUBLISH);		
		libraryRights.add(FunctionalRight.RESTORE);
		libraryRights.add(FunctionalRight.CREATE_BACKUP_BASELINE);
		libraryRights.add(FunctionalRight.DELETE_BACKUP_BASELINE);
		libraryRights.add(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP);
		LIBRARY_RIGHTS = libraryRights;

		// Built with allOf rather than a list, so every FunctionalRight constant, including any
		// added to the enum, reaches the emergency user and system principals without a change
		// here.
		EnumSet<FunctionalRight> emergencyRights = EnumSet.allOf(FR_CLASS.getEnumClass());
		// READ_USER_FROM_LDAP is the one right excluded. A system principal receives this set
		// directly and never passes through the LDAP rule in getFunctionalRights(Set), so it never
		// holds that right. A user with the EMERGENCY_USER role is different: they go through the
		// union, where CREATE_USER can add the right when LDAP is on.
		emergencyRights.remove(FunctionalRight.READ_USER_FROM_LDAP);
		EMERGENCY_RIGHTS = emergencyRights;

		// ADMIN edits the EMERGENCY, ADMIN and OPERATE roles, self-assigns OPERATE and may become
		// the emergency user. It carries no modelling rights and no CREATE_USER.
		EnumSet<FunctionalRight> adminRights = FR_CLASS.noneOf();
		adminRights.add(FunctionalRight.EDIT_ROLE_EMERGENCY);
		adminRights.add(FunctionalRight.EDIT_ROLE_ADMIN);
		adminRights.add(FunctionalRight.EDIT_ROLE_OPERATE);
		adminRights.add(FunctionalRight.SELF_ASSIGN_ROLE_OPERATE);
		adminRights.add(FunctionalRight.BECOME_EMERGENCY_USER);
		adminRights.add(FunctionalRight.ADMIN_PERSPECTIVE);
		ADMIN_RIGHTS = adminRights;

		// RELEASE is limited to the six release-configuration rights, all of which SUPPORT also
		// carries.
		EnumSet<FunctionalRight> releaseRights = FR_CLASS.noneOf();
		releaseRights.add(FunctionalRight.LOAD_RELEASE_CONFIGURATION);
		releaseRights.add(FunctionalRight.CREATE_RELEASE_CONFIGURATION);
		releaseRights.add(FunctionalRight.SET_RELEASE_CONFIGURATION_LOCKED);
		releaseRights.add(FunctionalRight.SAVE_AS_MODEL_CONFIGURATION);
		releaseRights.add(FunctionalRight.DELETE_RELEASE_CONFIGURATION);
		releaseRights.add(FunctionalRight.SAVE_AS_DOMAIN_BASELINE);
		RELEASE_RIGHTS = releaseRights;

		// An EnumMap keyed by AuthRole gives array-backed lookups and iterates in the enum's
		// declaration order.
		EnumMap<AuthRole, EnumSet<FunctionalRight>> map = new EnumMap<>(AuthRole.class);

		// One shared empty set is stored for every role first, so a role without a dedicated set
		// below still maps to an empty set rather than null. This instance is separate from
		// NO_RIGHTS.
		EnumSet<FunctionalRight> none = EnumSet.noneOf(FunctionalRight.class);
		// AuthRole.VALUES supplies the roles to pre-fill, and each of them gets an entry before
		// the specific sets are assigned.
		for(AuthRole role : AuthRole.VALUES) {
			map.put(role, none);
		}

		// These eighteen puts replace the placeholder for their roles, because a later put on the
		// same key wins. The map stores the very field instances, not copies.
		map.put(AuthRole.USE,			USE_RIGHTS);
		map.put(AuthRole.DESIGN,		DESIGN_RIGHTS);
		map.put(AuthRole.TEST,			TEST_RIGHTS);
		map.put(AuthRole.RESULT,		RESULT_RIGHTS);
		map.put(AuthRole.IMPORT,		IMPORT_RIGHTS);
		map.put(AuthRole.EXPORT,		EXPORT_RIGHTS);
		map.put(AuthRole.REVIEW,		REVIEW_RIGHTS);
		map.put(AuthRole.SCRIPT,		SCRIPT_RIGHTS);
		map.put(AuthRole.MODEL,			MODEL_RIGHTS);
		map.put(AuthRole.DOMAIN,		DOMAIN_RIGHTS);
		map.put(AuthRole.RIGHTS,		RIGHTS_RIGHTS);
		map.put(AuthRole.OPERATE,		OPERATE_RIGHTS);
		map.put(AuthRole.SUPPORT,		SUPPORT_RIGHTS);
		map.put(AuthRole.SPECIFY,		SPECIFY_RIGHTS);
		map.put(AuthRole.LIBRARY,		LIBRARY_RIGHTS);
		map.put(AuthRole.EMERGENCY_USER,EMERGENCY_RIGHTS);
		map.put(AuthRole.ADMIN       ,ADMIN_RIGHTS);
		map.put(AuthRole.RELEASE     ,RELEASE_RIGHTS);

		// Assigned only after every entry is in place. The map is a plain EnumMap, so its
		// read-only status rests on nothing in this class calling put on it after this point.
		ROLE_TO_FUNCTIONAL_RIGHT = map;
	}

	/**
	 * Resolves the user tied to the caller's session by building a new AuthAccess for the session
	 * id from CallerContext on every call. Each public overload without a user argument starts
	 * here.
	 */
	private static XmAuthUserPO getCurrentUser() {
		String sessionId = CallerContext.getSessionIdWithModel();
		AuthAccess authAccess = new AuthAccess(sessionId);
		return authAccess.getCurrentUser();
	}
	
	/**
	 * Returns the full right set for a user. For a principal that AuthAccess classifies as system
	 * user, group or circle, the result is the shared EMERGENCY_RIGHTS instance itself, which
	 * callers must not modify. For anyone else it is a fresh set built from the user's roles.
	 */
	public static EnumSet<FunctionalRight> getFunctionalRights(XmAuthUserPO userPO) {
		String sessionId = CallerContext.getSessionIdWithModel();
		AuthAccess authAccess = new AuthAccess(sessionId);
		if(authAccess.isSystemUserOrGroupOrCircle(userPO)){
			return EMERGENCY_RIGHTS;
		}
		// Example: roles {IMPORT, EXPORT} give {IMPORT_MODEL, EXPORT_MODEL,
		// OPEN_MODEL_CONFIGURATION}, since neither set contains CREATE_USER and the LDAP rule does
		// not apply.
		return getFunctionalRights(userPO.getRoles());
	}

	/**
	 * Unions the sets of all given roles into a new set, so the shared role tables are only read.
	 * An empty role set yields an empty result.
	 */
	private static EnumSet<FunctionalRight> getFunctionalRights(final Set<AuthRole> userRoles){

		// A fresh set per call, so adding to it never touches the shared role sets stored in the
		// map.
		EnumSet<FunctionalRight> allRights = FR_CLASS.noneOf();

		for(AuthRole userRole : userRoles) {
			EnumSet<FunctionalRight> roleRights = ROLE_TO_FUNCTIONAL_RIGHT.get(userRole);
			// Skips a role that has no map entry. EnumMap.get returns null for a null key, so a
			// null element in the role set is skipped here rather than causing a failure.
			if(roleRights != null) {
				allRights.addAll(roleRights);
			}
		}

		// Runs after the union so that CREATE_USER from any role counts. With USE_LDAP on, a user
		// holding MODEL, OPERATE or EMERGENCY_USER also gains READ_USER_FROM_LDAP, the right the
		// emergency set leaves out.
		if(ExamServerSharedConstants.USE_LDAP && allRights.contains(FunctionalRight.CREATE_USER)) {
			allRights.add(FunctionalRight.READ_USER_FROM_LDAP);
		}

		return allRights;
	}

	/**
	 * Turns a varargs list into a set and ignores null entries. A null array returns the shared
	 * NO_RIGHTS, and an empty array returns a new empty set. Duplicates collapse, so (COPY, COPY)
	 * becomes {COPY}.
	 */
	private static EnumSet<FunctionalRight> asEnumSet(FunctionalRight... rights) {

		if(rights == null) {
			return NO_RIGHTS;
		}

		// A new set per call, which the caller may modify without affecting other calls or the
		// shared NO_RIGHTS.
		EnumSet<FunctionalRight> result = FR_CLASS.noneOf();

		for( FunctionalRight rightToCheck : rights ) {
			if( rightToCheck != null ) {
				result.add(rightToCheck);
			}
		}

		return result;
	}

	/**
	 * Collection counterpart, where the order of the tests matters. An EnumSet is returned as the
	 * caller's own instance, without copying. The empty test must come before EnumSet.copyOf,
	 * which throws IllegalArgumentException for an empty collection that is not an EnumSet.
	 */
	private static EnumSet<FunctionalRight> asEnumSet(Collection<FunctionalRight> rights) {

		// A null argument fails this instanceof test and is caught by the null check that follows.
		if(rights instanceof EnumSet<?>) {
			return (EnumSet<FunctionalRight>) rights;
		}

		if(rights == null || rights.isEmpty()) {
			return NO_RIGHTS;
		}

		// Shortcut when no element is null: copyOf builds the set in one call from a non-empty
		// collection.
		if(! rights.contains(null)) {
			return EnumSet.copyOf(rights);
		}

		// Only a collection holding null reaches this loop, and the nulls are dropped. For
		// example, [COPY, null] becomes {COPY} and [null] becomes an empty set.
		EnumSet<FunctionalRight> result = FR_CLASS.noneOf();

		for(FunctionalRight rightToCheck : rights) {
			if(rightToCheck != null) {
				result.add(rightToCheck);
			}
		}

		return result;
	}
	
	/**
	 * AND check for an explicit user, resolving held rights through getFunctionalRights, so system
	 * principals are covered as well.
	 */
	public static boolean hasRights(XmAuthUserPO userPO, FunctionalRight... functionalRights) {
		EnumSet<FunctionalRight> actualRights = getFunctionalRights(userPO);
		EnumSet<FunctionalRight> rightsToCheck = asEnumSet(functionalRights);
		// Passes when every requested right is held, and also for an empty or all-null request,
		// because containsAll of an empty set is true. Held rights are the union over roles, so
		// rights from different roles combine: a user with IMPORT and EXPORT passes a request for
		// (IMPORT_MODEL, EXPORT_MODEL).
		return actualRights.containsAll(rightsToCheck);
	}

	/**
	 * Checks whether the current user has been assigned <em>all</em> the specified {@code functionalRights}.<br>
	 * If the user has one role assigned that carries <em>all</em> {@code functionalRights}, the result is <em>true</em>.
	 *
	 * @param functionalRights functional rights to check
	 * @return true if the authenticated user carries <em>all</em> the specified {@code functionalRights}
	 */
	public static boolean hasRights(FunctionalRight... functionalRights) {
		// Resolves the session user first, then applies the same union-based containsAll test as
		// the user overload.
		return hasRights(getCurrentUser(), functionalRights);
	}
	
	
	/**
	 * OR check for an explicit user. It normalises the request with asEnumSet, dropping nulls, and
	 * leaves the decision to CollectionUtil.containsAny with the held set and the requested set.
	 */
	public static boolean hasRightsOr(XmAuthUserPO userPO, FunctionalRight... functionalRights) {

		EnumSet<FunctionalRight> actualRights = getFunctionalRights(userPO);

		EnumSet<FunctionalRight> rightsToCheck = asEnumSet(functionalRights);

		// An empty or all-null request reaches the helper as an empty set, so the outcome for it
		// is whatever CollectionUtil.containsAny returns for an empty second argument.
		return CollectionUtil.containsAny(actualRights, rightsToCheck);
	}


	/**
	 * Checks whether the current user has been assigned <em>any</em> of the specified {@code functionalRights}.<br>
	 * If the user has one role assigned that carries <em>any</em> {@code functionalRights}, the result is <em>true</em>.
	 *
	 * @param functionalRights functional rights to check
	 * @return true the authenticated user carries <em>any</em> the specified {@code functionalRights}
	 */
	public static boolean hasRightsOr(FunctionalRight... functionalRights) {

		// Delegates with the session user, so the held rights come from the same
		// getFunctionalRights path as every other check.
		return hasRightsOr(getCurrentUser(), functionalRights);
	}

	/**
	 * Normalises the varargs with asEnumSet and defers to the collection overload. A null or empty
	 * list of rights therefore never throws.
	 */
	public static void checkRights(XmAuthUserPO userPO, FunctionalRight... functionalRights){
		EnumSet<FunctionalRight> rightsToCheck = asEnumSet(functionalRights);

		checkRights(userPO, rightsToCheck);
	}

	/**
	 * Throws when any requested right is missing, and reports all missing rights together rather
	 * than only the first one found.
	 */
	public static void checkRights(XmAuthUserPO userPO, Collection<FunctionalRight> functionalRights){
		EnumSet<FunctionalRight> actualRights = null;
		String sessionId = CallerContext.getSessionIdWithModel();
		AuthAccess authAccess = new AuthAccess(sessionId);
		// For a system principal both branches yield EMERGENCY_RIGHTS, because getFunctionalRights
		// applies the same classification before looking at roles.
		if(authAccess.isSystemUserOrGroupOrCircle(userPO)){
			actualRights = EMERGENCY_RIGHTS;
		} else {
			actualRights = FunctionalRightsChecker.getFunctionalRights(userPO);
		}

		// The clone is required because asEnumSet may return the caller's own EnumSet or the
		// shared NO_RIGHTS. Removing from either directly would change the caller's collection or
		// empty the shared set for every later call.
		EnumSet<FunctionalRight> newSetOfRightsToCheck = asEnumSet(functionalRights).clone();

		// What remains are the rights the user lacks. Example: a DESIGN-only user requesting
		// (CREATE_PACKAGE, IMPORT_MODEL) leaves {IMPORT_MODEL}, which goes into the exception.
		newSetOfRightsToCheck.removeAll(actualRights);

		if( ! newSetOfRightsToCheck.isEmpty()) {
			// The exception receives the cloned set of missing rights, not a shared table or the
			// caller's collection.
			throw new OperationAuthorizationException(newSetOfRightsToCheck);
		}
	}

	/**
	* Checks whether the current user has been assigned <em>all</em> the specified {@code functionalRights}.<br>
	* In case the user does not carry <em>all</em> the specified {@code functionalRights}, an OperationAuthorizationException is thrown holding all rights the current user lacks to successfully perform the current operation.<br>
	* <br>
	* If the user has <em>one role</em> assigned that carries <em>all</em> {@code functionalRights}, no exception is thrown.
	 *
	 * @param functionalRights required functional rights to pass check
	 * @throws OperationAuthorizationException if the current user has not been assigned <em>all</em> functionalRights to check
	 */
	public static void checkRights(FunctionalRight... functionalRights){
		// Uses the session user. When the check fails, the exception lists every requested right
		// the user lacks.
		checkRights(getCurrentUser(), functionalRights);
	}

	/**
	 * Throwing OR variant, available only for the current session user. It fails only when none of
	 * the requested rights is held.
	 */
	public static void checkRightsOr(FunctionalRight... functionalRights){
		// Held rights come from getFunctionalRights, so a system principal holds everything except
		// READ_USER_FROM_LDAP and passes any request naming another right.
		EnumSet<FunctionalRight> actualRights = FunctionalRightsChecker.getFunctionalRights(getCurrentUser());
        EnumSet<FunctionalRight> requestedRights = asEnumSet(functionalRights);
        // Cloned because requestedRights is the shared NO_RIGHTS when the argument is null. Its
        // unchanged size is also needed for the comparison below.
        EnumSet<FunctionalRight> newSetOfRightsToCheck = requestedRights.clone();

        newSetOfRightsToCheck.removeAll(actualRights);

        // Passes as long as at least one requested right is held, because the missing set reaches
        // the number of distinct requested rights only when nothing was removed. Example: request (CREATE_PACKAGE,
        // COPY) with only COPY held leaves {CREATE_PACKAGE}, size 1 against 2, so no exception.
        // With neither held the size is 2, and the exception carries both. With a null or empty
        // argument both sides are 0, so it always throws with an empty set.
        if( newSetOfRightsToCheck.size() == requestedRights.size()) {
            throw new OperationAuthorizationException(newSetOfRightsToCheck);
        }
    }

	/**
	 * Collection form for the session user. An EnumSet argument is read but not altered, since the
	 * collection overload clones before removing anything.
	 */
	public static void checkRights(Collection<FunctionalRight> functionalRights){
		checkRights(getCurrentUser(), functionalRights);
	}

	/**
	 * Private, so the class cannot be instantiated; all of its state lives in the static fields
	 * built by the initializer.
	 */
	private FunctionalRightsChecker() {
		// for sake of static methods
	}
}
