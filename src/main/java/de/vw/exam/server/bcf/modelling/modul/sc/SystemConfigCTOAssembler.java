/*
 * Builds system configuration CTOs for the client: for each requested configuration, every
 * interface grouped by its group name, with the implementation assigned to it after inheritance
 * from base configurations. The public assemble loads the inheritance relations, all interfaces,
 * the configurations and their referenced classes in bulk into one map, and collects visibilities
 * for them. Then, for each configuration, it rebuilds the interface TOs in the shared helper and
 * lets SysConfigInheritance compute the effective assignments from that helper. Finally it copies
 * the helper's groups into the CTO. The helper's interface and group state is reset for each
 * configuration, while its inheritance and assignment data stay for the whole call.
 */
package de.vw.exam.server.bcf.modelling.modul.sc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.common.algorithms.SysConfigConflicted;
import de.vw.exam.shared.common.algorithms.SysConfigInheritance;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sysconfig.SCImplementationClassTO;
import de.vw.exam.shared.ws1.sysconfig.SCInterfaceGroupTO;
import de.vw.exam.shared.ws1.sysconfig.SCInterfaceTO;
import de.vw.exam.shared.ws1.sysconfig.SCSystemConfigurationCTO;
import de.vw.exam.shared.ws1.sysconfig.SysConfigMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class uses the inheritance of system configurations and their assignments
 * in order to calculate the associations between interfaces and implementation classes
 * for each system configuration.
 *
 */
public class SystemConfigCTOAssembler
	extends LockedObjectTOAssembler
{

	// A fixed name for the undefined group.
	private static final String UNDEFINED_GROUP_NAME = "Undefined";
	
	/**
	 * This state persists across assemble calls on the same instance: inheritance and assignment
	 * data are only appended to and never cleared.
	 */
	private final SystemConfigCTOAssemblerHelper model = new SystemConfigCTOAssemblerHelper();


	public SystemConfigCTOAssembler(String sessionId, HasModelAPI hasModelAPI)
	{
		super(sessionId, hasModelAPI);
	}

	
	public List<SCSystemConfigurationCTO> assemble(List<Long> elementIds){
		
	    Set<Long> sysConfigs = new HashSet<Long>(elementIds);
	    // Collects the base-configuration relations of the requested configurations and stores
	    // them in the helper as child-to-parent lists, which the inheritance calculation walks.
	    List<XmElementRelationPO> inheritance = new InheritanceUtil(modelAPI).collectBases(sysConfigs, RelationKind.SYS_CONFIG_INHERITANCE.getSingleton());
		model.addSysConfigInheritance(inheritance);
		
	    // All interfaces are loaded, not only assigned ones, so each CTO lists every interface
	    // even when nothing is assigned to it.
	    List<IElement> interfacePOs = modelAPI.findElementsByKind(ElementKind.INTERFACE, true);
	    Map<Long, IElement> loadedPoMap = IdUtilElement.asMap0(interfacePOs);
	    
	    Map<Long, IElement> scPOs = modelAPI.getElementsById(sysConfigs, ElementKind.SYSTEM_CONFIGURATION, true);
	    loadedPoMap.putAll(scPOs);
	    
	    // The returned set holds both interface and implementation IDs from the stored
	    // assignments. Removing the already loaded IDs leaves only those still missing, which are
	    // then fetched as implementation classes.
	    Set<Long> classIds = parseSystemConfigAssignments(scPOs.values());
	    classIds.removeAll(loadedPoMap.keySet());
	    
	    loadedPoMap.putAll(modelAPI.getElementsById(classIds, ElementKind.IMPLEMENTATION_CLASS, false));
	    
        AuthModel authModel = AuthModelHolder.getAuthModel();
        // Visibility is collected for every loaded element in one call, before any TO is built.
        authModel.collectVisibilities(loadedPoMap.keySet(), loadedPoMap);

        return assemble(elementIds, interfacePOs, loadedPoMap);
	}



	private Set<Long> parseSystemConfigAssignments(Collection<IElement> sysConfigPOs)
	{
        ParentHierarchy parentHierarchy = AuthModelHolder.getAuthModel().getAuthAccess().getParentHierarchy();
        Set<Long> implementationIds = new HashSet<Long>(1000);
	    for(IElement sysConfig : sysConfigPOs){
	        XmSystemConfigurationPO sysConfigPO = (XmSystemConfigurationPO)sysConfig.getDetail();
	        IFullNameFetcher fullName = new FullNameParentHierarchyFetcher(parentHierarchy, sysConfigPO);
	        SCSystemConfigSO sysConfigSO = SOGetterSetter.getSystemConfigSO(fullName , sysConfigPO);
	        
	        model.addSysConfigAssignments(sysConfig.getPOId(), sysConfigSO, implementationIds);
	    }
	    return implementationIds;
    }


	/**
	 * Retrieves a list of system configuration CTOs for the given system configuration
	 * IDs. The particular system configuration CTO includes all interfaces (which form groups) and
	 * a <b>calculated</b> (i.e. inherited) assignment list. The already loaded elements
	 * are reused for the assembly of the CTO.
	 *
	 * @param sysconfigIds The IDs of the system configuration to retrieve.
	 * @param interfacePOs The interfaces to assemble.
	 * @param loadedPoMap  The already loaded elements by PO ID.
	 * @return - the List of assembled SystemConfigCTO objects.
	 */
	private List<SCSystemConfigurationCTO> assemble(List<Long> sysconfigIds, 
	                                                List<IElement> interfacePOs,
	                                                Map<Long, IElement> loadedPoMap)
	{
        // All requested configurations must be readable before anything is assembled.
        AuthModelHolder.getAuthModel().checkReadable(sysconfigIds);
        
		List<SCSystemConfigurationCTO> ctoList = new ArrayList<SCSystemConfigurationCTO>();
		
		for (Long elementId : sysconfigIds)
		{
			String scId = IdUtil.asXML(elementId);

			// Interface TOs carry the implementation of the current configuration, so they are
			// recreated for each configuration. Clearing drops only the helper's maps, while the
			// previous CTO keeps its own copied group list.
			model.clearInterfaces();
			

			for (final IElement element : interfacePOs) {
			    assembleInterfaceTO(element);
			}
			
			assembleImplementations(scId, loadedPoMap);

			
            IElement sysConfigPO = loadedPoMap.get(elementId);
            // A requested ID whose configuration was not loaded yields no CTO, so the result can
            // be shorter than the input.
            if(sysConfigPO != null){
			    SCSystemConfigurationCTO systemConfigCTO = assembleSysConfigCTO(sysConfigPO);
			    ctoList.add(systemConfigCTO);
			}
		}
		return ctoList;
	}
	
	@SuppressWarnings("deprecation")
    private void assembleImplementations(String scId,
            Map<Long, IElement> loadedPoMap){
        
        // The helper serves as the SysConfigProvider, answering parent lists and own assignments
        // per configuration ID. The result maps each interface ID to its assigned value, the
        // parent's non-conflicted value and a conflict flag.
        Map<String, SysConfigConflicted> assignments = SysConfigInheritance.calculateAssignments(model, scId);
        
        for (Map.Entry<String, SysConfigConflicted> entry : assignments.entrySet()) {
            // find the element in the map by the original interface id
            String interfaceId = entry.getKey();
            SCInterfaceTO interfaceTO = model.getInterfaceTO(interfaceId);
            if(interfaceTO == null){
                // An assigned interface that is not among the loaded interfaces
                // has to be loaded and converted here.
                Long id = IdUtil.asPO(interfaceId);
                Set<ElementKind> ifs = ElementKindUtil.LIBRARY_CLASSES;
                // The ID is searched among all library class kinds; if no element is found, the
                // computed assignment is skipped.
                IElement iface = (IElement) modelAPI.findElementsById(IdUtil.asPOList0(id), ifs, true).get(id);
                if(iface != null){
                    interfaceTO = assembleInterfaceTO(iface);
                }else{
                    continue;
                }
            }
            
            SysConfigConflicted scc = entry.getValue();
            // The conflict flag reflects only whether the parents disagree.
            interfaceTO.setConflicted(scc.isParentConflicted());
            String assignedId = scc.getAssignedValue();
            String parentId = scc.getParentNonConflictedValue();
            // Either TO is null when its ID was not among the elements loaded in the public
            // assemble, which leaves that field empty.
            SCImplementationClassTO assignedTO = assembleImplementation(assignedId, loadedPoMap);
            SCImplementationClassTO parentTO = assembleImplementation(parentId, loadedPoMap);
            interfaceTO.setImplementation(assignedTO);
            interfaceTO.setInheritedImplementation(parentTO);
        }
	}

	private SCInterfaceTO assembleInterfaceTO(IElement element)
	{
	    String groupName = UNDEFINED_GROUP_NAME;
	    // An interface without version detail, or with a null or empty group, goes into the
	    // Undefined group.
	    if(element.hasVersionDetail()){
	        XmInterfacePO xmInterfacePO = (XmInterfacePO)element.getDetail();
            groupName = xmInterfacePO.getGroup();
            if ((groupName == null) || (groupName.isEmpty())) {
                groupName = UNDEFINED_GROUP_NAME;
            }
	    }
		// Within one configuration the group TOs are shared by name, so interfaces with the same
		// group land in the same list.
		SCInterfaceGroupTO groupTO = model.getOrCreateInterfaceGroupTO(groupName);
		SCInterfaceTO interfaceTO = SysConfigMeta.FACTORY.createSCInterfaceTO();
		String interfaceId = IdUtilElement.asXML(element);
		interfaceTO.setId(interfaceId);
		fillElementTO(interfaceTO, element.getElementKind(), element);
        interfaceTO.setPackageFullname(getPackageName(element));
		groupTO.getInterfaces().add(interfaceTO);
		// Registering the TO by its ID lets assembleImplementations find it for the computed
		// assignments.
		model.addInterfaceTO(interfaceTO);
		return interfaceTO;
	}
	
	
	
	private SCImplementationClassTO assembleImplementation(String classId, Map<Long, IElement> loadedPoMap)
	{
        Long id = IdUtil.asPO(classId);
        IElement element = loadedPoMap.get(id);
        // Nothing is loaded here; only elements already in the map can become implementation TOs.
        if(element == null){
            return null;
        }
        return assembleImplementation(element);
	}
	
	private SCImplementationClassTO assembleImplementation(IElement element)
	{
	    SCImplementationClassTO scImplementationClassTO = SysConfigMeta.FACTORY.createSCImplementationClassTO();
	    scImplementationClassTO.setId(IdUtilElement.asXML(element));
	    fillElementTO(scImplementationClassTO, element.getElementKind(), element);
	    scImplementationClassTO.setPackageFullname(getPackageName(element));
	    return scImplementationClassTO;
	}
	
	/**
	 * Visibility is collected for the given map first, so the isVisible checks below can be
	 * answered for every key.
	 */
	public List<SCImplementationClassTO> assembleVisibleImplementations(Map<Long, IElement> implementations){

	    AuthModel authModel = AuthModelHolder.getAuthModel();
	    authModel.collectVisibilities(implementations.keySet(), implementations);
	   

	    // Sized for the case where every class is visible; the order follows the map's iteration.
	    List<SCImplementationClassTO> result = new ArrayList<SCImplementationClassTO>(implementations.size());
	    for(final Map.Entry<Long, IElement> entry : implementations.entrySet()) {
            if(!authModel.isVisible(entry.getKey())){
                continue;
            }
            result.add(assembleImplementation(entry.getValue()));
	    }
        return result;
	}
	
	private SCSystemConfigurationCTO assembleSysConfigCTO(IElement sysConfigPO)
	{
		SCSystemConfigurationCTO systemConfigurationCTO = SysConfigMeta.FACTORY.createSCSystemConfigurationCTO();
		fillLockedObjectTOOnLoad(systemConfigurationCTO, sysConfigPO.getElementKind(), sysConfigPO, true);
		Collection<SCInterfaceGroupTO> groupTOs = model.getInterfaceGroupTOs();
		// The groups are copied into the CTO's own list, so the next clearInterfaces does not
		// empty it.
		systemConfigurationCTO.getGroups().addAll(groupTOs);
		return systemConfigurationCTO;
	}

}
