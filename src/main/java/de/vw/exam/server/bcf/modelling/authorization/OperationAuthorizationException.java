/*
 * Signals that an operation was refused because the caller lacks one or more functional rights,
 * and sets up readable names for those rights. When the class is first initialized, the static
 * block registers a display name with EnumPresentationUtil for every FunctionalRight value, so
 * this happens before any instance exists. Each constructor passes the same exception id to the
 * superclass and stores the missing rights through the inherited wrapEnum helper. The stored
 * rights are then exposed as the only indexed parameter, through getParameterCount and
 * getRawParameter.
 */
package de.vw.exam.server.bcf.modelling.authorization;

import de.vw.exam.server.shared.common.exception.AbstractRightsException;
import de.vw.exam.shared.common.constants.ExceptionIds;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collection;

/**
 * Indicates that an operation failed because the caller lacks the necessary
 * permissions to perform the operation.
 * 
 */
public class OperationAuthorizationException extends AbstractRightsException {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Thin delegate that forwards each right and label pair unchanged to EnumPresentationUtil.add,
     * keeping the long registration list below short per line.
     */
    private static void add(FunctionalRight aRight, String aName) {
        EnumPresentationUtil.add(aRight, aName);
    }

    static {
        // register every right under its raw name first, then override with readable names
        for (FunctionalRight right : FunctionalRight.getEnumeratorClass().getValues()) {
            // Uses getName() as the label for each value returned by getValues(), so a right that
            // is missing from the explicit list below still gets a registration.
            add(right, right.getName());
        }

        // Every call from here on runs after the loop, so each right named here is registered a
        // second time, now with a hand-written label; a newly added right needs a line here to get
        // a readable label.
        add(FunctionalRight.NAVIGATE_IN_BROWSER, "Navigate In Browser");
        add(FunctionalRight.PROPERTIES_GENERAL, "Properties General");
        add(FunctionalRight.PROPERTIES_DESCRIPTION,
                "Properties Description");
        add(FunctionalRight.PROPERTIES_OTHER, "Properties Other");
        add(FunctionalRight.CREATE_PACKAGE, "Create Package");
        add(FunctionalRight.CREATE_STEREOTYPE, "Create Stereotype");
        add(FunctionalRight.CREATE_TAG_DEFINITION, "Create Tag Definition");
        add(FunctionalRight.CREATE_ATTACHMENT, "Create Attachment");
        add(FunctionalRight.CREATE_PLACEHOLDER, "Create Placeholder");

        add(FunctionalRight.UPLOAD_ATTACHMENT, "Upload Attachment");
        add(FunctionalRight.DOWNLOAD_ATTACHMENT, "Download Attachment");
        add(FunctionalRight.OPEN_ATTACHMENT, "Open Attachment");

        add(FunctionalRight.SEE_PROBLEMS, "See Problems");

        add(FunctionalRight.SEARCH_TOOLBAR, "Search Toolbar");
        add(FunctionalRight.SEARCH_EXAM, "Search Exam");

        add(FunctionalRight.REPORT_USAGE, "Report Usage");

        add(FunctionalRight.COPY, "Copy");
        add(FunctionalRight.MOVE, "Move");
        add(FunctionalRight.DELETE, "Delete");
        add(FunctionalRight.RENAME, "Rename");
        add(FunctionalRight.INSERT_PLACEHOLDER, "Insert Placeholder");
        add(FunctionalRight.UPDATE_TEST_CASE_STATE,
                "Update Test Case State");
        add(FunctionalRight.CREATE_TEST_CASE_VARIANTS,
                "Create Test Case Variants");
        add(FunctionalRight.IMPORT_DURATION, "Import Duration");
        add(FunctionalRight.CONVERT_CLASS, "Convert Class");
        add(FunctionalRight.CONVERT_OPERATION_IMPLEMENTATION,
                "Convert Operation Implementation");
        add(FunctionalRight.CONVERT_TEST_FLOW_TYPE,
                "Convert Test Flow Type");
        // Labels are free text and need not mirror the constant name; this one spells out both
        // class kinds instead of splitting CONVERT_PARAMETER_CLASS_TO_GROUP word by word.
        add(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP, "Convert ParameterClass to ParameterGroup");
        add(FunctionalRight.EDIT_RELATIONS, "Edit Relations");
        add(FunctionalRight.IMPORT_MODEL, "Import Model");
        add(FunctionalRight.EXPORT_MODEL, "Export Model");
        add(FunctionalRight.EDIT_PYTHON_BODY, "Edit Python Body");

        add(FunctionalRight.EDIT_SEQUENCE_DIAGRAM, "Edit Sequence Diagram");
        add(FunctionalRight.EDIT_ACTIVITY_DIAGRAM, "Edit Activity Diagram");
        add(FunctionalRight.EDIT_RELATION_DIAGRAM, "Edit Relation Diagram");

        add(FunctionalRight.CREATE_INTERFACE, "Create Interface");
        add(FunctionalRight.CREATE_IMPLEMENTATION_CLASS,
                "Create Implementation Class");
        add(FunctionalRight.CREATE_OPERATION, "Create Operation");
        add(FunctionalRight.CREATE_OPERATION_DECLARATION,
                "Create Operation Declaration");
        add(FunctionalRight.CREATE_ARGUMENT, "Create Argument");
        add(FunctionalRight.CREATE_ATTRIBUTE, "Create Attribute");

        add(FunctionalRight.CREATE_TEST_CASE, "Create Test Case");
        add(FunctionalRight.CREATE_ADMIN_CASE, "Create Admin Case");

        add(FunctionalRight.CREATE_TEST_SEQUENCE, "Create Test Sequence");
        add(FunctionalRight.CREATE_TEST_ACTIVITY, "Create Test Activity");
        add(FunctionalRight.CREATE_RELATIONDIAGRAM, "Create Relationdiagram");
        add(FunctionalRight.CREATE_ENUM, "Create Enum");
        add(FunctionalRight.CREATE_ENUM_LITERAL, "Create Enum Literal");

        add(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS,
                "Multi Edit Assign Parameter Sets");
        add(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES,
                "Multi Edit Edit Tag Values");
        add(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES,
                "Multi Edit Assign Stereotypes");

        add(FunctionalRight.OPEN_TYPE_HIERARCHY, "Open Type Hierarchy");
        add(FunctionalRight.UPDATE_TEST_SUITE,"Update Test Suite");
        add(FunctionalRight.EDIT_GENERATED_PYTHON_CODE,"Edit Generated Python Code");
        add(FunctionalRight.CREATE_COMPOSITION, "Create Composition");
        add(FunctionalRight.EDIT_COMPOSITION, "Edit Composition");
        add(FunctionalRight.CREATE_SYSTEM_CONFIGURATION, "Create System Configuration");
        add(FunctionalRight.EDIT_SYSTEM_CONFIGURATION, "Edit System Configuration");
        add(FunctionalRight.CREATE_VARIABLE_MAPPING, "Create Variable Mapping");
        add(FunctionalRight.CREATE_MAPPING_CLASS, "Create Mapping Class");
        add(FunctionalRight.CREATE_MAPPING_VARIABLE, "Create Mapping Variable");
        add(FunctionalRight.CREATE_SHORTNAME, "Create Shortname");
        add(FunctionalRight.EDIT_VARIABLE_MAPPING, "Edit Variable Mapping");
        add(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING, "Import Export Variable Mapping");
        // Here the words are reordered: IMPORT_VARIABLE_MAPPING_CREATE is shown as "Create During
        // Variable Mapping Import".
        add(FunctionalRight.IMPORT_VARIABLE_MAPPING_CREATE, "Create During Variable Mapping Import");
        add(FunctionalRight.REPORT_REFERRED_BY_MAPPING_VARIABLE, "Report Referred By Mapping Variable");
        add(FunctionalRight.CREATE_EVENT_MAPPING, "Create Event Mapping");
        add(FunctionalRight.CREATE_EVENT, "Create Event");
        add(FunctionalRight.CREATE_EVENT_STATUS_VARIABLE, "Create Event Status Variable");
        add(FunctionalRight.EDIT_EVENT_MAPPING, "Edit Event Mapping");
        add(FunctionalRight.CREATE_PARAMETER_SET, "Create Parameter Set");
        add(FunctionalRight.CREATE_PARAMETER_CLASS, "Create Parameter Class");
        add(FunctionalRight.CREATE_PARAMETER, "Create Parameter");
        add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR, "Edit Parameter Set In Parameter Set Editor");
        add(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR, "Edit Parameter Set In Parameter Manager Editor");
        add(FunctionalRight.CREATE_TEST_CAMPAIGN, "Create Test Campaign");
        add(FunctionalRight.CREATE_TEST_SUITE, "Create Test Suite");
        add(FunctionalRight.CREATE_TEST_GROUP, "Create Test Group");
        add(FunctionalRight.EDIT_TEST_CAMPAIGN, "Edit Test Campaign");
        add(FunctionalRight.EDIT_TEST_GROUP, "Edit Test Group");
        add(FunctionalRight.EXPORT_EXECUTION_STRUCTURE, "Export Execution Structure");
        add(FunctionalRight.SYNCHRONIZE_CODE, "Synchronize Code");
        add(FunctionalRight.DEBUG_TEST_RUN, "Debug Test Run");
        add(FunctionalRight.CREATE_GROOVY_SCRIPT, "Create Groovy Script");
        add(FunctionalRight.EDIT_GROOVY_SCRIPT, "Edit Groovy Script");
        add(FunctionalRight.EXECUTE_GROOVY_SCRIPT, "Execute Groovy Script");
        add(FunctionalRight.SET_SHORTNAME_TAGS, "Set Shortname Tags");
        add(FunctionalRight.VERIFY_SHORTNAME_TAGS, "Verify Shortname Tags");
        add(FunctionalRight.EDIT_SHORTNAME_REFERENCES, "Edit Shortname References");
        add(FunctionalRight.SET_ROUTED_MESSAGES, "Set Routed Messages");
        add(FunctionalRight.BUS_IMPORT, "Bus Import");
        add(FunctionalRight.CREATE_CLASSIFICATION_DIMENSION, "Create Classification Dimension");
        add(FunctionalRight.CREATE_CLASSIFICATION_VALUE, "Create Classification Value");
        add(FunctionalRight.CREATE_SELECTION_STATEMENT, "Create Selection Statement");
        add(FunctionalRight.CREATE_CLASSIFICATION_CONSTRAINT, "Create Classification Constraint");
        add(FunctionalRight.SEARCH_TAGGER, "Search Tagger");
        add(FunctionalRight.DOORS_COMPARE, "Doors Compare");
        add(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM, "Doors Synchronize To Exam");
        add(FunctionalRight.DOORS_SYNCHRONIZE_TO_DOORS, "Doors Synchronize To Doors");
        // The TSS rights are shown under the spelled-out synchronizer name rather than the
        // abbreviation; this label is written as a single word, while the next one has a space
        // before "Synchronize".
        add(FunctionalRight.TSS_COMPARE, "TestSpecSynchronizerCompare");
        add(FunctionalRight.TSS_SYNCHRONIZE, "TestSpecSynchronizer Synchronize");

        // Rights for reading users from LDAP and for creating, deleting and editing users, user
        // groups, data rights and roles, including the self-assign variants of each role.
        add(FunctionalRight.READ_USER_FROM_LDAP, "Read User From Ldap");
        add(FunctionalRight.CREATE_USER, "Create User");
        add(FunctionalRight.CREATE_USER_GROUP, "Create UserGroup");
        add(FunctionalRight.DELETE_USER, "Delete User");
        add(FunctionalRight.DELETE_USER_GROUP, "Delete UserGroup");
        add(FunctionalRight.EDIT_USER_GROUP, "Edit UserGroup");
        add(FunctionalRight.EDIT_DATA_RIGHTS, "Edit Data Rights");
        add(FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP, "Edit Data Rights For Group");
        add(FunctionalRight.EDIT_ROLE_EMERGENCY, "Edit Role Emergency");
        add(FunctionalRight.EDIT_ROLE_ADMIN, "Edit Role Admin");
        add(FunctionalRight.SELF_ASSIGN_ROLE_ADMIN, "Self Assign Role Admin");
        add(FunctionalRight.EDIT_ROLE_OPERATE, "Edit Role Operate");
        add(FunctionalRight.SELF_ASSIGN_ROLE_OPERATE, "Self Assign Role Operate");
        add(FunctionalRight.EDIT_ROLE_SUPPORT, "Edit Role Support");
        add(FunctionalRight.SELF_ASSIGN_ROLE_SUPPORT, "Self Assign Role Support");
        add(FunctionalRight.EDIT_ROLE_MODEL, "Edit Role Model");
        add(FunctionalRight.SELF_ASSIGN_ROLE_MODEL, "Self Assign Role Model");


        add(FunctionalRight.EDIT_ROLES, "Edit Roles");
        add(FunctionalRight.BECOME_EMERGENCY_USER, "Become Emergency User");

        // Rights for domain libraries and models, user circles, baselines, branches and model or
        // release configurations follow in related groups.
        add(FunctionalRight.CREATE_DOMAIN_LIB, "Create Domain Lib");
        add(FunctionalRight.CREATE_DOMAIN_MODEL, "Create Domain Model");

        add(FunctionalRight.CREATE_USER_CIRCLE, "Create UserCircle");
        add(FunctionalRight.EDIT_USER_CIRCLE, "Edit UserCircle");
        add(FunctionalRight.DELETE_USER_CIRCLE, "Delete UserCircle");

        add(FunctionalRight.CREATE_DOMAIN_BASELINE, "Create DomainBaseline");
        add(FunctionalRight.CREATE_BRANCH, "Create Branch");

        add(FunctionalRight.CREATE_MODEL_CONFIGURATION, "Create ModelConfiguration");
        add(FunctionalRight.OPEN_MODEL_CONFIGURATION, "Open ModelConfiguration");

        add(FunctionalRight.EDIT_MODEL_CONFIGURATION, "Edit ModelConfiguration");
        add(FunctionalRight.DELETE_MODEL_CONFIGURATION, "Delete ModelConfiguration");
        add(FunctionalRight.DELETE_BRANCH, "Delete Branch");
        add(FunctionalRight.DELETE_DOMAIN_BASELINE, "Delete DomainBaseline");

        add(FunctionalRight.SELECT_MODEL_CONFIGURATION, "Select ModelConfiguration");

        add(FunctionalRight.PUBLISH, "Publish");
        add(FunctionalRight.RESTORE, "Restore");

        add(FunctionalRight.CREATE_BACKUP_BASELINE, "Create BackupBaseline");
        add(FunctionalRight.CREATE_RELEASE_CONFIGURATION, "Create ReleaseConfiguration");

        // The labels put the verb first, so SET_RELEASE_CONFIGURATION_LOCKED reads "Lock
        // ReleaseConfiguration" and the _UNLOCKED right reads "Unlock ReleaseConfiguration".
        add(FunctionalRight.SET_RELEASE_CONFIGURATION_LOCKED, "Lock ReleaseConfiguration");
        add(FunctionalRight.SET_RELEASE_CONFIGURATION_UNLOCKED, "Unlock ReleaseConfiguration");

        add(FunctionalRight.SAVE_AS_MODEL_CONFIGURATION, "Save As ModelConfiguration");

        add(FunctionalRight.DELETE_RELEASE_CONFIGURATION, "Delete ReleaseConfiguration");
        add(FunctionalRight.DELETE_BACKUP_BASELINE, "Delete BackupBaseline");
        add(FunctionalRight.SAVE_AS_DOMAIN_BASELINE, "Save as DomainBaseline");
        add(FunctionalRight.LOCK_BASELINE, "Lock Baseline");


    }

    /**
     * The missing rights that caused this exception.
     */
    private final java.util.Collection<FunctionalRight> missingRights;

    /**
     * Creates a new OperationAuthorizationException which indicates that the
     * caller lacks the given rights.
     * 
     * 
     * @param missingRights
     *            The rights that are missing.
     */
    public OperationAuthorizationException(
            final java.util.Collection<FunctionalRight> missingRights) {
        // Every instance carries the same OPERATIONAUTHORIZATION id whatever rights are missing;
        // the second superclass argument is passed as null.
        super(ExceptionIds.OPERATIONAUTHORIZATION, null);
        // wrapEnum is inherited from the superclass and receives the FunctionalRight enumerator
        // class together with the values, so the stored collection is built for that enum type
        // rather than kept as the caller's collection reference.
        this.missingRights = wrapEnum(missingRights, FunctionalRight
                .getEnumeratorClass());
    }

    /**
     * Convenience form for a single missing right; it uses the same id and still stores the result
     * in the collection-typed field, so getRawParameter returns a collection in both cases.
     */
    public OperationAuthorizationException(final FunctionalRight missingRights) {
        // Same superclass call as the collection constructor, so callers cannot tell the two forms
        // apart by id.
        super(ExceptionIds.OPERATIONAUTHORIZATION, null);
        // Uses the wrapEnum overload that takes one FunctionalRight instead of a collection,
        // passing the same enumerator class.
        this.missingRights = wrapEnum(missingRights, FunctionalRight
                .getEnumeratorClass());
    }

    /**
     * Reports exactly one parameter, the missing rights; this count must match the cases handled
     * in getRawParameter.
     */
    @Override
    public int getParameterCount() {
        // Adding a further parameter needs both this count raised and a new case added below, or
        // callers iterating up to the count hit the default branch.
        return 1;
    }

    @Override
    public java.util.Collection<?> getRawParameter(int aParameterIndex) {
        // Index 0 returns the stored missing rights; any other index, for example 1 or -1, falls
        // to the default branch.
        switch (aParameterIndex) {
        case 0:
            return missingRights;
        default:
            // createException is inherited and builds the exception for the bad index; it is
            // thrown here, so this method never returns null for an unknown index.
            throw createException(aParameterIndex);
        }
    }

}
