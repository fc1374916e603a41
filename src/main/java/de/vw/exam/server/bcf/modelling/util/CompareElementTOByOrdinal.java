/*
 * Orders ModelElementTOs by the ordinal of their element details. Each constructor maps the XML id
 * string of every detail that implements IOrderedByOrdinal to that detail, and compare looks up
 * both transfer objects by getId. Elements that have an ordinal sort first, by ascending ordinal,
 * and the rest follow, ordered by id string.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.shared.ws1.base.ModelElementTO;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CompareElementTOByOrdinal implements Comparator<ModelElementTO> {

    /**
     * Keyed by IdUtilPO.asXML of the detail, so an entry matches only when a TO id uses the same
     * string form. A later detail with the same key replaces the earlier one.
     */
    private final Map<String, IOrderedByOrdinal> ordinalPOs;

    /**
     * @param detailPOs the detail-POs stored with a key {@code ElementVersionId} as a long.
     * The ordinal is important.
     */
    public CompareElementTOByOrdinal(final Map<Long, XmElementDetailPO> detailPOs) {
        ordinalPOs = new HashMap<>(detailPOs.size());
        for (final Map.Entry<Long, XmElementDetailPO> entry : detailPOs.entrySet()) {
            final XmElementDetailPO detail = entry.getValue();
            if (detail instanceof IOrderedByOrdinal) {
                final String literalTOId = IdUtilPO.asXML(detail);
                final IOrderedByOrdinal ordered = (IOrderedByOrdinal) detail;
                ordinalPOs.put(literalTOId, ordered);
            }
        }
    }

    public CompareElementTOByOrdinal(final Collection<IElement> elements) {
        ordinalPOs = new HashMap<>(elements.size());
        for (final IElement element : elements) {
            final XmElementDetailPO detail = element.getDetail();
            if (detail instanceof IOrderedByOrdinal) {
                final String literalTOId = IdUtilPO.asXML(detail);
                final IOrderedByOrdinal ordered = (IOrderedByOrdinal) detail;
                ordinalPOs.put(literalTOId, ordered);
            }
        }

    }

    @Override
    public int compare(final ModelElementTO o1, final ModelElementTO o2) {
        final IOrderedByOrdinal detail1 = ordinalPOs.get(o1.getId());
        final IOrderedByOrdinal detail2 = ordinalPOs.get(o2.getId());
        // A missing ordinal sorts after a present one: when detail1 is null and detail2 is not,
        // returning 1 places o1 after o2. When both are null, the ids compare as strings, so "12"
        // comes before "9".
        if (detail1 == null) {
            if (detail2 == null) {
                return o1.getId().compareTo(o2.getId());
            }
            return 1;
        } else if (detail2 == null) {
            return -1;
        } else {
            return detail1.getOrdinal() - detail2.getOrdinal();
        }
    }

}
