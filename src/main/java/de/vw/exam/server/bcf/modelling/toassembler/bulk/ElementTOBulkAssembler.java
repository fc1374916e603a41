/*
 * Builds generic model element TOs through the given EMF factory and fills only the common element
 * fields for the element kinds passed in. getAsSiblingOf returns the instance already registered
 * in the master's shared sibling map, or else constructs one that registers itself there. The map
 * key is always ElementTOBulkAssembler.class, so a later call with other element kinds or another
 * factory still gets the first instance. Elements are fetched without version detail.
 */
package de.vw.exam.server.bcf.modelling.toassembler.bulk;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;

public class ElementTOBulkAssembler<T extends ModelElementTO> extends TOBulkAssembler<T> {

    private final EFactory factory;

    public ElementTOBulkAssembler(final String sessionId, final HasModelAPI hasModelAPI,
        final TOBulkAssembler<?> master, final Set<ElementKind> elementKinds, final EFactory factory) {
        super(sessionId, hasModelAPI, elementKinds, false, ElementTOBulkAssembler.class, master);
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ModelElementTO> ElementTOBulkAssembler<T> getAsSiblingOf(final TOBulkAssembler<?> master,
        final String sessionId, final HasModelAPI hasModelAPI, final Set<ElementKind> elementKinds,
        final EFactory factory) {
        ElementTOBulkAssembler<T> slave =
            master == null ? null : master.getSibling(ElementTOBulkAssembler.class);
        if (slave == null) {
            slave = new ElementTOBulkAssembler<T>(sessionId, hasModelAPI, master, elementKinds, factory);
        }
        return slave;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T createTO(final EClass eClass) {
        // The cast is unchecked, so the EClass must describe a subtype of T; otherwise the
        // ClassCastException surfaces where the caller uses the TO as T.
        return (T) factory.create(eClass);
    }

    @Override
    protected void fillTO(final T to, final IFullNameFetcher fullName, final IElement element) {
        fillElementTO(to, element.getElementKind(), element);
    }

}
