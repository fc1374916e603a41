/*
 * Saves a system configuration's interface-to-implementation assignments sent by the client.
 * convert reads the stored configuration through the change model API and builds a new
 * configuration SO that holds exactly the submitted assignments. Along the way it collects into a
 * map only the assignments that are new or whose implementation differs from the stored one. Only
 * the references in that map are checked for visibility, so unchanged assignments pass even when
 * the user cannot see them.
 */
package de.vw.exam.server.bcf.modelling.modul.sc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.so.sc.SCAssignmentSO;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.so.sc.ScMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.sysconfig.SCAssignmentTO;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Save System Configuration.
 */
public class SaveSystemConfigSO extends SaveSOBase<FakeSystemConfigCTO, SCSystemConfigSO>
{
	/**
	 * Constructor.
	 *
	 * @param sessionId        The session-Id.
	 * @param hasChangeModelAPI The change-model-api.
	 */
	public SaveSystemConfigSO(String sessionId,
            HasChangeModelAPI hasChangeModelAPI)
	{
		// The saved element kind is fixed to the system configuration and its singleton.
		super(sessionId, ElementKind.SYSTEM_CONFIGURATION, 
				ElementKind.SYSTEM_CONFIGURATION.getSingleton(), hasChangeModelAPI);
	}
	
	/**
	 * Convert the given TOs to the system configuration SO. Only the changed
	 * assignments are checked for visibility.
	 *
	 * @param ctos The TOs to convert.
	 * @return The resulting system configuration SO.
	 */
	@Override
	protected List<SCSystemConfigSO> convert(List<FakeSystemConfigCTO> ctos)
	{

		// Only the first CTO is read; the facade's save passes a single-element list.
		List<SCAssignmentTO> assignments = ctos.get(0).getSCAssignmentTOs();
		Long poId = IdUtilTO.asPO((ObjectTO) ctos.get(0));
	      IModelAPI modelAPI = hasChangeModelAPI.modelAPI();
        
		// The stored configuration is the baseline against which the submitted assignments are
		// compared.
		IElement sysConfig = modelAPI.getElementById(poId, ElementKind.SYSTEM_CONFIGURATION, true);
		XmSystemConfigurationPO sysConfigPO = (XmSystemConfigurationPO)sysConfig.getDetail();
		IFullNameFetcher fullNameFetcher = new FullNameModelAPIFetcher(modelAPI, sysConfigPO);
		SCSystemConfigSO oldSystemConfigSO = SOGetterSetter.getSystemConfigSO(fullNameFetcher, sysConfigPO);

		// convertAssignments fills this with interface ID to implementation ID and then reduces it
		// to the changed entries.
		Map<String, String> changedAssignmentMap = new HashMap<String, String>();
		SCSystemConfigSO systemConfigSO = convertAssignments(assignments, oldSystemConfigSO, changedAssignmentMap);

	      
	    checkInvisibleRefs(changedAssignmentMap);

		// Wrapped as a one-element list to match the list-based signature of the base class.
		return Collections.singletonList(systemConfigSO);
	}
	
	/**
	 * The new SO comes only from the submitted TOs, so a stored assignment that is not resubmitted
	 * is missing from it and is not checked. Example: stored {A->X, B->Y} and submitted {A->X,
	 * B->Z, C->W} leave the map as {B->Z, C->W}.
	 */
	private static SCSystemConfigSO convertAssignments(Collection<SCAssignmentTO> assignments, SCSystemConfigSO oldSystemConfigSO, Map<String, String> changedAssignmentMap)
	{
	    
		SCSystemConfigSO systemConfigSO = ScMeta.FACTORY.createSCSystemConfigSO();
		for (SCAssignmentTO assignmentTO : assignments) {
			SCAssignmentSO assignmentSO = ScMeta.FACTORY.createSCAssignmentSO();
			assignmentSO.setImplementation(assignmentTO.getImplementationID());
			assignmentSO.setInterface(assignmentTO.getInterfaceID());
			systemConfigSO.getAssignments().add(assignmentSO);
			
			// For duplicate interface IDs the SO keeps every assignment, while the map keeps only
			// the last implementation.
			changedAssignmentMap.put(assignmentTO.getInterfaceID(), assignmentTO.getImplementationID());
		}
		
		for(SCAssignmentSO assignmentSO : oldSystemConfigSO.getAssignments()){
		    String ifId = assignmentSO.getInterface();
		    String newImplId = changedAssignmentMap.get(ifId);
		    // A stored interface whose submitted implementation is empty is dropped from the
		    // check. An interface absent from the stored configuration stays in the map even with
		    // an empty implementation, so its interface ID is still checked.
		    if(StringUtil.isEmpty(newImplId)){
		        changedAssignmentMap.remove(ifId);
		        continue;
		    }
		    // The same implementation as stored means the assignment is unchanged and needs no
		    // check.
		    if(newImplId.equals(assignmentSO.getImplementation())){
		        changedAssignmentMap.remove(ifId);
		    }
		}
		
		return systemConfigSO;
	}

	/**
	 * Overridden method - we don't need to check here!
	 */
	@Override
	protected void checkInvisibleRefs(SCSystemConfigSO so, Long poId)
	{}

	/**
	 * The interface IDs (the map keys) and the non-empty implementation IDs are checked.
	 */
	private static void checkInvisibleRefs(Map<String, String> changedAssignmentMap)
	{
        // Every remaining interface ID must be visible, and this check runs before the
        // implementation IDs are looked at.
        List<Long> poIds = IdUtil.xmlAsPOList0(changedAssignmentMap.keySet());
        AuthModelHolder.getAuthModel().checkVisible(poIds);
        // A set, so an implementation referenced by several interfaces is passed to the check
        // once, and empty implementation IDs are left out.
        HashSet<String> implIds = new HashSet<String>();
        for (String implId : changedAssignmentMap.values()) {
            if (!StringUtil.isEmpty(implId)) {
                implIds.add(implId);
            }
        }
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(implIds));
	}
}
