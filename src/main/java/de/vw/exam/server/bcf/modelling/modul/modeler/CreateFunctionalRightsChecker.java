/*
 * Works out which functional rights a batch of create requests needs and checks them all at once
 * through FunctionalRightsChecker. For each create TO, getFunctionalRights calls ten category
 * helpers in turn; each adds the right or rights that match the TO's runtime class through an
 * instanceof chain. The rights are gathered in an EnumSet, so a batch of ten packages still asks
 * for CREATE_PACKAGE once. A TO that matches no branch adds nothing. Model domains are handled by
 * a separate entry point that picks the right from the domain type.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.LIBRARY;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.TEST_LOGIC;
import static de.vw.exam.shared.ws1.types.FunctionalRight.*;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.shared.ws1.create.CreateAdminCaseTO;
import de.vw.exam.shared.ws1.create.CreateArgumentTO;
import de.vw.exam.shared.ws1.create.CreateAttachmentTO;
import de.vw.exam.shared.ws1.create.CreateAttributeTO;
import de.vw.exam.shared.ws1.create.CreateClassificationConstraintTO;
import de.vw.exam.shared.ws1.create.CreateClassificationDimensionTO;
import de.vw.exam.shared.ws1.create.CreateClassificationValueTO;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateEnumTO;
import de.vw.exam.shared.ws1.create.CreateEventMappingTO;
import de.vw.exam.shared.ws1.create.CreateEventStatusVariableTO;
import de.vw.exam.shared.ws1.create.CreateEventTO;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;
import de.vw.exam.shared.ws1.create.CreateLegacyAdminCaseTO;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateLiteralTO;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;
import de.vw.exam.shared.ws1.create.CreateMappingVariableTO;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.create.CreateParameterClassTO;
import de.vw.exam.shared.ws1.create.CreateParameterSetTO;
import de.vw.exam.shared.ws1.create.CreateParameterTO;
import de.vw.exam.shared.ws1.create.CreatePlaceholderTO;
import de.vw.exam.shared.ws1.create.CreateRelationDiagramTO;
import de.vw.exam.shared.ws1.create.CreateScriptTO;
import de.vw.exam.shared.ws1.create.CreateSelectionStatementTO;
import de.vw.exam.shared.ws1.create.CreateShortnameTO;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.create.CreateSystemConfigurationTO;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;
import de.vw.exam.shared.ws1.create.CreateTestActivityTO;
import de.vw.exam.shared.ws1.create.CreateTestCampaignTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateTestGroupTO;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;
import de.vw.exam.shared.ws1.create.CreateTestSpecToolTO;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;
import de.vw.exam.shared.ws1.create.CreateVariableMappingTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Checks for functional rights of create element TOs.
 */
public final class CreateFunctionalRightsChecker
{
    /**
     * The class only has static methods, so the constructor is hidden.
     */
    private CreateFunctionalRightsChecker() {}

    /**
     * Rights for the whole list are checked in a single call; an empty list leads to a check with
     * an empty set.
     */
    public static void checkFunctionalRightsForCreate(List<CreateElementTO> newElements)
    {
        Set<FunctionalRight> rights = getFunctionalRights(newElements);
        FunctionalRightsChecker.checkRights(rights);
    }

    public static void checkFunctionalRightsForCreateMD(List<CreateModelDomainTO> newModelDomains)
    {
        // An empty EnumSet is built from the enum's class; it collects the rights as the domains
        // are scanned.
        EnumSet<FunctionalRight> rightsToCheck = FunctionalRight.getEnumeratorClass().noneOf();

        for (CreateModelDomainTO newModelDomain: newModelDomains) {
            // A TEST_LOGIC domain needs CREATE_DOMAIN_MODEL and a LIBRARY domain needs
            // CREATE_DOMAIN_LIB; any other type adds no right, so a list with one of each asks for
            // both rights.
            if (newModelDomain.getType().equals(TEST_LOGIC)) {
                rightsToCheck.add(CREATE_DOMAIN_MODEL);
            } else if (newModelDomain.getType().equals(LIBRARY)) {
                rightsToCheck.add(CREATE_DOMAIN_LIB);
            }
        }

        FunctionalRightsChecker.checkRights(rightsToCheck);
    }

    /**
     * Every helper is called for every TO, and each helper tests only its own TO classes. Within
     * one helper the else-if chain stops at the first match, so when a listed class extends a
     * class tested earlier in the same chain, only the earlier right is added.
     */
    private static Set<FunctionalRight> getFunctionalRights(List<CreateElementTO> newElements)
    {
        EnumSet<FunctionalRight> rights = FunctionalRight.getEnumeratorClass().noneOf();

        for (CreateElementTO newElement : newElements) {
            general(newElement, rights);
            modeller(newElement, rights);
            composer(newElement, rights);
            sysConfig(newElement, rights);
            variableMapping(newElement, rights);
            eventMapping(newElement, rights);
            parameterManager(newElement, rights);
            execution(newElement, rights);
            scripting(newElement, rights);
			tagging(newElement, rights);
        }
        return rights;
    }

	/**
	 * Covers the general element kinds: package, stereotype, tag definition, attachment and
	 * placeholder, each mapped to its own create right.
	 */
	private static void general(CreateElementTO newElement, Set<FunctionalRight> rights)
	{
		if(newElement instanceof CreatePackageTO)
		{
			rights.add(CREATE_PACKAGE);
		}else
		if(newElement instanceof CreateStereotypeTO)
		{
			rights.add(CREATE_STEREOTYPE);
		}else
		if(newElement instanceof CreateTagDefinitionTO)
		{
			rights.add(CREATE_TAG_DEFINITION);
		}else
		if(newElement instanceof CreateAttachmentTO)
		{
			rights.add(CREATE_ATTACHMENT);
		}else
		if(newElement instanceof CreatePlaceholderTO)
		{
			rights.add(CREATE_PLACEHOLDER);
		}
	}

	/**
	 * Maps modeller kinds to rights. Creating an operation adds two rights, CREATE_OPERATION and
	 * CREATE_OPERATION_DECLARATION. Legacy and current test cases share CREATE_TEST_CASE, and
	 * legacy and current admin cases share CREATE_ADMIN_CASE.
	 */
	private static void modeller(CreateElementTO newElement, Set<FunctionalRight> rights)
	{
	    if (newElement instanceof CreateInterfaceTO) {
	        rights.add(CREATE_INTERFACE);
        }else
        if (newElement instanceof CreateImplementationClassTO) {
            rights.add(CREATE_IMPLEMENTATION_CLASS);
        }else
        if (newElement instanceof CreateOperationTO) {
            rights.add(CREATE_OPERATION);
            rights.add(CREATE_OPERATION_DECLARATION);
        }else
        if (newElement instanceof CreateArgumentTO) {
            rights.add(CREATE_ARGUMENT);
        }else
        if (newElement instanceof CreateAttributeTO) {
            rights.add(CREATE_ATTRIBUTE);
        }else
        if (newElement instanceof CreateLegacyTestCaseTO) {
            rights.add(CREATE_TEST_CASE);
        }else
        if (newElement instanceof CreateTestCaseTO) {
            rights.add(CREATE_TEST_CASE);
        }else
        if (newElement instanceof CreateLegacyAdminCaseTO) {
            rights.add(CREATE_ADMIN_CASE);
        }else
        if (newElement instanceof CreateAdminCaseTO) {
            rights.add(CREATE_ADMIN_CASE);
        }else
        if (newElement instanceof CreateTestSequenceTO) {
            rights.add(CREATE_TEST_SEQUENCE);
        }else
        if (newElement instanceof CreateTestActivityTO) {
            rights.add(CREATE_TEST_ACTIVITY);
        }else
        if (newElement instanceof CreateRelationDiagramTO) {
            rights.add(CREATE_RELATIONDIAGRAM);
        }else
        if (newElement instanceof CreateEnumTO) {
            rights.add(CREATE_ENUM);
        }else
        if (newElement instanceof CreateLiteralTO) {
            rights.add(CREATE_ENUM_LITERAL);
		}else
		if (newElement instanceof CreateTestSpecToolTO) {
			rights.add(CREATE_TEST_SPEC_TOOL);
		}else
		if (newElement instanceof CreateSynchronizationConfigurationTO) {
    		rights.add(CREATE_SYNC_CONFIG);
    	}
	}

    /**
     * Composition creation needs CREATE_COMPOSITION.
     */
    private static void composer(CreateElementTO newElement, Set<FunctionalRight> rights)
    {
        if (newElement instanceof CreateCompositionTO) {
            rights.add(CREATE_COMPOSITION);
        }
    }

    /**
     * System configuration creation needs CREATE_SYSTEM_CONFIGURATION.
     */
    private static void sysConfig(CreateElementTO newElement, Set<FunctionalRight> rights)
    {
        if (newElement instanceof CreateSystemConfigurationTO) {
            rights.add(CREATE_SYSTEM_CONFIGURATION);
        }
    }

    /**
     * Variable mappings, mapping classes, mapping variables and short names each map to their own
     * create right.
     */
    private static void variableMapping(CreateElementTO newElement, Set<FunctionalRight> rights)
    {
        if (newElement instanceof CreateVariableMappingTO) {
            rights.add(CREATE_VARIABLE_MAPPING);
        }else
        if (newElement instanceof CreateMappingClassTO) {
            rights.add(CREATE_MAPPING_CLASS);
        }else
        if (newElement instanceof CreateMappingVariableTO) {
            rights.add(CREATE_MAPPING_VARIABLE);
        }else
        if (newElement instanceof CreateShortnameTO) {
            rights.add(CREATE_SHORTNAME);
		}
	}

	/**
	 * Event mappings, events and event status variables each map to their own create right.
	 */
	private static void eventMapping(CreateElementTO newElement, Set<FunctionalRight> rights) {
		if (newElement instanceof CreateEventMappingTO) {
			rights.add(CREATE_EVENT_MAPPING);
		} else if (newElement instanceof CreateEventTO) {
			rights.add(CREATE_EVENT);
		} else if (newElement instanceof CreateEventStatusVariableTO) {
			rights.add(CREATE_EVENT_STATUS_VARIABLE);
		}
	}

    /**
     * The order of tests is parameter set, then parameter class, then parameter; each maps to its
     * own create right.
     */
    private static void parameterManager(CreateElementTO newElement, Set<FunctionalRight> rights) {
		if (newElement instanceof CreateParameterSetTO) {
			rights.add(CREATE_PARAMETER_SET);
		} else if (newElement instanceof CreateParameterClassTO) {
			rights.add(CREATE_PARAMETER_CLASS);
		} else if (newElement instanceof CreateParameterTO) {
			rights.add(CREATE_PARAMETER);
		}
	}

    /**
     * Test campaigns, suites and groups each map to their own create right.
     */
    private static void execution(CreateElementTO newElement, Set<FunctionalRight> rights) {
		if (newElement instanceof CreateTestCampaignTO) {
			rights.add(CREATE_TEST_CAMPAIGN);
		} else if (newElement instanceof CreateTestSuiteTO) {
			rights.add(CREATE_TEST_SUITE);
		} else if (newElement instanceof CreateTestGroupTO) {
			rights.add(CREATE_TEST_GROUP);
		}
	}

    /**
     * Script creation needs the CREATE_GROOVY_SCRIPT right.
     */
    private static void scripting(CreateElementTO newElement, Set<FunctionalRight> rights) {
        if(newElement instanceof CreateScriptTO) {
        	rights.add(CREATE_GROOVY_SCRIPT);
		}
   	}

	/**
	 * Classification dimensions, values, selection statements and constraints each map to their
	 * own create right.
	 */
	private static void tagging(CreateElementTO newElement, Set<FunctionalRight> rights) {
		if (newElement instanceof CreateClassificationDimensionTO) {
			rights.add(CREATE_CLASSIFICATION_DIMENSION);
		}else
		if (newElement instanceof CreateClassificationValueTO) {
			rights.add(CREATE_CLASSIFICATION_VALUE);
		}else
		if (newElement instanceof CreateSelectionStatementTO) {
			rights.add(CREATE_SELECTION_STATEMENT);
		}else
		if (newElement instanceof CreateClassificationConstraintTO) {
			rights.add(CREATE_CLASSIFICATION_CONSTRAINT);
		}
	}

}
