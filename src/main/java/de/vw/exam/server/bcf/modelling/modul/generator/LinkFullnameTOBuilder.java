package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.FullnameTOBuilder;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.PlaceholderNameTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

/**
 * special Fullname builder for the GC fullName
 *
 */
public class LinkFullnameTOBuilder extends FullnameTOBuilder {

    /**
     * @param referencedId the id of the element to be linked
     * @param referenceType  the type of the element to be linked, used to compute the link
     * @param referenceName  the name of the element to be linked
     */
    public void addLinkFragment(String referencedId, ElementKind referenceType, String referenceName) {
        // The visible flag comes from the current auth model, checked against the PO id of the
        // referenced element.
        boolean visible = AuthModelHolder.getAuthModel().isVisible(IdUtil.asPO(referencedId));
        TextReferenceTO textReferenceTO = NameUtil.createReference(referencedId, referenceType, referenceName, visible);
        // Every fragment goes into the first part of the fullname. That part must be a
        // PlaceholderNameTO, or the cast throws ClassCastException.
        PlaceholderNameTO placeholderNameTO = (PlaceholderNameTO) fullname.getParts().get(0);
        placeholderNameTO.getFragments().add(textReferenceTO);
    }


}
