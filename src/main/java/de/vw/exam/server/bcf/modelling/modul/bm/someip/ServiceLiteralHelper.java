/*
 * Finds, creates or updates one enum literal element from an EnumLiteralProto. Existing elements
 * are matched by the literal's numeric value, not its name, and the first ENUM_LITERAL with that
 * value wins. Creation and update use the same derived name and rich-text description, and a
 * literal expects no relations.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.EnumLiteralProto;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ServiceLiteralHelper extends ServiceElementHelper<XmEnumLiteralPO> {
    
    private EnumLiteralProto proto;
    
    public ServiceLiteralHelper(ServiceXmPOManager creator, EnumLiteralProto proto) {
        super(creator);
        this.proto = proto;
    }
    
    @Override
    public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
        // Elements of any other kind are skipped. The proto value is compared as its decimal
        // string, so value 3 matches a literal whose stored value is "3".
        for(IElementVersionPO detail: existingElements) {
            if (detail.getElementKind() != ElementKind.ENUM_LITERAL) {
                continue;
            }
            XmEnumLiteralPO literalPO = (XmEnumLiteralPO) detail;
            String strVal = String.valueOf(proto.getValue());
            if (strVal.equals(literalPO.getValue())) {
                setElement(literalPO);
                break;
            }
        }
    }

    @Override
    public void createNewElement(long parentId) {
        XmEnumLiteralPO literal = creator.createLiteral(getName(), parentId, getDescription(), proto.getValue());
        // The ordinal is set to the same number as the value.
        literal.setOrdinal(proto.getValue());
        setElement(literal);
    }
    

    @Override
    public boolean updateElement() {
        return updateNameAndDescription(getName(), getDescription());
    }

    private String getDescription() {    
        RichTextConverter rc = new RichTextConverter();
        // The proto description is converted to rich text before it is stored or compared.
        return rc.getRichText(proto.getDescription());
    }

    @Override
    public Map<Long, RelationKind> getExpectedRelations() {
        return Collections.EMPTY_MAP;
    }

    private String getName() {
        return NameUtil.makePythonConformant(proto.getName(), true);
    }

}
