/*
 * Serves the properties panel as a stateless session bean: most load methods check a functional
 * right, check that the requested elements are visible, and then build transfer objects through
 * PropertiesTOAssembler or a factory-chosen assembler. Most save and sort methods gather their
 * changes in a SaveContext, persist them with one changeModelAPI call, and return a fresh reload
 * through the matching load method, which checks rights and visibility again. Rights and
 * user-circle saves go through an AuthChange instead. That path reconciles the desired assignments
 * against the stored ones, flushes, clears caches and only then runs the domain and root-rights
 * checks, so those checks see the new state. Ids arrive as strings and are turned into numeric
 * persistent ids with IdUtil or IdUtilAuth; their ElementType decides which element kinds an id is
 * resolved against.
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.api.view.PropertiesLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ObjectTOPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.PropertiesTOAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.RaiderOfTheLostRights;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.SortOrderedUtil;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.authorization.AUUserRightTO;
import de.vw.exam.shared.ws1.authorization.devel.AUObjectKindUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRightUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.AssignedRightsTO;
import de.vw.exam.shared.ws1.properties.ClassAttributesPropertiesTO;
import de.vw.exam.shared.ws1.properties.ClassOperationsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DescriptionPropertiesTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainCirclesPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.EffectiveRightsTO;
import de.vw.exam.shared.ws1.properties.GeneralPropertiesTO;
import de.vw.exam.shared.ws1.properties.OPGeneralTO;
import de.vw.exam.shared.ws1.properties.OperationArgumentsPropertiesTO;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.properties.VariableMappingsUsingTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * Session Facade for the Property Panel in WS1.
 *
 * Die Änderungen erfolgen direkt in der DB
 *
 */
@Stateless
@Local(PropertiesLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class })
public class PropertiesSessionFacade extends BaseChangeModelBCF implements PropertiesLocal {

    /* ----------------------
     * references
     --------------------- */

    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;

    // Returns the injected version-config API, which the assemblers, persisters and AuthChange
    // instances here are given; Checks.requireNonNull fails at once if injection left the field
    // null, instead of failing later inside a collaborator.
    private IVersionConfigAPI getVersionConfigAPI() {
        return Checks.requireNonNull(versionConfigAPI);
    }

    /* ----------------------
     * General Properties
     --------------------- */
    @Override
    public List<GeneralPropertiesTO> loadGeneral(String sessionId, List<String> element) {
        // Rejects the call when the user lacks the general-properties right; only then is
        // visibility checked, once for the whole batch, before any assembler runs.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_GENERAL);
        // Visibility is checked for all ids together, so the loop below only runs once the whole
        // list has passed the check.
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(element));
        List<GeneralPropertiesTO> result = new ArrayList<>();
        for (String id : element) {
            // An assembler is built per id because the factory picks the assembler type from the
            // id itself; no element kind is known yet, so null is passed.
            @SuppressWarnings("rawtypes")
            PropertiesTOAssembler<?, ?> assembler = PropertiesTOAssemblerFactory.createAssembler(id, sessionId,
                    getHasModelAPI(), null);
            // The assembler is asked for the same id it was created from.
            GeneralPropertiesTO gpto = assembler.assembleGeneral(id);
            // Null results are dropped, so the returned list can be shorter than the input and is
            // not aligned with it by index.
            if (gpto != null) {
                result.add(gpto);
            }
        }

        return result;
    }

    // Adds the generator-notification interceptor for this model-changing call, as the
    // description, stereotype, details and sort methods also do.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<GeneralPropertiesTO> saveGeneral(String sessionId, List<GeneralPropertiesTO> properties) {
        // elementIds keeps the input order for the final reload; ctx collects every modification
        // so that nothing is written until the single save after the loop.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_GENERAL);
        List<String> elementIds = new ArrayList<>();
        SaveContext ctx = new SaveContext();

        for (GeneralPropertiesTO general : properties) {
            String toId = general.getId();
            elementIds.add(toId);
            // poId is the numeric id used for lookups; poIds wraps it in a one-element set, the
            // form checkWritable takes.
            Long poId = IdUtil.asPO(toId);
            Set<Long> poIds = IdUtil.asPOSet0(poId);
            // The id's ElementType picks the path: an ARGUMENT id names an argument held in its
            // operation's serialized data, a PO id names a stored element, and any other type
            // aborts the whole save.
            ElementType type = ElementType.getFromId(toId);
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), toId);
            if (type == ElementType.ARGUMENT) {
                // modify arguments of operations
                IElement detailPO = modelAPI().getElementById(poId, ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, true);
                // The operation SO read from the detail is changed in place by saveGeneralArgument
                // and then queued as a whole.
                OpOperationSO operationSO = SOGetterSetter.getOperationSO(fullName, detailPO.getDetail());
                saveGeneralArgument(general, toId, operationSO);
                // Invisible references are checked on the already modified SO, and writability on
                // the operation, before the change is queued.
                InvisibleRefChecker.checkSO(sessionId, poId, operationSO, modelAPI());
                AuthModelHolder.getAuthModel().checkWritable(poIds, false);
                // The queued SO modification carries the lock version the client sent with the TO.
                ModifySOData<OpOperationSO> md = new ModifySOData<>(poId, operationSO, general.getLockVersion());
                ctx.addModifySOData(md);
            } else if (type == ElementType.PO) {
                // modify some other element
                IElement element = modelAPI().getElementById(poId);

                // The version PO is prepared for modification before saveGeneralPO sets fields on
                // it.
                IElementVersionPO ev = element.getVersion();
                PreparePOModification.prepare(sessionId, ev);

                saveGeneralPO(ev, ctx, poId, fullName, general);
            } else {
                // Throwing here stops the loop before changeModelAPI().save is reached, so changes
                // collected for earlier entries are not saved by this call.
                throw new IllegalOperationException(RejectedOperation.SAVE, fullName);
            }
        }

        // All argument and element changes from the batch are written in one save call.
        changeModelAPI().save(sessionId, ctx);
        // Clearing the persistence context detaches the cached entities, so the reload below reads
        // the saved state from the database.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        // Returns the reloaded TOs for the same ids; loadGeneral checks the right and visibility
        // again.
        return loadGeneral(sessionId, elementIds);
    }

    // Confidentiality and the deprecated flag go directly onto the version PO, while the
    // replacement text goes into its doc SO, queued as a separate SO modification; both use the
    // TO's lock version. The cast to short keeps only the low 16 bits of that version, so 32768
    // becomes -32768.
    private static void saveGeneralPO(IElementVersionPO element, SaveContext ctx, Long poId, IFullNameFetcher fullName,
            GeneralPropertiesTO general) {
        // modify some other element
        element.setConfidentiality(general.getConfidentiality());
        element.setDeprecated(general.isDeprecated());
        DocSO docSO = SOGetterSetter.getDocSO(fullName, element);
        docSO.setReplacementText(general.getReplacementText());
        ModifySOData<DocSO> md = new ModifySOData<>(poId, docSO, general.getLockVersion());
        ctx.addModifySOData(md);
        element.setLockv((short) general.getLockVersion());
        ctx.addModifyElement(element);
    }

    // Finds the argument inside the operation SO by the TO id; if it is missing,
    // NonExistentElementException names that id with the ARGUMENT kind. Otherwise the SO is
    // changed in place.
    private static void saveGeneralArgument(GeneralPropertiesTO general, String toId, OpOperationSO operationSO) {
        OpArgumentSO argumentSO = SOGetterSetter.findArgumentSOBy(operationSO, toId);
        if (argumentSO == null) {
            throw new NonExistentElementException(toId, ElementKind.ARGUMENT);
        }
        argumentSO.setDeprecated(general.isDeprecated());
        String replacementText = general.getReplacementText();
        DocSO docSO = argumentSO.getDescription();
        // With no description present, a new doc SO is created only for a non-empty replacement
        // text, so an empty text adds no empty description; an existing description is overwritten
        // even with an empty text.
        if (docSO == null) {
            if (!replacementText.isEmpty()) {
                docSO = DocMeta.FACTORY.createDocSO();
                argumentSO.setDescription(docSO);
                docSO.setReplacementText(replacementText);
            }
        } else {
            docSO.setReplacementText(replacementText);
        }
    }

    /* ----------------------
     * Description Properties
     --------------------- */

    @Override
    public List<DescriptionPropertiesTO> loadDescription(String sessionId, List<String> element) {
        // Unlike loadGeneral, one shared PropertiesTOAssembler serves all ids; visibility of the
        // whole batch is checked before any id is assembled.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_DESCRIPTION);
        List<DescriptionPropertiesTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(element));

        for (String id : element) {

            DescriptionPropertiesTO dpto = assembler.assembleDescription(id);
            if (dpto != null) {
                result.add(dpto);
            }
        }

        return result;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<DescriptionPropertiesTO> saveDescription(String sessionId, List<DescriptionPropertiesTO> properties) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_DESCRIPTION);
        List<String> elementIds = new ArrayList<>();
        SaveContext ctx = new SaveContext();
        ModifySOData<DocSO> md;
        for (DescriptionPropertiesTO descr : properties) {
            // Only PO ids are written; ids of other types are skipped here but are still added to
            // elementIds, so they take part in the reload.
            if (ElementType.getFromId(descr.getId()) == ElementType.PO) {
                Long poId = IdUtil.asPO(descr.getId());
                // The stored doc is not read first; the new doc SO is built only from the TO's two
                // description fields and its history, and it is queued under the TO's lock
                // version.
                DocSO doc = DocMeta.FACTORY.createDocSO();
                DescriptionUtil.setBeschreibung(doc, descr.getBeschreibung());
                DescriptionUtil.setDescription(doc, descr.getDescription());
                doc.setHistory(descr.getHistory());
								// References inside the new doc are checked for invisible targets
								// before the SO is queued.
								InvisibleRefChecker.checkSO(sessionId, poId, doc, modelAPI());
                md = new ModifySOData<>(poId, doc, descr.getLockVersion());
                ctx.addModifySOData(md);

            }
            elementIds.add(descr.getId());

        }

        // Only the SO modifications are handed over, via modifySOs, because this path queues no
        // element changes.
        changeModelAPI().modifySOs(sessionId, ctx.getUnmodifiableModifySOData());

        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        return loadDescription(sessionId, elementIds);
    }

    /* ----------------------
     * Assigned Stereotypes
     --------------------- */
    @Override
    public List<RefContextTO> loadAssignedStereotypes(String sessionId, List<String> element) {
        // Same pattern as loadDescription: one assembler, a visibility check for the whole batch,
        // and null results dropped.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        List<RefContextTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(element));

        for (String id : element) {
            RefContextTO asto = assembler.assembleAssignedStereotypes(id);
            if (asto != null) {
                result.add(asto);
            }
        }

        return result;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<LockedObjectTO> saveAssignedStereotypes(String sessionId, List<StereotypeAssignmentsCTO> properties) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        SaveContext ctx = new SaveContext();
        // The persister writes into the same ctx that is saved after the loop.
        StereotypePropertiesPersister persister = new StereotypePropertiesPersister(modelAPI(), ctx);
        List<Long> elementIds = new ArrayList<>();

        for (StereotypeAssignmentsCTO sa : properties) {
            // Ids that are not of type PO are ignored and do not appear in the result.
            if (ElementType.getFromId(sa.getId()) == ElementType.PO) {
                Long id = IdUtil.asPO(sa.getId());
                elementIds.add(id);
                IElement element = modelAPI().getElementById(id);

                IElementVersionPO eVersion = element.getVersion();
                // The version PO is prepared before the persister changes the icon stereotype and
                // the stereotype assignments on it.
                PreparePOModification.prepare(sessionId, eVersion);

                persister.saveIconStereotype(sa, eVersion);
                persister.saveStereotypeAssignments(sa, eVersion);
            }
        }

        // One save for all stereotype changes of the batch.
        changeModelAPI().save(sessionId, ctx);

        // The elements are read again after the save so that each LockedObjectTO shows the state
        // after the change; the result follows the returned map's iteration, which need not match
        // the input order.
        Map<Long, IElement> elements = modelAPI().getElementsById(elementIds);
        List<LockedObjectTO> result = new ArrayList<>(elements.size());
        for (IElement element : elements.values()) {
            LockedObjectTO lo = AnyEditorMeta.FACTORY.createLockedObjectTO();

            // A new LockedObjectTOAssembler is built per element and fills the TO from the
            // element's kind, the element itself and whether it has a version detail.
            LockedObjectTOAssembler assembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
            assembler.fillLockedObjectTOOnLoad(lo, element.getElementKind(), element, element.hasVersionDetail());

            result.add(lo);
        }

        return result;
    }

    /* ----------------------
     *  Model Domain -> User Circles
     --------------------- */

    @Override
    public List<DomainCirclesPropertiesTO> loadDomainUserCircles(String sessionId, List<String> elementToIds) {
        // Either domain-creation right is enough to view circle assignments.
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.CREATE_DOMAIN_LIB, FunctionalRight.CREATE_DOMAIN_MODEL);
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(elementToIds));

        // EDIT_USER_CIRCLE is not needed to load; without it, every returned TO is marked as not
        // writable.
        boolean hasFunctionalRight = FunctionalRightsChecker.hasRights(FunctionalRight.EDIT_USER_CIRCLE);
        return loadDomainCircles(assembler, elementToIds, hasFunctionalRight);
    }

    @Override
    public List<DomainCirclesPropertiesTO> saveDomainUserCircles(String sessionId,
            List<DomainCirclesPropertiesTO> properties) {
        // Saving needs one of the domain-creation rights and also EDIT_USER_CIRCLE.
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.CREATE_DOMAIN_LIB, FunctionalRight.CREATE_DOMAIN_MODEL);
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_USER_CIRCLE);
        // Relations are changed first; the ids are then collected in input order for the reload.
        saveDomainToCircleRels(sessionId, properties);

        List<String> elementIds = new ArrayList<>();
        for (DomainCirclesPropertiesTO props : properties) {
            elementIds.add(props.getId());
        }

        return loadDomainUserCircles(sessionId, elementIds);
    }

    private void saveDomainToCircleRels(final String sessionId, List<DomainCirclesPropertiesTO> properties) {
    	/*
    	 * Aktualisiere / persistiere die Rechte einer Model Domain an einem Benutzerkreis:
    	 * <li>Relation zwischen Benutzerkreis und Model Domain</li>
    	 * <li>Element-Rechte eines Benutzers in einer Model Domain</li>
    	 * Wird in einer bestehenden Relation der Benutzer-Kreis herausgenommen, so müssen alle
    	 * Benutzer, die nur durch diesen Benutzer-Kreis eine Elementrechte in der Model Domain
    	 * hätten, deren Rechte gelöscht werden.
    	 * 
         */
        String fullName="?";
        // Maps each domain id to the set of circle ids it should have; duplicate circle ids
        // collapse in the set, and a repeated domain id keeps only the last entry's circles.
        Map<Long, Set<Integer>> assignDomainToCircleMap = new HashMap<>(); // DomainID->Circle IDs

        for (DomainCirclesPropertiesTO to : properties) {
            // fullName is overwritten on each pass, so after the loop it holds the last domain's
            // name, which is later passed to checkDomainRights.
            Long elementId = IdUtil.asPO(to.getId());
            fullName = modelAPI().getFullname(elementId, new FullnameStringBuilder());
            Set<Integer> assignCircles = new HashSet<>(1000);

            // A domain with no circles is rejected before any relation is touched; entries handled
            // earlier in this loop have only been collected, not changed.
            if (to.getCircles().isEmpty()) {
                throw new OperationNotPossibleException(RejectedOperation.DELETE, fullName,"There must be at least one Circle for the Model Domain!");
            }
            for (UserCircleBrowserTO circle : to.getCircles()) {
                // Circle ids are converted with IdUtilAuth into the integer ids used by the
                // authorization tables.
                Integer userId = IdUtilAuth.asPO(circle.getId());
                assignCircles.add(userId);
            }
            assignDomainToCircleMap.put(elementId, assignCircles);
        }

        // Every affected domain must be manageable before any relation is changed.
        AuthModelHolder.getAuthModel().checkManagable(assignDomainToCircleMap.keySet());

        Map<Long, IFullNameFetcher> fnFetcherMap = new HashMap<>(); // domain id -> name

        // One AuthChange, built on the current parent hierarchy, carries all changes for all
        // domains in this request.
        AuthChange authChange = new AuthChange(sessionId, AuthModelHolder.getAuthAccess().getParentHierarchy(),
                getVersionConfigAPI());
        for (Map.Entry<Long, Set<Integer>> entry : assignDomainToCircleMap.entrySet()) {
            Long domainId = entry.getKey();
            Set<Integer> assignCircles = entry.getValue();

            // find circles to be removed
            List<XmAuthRelDomain2CirclePO> circles = authChange.findCirclesOfModelDomain(domainId);
            Set<Integer> existingCircles = IdUtilAuthPO.domRelToIdAsPOSet1(circles);
            Set<Integer> removeCircles = new HashSet<Integer>(20);
            removeCircles.addAll(existingCircles);
            for (Integer assignCircle : assignCircles) {
                // add relation
                if (existingCircles.add(assignCircle)) {
                    authChange.createCircleDomainRel(domainId, assignCircle);
                }
                // remove circle from those to delete
                removeCircles.remove(assignCircle);
            }

            // remove relations
            for (Integer removeCircle : removeCircles) {
                // Deletes the relation for each stored circle missing from the wanted set; in the
                // example above, circle 1.
                authChange.deleteCircleDomainRel(domainId, removeCircle);
            }

            // Jetzt die Elementrechte der Benutzer auf/in dieser Model Domain bereinigen
            authChange.flush(); // CircleDomainRels in Datenbank schreiben
            // Only members of removed circles are checked; members of kept or new circles keep
            // their element rights.
            Set<Integer> circleMembers = authChange.findMembers(removeCircles); // Verknüpfung zwischen Circle und User auslesen
            for (Integer memberId : circleMembers) { // Für jeden Benutzer, dessen Circle rausgenommen wurde
                Set<XmAuthRelDomain2CirclePO> domainsOfUser = authChange.findModelDomainsOfUserOrGroup(memberId); // Alle Model Domains des Benutzers ermitteln
                Set<Long> domainIdsOfUser = IdUtilAuthPO.domRelFromIdAsPOSet1(domainsOfUser); // DomainID-Set erstellen
                // A member who is also in circle 3 of the example still reaches the domain through
                // it, so that member's rights are kept.
                if (domainIdsOfUser.contains(domainId)) { // Noch ein anderer Circel zwischn dem Benutzer und domainID?
                    continue; // falls ja, keine Änderung
                }
                authChange.deleteElementRightsOfUserInDomain(memberId, domainId); // falls nein, alle Elementrechte für User/DomainID löschen
                
            }
			// Jetzt alle Eigentümerelementrechte der Gruppe bereinigen
            for (Integer removeCircle : removeCircles) {
                // Element rights held by each removed circle itself in this domain are deleted as
                // well.
                authChange.deleteElementRightsOfUserInDomain(removeCircle, domainId);
            }
        	
            // A full-name fetcher is kept per domain for the error messages of the final
            // domain-rights check.
            fnFetcherMap.put(domainId, new FullNameModelAPIFetcher(modelAPI(), domainId));
        }
        // The second flush writes the element-right deletions made in the loop.
        authChange.flush(); // CircleDomainRels in Datenbank schreiben
        // Caches are cleared so the domain-rights check below works on the flushed state rather
        // than on cached values.
        authChange.clearCaches();

        // Now check all rights afterwards
        authChange.checkDomainRights(fnFetcherMap, RejectedOperation.EDIT_ASSIGNED_RIGHTS,fullName);
    }

    /* ----------------------
     * Effektive Rechte
     --------------------- */

    @Override
    public List<EffectiveRightsTO> loadEffectiveRights(String sessionId, List<String> elementToIds) {
        // Effective rights only need the browser-navigation right plus visibility of all ids.
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        List<Long> poIds = IdUtil.xmlAsPOList0(elementToIds);
        AuthModelHolder.getAuthModel().checkVisible(poIds);

        List<EffectiveRightsTO> result = new ArrayList<>(elementToIds.size());

        // Each id yields one entry, in input order, so the result lines up with the input by
        // index.
        for (String toId : elementToIds) {
            EffectiveRightsTO arto = assembler.assembleEffectiveRights(toId);
            result.add(arto);
        }

        return result;
    }

    /* ----------------------
     * Zugewiesene Rechte
     --------------------- */
    @Override
    public List<AssignedRightsTO> loadRights(String sessionId, List<String> elementToIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        List<Long> poIds = IdUtil.xmlAsPOList0(elementToIds);
        AuthModelHolder.getAuthModel().checkVisible(poIds);

        // Either data-rights edit right makes the assigned rights editable; without both,
        // loadAssignedRights marks every TO as not writable.
        boolean hasFunctionalRight = FunctionalRightsChecker.hasRightsOr(FunctionalRight.EDIT_DATA_RIGHTS, FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);

        // AU_ALL lets every authorization object kind be shown.
        return loadAssignedRights(assembler, elementToIds, AUObjectKindUtil.AU_ALL, hasFunctionalRight);
    }

    // The writable flag set by the assembler is kept when the caller may edit and forced to false
    // otherwise; it is never forced to true here.
    private static List<AssignedRightsTO> loadAssignedRights(PropertiesTOAssembler<?, ?> assembler, List<String> toIds, Set<ElementKind> filter,
                                                             boolean hasFunctionalRightEdit) {
        List<AssignedRightsTO> result = new ArrayList<>(toIds.size());

        for (String toId : toIds) {
            AssignedRightsTO arto = assembler.assembleAssignedRights(toId, filter);
            if (!hasFunctionalRightEdit) {
                arto.setWritable(false);
            }
            result.add(arto);
        }

        return result;
    }

    /* ----------------------
     * Zugew. User-Kreise in Model-Domains
    --------------------- */
    private static List<DomainCirclesPropertiesTO> loadDomainCircles(PropertiesTOAssembler<?, ?> assembler, List<String> toIds, boolean hasFunctionalRightEdit) {
        // Same pattern as loadAssignedRights: one TO per id in input order, writable forced to
        // false only when the edit right is missing.
        List<DomainCirclesPropertiesTO> result = new ArrayList<>(toIds.size());

        for (String toId : toIds) {
            DomainCirclesPropertiesTO props = assembler.assembleDomainCircles(toId);
            if (!hasFunctionalRightEdit) {
                props.setWritable(false);
            }
            result.add(props);
        }

        return result;
    }

    /* ----------------------
     * Speichern der config. Rechte
     --------------------- */

    private static final AuthRight[] AUTH_RIGHTS = AuthRight.values();

    @Override
    public List<AssignedRightsTO> saveRights(String sessionId, List<AssignedRightsTO> properties) {
        // Needs either data-rights edit right, then delegates with the AU_ALL filter, so no
        // authorization object kind is excluded.
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_DATA_RIGHTS, FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
        return saveRights(sessionId, properties, AUObjectKindUtil.AU_ALL);
    }

    /**
     * Persist the AUAssignedRights-TOs to DB.
     * @param sessionId
     * @param properties
     * @param filter set of {@link ElementKind}s: Only {@link ElementKind}s in the list are allowed to be processed here, other
     *                                           {@link ElementKind}s are ignored.
     * @return AUAssignedRights-TOs corresponding to the entries in "properties"
     */
    private List<AssignedRightsTO> saveRights(String sessionId, List<AssignedRightsTO> properties, Set<ElementKind> filter) {
        
    	// All inserts and deletes of this call go through one AuthChange, which is flushed before
    	// the checks at the end.
    	AuthChange authChange = new AuthChange(sessionId, AuthModelHolder.getAuthAccess().getParentHierarchy(),
                getVersionConfigAPI());

        // Visibility of every element in the request is checked before any right is changed.
        List<String> ids = IdUtilTO.asXMLList1(properties);
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(ids));

        /**
         * Collect all elements with administration rights.
         * Collect all users circles, and groups that will be processed to subsequently load them from cache.
         */
        Set<Long> hasAdminRightAssigned = new HashSet<Long>(1000); // IDs of elements with admin rights
        // Every user, group or circle with rights on any of the elements is gathered, so that
        // getAuthorized can load them all in one call for the lookups in collectExistingRights.
        Set<Integer> existingUserIds = new HashSet<>(1000); // IDs users / circles with Rights
        // elementId lives outside the loops; after the second loop it holds the last entry's id,
        // which is used for the error-message name at the domain check.
        Long elementId = null;
        for (AssignedRightsTO to : properties) {
            elementId = IdUtil.asPO(to.getId());
            existingUserIds.addAll(authChange.getUsersGroupsOrCirclesWithAssignedRightsAtElement(elementId));
            for (AUUserRightTO ur : to.getUserRights()) {
                if (ur.isManage()) {
                    hasAdminRightAssigned.add(elementId);
                }
            }
        }
        // Maps each gathered user, group or circle id to its record; collectExistingRights reads
        // its object kind from this map.
        Map<Integer, XmAuthUserGroupOrCirclePO> userMap = authChange.getAuthorized(existingUserIds);

        /**
         * Do the insert and deletes
         */
        for (AssignedRightsTO to : properties) {
            // Each element must be manageable before its rights are changed.
            elementId = IdUtil.asPO(to.getId());
            authChange.checkManagable(elementId);

            // perform extra check to identify raiders of the lost rights
            RaiderOfTheLostRights.checkForLostRights(to);

            // authMap: userGroupOrCircleId -> set of rights for current element, only for the UGC with assigned rights
            // bearbeitete keys werden im folgenden aus der map heraus genommen; die übrig bleibenden Einträge
            // gehören zu UGC, die vorher Rechte aber bei dieser Aktion kein Recht mehr besitzen, und werden gelöscht
            Map<Integer, Set<AuthRight>> existingRights = collectExistingRights(authChange, userMap, elementId, filter);
            // updateRights removes from existingRights each subject listed in the TO, and
            // deleteUnprocessedRights then clears every right of the subjects left over. For
            // example, if subjects 5 and 7 held rights and the TO lists only 5, then 5 is
            // reconciled and 7 loses all its rights on the element.
            updateRights(authChange, to, elementId, existingRights);
            deleteUnprocessedRights(authChange, elementId, existingRights);
        }

        /**
         * Compute full name for any element with model domain rights assigned, to be used for errormessages.
         */
        modelAPI().getElementsById(IdUtilTO.asPOList0(properties));
        // Only entries whose TO type is a model-domain kind take part in the domain-rights check;
        // each gets a full-name fetcher for the messages.
        Set<Long> modelDomainIds = new HashSet<Long>();
        Map<Long, IFullNameFetcher> fnFetcherMap = new HashMap<>(); // domain id -> name
        for (AssignedRightsTO props : properties) {
            if (ElementKindUtil.MODEL_DOMAINS.contains(props.getType())) {
                Long domainId = IdUtilTO.asPO(props);
                modelDomainIds.add(domainId);
                fnFetcherMap.put(domainId, new FullNameModelAPIFetcher(modelAPI(), domainId));
            }
        }
        // force change in db, using flush, and clear caches of AuthAccess, and AUModel.
        authChange.flush();
        // The AuthChange and auth-model caches are both cleared after the flush, so the checks and
        // the reload below see the new rights.
        authChange.clearCaches();
        AuthModelHolder.getAuthModel().clearCaches();
        // now also checks that rules concerning the Model-Domain and Residful-rights are satisfied
        if (!modelDomainIds.isEmpty()) {
            // The name passed as context is that of the last element processed, not necessarily a
            // domain.
            String fullName = new FullNameModelAPIFetcher(modelAPI(), elementId).fullName();
            authChange.checkDomainRights(fnFetcherMap, RejectedOperation.EDIT_ASSIGNED_RIGHTS,fullName);

        }
        // The hidden-root check runs on every save, whether or not a model domain was involved.
        authChange.checkHiddenRootRights(SpecialElementIdGetter.getRootPackageId(modelAPI()));

        // reload and return freshly
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());
        // Reload with the edit flag set, because the caller passed the edit-right check on entry.
        return loadAssignedRights(assembler, ids, filter, true);
    }

    /**
     *
     * @param authAccess
     * @param userMap
     * @param elementId
     * @param filter set of {@link ElementKind}s: Only {@link ElementKind}s in the list are allowed to be processed here, other
     *                                           {@link ElementKind}s are ignored.
     * @return Map of
     *         userGroupOrCircleId -> set of rights for current element, only for the UGC with assigned rights
     */
    private static Map<Integer, Set<AuthRight>> collectExistingRights(AuthChange authAccess,
                                                                      Map<Integer, XmAuthUserGroupOrCirclePO> userMap,
                                                                      Long elementId, Set<ElementKind> filter) {
        // Subjects whose object kind is outside the filter are left out of the map, so
        // updateRights treats them as holding no rights and deleteUnprocessedRights never removes
        // their stored rights.
        Set<Integer> userGroupCircleIds = authAccess.getUsersGroupsOrCirclesWithAssignedRightsAtElement(elementId);
        Map<Integer, Set<AuthRight>> existingRights = new HashMap<>(userGroupCircleIds.size());
        for (Integer userId : userGroupCircleIds) {
            XmAuthUserGroupOrCirclePO user = userMap.get(userId);
            if (!filter.contains(AuthorizationObjectAssembler.getAUObjectKindForPO(user))) {
                // forbidden to process this user
                continue;
            }
            // Rights are read one subject at a time, so each map value holds only that subject's
            // rights on this element.
            Set<AuthRight> assigned = authAccess.getAssignedRightsAtElement(elementId,
                    java.util.Collections.singleton(userId));
            existingRights.put(userId, assigned);
        }
        return existingRights;
    }

    // Removing a subject from existingRights marks it as processed; a subject not in the map has
    // no rights yet or was filtered out, and is treated as holding none. For each AuthRight, a
    // right that is wanted but missing is created and one that is present but unwanted is deleted;
    // if a subject holds right A and the TO asks for A and B, only B is created.
    private static void updateRights(AuthChange authAccess, AssignedRightsTO to, Long elementId,
                                     Map<Integer, Set<AuthRight>> existingRights) {
        for (AUUserRightTO ur : to.getUserRights()) {
            Integer userId = IdUtilAuth.asPO(ur.getSubject().getId());
            Set<AuthRight> rights = existingRights.remove(userId);
            if (rights == null) {
                rights = AuthRightUtil.SET_NONE;
            }
            // AUTH_RIGHTS is a cached copy of AuthRight.values(), which avoids building a new
            // array for every subject.
            for (AuthRight right : AUTH_RIGHTS) {
                boolean actual = rights.contains(right);
                boolean expected = ur.isRightAssigned(right);
                if (actual != expected) {
                    if (expected) {
                        authAccess.createElementRights(right, userId, elementId);
                    } else {
                        authAccess.deleteElementRights(right, userId, elementId);
                    }
                }
            }
        }
    }

    // Whatever is left in the map belongs to subjects the TO no longer lists, and each of their
    // rights on the element is deleted.
    private static void deleteUnprocessedRights(AuthChange authAccess, Long elementId,
                                                Map<Integer, Set<AuthRight>> existingRights) {
        for (Map.Entry<Integer, Set<AuthRight>> entry : existingRights.entrySet()) {
            Integer userId = entry.getKey();
            for (AuthRight right : entry.getValue()) {
                authAccess.deleteElementRights(right, userId, elementId);
            }
        }
    }

    /* ----------------------
     * Details
     --------------------- */
    @Override
    public List<DetailsPropertiesTO> loadDetails(String sessionId, List<String> element) {
        // Checks the right and the visibility of the whole batch before the per-id lookups.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(element));
        List<DetailsPropertiesTO> ret = new ArrayList<>();

        for (String id : element) {
            Long poId = IdUtil.asPO(id);
            // The ElementType picks the element kinds used to load the element that owns the
            // detail: arguments resolve through their persistent operation, artificial operations
            // and their arguments through the elements that hold them, and diagrams and parameter
            // tables through their serialized containers.
            Set<ElementKind> triedPOTypes = null;
            switch (ElementType.getFromId(id)) {
                case ARGUMENT:
                    triedPOTypes = ElementKindUtil.ELEMENT_OPERATION_PERSISTENT;
                    break;
                case ARTIFICIAL_OPERATION:
                    triedPOTypes = ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION;
                    break;
                case ARTIFICIAL_OPERATION_ARGUMENT:
                    triedPOTypes = ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION;
                    break;
                case ACTIVITY_DIAGRAM:
                    triedPOTypes = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM;
                    break;
                case SEQUENCE_DIAGRAM:
                    triedPOTypes = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM;
                    break;
                case PARAMETER_TABLE:
                    triedPOTypes = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE;
                    break;
                default:
                    // elements without detail are skipped
                    IElement versionPO = modelAPI().getElementById(poId);
                    ElementKind elementKind = versionPO.getElementKind();
                    if (!MapElementKindToPODao.hasDetail(elementKind)) {
                        continue;
                    }
                    // The lookup is then narrowed to the element's own kind.
                    triedPOTypes = elementKind.getSingleton();
                    break;
            }

            // The element is loaded again, now restricted to the chosen kinds, so its detail PO
            // can be handed to the assembler.
            IElement detailsPO = modelAPI().getElementById(poId, triedPOTypes, true);

            // The factory picks the details assembler from the id and the kind of the loaded
            // element.
            @SuppressWarnings("unchecked")
            PropertiesTOAssembler<? extends DetailsPropertiesTO, ? extends XmElementDetailPO> assembler = //
                    PropertiesTOAssemblerFactory.createAssembler(id, sessionId, getHasModelAPI(),
                            detailsPO.getElementKind());

            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), poId);
            DetailsPropertiesTO details = assembler.assembleDetails(fullName, detailsPO);

            // A null result is skipped, so the output can be shorter than the input.
            if (details == null) {
                continue;
            }
            ret.add(details);
        }

        return ret;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<DetailsPropertiesTO> saveDetails(String sessionId, List<DetailsPropertiesTO> properties) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        // One persister and one ctx serve the whole batch, and everything is written by a single
        // save after the loop.
        final PropertiesPersister persister = new PropertiesPersister(sessionId);
        final int size = properties.size();
        final List<String> elementIds = new ArrayList<>(size);
        final Collection<Long> lockIds = new ArrayList<>(size);
        final SaveContext ctx = new SaveContext();
        for (DetailsPropertiesTO details : properties) {
            Set<ElementKind> elementKinds;
            // Uses the same type-to-kind mapping as loadDetails, except that plain elements take
            // their kind from the TO's declared type instead of loading the element first.
            final ElementType type = ElementType.getFromId(details.getId());
            if (ElementType.ARGUMENT == type) {
                elementKinds = ElementKindUtil.ELEMENT_OPERATION_PERSISTENT;
            } else if (ElementType.ARTIFICIAL_OPERATION == type) {
                elementKinds = ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION;
            } else if (ElementType.ARTIFICIAL_OPERATION_ARGUMENT == type) {
                elementKinds = ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION;
            } else if (ElementType.ACTIVITY_DIAGRAM == type) {
                elementKinds = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM;
            } else if (ElementType.SEQUENCE_DIAGRAM == type) {
                elementKinds = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM;
            } else if (ElementType.PARAMETER_TABLE == type) {
                elementKinds = ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE;
            } else {
                elementKinds = details.getType().getSingleton();
            }

            // load the persistent database object
            final Long id = IdUtil.asPO(details.getId());
            lockIds.add(id);
            // The element is loaded under the chosen kinds, and its detail PO is what the
            // persister changes.
            final IElement po = modelAPI().getElementById(id, elementKinds, true);
            final XmElementDetailPO detailPO = po.getDetail();

            // persist the details
            final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), id);

            // The detail PO is prepared before the persister writes the TO's values into it and
            // queues them in ctx.
            PreparePOModification.prepare(sessionId, detailPO);
            persister.saveDetails(ctx, details, fullName, detailPO, modelAPI());

            elementIds.add(details.getId()); // create the return list
        }
        // After the single save the persistence context is cleared, so loadDetails reads the
        // stored details.
        changeModelAPI().save(sessionId, ctx);
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        return loadDetails(sessionId, elementIds);

    }

    /* ----------------------
     * Beziehungen
     --------------------- */

    @Override
    public List<RefContextTO> loadRelations(String sessionId, List<String> element) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        List<RefContextTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(element));

        for (String id : element) {
            RefContextTO asto = assembler.assembleRelation(id, BooleanOrNull.NULL, null);
            if (asto != null) {
                result.add(asto);
            }
        }

        return result;
    }

    /* ----------------------
     *  Attribute (If ClassElementTO is selected)
     --------------------- */

    @Override
    public List<ClassAttributesPropertiesTO> loadClassAttributes(String sessionId, List<String> cls) {
        // Same load pattern as the other panels: one assembler, a visibility check for the whole
        // batch, and null TOs dropped.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        List<ClassAttributesPropertiesTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(cls));

        for (String id : cls) {
            // get assembled TO
            ClassAttributesPropertiesTO dpto = assembler.assembleClassAttributes(id);
            if (dpto != null) {
                result.add(dpto);
            }
        }

        return result;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public ClassAttributesPropertiesTO sortClassAttributes(String sessionId, List<String> attributeIds, String cls) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        // Attributes are reordered among the children of the persistent attribute kinds, and the
        // class is then reloaded alone so that the caller gets the new order.
        sortChildren(sessionId, cls, attributeIds, ElementKindUtil.ELEMENT_REPRESENTING_AN_ATTRIBUTE);
        List<ClassAttributesPropertiesTO> reload = loadClassAttributes(sessionId, Collections.singletonList(cls));
        return reload.get(0);
    }

    /* ----------------------
     *  Operations (If ClassElementTO is selected)
     --------------------- */

    @Override
    public List<ClassOperationsPropertiesTO> loadClassOperations(String sessionId, List<String> cls) {
        // Same load pattern as loadClassAttributes, for the operations of each class.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        List<ClassOperationsPropertiesTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(cls));

        for (String id : cls) {
            // get assembled TO
            ClassOperationsPropertiesTO dpto = assembler.assembleClassOperations(id);
            if (dpto != null) {
                result.add(dpto);
            }
        }

        return result;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public ClassOperationsPropertiesTO sortClassOperations(String sessionId, List<String> operationIds, String cls) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        // Uses the shared child sort with the persistent operation kinds, then reloads the single
        // class.
        sortChildren(sessionId, cls, operationIds, ElementKindUtil.ELEMENT_OPERATION_PERSISTENT);
        List<ClassOperationsPropertiesTO> reload = loadClassOperations(sessionId, Collections.singletonList(cls));
        return reload.get(0);
    }

    // Lists the children of the given kinds under the parent, walks the ids in the client's order,
    // and passes the matching ordinal-ordered detail POs to SortOrderedUtil, which records the new
    // order in ctx. For example, the client order [c, a, x], where x is not a child, sorts only c
    // then a.
    private void sortChildren(String sessionId, String cls, List<String> childIds, Set<ElementKind> expectedChildKinds) {
        final Long clsPOId = IdUtil.asPO(cls);

        // The map is keyed by numeric id, so each client id becomes one lookup.
        final Map<Long, IElement> children = modelAPI().findElementsByParentId(clsPOId, expectedChildKinds, true);

        final List<XmElementDetailPO> sorted = new ArrayList<>();
        for (String toID : childIds) {
            final Long poId = IdUtil.asPO(toID);
            final IElement found = children.get(poId);
            // Could be that the client knows additional attributes. Those must be
            // ignored.
            if (found == null || !found.hasVersionDetail()) {
                continue;
            }

            final XmElementDetailPO detailPO = found.getDetail();
            // Only detail POs that implement IOrderedByOrdinal are prepared and sorted; others
            // keep their position.
            if (detailPO instanceof IOrderedByOrdinal) {
                PreparePOModification.prepare(sessionId, detailPO);
                sorted.add(detailPO);
            }
        }

        final SaveContext ctx = new SaveContext();
        FullNameModelAPIFetcher fnFetcher = new FullNameModelAPIFetcher(modelAPI(), clsPOId);

        SortOrderedUtil.sortOrderedChildPOs(ctx, sorted, clsPOId, fnFetcher);
        // Only element modifications are passed on, because sorting changes the ordinal fields of
        // the POs and no SOs.
        changeModelAPI().modifyPOs(sessionId, ctx.getUnmodifiableModifyElements());
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
    }

    /* ----------------------
     * Operation-Argument (if operation is selected)
     --------------------- */

    @Override
    public List<OperationArgumentsPropertiesTO> loadOperationArguments(String sessionId, List<String> op) {
        // Same load pattern as the other panels, for the arguments of each operation.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        List<OperationArgumentsPropertiesTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(op));

        for (String id : op) {
            // get assembled TO
            OperationArgumentsPropertiesTO dpto = assembler.assembleOperationArguments(id);
            if (dpto != null) {
                result.add(dpto);
            }
        }

        return result;
    }

    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public OperationArgumentsPropertiesTO sortOperationArguments(String sessionId, List<String> argumentIds,
            String opId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        final PropertiesPersister persister = new PropertiesPersister(sessionId);

        // The operation is loaded under the persistent operation kinds; its detail holds the
        // arguments that the persister reorders into ctx.
        final Long id = IdUtil.asPO(opId);
        final IElement opPO = modelAPI().getElementById(id, ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, true);
        final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), id);

        final SaveContext ctx = new SaveContext();
        persister.sortArguments(ctx, fullName, opPO.getDetail(), id, argumentIds);
        // Argument order lives in the operation's SO, so only SO modifications are written before
        // the cache is cleared and the operation reloaded.
        changeModelAPI().modifySOs(sessionId, ctx.getUnmodifiableModifySOData());
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        List<OperationArgumentsPropertiesTO> reload = loadOperationArguments(sessionId, Collections.singletonList(opId));
        return reload.get(0);
    }

    /* ----------------------
     * Mappings
     --------------------- */
    @Override
    public List<VariableMappingsUsingTO> loadMappings(String sessionId, List<String> element) {
        // Same load pattern as the other panels, for the variable mappings of each element.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);

        List<VariableMappingsUsingTO> result = new ArrayList<>();
        PropertiesTOAssembler<?, ?> assembler = new PropertiesTOAssembler<>(sessionId, getHasModelAPI(),
                getVersionConfigAPI());

        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(element));

        for (String id : element) {
            // get assembled TO
            VariableMappingsUsingTO dpto = assembler.assembleVariableMappings(id);
            if (dpto != null) {
                result.add(dpto);
            }
        }

        return result;
    }

    /* ----------------------
     * Allgemein für Objekte
     --------------------- */

    /* General */
    @Override
    public OPGeneralTO loadObjectGeneral(String sessionId, String obj) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_GENERAL);
        // Loading is handed entirely to ObjectTOPropertiesAssembler, which works from the model
        // API and the version configuration.
        ObjectTOPropertiesAssembler assembler = new ObjectTOPropertiesAssembler(getHasModelAPI(), getVersionConfigAPI());
        return assembler.assembleGeneralProperties(obj);
    }

    @Override
    public OPGeneralTO saveObjectGeneral(String sessionId, OPGeneralTO properties) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_GENERAL);
        // The persister's return value is passed straight back, with no reload through
        // loadObjectGeneral.
        ObjectTOPropertiesPersister p = new ObjectTOPropertiesPersister(getHasModelAPI(), getVersionConfigAPI());
        return p.saveGeneralProperties(properties);
    }

    /* ----------------------
     * Model domain relations
     --------------------- */

    @Override
    public RelationPropertiesCTO saveDomainRelation(String sessionId, String domainId, List<DomainRelationItemTO> domainRelationItem) {
        // Needs only the PROPERTIES_OTHER right; RelationPropertiesPersister stores the wanted
        // relations and builds the returned TO.
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        return new RelationPropertiesPersister(sessionId, getHasModelAPI(), getVersionConfigAPI())
                // save the desired domain relations
                .persistDesiredDomainRelations(domainId, domainRelationItem);
    }

    @Override
    public RelationPropertiesCTO editDomainRelationBaselines(String sessionId, String domainId,
            List<String> referencedDomainIds, VersionPickerKind min, VersionPickerKind max) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        // Same right and persister as saveDomainRelation, but the call sets the min and max
        // version pickers on the relations to each of the referenced domains.
        return new RelationPropertiesPersister(sessionId, getHasModelAPI(), getVersionConfigAPI())
                // save relation with baseline range
                .persistMultipleDomainRelations(domainId, referencedDomainIds, min, max);
    }
}
