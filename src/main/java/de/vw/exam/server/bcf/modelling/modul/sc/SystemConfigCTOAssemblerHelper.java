/*
 * Holds the assembler's working state and hands it to SysConfigInheritance through
 * SysConfigProvider. Two maps, keyed by XML ID, hold the interface TOs and interface groups of the
 * configuration being assembled, and they are cleared between configurations. Two more hold each
 * configuration's parent configurations and its own interface-to-implementation assignments, and
 * these only grow. The registration methods must run before the inheritance calculation reads the
 * provider methods.
 */
package de.vw.exam.server.bcf.modelling.modul.sc;

import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.sc.SCAssignmentSO;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.shared.common.algorithms.SysConfigProvider;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sysconfig.SCInterfaceGroupTO;
import de.vw.exam.shared.ws1.sysconfig.SCInterfaceTO;
import de.vw.exam.shared.ws1.sysconfig.SysConfigMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemConfigCTOAssemblerHelper
    implements SysConfigProvider
{
	/**
	 * Interface ID to TO, filled by addInterfaceTO; a later TO with the same ID replaces the
	 * earlier one here.
	 */
	private final Map<String, SCInterfaceTO> interfaceTOMap = new HashMap<String, SCInterfaceTO>();
	private final Map<String, SCInterfaceGroupTO> groupTOMap = new HashMap<String, SCInterfaceGroupTO>();

	/**
	 * Child configuration ID to its direct parent IDs, in the order the relations were added.
	 */
	private final Map<String, List<String>> parentSysConfigs = new HashMap<String, List<String>>();
	
	/**
	 * Configuration ID to interface ID to implementation ID, covering only each configuration's
	 * own assignments.
	 */
	private final Map<String, Map<String, String>> assignments = new HashMap<String, Map<String,String>>();

	
	/**
	 * Only the per-configuration TO maps are cleared; inheritance and assignment data remain.
	 */
	public void clearInterfaces(){
		interfaceTOMap.clear();
		groupTOMap.clear();
	}
	
	public SCInterfaceGroupTO getOrCreateInterfaceGroupTO(String groupName)
	{
		SCInterfaceGroupTO interfaceGroupTO = groupTOMap.get(groupName);
		if (interfaceGroupTO == null) {
			interfaceGroupTO = SysConfigMeta.FACTORY.createSCInterfaceGroupTO();
			interfaceGroupTO.setName(groupName);
			groupTOMap.put(groupName, interfaceGroupTO);
		}
		return interfaceGroupTO;
	}

	public void addInterfaceTO(SCInterfaceTO scInterfaceTO)
	{
		interfaceTOMap.put(scInterfaceTO.getId(), scInterfaceTO);
	}
	
	public SCInterfaceTO getInterfaceTO(String id) {
	    return interfaceTOMap.get(id);
	}
	
	public Collection<SCInterfaceGroupTO> getInterfaceGroupTOs() {
	    // Returns the map's live values view, so callers must copy it before the next
	    // clearInterfaces.
	    return groupTOMap.values();
	}

    public List<String> getParentSysConfigs(String sysConfig)
    {
        List<String> parents = parentSysConfigs.get(sysConfig);
        if(parents == null){
            // An unknown configuration has no parents; the returned empty list is immutable.
            parents = Collections.emptyList();
        }
        return parents;
    }

    /**
     * @param sysConfig The string representation of the sys config Id
     * @return Map containing: Interface IDs -> Implementation Class Ids
     */
    public Map<String,String> getAssignments(String sysConfig)
    {
        Map<String, String> assign = assignments.get(sysConfig);
        if(assign == null){
            // An unknown configuration has no own assignments; the returned empty map is
            // immutable.
            assign = Collections.emptyMap();
        }
        return assign;
    }

    @SuppressWarnings("boxing")
    public void addSysConfigInheritance(List<XmElementRelationPO> inheritance)
    {
        for(final XmElementRelationPO rel : inheritance){
            final IdRelation id = rel.getId();
            final long from = id.getFromElementId();
            final long to = id.getToElementId();
            
            final String fromId = IdUtil.asXML(from);
            // Each relation appends its target to the parent list of its source, starting with
            // capacity 2. A repeated relation adds the same parent again.
            final List<String> parents = CollectionUtil.getList(parentSysConfigs, fromId, 2);
            parents.add(IdUtil.asXML(to));
        }
    }
    
    @SuppressWarnings("boxing")
    public void addSysConfigAssignments(Long scId, SCSystemConfigSO sysConfigSO, Set<Long> implementationIds){
        final String sysConfigId = IdUtil.asXML(scId);
        final List<SCAssignmentSO> soAssignments = sysConfigSO.getAssignments();
        final Map<String, String> assign = CollectionUtil.getMap(assignments, sysConfigId, soAssignments.size());
        for(final SCAssignmentSO assignmentSO : soAssignments){
            final String interfaceId = assignmentSO.getInterface();
            final String implementationId = assignmentSO.getImplementation();
            // A later assignment for the same interface overwrites the earlier one.
            assign.put(interfaceId, implementationId);
            // Both IDs go into the caller's set; the assembler drops the ones already loaded and
            // fetches the rest as implementation classes.
            implementationIds.add(IdUtil.asPO(interfaceId));
            implementationIds.add(IdUtil.asPO(implementationId));
        }
    }
	
}
