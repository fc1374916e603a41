package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.PlaceholderNameTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

/**
 * Builds a FullnameTO as a list of name parts, each either a plain SimpleNameTO or a
 * PlaceholderNameTO holding text and reference fragments. nextNamePart inserts a new part at index
 * 0, and both add methods write only to part 0. So the newest part is at the front, and a part
 * must be opened before any fragment is added.
 */
public class FullnameTOBuilder implements IFullnameBuilder<FullnameTO> {

    protected FullnameTO fullname = TypesMeta.FACTORY.createFullnameTO();

    @Override
    public FullnameTO getObject() {
        // Returns the finished name and starts a fresh one, so one builder can produce several
        // names in sequence.
        final FullnameTO result = fullname;
        fullname = TypesMeta.FACTORY.createFullnameTO();
        return result;
    }

    public void addPlainTextFragment(final String nameFragment) {
        final NameTO nameTO = (NameTO) fullname.getParts().get(0);
        if (nameTO instanceof PlaceholderNameTO) {
            final PlaceholderNameTO placeholderNameTO = (PlaceholderNameTO) nameTO;
            final TextPlainTO textTO = NameUtil.createTextPlainTO(nameFragment);
            placeholderNameTO.getFragments().add(textTO);
        } else {
            final SimpleNameTO simpleNameTO = (SimpleNameTO) nameTO;
            // For a simple part the text is set rather than appended, so a second call replaces
            // the first text.
            simpleNameTO.setDisplayText(nameFragment);
        }
    }

    public void addPlaceholderFragment(final String referencedId, final String placeholderName) {
        // Visibility comes from the current auth model, checked for the referenced id converted to
        // its numeric form.
        final boolean visible = AuthModelHolder.getAuthModel().isVisible(IdUtil.asPO(referencedId));
        final TextReferenceTO textReferenceTO = NameUtil.createReference(referencedId, ElementKind.PLACEHOLDER, placeholderName,
                visible);
        // Requires that the current part was opened with nextNamePart(false).
        final PlaceholderNameTO placeholderNameTO = (PlaceholderNameTO) fullname.getParts().get(0);
        placeholderNameTO.getFragments().add(textReferenceTO);
    }

    public void nextNamePart(final boolean isPlainText) {
        final NameTO nameTO;
        if (isPlainText) {
            nameTO = TypesMeta.FACTORY.createSimpleNameTO();
        } else {
            nameTO = TypesMeta.FACTORY.createPlaceholderNameTO();
        }
        fullname.getParts().add(0, nameTO);
    }

}
