/*
 * Base class for import helpers that find or build a library element tied to one service described
 * by a ClientClassProto. An existing element is matched by element kind plus a stereotype tag
 * whose value is the proto's service id. addServiceStereotype writes that same stereotype and tag
 * onto an element, so a later import can match it again. The stereotype id and tag id are resolved
 * once in the constructor from two UUID constants and kept in uuidToId. Subclasses supply the
 * description, and this class derives the name from the proto.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Map;

public abstract class ServiceLibElementHelper<T extends IElementVersionPO> extends ServiceElementHelper<T> {
    
    protected static final String SID = "Service ID: ";
    private static final String SUFFIX ="Client";

    private Map<String, Long> uuidToId;
    private ElementKind elementKind;
    private Class<T> clazz;
    
    protected ClientClassProto proto;

    protected ServiceLibElementHelper(ServiceXmPOManager creator, ClientClassProto proto, ElementKind kind, Class<T> clazz) {
        super(creator);
        this.elementKind = kind;
        this.clazz = clazz;
        this.proto = proto;
        // Both UUID constants are resolved in a single call. getStereoID and getServiceIDTagID
        // read this map later, so a constant missing from the result gives null there.
        this.uuidToId = creator.getIdsForUUIDConsts("820d2730-4b73-473e-92b1-6b4ac363aaab", 
                "d93db03e-846f-4e56-8b18-31761e2d8911");
    }
    
    

    @Override
    public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
        // The search value is the decimal string of the service id, the same form
        // addServiceStereotype writes; for example, service id 42 is searched as "42". Without a
        // match, no element is set.
        IElementVersionPO matchElem = findMatchByStereotype(existingElements, elementKind, 
                IdUtil.asXML(getServiceIDTagID()), String.valueOf(proto.getServiceId()));
        if (matchElem != null) {
            setElement(clazz.cast(matchElem));
        }
    }
    
    
    @Override
    public boolean updateElement() {
        return updateNameAndDescription(getName(), getDescription());
    }
    
    protected abstract String getDescription();
    
    protected String getName() {
        // The suffix is appended before the name is made Python conformant, so a proto named Foo
        // is converted as FooClient.
        return NameUtil.makePythonConformant((proto.getName()+SUFFIX), true);
    }

    protected void addServiceStereotype(IElementVersionPO elemvPO) {
        // The tag assignments are read from the element, extended with the stereotype and its
        // service-id value, then written back. Without the final set call, the new assignment
        // would not reach the element.
        IFullNameFetcher fnf = creator.getFullNameFetcher(elemvPO);
        TagAssignmentsSO stereoSO = SOGetterSetter.getTagAssignmentsSO(fnf, elemvPO);
        TagStereotypeAssignmentSO serviceStereoSO = creator.createStereotypeAssignment(getStereoID(), stereoSO);
        creator.createTagValue(getServiceIDTagID(), String.valueOf(proto.getServiceId()), serviceStereoSO);       
        SOGetterSetter.setTagAssignmentSO(fnf, elemvPO, stereoSO);
    }
    
    private Long getStereoID() {
        return uuidToId.get("820d2730-4b73-473e-92b1-6b4ac363aaab");
    }
    
    private Long getServiceIDTagID() {
        return uuidToId.get("d93db03e-846f-4e56-8b18-31761e2d8911");
    }   
    
    

}
