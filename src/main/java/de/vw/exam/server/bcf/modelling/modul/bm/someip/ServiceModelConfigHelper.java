package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class extends {@code ServiceVersioningElementHelper}. It creates or updates an
 * element of type {@link ElementKind#VERSION_CONFIG ModelConfiguration} with the
 * related types {@link XmVersionConfigPO} and {@link XmElementPO} for the service import.
 */

public class ServiceModelConfigHelper extends ServiceVersioningElementHelper {

    public ServiceModelConfigHelper(ApiSessionLogger asl) {
        super(asl);
    }

    /**
     * Update or create the {@link VersionConfigKind#MODEL_CONFIG ModelConfiguration} used for the service import.
     * @param name  name of the MC
     * @param group     group of the MC
     * @param domainToPicker    ModelDomainIds and PickerIds to be added
     * @param readers auth group for reading access
     */
    public void createModelConfigForServiceImport(String name,
            String group, Map<Long, Long>  domainToPicker, XmAuthGroupPO readers) {   
        // if a ModelConfiguration with the name exists, only update its config lines
        Map<String, Long> existingMC = asl.getVersionConfApi().findVersionConfigIdsByNames(asl.getSessionId(),
                Collections.singletonList(name));
        // An existing ModelConfiguration only gets its config lines adjusted. Its name, group,
        // rights and abstract flag are left as they are.
        if (!existingMC.isEmpty()) {
            asl.getLogger().info(LogCode.DBG, "ModelConfiguration "+name+" exists, will update the config");
            updateModelConfig(existingMC.get(name), domainToPicker);
            return;
        }
        asl.getLogger().info(LogCode.DBG, "Create new ModelConfiguration "+name);
        // The config takes its id from this element, see createModelConfigPO.
        XmElementPO elem = createElementPO(ElementKind.VERSION_CONFIG);
        XmVersionConfigPO vc = createModelConfigPO(elem, name, group);
        
        VersionConfigPropertiesSO vcPropSO = SOGetterSetter.getVersionConfigPropertiesSO(vc);
        // The abstract flag matches the description: a base for inheritance, not for direct use.
        vcPropSO.setAbstract(true);
        SOGetterSetter.setVersionConfigPropertiesSO(vc, vcPropSO);
        asl.getVersionConfApi().saveVersionControlObjects(asl.getSessionId(), elem, vc);
        
        // The reading group gets VISIBLE and READABLE, and the group named "support" gets every
        // right. These are saved in a separate call after the config objects.
        List<Object> datarights = createMCDataRightsForServiceImport(readers.getId(), vc.getId());        
        // write authorization data
        asl.getVersionConfApi().saveVersionControlObjects(asl.getSessionId(), datarights);
        
        // add domain lines
        addModelDomainsToModelConfig(domainToPicker.values(), vc.getId(), false);     
    }
    
    /**
     * Builds one line per picker, all with the same writable flag, and sends them in a single
     * call. Each line id holds the config id with 0 as its second part. An empty pickers
     * collection still results in a call, with an empty list.
     */
    public void addModelDomainsToModelConfig(Collection<Long> pickers, long mcId, boolean writable) {
        List<XmVersionConfigLinePO> configLines = new LinkedList<>();
        for (Long pickerId: pickers) {
            XmVersionConfigLinePO configLine = new XmVersionConfigLinePO();
            IdVersionConfigLine  configLineId = new IdVersionConfigLine(mcId, (short) 0);
            configLine.setId(configLineId);
            configLine.setPickerId(pickerId);
            configLine.setWritable(writable);
            configLines.add(configLine);
        }
        asl.getVersionConfApi().createConfigLines(asl.getSessionId(), configLines);
    }

    /**
     * Nothing is removed. A requested domain that already has a line gets its picker exchanged if
     * it differs. A requested domain without a line gets a new read-only line. Lines for domains
     * not in the map stay unchanged.
     */
    private void updateModelConfig(long mcId, Map<Long, Long>  domainToPicker) {
        // check picker
        // - if a domain already has another picker, exchange it
        // - if new modeldomain is not in picker list, add config lines
        
        List<XmVersionConfigLinePO>  configLines = 
                asl.getVersionConfApi().getConfigLinesForConfig(asl.getSessionId(), mcId);
        // The pickers of the current lines are loaded to learn which domain each line covers.
        List<Long> pickerIds = configLines.stream().map(line -> line.getPickerId()).collect(Collectors.toList());
        Map<Long, XmVersionPickerPO> currentPickers = asl.getVersionConfApi().
                findVersionPickers(asl.getSessionId(), pickerIds);         
        
        Map<Long, Long> exchangePicker = new HashMap<>(); // oldPicker, newPicker
        // Starts with every requested picker. Pickers whose domain already has a line are removed
        // in the loop, leaving only new domains.
        Set<Long> addPicker = new HashSet<>(domainToPicker.values());
        for (XmVersionPickerPO pickerPO: currentPickers.values()) {
            Long pickerDomain = pickerPO.getDomainId();
            Long mappedPickerId = domainToPicker.get(pickerDomain);
            if (mappedPickerId != null) {   // picker was in current picker list
                addPicker.remove(mappedPickerId); // don't add already existing pickers
                if (mappedPickerId != pickerPO.getId()) { // another picker for the domain
                    exchangePicker.put(pickerPO.getId(), mappedPickerId);
                } 
            }
        }
        // add config lines for new modeldomains to the config
        if (addPicker.size() > 0) {
            addModelDomainsToModelConfig(addPicker, mcId, false);
        }
        // change pickers for existing configs
        List<Object> toChange = new LinkedList<>();
        // Only lines whose picker is exchanged are collected. The save below runs even when the
        // list is empty.
        for (XmVersionConfigLinePO line: configLines) {
            Long pickerID = line.getPickerId();
            if  (exchangePicker.containsKey(pickerID)) {
                line.setPickerId(exchangePicker.get(pickerID));
                toChange.add(line);
            }
        }        
        asl.getVersionConfApi().saveVersionControlObjects(asl.getSessionId(), toChange);        
    }
    

    private XmVersionConfigPO createModelConfigPO(XmElementPO elem, String name, String group) {
        String currentUserFullname = getCurrentUser();
        long time = getTimeStamp();
        
        XmVersionConfigPO vc = new XmVersionConfigPO();
        vc.setName(name);
        vc.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(
                "ModelConfiguration created by the Service Import. Intended as base "
                        + "for inheritance and not for direct use."));
        vc.setConfigKind(VersionConfigKind.MODEL_CONFIG);
        vc.setTestSuiteId(null);
        vc.setElement(elem);
        vc.setId(elem.getId());
        // Creation and last write use the same user and timestamp.
        vc.setCreationBy(currentUserFullname);
        vc.setCreationDate(time);
        vc.setLastWriteBy(currentUserFullname);
        vc.setLastWriteDate(time);
        vc.setGroup(group);
        return vc;
    }   

    /**
     *  Only add READ/VISIBLE right for reading group and full rights for support.
     */
    private static List<Object> createMCDataRightsForServiceImport(int readingGroupId, long mcId) {
        List<Object> datarights = new ArrayList<>();

        XmAuthGroupPO supportGroup = AuthModelHolder.getAuthModel().
                getAuthAccess().getGroupByName("support");
        EnumSet<AuthRight> supportRights = EnumSet.allOf(AuthRight.class);
        addDataRightRelations(datarights, supportRights, supportGroup.getId(), mcId);

        EnumSet<AuthRight> readRights = EnumSet.of(AuthRight.VISIBLE, AuthRight.READABLE);
        addDataRightRelations(datarights, readRights, readingGroupId, mcId);

        return datarights;
    }   

    private static void addDataRightRelations(List<Object> relations, EnumSet<AuthRight> dataRights, int subjectId,
            long elemId) {
        // Adds one relation per right in the set.
        for(AuthRight r: dataRights) {
            XmAuthRelUser2ElementPO rel = AuthorizationPOFactory.createXmAuthRelUser2ElementPO(r, subjectId, elemId);
            relations.add(rel);
        }
    }

}
