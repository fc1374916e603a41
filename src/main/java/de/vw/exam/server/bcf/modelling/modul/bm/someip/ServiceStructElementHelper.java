package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for helper classes to create Service structural element (Packages,
 * Interfaces, Enums)
 * <p>
 * This implementation only finds the matching element by name and type.
 * 
 * @param <T> the element PO implementation type (interface or package or enum)
 */
public abstract class ServiceStructElementHelper<T extends IElementVersionPO> extends ServiceElementHelper<T> {

    private ElementKind elementKind;
    private Class<T> clazz;

    /**
     * protected constructor
     * 
     * @param creator    the owning creator
     * @param elementKind the elementKind
     * @param clazz      the element PO class
     */
    protected ServiceStructElementHelper(ServiceXmPOManager creator, ElementKind elementKind, Class<T> clazz) {
        super(creator);
        this.elementKind = elementKind;
        this.clazz = clazz;
    }

    @Override
    public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
        // Only the name and the element kind are compared. If nothing matches, no element is set,
        // so the caller still has to create one.
        IElementVersionPO existingPO = findMatchByName(existingElements, getName(), elementKind);
        if (existingPO != null) {
            // The cast throws ClassCastException if a PO of this kind is not a T, so elementKind
            // and clazz must describe the same PO type.
            setElement(clazz.cast(existingPO));
        }
    }

    @Override
    public boolean updateElement() {
        // Structural elements that are matched by name are left as they are, so this always
        // reports that nothing changed.
        return false; // no code for update here
    }

    @Override
    public Map<Long, RelationKind> getExpectedRelations() {
        // The map is raw and immutable, so callers must not add relations to it.
        return Collections.EMPTY_MAP;
    }

    /**
     * @return the name of the element
     */
    protected abstract String getName();
}
