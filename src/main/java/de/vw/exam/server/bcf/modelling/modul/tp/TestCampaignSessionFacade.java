/*
 * Exposes test campaign operations to web-service callers in the AxisWS role: loading campaigns,
 * fetching test suites, saving campaigns and listing system configurations. Each method first
 * checks a functional right, then hands the session id and the model API to an assembler or save
 * object that builds or persists transfer objects. Loaded campaigns go through a read-only step
 * keyed on the edit right. Only saving adds the generator notification interceptor, and
 * getSystemConfigs selects a model configuration before it queries elements.
 */
package de.vw.exam.server.bcf.modelling.modul.tp;

import de.vw.exam.server.api.view.TestCampaignLocal;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.SystemConfigurationBrowserTO;
import de.vw.exam.shared.ws1.testcampaign.TPContextTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * Provides functionality to operate on TestCampaign for the WebServices;
 */
@Stateless
@Local(TestCampaignLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors(
    {
        CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class
    }
)
public class TestCampaignSessionFacade extends BaseChangeModelBCF implements TestCampaignLocal
{

    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;

    // Checks.requireNonNull fails at once if the EJB was not injected, rather than letting a null
    // reach the assemblers.
    private IVersionConfigAPI getVersionConfigAPI()
    {
        return Checks.requireNonNull(versionConfigAPI);
    }

    /**
     * Load the specified test campaigns.
     * 
     * {@inheritDoc}
     */
    @Override
    public List<TPContextTO> load(String sessionId, List<String> campaigns)
    {
        // Opening asks only for OPEN_TEST_CAMPAIGN, while the other operations below ask for
        // EDIT_TEST_CAMPAIGN.
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_TEST_CAMPAIGN);
        TestCampaignRefContextTOAssembler assembler =
            new TestCampaignRefContextTOAssembler(sessionId, getHasModelAPI(), getVersionConfigAPI());
        // Ids are converted in list form here, so order and duplicates from the caller are passed
        // on, unlike the set form in getTestSuite.
        List<TPContextTO> result = assembler.assemble(IdUtil.xmlAsPOList0(campaigns));
        // The raw Collection cast lets the List of TPContextTO pass where setReadOnly expects a
        // differently typed collection, bypassing generic checks.
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_TEST_CAMPAIGN, (Collection)result);
        return result;
    }

    @Override
    public RefContextTO getTestSuite(String sessionId, List<String> testSuiteIds)
    {
        // should more specific rights be checked here (rights for suite only)?
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_TEST_CAMPAIGN);
        TestCampaignRefContextTOAssembler assembler =
            new TestCampaignRefContextTOAssembler(sessionId, getHasModelAPI(), getVersionConfigAPI());
        // The set conversion collapses repeated suite ids before assembly.
        return assembler.assembleForGetTestSuite(IdUtil.xmlAsPOSet0(testSuiteIds));
    }

    // NotifyGeneratorInterceptor is added on this method only, so of these operations only saving
    // runs it.
    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<LockedObjectTO> save(final String sessionId, final List<TPTestCampaignCTO> campaigns)
    {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_TEST_CAMPAIGN);
        SaveTestCampaignSO assembler = new SaveTestCampaignSO(sessionId, getHasModelAPI());
        return assembler.saveSOs(campaigns);
    }

    @Override
    public List<SystemConfigurationBrowserTO> getSystemConfigs(final String sessionId, final String configId)
    {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_TEST_CAMPAIGN);
        Long configPoId = IdUtil.asPO(configId);
        // The configuration is set on the caller context before the query below, so
        // findElementsByKind runs against the configuration named by configId.
        CallerContextExtended.setCurrentModelConfigurationByID(configPoId, getVersionConfigAPI(), this.modelAPI);

        List<IElement> allSysConfigs = modelAPI.findElementsByKind(ElementKind.SYSTEM_CONFIGURATION, false);

        BrowserElementTOAssembler ass = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        List<BrowserElementTO> browserElementTOs = ass.assembleFromElements(allSysConfigs);

        // The capacity is the upper bound, since filtering can only drop elements.
        List<SystemConfigurationBrowserTO> rval = new ArrayList<>(browserElementTOs.size());
        for (BrowserElementTO browserElementTO : browserElementTOs)
        {
            // The assembler returns general browser elements; only visible system-configuration
            // ones are kept. For example, five assembled elements of which two are hidden give a
            // result of three.
            if (browserElementTO instanceof SystemConfigurationBrowserTO && browserElementTO.isVisible())
            {
                rval.add((SystemConfigurationBrowserTO)browserElementTO);
            }
        }

        return rval;
    }

}
