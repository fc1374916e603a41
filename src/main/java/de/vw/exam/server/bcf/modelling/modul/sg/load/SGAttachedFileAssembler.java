/*
 * Builds the script generation TO for an attached file: the base assembler fills the common fields
 * and the attachment detail adds the file type. T must be both an AttachedFileTO and an
 * SGElementTO, so both kinds of setter are available on the result.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.shared.ws1.base.AttachedFileTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGElementTO;

/**
 * Creates the script generation DTO of an attached file.
 */
public class SGAttachedFileAssembler<T extends AttachedFileTO & SGElementTO>
        extends SGElementTOAssembler<T, XmAttachmentPO> {

    /**
     * @param hasModelAPI
     * @param elementKind
     */
    public SGAttachedFileAssembler(final String sessionId,
            final HasModelAPI hasModelAPI,
            final ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    @Override
    public T assemble() {
        final T result = super.assemble();
        final XmAttachmentPO detailPO = getDetailPO(getElement());
        // Only the file type is taken from the attachment detail; the other values come from the
        // base assembler.
        result.setFileType(detailPO.getFileType());
        return result;
    }
}
