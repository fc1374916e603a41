/*
 * Base for assemblers of operation TOs and their argument TOs, tied to a class assembler and to
 * the enum assembler of the same sibling group. loadAll fetches the requested operations with
 * detail and hands their enum type relations and default literals to the enum assembler.
 * assembleAll fills the operations first and then assembles the enums, so enum and literal TOs
 * created while arguments are filled get filled as well. Operation TOs with a PO id take their
 * template from the element; all others use a stored or newly built artificial template.
 * Subclasses implement fillTO with getOperationTemplate, createFilledArgumentTO and getClassTO.
 */
package de.vw.exam.server.bcf.modelling.toassembler.bulk;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorPackage;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumRefTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonTypeTO;
import de.vw.exam.shared.ws1.base.ArgumentTO;
import de.vw.exam.shared.ws1.base.ClassTO;
import de.vw.exam.shared.ws1.base.LiteralTO;
import de.vw.exam.shared.ws1.base.OperationTO;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;

public abstract class OperationTOBulkAssembler<T extends OperationTO, A extends ArgumentTO & WithPythonEnumRefTO, C extends ClassTO, CBA extends TOBulkAssembler<C>>
extends TOBulkAssembler<T> {

    /**
     * Also passed to super as master, so this assembler joins the class assembler's sibling map.
     */
    protected final CBA classTOAssembler;
    protected final EnumWithLiteralsTOBulkAssembler enumWithLiteralsTOAssembler;
    protected final EFactory eFactory;
    /**
     * Templates handed in when an operation TO is requested, keyed by TO id; getArtificialTemplate
     * prefers them.
     */
    protected final Map<String, OperationTemplate> templates = new HashMap<String, OperationTemplate>();

    public OperationTOBulkAssembler(
        final String sessionId,
        final HasModelAPI hasModelAPI,
        final Class<?> clazz,
        final CBA classTOAssembler,
        final EFactory eFactory) {
        super(
            sessionId,
            hasModelAPI,
            ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION,
            true,
            clazz,
            classTOAssembler);
        // Reuses the group's enum assembler, or creates and registers one, so all operations and
        // classes share one enum TO per id.
        enumWithLiteralsTOAssembler =
            EnumWithLiteralsTOBulkAssembler.getAsSiblingOf(
                classTOAssembler,
                sessionId,
                hasModelAPI);
        this.classTOAssembler = classTOAssembler;
        this.eFactory = eFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T createTO(final EClass eClass) {
        return (T) eFactory.create(eClass);
    }

    @Override
    protected void loadAll() {
        if (getTOId2TO().isEmpty()) {
            return;
        }
        final Set<Long> ids = new HashSet<Long>();
        for (final String id : getTOId2TO().keySet()) {
            ids.add(IdUtil.asPO(id));
        }
        final Map<Long, IElement> detailPOs = modelAPI.getElementsById(ids, elementKinds, true);
        // Both calls must come before the enum assembler's own assembleAll, whose loadAll reads
        // what they collect.
        enumWithLiteralsTOAssembler.loadEnumTypesFor(detailPOs.keySet());
        enumWithLiteralsTOAssembler.collectDefaultLiterals(detailPOs.values());
    }

    @Override
    public Collection<T> assembleAll() {
        final Collection<T> result = super.assembleAll();
        // Runs after super.assembleAll because argument filling can add further enum and literal
        // TOs; its returned collection is not used here.
        enumWithLiteralsTOAssembler.assembleAll();
        return result;
    }

    @SuppressWarnings("unchecked")
    public T getOrCreateTO(final String id, final EClass eClass, final OperationTemplate opTemplate) {
        final T result = (T) getOrCreateTO(id, eClass);
        // A null template leaves any template stored earlier for this id in place.
        if (opTemplate != null) {
            templates.put(id, opTemplate);
        }
        return result;
    }

    protected OperationTemplate getArtificialTemplate(final String operationToId, final IElement attrOrOpPO) {
        assert ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION.contains(attrOrOpPO.getElementKind()) : "Das ist kein passendes Element für eine künstliche Operation: "
        + operationToId;
        // A template stored by getOrCreateTO wins over building one from the element.
        OperationTemplate result = templates.get(operationToId);
        if (result != null) {
            return result;
        }
        String enumId = null;
        // The enum id is set only for versioned elements typed ENUM; if several enums are
        // recorded, the first one in the set's order is used.
        if (attrOrOpPO.hasVersion()) {
            final XmElementDetailPO detail = attrOrOpPO.getDetail();
            final PythonType pyType = AttributePOUtil.getPyType(detail);
            if (pyType == PythonType.ENUM) {
                final List<String> enumIds =
                    enumWithLiteralsTOAssembler.getEnumTypes(IdUtilPO.asVAL(detail));
                if (enumIds.size() > 0) {
                    enumId = enumIds.get(0);
                }
            }
        }
        // A template built here is not stored in templates, so it is built again on the next call.
        result = OperationTemplate.getOperationTemplate(operationToId, attrOrOpPO, enumId);
        return result;
    }

    protected C getClassTO(final Long classPOId, final EClass eClass) {
        // A null class id yields null and no class TO is created.
        if (!IdUtil.isNull(classPOId)) {
            final String parentTOId = IdUtil.asXML(classPOId);
            final C classTO = classTOAssembler.getOrCreateTO(parentTOId, eClass);
            return classTO;
        }

        return null;
    }

    protected OperationTemplate getOperationTemplate(final T operationTO,
        final IFullNameFetcher fullName, final IElement po) {
        final String operationToId = operationTO.getId();
        OperationTemplate opTemplate;
        // Persistent operations are read from the element, all other ids go through the artificial
        // template path.
        if (IdUtil.isPOId(operationToId)) {
            opTemplate = OperationTemplate.getOperationTemplate(fullName, po);
        } else {
            opTemplate = getArtificialTemplate(operationToId, po);
        }
        fillElementTO(operationTO, opTemplate);
        operationTO.setImplementationType(opTemplate.getImplementationType());
        return opTemplate;
    }

    protected A createFilledArgumentTO(final OperationTemplate opTemplate,
        final OpArgumentSO argTemplate, final EClass eClass) {
        @SuppressWarnings("unchecked")
        final A argumentTO = (A) eFactory.create(eClass);
        fillElementTO(argumentTO, opTemplate, argTemplate);

        final PythonType pyType = argTemplate.getPyType();
        ((WithPythonTypeTO) argumentTO).setPyType(pyType);

        final String defaultValue = argTemplate.getDefaultValue();
        // For enum arguments only the enum reference and default literal id are set and the plain
        // default value is dropped; other arguments get the default value only if their TO
        // supports one.
        if (pyType == PythonType.ENUM) {
            final String enumTOID = argTemplate.getEnumType();
            if (enumTOID != null && !enumTOID.isEmpty()) {
                // Creating the enum TO here registers it with the enum assembler, which fills it
                // in its assembleAll.
                final EnumWithLiteralsTO enumWithLiteralsTO =
                    enumWithLiteralsTOAssembler.getOrCreateTO(enumTOID,
                        AnyEditorPackage.Literals.ENUM_WITH_LITERALS_TO);
                ((WithPythonEnumRefTO) argumentTO).setEnumId(enumWithLiteralsTO.getId());
            }
            final String defaultLiteral = argTemplate.getDefaultLiteral();
            // The literal TO is created belonging to no enum; it is attached to its enum when the
            // enum assembler assembles.
            if (!defaultLiteral.isEmpty()) {
                final LiteralTO literalTO =
                    enumWithLiteralsTOAssembler.getOrCreateLiteralTO(defaultLiteral);
                ((WithPythonEnumRefTO) argumentTO).setDefaultLiteralId(literalTO.getId());
            }
        } else if (argumentTO instanceof WithDefaultValueTO) {
            ((WithDefaultValueTO) argumentTO).setDefaultValue(defaultValue);
        }
        return argumentTO;
    }

}
