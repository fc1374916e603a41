package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGStereoAssignTO;
import de.vw.exam.shared.ws1.scripting.SGTagValueTO;
import de.vw.exam.shared.ws1.scripting.ScriptingMeta;
import de.vw.exam.shared.ws1.scripting.devel.ScriptingTOFactory;
import de.vw.exam.shared.ws1.types.DescriptionTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.Map;
import java.util.Set;

/**
 * TO-Assembler von Elementen fuer das Scripting. <br>
 * Hier sind nur die Attribute aus {@link SGElementTO} enthalten. <br>
 * KEINE JAVADOC-Verlinkungen auf gesperrte Elemente!!
 * 
 * @param <T>
 *            Der to-Typ
 * @param <P>
 *            Der po-Typ
 * 
 * @see ElementTOAssembler
 */
public class SGElementTOAssembler<T extends SGElementTO, P extends IElementVersionPO>
        extends ElementTOAssembler {

    /*
     * Members
     */

    /** ElementKind des Elements. */
    protected final ElementKind elementKind;

    /** Current user id - wird fuer das Ermitteln des Locks benoetigt. */
    private final int currentUserId;

    /** Current uuid - wird fuer das Ermitteln des Locks benoetigt. */
    private final String currentUuid;

    /** Die TO-Id des Elements. */
    private String toId;

    /** Das PO oder SO als Model-Element. */
    protected IElement po;

    /** SoftLock information. */
    private XmSoftLockPO softLock;

    /** Flag, ob das Element aktuell editierbar ist. */
    private boolean isWritable;

    /*
     * Constructors
     */

    public SGElementTOAssembler(final String sessionId,
            final HasModelAPI hasModelAPI, final ElementKind elementKind) {
        // The session is read once here, so the user id and client process uuid used to match soft
        // locks are the ones current when the assembler was created, not when assemble() runs.
        super(sessionId, hasModelAPI);
        this.elementKind = elementKind;

        final XmSessionPO currentSessionPO = AuthModelHolder.getAuthAccess()
                .getCurrentSession();
        currentUserId = currentSessionPO.getUserId();
        currentUuid = currentSessionPO.getClientProcessUuid();
    }

    /*
     * Public
     */

    /**
     * Initialize. Das PO kann ein encoded Detail-PO enthalten! <br>
     * Das SOftLockPO kann null sein! Wenn es gesetzt ist, wird beim Assemblieren geprueft, ob das gesetzte
     * Lock von diesem User und dieser Session gesetzt wurde. Dann kann diese Information in der TO
     * mitgegeben werden.
     * 
     * @param toID
     *            TO Id
     * @param element
     *            Modelelement
     * @param softLockPO
     *            SoftLockPO
     * @param readOnly
     *            Info, ob das Element gelockt ist
     */
    public void init(final String toID, final IElement element,
            final XmSoftLockPO softLockPO, final boolean readOnly) {
        // Must run before assemble(). Every field assemble() reads is set here, and a later call
        // replaces all of them, so one instance can serve several elements in turn.
        toId = toID;
        po = element;
        @SuppressWarnings("unused")
        IElementVersionPO thePo = po.getVersion();
        softLock = softLockPO;
        // The writable flag comes only from the caller's readOnly argument. It is sent to the TO
        // unchanged and does not depend on the soft lock.
        isWritable = !readOnly;
    }

    /**
     * assemble.
     * 
     * @return Die erzeugte TO
     * 
     * @see de.vw.exam.shared.ws1.scripting.devel.ScriptingTOFactory
     */
    @SuppressWarnings("unchecked")
    public T assemble() {
        // The unchecked cast holds only if the factory returns the TO type for elementKind. A
        // mismatch is not detected here; it fails later with a ClassCastException where a subclass
        // assigns the result to its concrete type.
        T to = (T) ScriptingTOFactory.create(elementKind);
        fillSGElementTO(to);
        return to;
    }

    /*
     * Protected
     */

    /**
     * Findet die Informationen.
     * 
     * @param to
     *            TOTyp
     */
    protected final void fillSGElementTO(SGElementTO to) {
        // The id must be set before toTemplate.init, which reads it back through to.getId().
        to.setId(toId);
        BasicTOTemplate toTemplate = new BasicTOTemplate(sessionId, modelAPI);
        toTemplate.init(to.getId(), po);

        // fuellen der Elementinformationen
        fillLockedObjectTO(to, toTemplate);

        // Description
        DescriptionTO descriptionTO = TypesMeta.FACTORY.createDescriptionTO();
        IElementVersionPO thePo = po.getVersion();
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI,
                thePo);
        DocSO docSO = SOGetterSetter.getDocSO(fullName, thePo);
        descriptionTO.setBeschreibung(DescriptionUtil.getBeschreibung(docSO,
                this));
        descriptionTO.setDescription(DescriptionUtil.getDescription(docSO,
                this));
        descriptionTO.setHistory(docSO.getHistory());
        to.setDescription(descriptionTO);

        to.setFullname(toTemplate.getFullNameTO());
        to.setParent(toTemplate.getParentId());
        to.setUuid(toTemplate.getUuid());
        to.setIconStereotypeId(toTemplate.getIconStereotypeId());
        to.setGeneric(thePo.isGeneric());

        // LockVersion2
        if (ElementKindUtil.DETAIL_KINDS.contains(po.getElementKind())) {
            // Only detail kinds carry lockv2. getElement() may load the element through the model
            // API when po has no detail.
            IElement detail = getElement();
            XmElementDetailPO detailPO = detail.getDetail();
            to.setLockVersion2(detailPO.getLockv2());
        }

        // Tag-Zuweisungen
        TagAssignmentsSO so = SOGetterSetter.getTagAssignmentsSO(fullName,
                thePo);
        // All assigned stereotypes are loaded in one batch. The map is keyed by PO ids, so each SO
        // stereo id is converted with IdUtil.asPO before the lookup.
        Set<Long> stereoIds = SOUtil.getAssignedStereotypeIds(so);
        Map<Long, IElement> map = modelAPI.getElementsById(stereoIds,
                ElementKind.STEREOTYPE, true);

        for (TagStereotypeAssignmentSO stereoSO : so.getAssignedStereotypes()) {
            Long stereoId = IdUtil.asPO(stereoSO.getStereoId());
            IElement stereotype = map.get(stereoId);
            SGStereoAssignTO stereoAssignTO = ScriptingMeta.FACTORY
                    .createSGStereoAssignTO();
            // The TO keeps the stereo id in its SO form, not the PO form used as the map key.
            stereoAssignTO.setStereotype(stereoSO.getStereoId());

            // Ist die Zuweisung schreibbar?
            if (stereotype.hasVersion()) {
                // Only a versioned stereotype has a detail PO to ask whether the user may assign
                // it. Without a version, the assignment counts as writable.
                XmStereotypePO stereotypePO = (XmStereotypePO) stereotype
                        .getDetail();
                stereoAssignTO.setWriteable(StereotypeUtil
                        .isAssignableByUser(stereotypePO));
            } else {
                stereoAssignTO.setWriteable(true);
            }

            for (TagValueSO tagValueSO : stereoSO.getTagValues()) {
                SGTagValueTO tagValueTO = ScriptingMeta.FACTORY
                        .createSGTagValueTO();
                tagValueTO.setWriteable(true); // write is always enabled!
                tagValueTO.setTagDef(tagValueSO.getTagDefId());
                tagValueTO
                        .setValue(ExpandedReferencingStringConverter
                                .getExpandedReferencingString(
                                        tagValueSO.getValue(), modelAPI,
                                        sessionId));
                stereoAssignTO.getValues().add(tagValueTO);
            }

            // Assignments and their tag values keep the order of the tag assignments SO.
            to.getAssignedStereotypes().add(stereoAssignTO);
        }
    }

    /*
     * Private
     */

    /**
     * Ermittelt die LocalObjectTO-Informationen inkl. Editier-Locks und fuellt dieses Objekt.
     * 
     * @param to
     *            LockedObjectTO
     * @param toTemplate
     *            BasicTOTemplate
     */
    private void fillLockedObjectTO(final LockedObjectTO to,
            final BasicTOTemplate toTemplate) {
        // The base element fields are filled first. Lock info, writability and lock version are
        // then set on top of them.
        fillElementTO(to, toTemplate);

        // SoftLockInfo
        final XmSoftLockPO lock = softLock;
        // With no lock, or an expired one, lockedBy and lockedByThisSessionUntil stay unset.
        if (lock != null) {
            if (!SoftLockUtil.isExpired(lock.getExtendedAt())) {
                final XmAuthUserPO softLockUser = AuthModelHolder
                        .getAuthAccess().getUser(lock.getUserId());
                to.setLockedBy(UserUtil.getFullName(softLockUser));

                // lockedBy is set for any unexpired lock. The expiry time is added only when both
                // the user id and the client process uuid captured in the constructor match.
                if (SoftLockUtil.isSoftLockOfUser(lock, currentUuid,
                        currentUserId)) {
                    to.setLockedByThisSessionUntil(SoftLockUtil
                            .getExpirationTime(lock));
                }
            }
        }

        // Writable
        to.setWritable(isWritable);

        // lockVersion
        to.setLockVersion(po.getVersion().getLockv());
    }

    /**
     * Liefert das Element aus der po zurueck. Das PO kann ein encoded Detail-PO enthalten. <br>
     * Wenn in der po kein Detailelement enthalten ist, wird es ueber das ModelAPI nachgeladen.
     * 
     * @return IElement
     */
    protected IElement getElement() {
        // The result is not cached. When po has no detail, every call loads it again, so
        // assemble() for a detail kind followed by a subclass's getDetailPO(getElement()) loads it
        // twice.
        if (po.hasVersionDetail()) {
            return po;
        } else {
            return modelAPI.getElementById(IdUtilElement.asPO(po),
                    po.getElementKind(), true);
        }
    }

    /**
     * Liefert das Detail aus dem Element zurueck.
     * 
     * @param element
     *            Der ggf. im Element gekapselte Detailanteil
     * 
     * @return Detail-PO
     */
    @SuppressWarnings("unchecked")
    protected P getDetailPO(final IElement element) {
        // The unchecked cast assumes the detail is the P of this subclass. A wrong pairing of kind
        // and assembler fails with a ClassCastException at the caller's assignment.
        return (P) element.getDetail();
    }
}
