package de.vw.exam.server.bcf.modelling.artificial;

import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

/**
 * Helper methods for artifical elements.
 *
 * @generated NOT
 */
public class ArtificialHelper {

    private ArtificialHelper() {
    }

    /**
     * @param opTemplate the operation template to get the signature for.
     * @param nameAssembler used to append the display text of the containing type after the signature.
     * @param parentId the id of the containing type.
     * @return the signature for the given operation.
     */
    public static ExpandedReferencingStringTO getSignature(OperationTemplate opTemplate, NameAssembler nameAssembler,
            Long parentId) {
        ExpandedReferencingStringTO to = TypesMeta.FACTORY.createExpandedReferencingStringTO();

        to.getFragments().addAll(NameUtil.createSimpleStringTO(opTemplate.getName() + "(").getFragments());

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (OpArgumentSO arg : opTemplate.getArguments()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(", ");
            }
            if (arg.getMechanism() != null) {
                sb.append(EnumPresentationUtil.getEnglishText(arg.getMechanism()));
                sb.append(" ");
            }
            sb.append(arg.getName());
            if (arg.getPyType() != null) {
                sb.append(" : ");
                sb.append(EnumPresentationUtil.getEnglishText(arg.getPyType()));
            }
        }
        sb.append(")");

        if (nameAssembler != null && !IdUtil.isNull(parentId)) {
            sb.append(" - ");

            FullnameTO fullName = nameAssembler.getFullNameTO(parentId);

            sb.append(fullName.getDisplayText());
        }

        to.getFragments().addAll(NameUtil.createSimpleStringTO(sb.toString()).getFragments());

        return to;
    }
}
