package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

/**
 * Converts between the database string with embedded references and the fragment list the UI uses.
 * It has static methods only.
 */
public class ExpandedReferencingStringConverter {

    private ExpandedReferencingStringConverter() {
        // no instantiation allowed
    }

    /**
     * Build a full {@link ExpandedReferencingStringTO} object including the display
     * texts from the database string.
     * 1. Looks for all references embedded in the database string.
     * 2. Retrieves the visibility and name of each reference.
     * 3. Constructs the display string consisting of a sequence of {@link TextReferenceTO} and
     * {@link TextPlainTO}.
     */
    public static ExpandedReferencingStringTO getExpandedReferencingString(final String string, final IModelAPI modelAPI,
            final String sessionId) {
        final ExpandedReferencingStringTO result =
                TypesMeta.FACTORY.createExpandedReferencingStringTO();
        // The assembler writes straight into the result's fragment list, so filling it fills the
        // returned TO.
        final TOTextAssembler textAssembler = new TOTextAssembler(result.getFragments(),
                modelAPI, sessionId);
        textAssembler.addTextFragments(string);
        // Runs after all fragments are added, so every reference found in the string gets its
        // visibility set.
        textAssembler.updateVisibility();
        return result;
    }

    /**
     * Constructs the database string from the given display string given by the UI.
     */
    public static String getDatabaseString(final ExpandedReferencingStringTO examExpressionTO) {
        // A null TO gives an empty string, never null.
        if (examExpressionTO == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final TextFragmentTO textFragmentTO : examExpressionTO.getFragments()) {
            // Every fragment that is not a reference is cast to TextPlainTO, so any other subtype
            // throws ClassCastException.
            if (textFragmentTO instanceof TextReferenceTO) {
                TextWithLinksUtil.appendRef(sb, ((TextReferenceTO) textFragmentTO).getId());
            } else {
                final String text = ((TextPlainTO) textFragmentTO).getDisplayText();
                TextWithLinksUtil.appendTxt(sb, text);
            }
        }
        final String result = StringUtil.asString(sb);
        return result;
    }

    /**
     * Builds backend string from the display string given by the UI.
     * The display may contain links to referenced elements or not.
     * Display could have a name from the NameTO but no database string.
     */
    public static String getString(final NameTO nameTO) {
        if (nameTO == null) {
            return "";
        }
        // A simple name is stored as its display text unchanged. Any other NameTO is cast to
        // ExpandedReferencingStringTO and encoded with its references.
        if (nameTO instanceof SimpleNameTO) {
            final String result = nameTO.getDisplayText();
            return result;
        }
        return ExpandedReferencingStringConverter.getDatabaseString((ExpandedReferencingStringTO) nameTO);
    }

}
