/*
 * Serves scripting clients with model elements as SGElementTO objects: loading them by id, UUID or
 * full name, searching, navigating to children, parents and related elements, and saving,
 * creating, moving, copying, renaming and deleting them. Each public entry point first checks a
 * functional right, and most then cap their input list at 1000 entries through validateBatchSize.
 * The read paths funnel their ids into loadByIdImpl, which fetches the elements in one batch
 * through the model API, applies visibility checks, reads write access and soft locks, and hands
 * each element to an assembler chosen by its kind. The write paths collect changes in a
 * SaveContext and store them with one changeModelAPI().save call. Create, move, copy and rename
 * then clear the session's current entity manager and reload the affected ids. Authorization data
 * comes from AuthModelHolder and is read by every method during a call.
 */
package de.vw.exam.server.bcf.modelling.modul.sg;

import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.modul.modeler.BrowserElementTOChildrenAssembler;
import de.vw.exam.server.bcf.modelling.modul.modeler.CreateFunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.modul.modeler.FindByFullnameAssembler;
import de.vw.exam.server.bcf.modelling.modul.sg.load.SGElementTOAssembler;
import de.vw.exam.server.bcf.modelling.modul.sg.load.SGElementTOAssemblerFactory;
import de.vw.exam.server.bcf.modelling.modul.sg.save.SGElementTOPersister;
import de.vw.exam.server.bcf.modelling.modul.sg.save.SGElementTOPersisterFactory;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.bo.modelling.modelapi.api.se.ExamSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.exception.MaxBatchSizeExceededException;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.model.XmSearchQueryTO;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGFindResultTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.scripting.ScriptingMeta;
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
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Stateless local EJB open only to callers in the AxisWS role; each business call also passes
 * through the interceptors that create the current entity manager, handle the session and log
 * activity.
 */
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors(value = {

        CreateCurrentEntityManagerInterceptor.class,
        SessionInterceptor.class, LogActivityInterceptor.class

       })
@Stateless
@Local(ScriptingLocal.class)
public class ScriptingSessionFacade extends BaseRefactorModelBCF 
                                    implements ScriptingLocal {
	
    // Throws MaxBatchSizeExceededException with the actual size, the limit and the operation name
    // when a list holds more than 1000 entries; a null list, an empty list or one of exactly 1000
    // passes. The same 1000 is reported to clients as maxBatchSize in find.
    private static void validateBatchSize(final List<?> list, final String operation) {
    	if (list != null  &&  list.size() > 1000) {
    		throw new MaxBatchSizeExceededException(list.size(), 1000, operation);	
    	}
    }

    // Always throws IllegalOperationException with LOGIN_SCRIPT, so this facade never returns a
    // login session.
    public XmLoginSessionTO loginScript(String sessionId, String scriptId) {
        throw new IllegalOperationException (
                RejectedOperation.LOGIN_SCRIPT,  "any element");
    }

    // Needs NAVIGATE_IN_BROWSER, then loads without a parent restriction and with filterUnvisible
    // false, so visibility goes through checkVisible for the whole batch instead of silently
    // dropping elements.
    public List<SGElementTO> loadById(String sessionId, List<String> ids) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);

        validateBatchSize(ids, "loadById");
        
        return loadByIdImpl(sessionId, ids);
    }
    
    // Convenience overload used by most read and write paths: no parent filter, and visibility is
    // enforced with checkVisible rather than by filtering.
    private List<SGElementTO> loadByIdImpl(String sessionId, List<String> ids) {
    	return loadByIdImpl(sessionId, null, ids, false);
    }

    // Core loader shared by all read paths. parentXmlId, when it holds a usable id, keeps only
    // elements under that parent; filterUnvisible chooses between checking visibility for the
    // batch and quietly skipping invisible elements. The result has at most one TO per distinct
    // id, in order of first occurrence, and may be shorter than ids.
    private List<SGElementTO> loadByIdImpl(
    		  String sessionId
    		, String       parentXmlId
    		, List<String> ids
    		, boolean      filterUnvisible) {
    	
        List<SGElementTO> result = new ArrayList<SGElementTO>();
        
        List<Long> elementIds = IdUtil.xmlAsPOList1(ids);
        // One batch fetch for all ids; the map is keyed by PO id, and each XML id is looked up in
        // it again below.
        Map<Long, IElement> pos = modelAPI().getElementsById(elementIds);
    	AuthModel     authModel = AuthModelHolder.getAuthModel();
        // Visibility is collected for the whole batch before any checkVisible or per-element
        // isVisible call reads it.
        authModel.collectVisibilities(elementIds, pos);
        // With filterUnvisible false, checkVisible covers the whole batch up front; with true,
        // invisible elements are skipped one by one in the loop below.
        if (!filterUnvisible) {
        	authModel.checkVisible(elementIds);
        }
        AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        // The returned set is used as the ids that are NOT writable; each assembler gets true for
        // elements in it.
        Set<Long> notWritableElementIds = authAccess.isWritable(elementIds);
        // Soft locks are looked up for the id branch of the batch and read per element id in the
        // loop.
        Map<Long, XmSoftLockPO> softLocks =
        	   authAccess.findSoftLock(authModel.getIdObjBranch(elementIds));
        
        // with and without parent
        
        Long parentId = IdUtil.asPO(parentXmlId);
        // A parent id that IdUtil treats as null turns the parent filter off, the same as passing
        // no parent.
        if (IdUtil.isNull(parentId)) {
        	parentId = null;
        }
        
        // Deduplicates the input: an id listed twice yields one TO; null ids are skipped by the
        // check below before reaching the set.
        Set<String> done = new HashSet<String>(ids.size());
        for (String id : ids) {
            // get Po
            // load element 
            
            if (!IdUtil.isNull(id)  &&  done.add(id)) {
	            Long elementId = IdUtil.asPO(id);
	            IElement po = pos.get(elementId);
	            
	            // Unknown ids and elements without a version yield no TO. With a parent filter, a
	            // plain PO id must have that parent, while any other id, such as a diagram id
	            // built in getChildren, must carry the parent's own element id.
	            if (po == null  ||  !po.hasVersion()) {
	            	// do nothing
	            	
	            } else if (    (parentId == null)
	            		|| (parentId.equals(IdUtil.isPOId(id)
	            				                ? po.getParentId()
	            				                : elementId))) {
	                
	                // The kind encoded in the id wins, so a diagram id built from an element gets
	                // the diagram kind; otherwise the element's own kind is used.
	                ElementKind elementKind = IdUtil.getElementKind(id);
	                if (elementKind == null) {
	                    elementKind = po.getElementKind();
	                }
	                if (!ElementKindUtil.ELEMENT_ALL_FOR_SCRIPTING.contains(elementKind)) {
	                	// a elementKind used for scripting aspects only ->
	                	//    no transferObjects, skip element
	                	
	                } else if (    filterUnvisible
	                		&& !authModel.isVisible(elementId)) {
	                	// do nothing
	              	
	                } else {
	                	// load optional softlock and write access
                        XmSoftLockPO softLock = softLocks.get(elementId);
                        boolean notWritable =
                        	   notWritableElementIds.contains(elementId);

	        		    // The assembler is picked by kind and receives the original id string, so
	        		    // a derived id keeps its form in the resulting TO.
	        		    SGElementTOAssembler<?, ?> assembler =
	        		    	   SGElementTOAssemblerFactory.getAssembler(
	        		    			elementKind, sessionId, getHasModelAPI());
	        			assembler.init(id, po, softLock, notWritable);
	        			result.add(assembler.assemble());
	                }
	            }
            }
        }
        return result;
    }

	// Needs NAVIGATE_IN_BROWSER. Each UUID may name an artificial operation of an element; such
	// entries are resolved through the plain element UUID and returned with an operation id and
	// ARTIFICIAL_OPERATION kind.
	public List<SGElementTO> loadByUuid(String sessionId, List<String> uuids) {
		
        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);

        validateBatchSize(uuids, "loadByUuid");
        
        int  size       = uuids.size();
        List<String> realUUIDs = new ArrayList<String>(size);
        List<ArtificialOperationsEnum> aoes =
        	   new ArrayList<ArtificialOperationsEnum>(size);
        for (String uuid : uuids) {
        	String id = uuid;
        	// When an operation is found, its suffix length is cut from the end, so the lookup
        	// below uses the element's plain UUID.
        	ArtificialOperationsEnum aoe =
        		   ArtificialOperationsEnum.getByOperationId(id);
        	// aoes and realUUIDs get exactly one entry per input UUID, null included, keeping them
        	// index-aligned with uuids for the second loop.
        	aoes.add(aoe);
        	if (aoe != null) {
        		id = id.substring(
        				0, id.length() - aoe.getOpIdSuffix().length());
        	}
        	realUUIDs.add(id);
        }
        
        Map<Long, IElement> pos =
        	   modelAPI().findElementsByUUID(realUUIDs, null, false);
        
        // Only elements that were found are visibility-checked; UUIDs with no match just yield no
        // TO.
        AuthModelHolder.getAuthModel().checkVisible(pos.keySet());
        
    	AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        Set<Long> notWritableElementIds = authAccess.isWritable(pos.keySet());
        Map<Long, XmSoftLockPO> softLocks = authAccess.findSoftLock(
                AuthModelHolder.getAuthModel().getIdObjBranch(pos.keySet()));

        // Re-keys the found elements by UUID, so an element and its artificial operations share
        // the same po.
        Map<String, IElement> uuidMap = new HashMap<String, IElement>();
        for (IElement element : pos.values()) {
        	uuidMap.put(element.getUuid(), element);
        }
        
        Set<String> done = new HashSet<String>(size);
        List<SGElementTO> result = new ArrayList<SGElementTO>(size);
        // Walks by index to pair each input UUID with its operation and plain UUID. done is keyed
        // on the original string, so an element and one of its operations both appear, while a
        // repeated string appears once.
        for (int i = 0;  i < size; ++i) {
        	ArtificialOperationsEnum aoe    = aoes.get(i);
        	IElement po = uuidMap.get(realUUIDs.get(i));
           
            if (   po != null 
            	   &&  done.add(uuids.get(i))
            	   &&  po.hasVersion()) {
            	Long poId = IdUtilElement.asPO(po);
            	String       toID;
            	ElementKind  elementKind;
	            // An artificial operation gets its id from aoe.getOpId, but its soft lock and
	            // writability still come from the underlying element's poId.
	            if (aoe != null) {
	            	toID        = aoe.getOpId(poId);
	            	elementKind = ElementKind.ARTIFICIAL_OPERATION;
	            } else {
	            	toID        = IdUtilElement.asXML(po);
	            	elementKind = po.getElementKind();
	            }

	            if (   ElementKindUtil
	            		 .ELEMENT_ALL_FOR_SCRIPTING.contains(elementKind)) {
	                XmSoftLockPO softLock = softLocks.get(poId);
	                boolean      notWritable =
	                	  notWritableElementIds.contains(poId);
	                SGElementTOAssembler<?, ?> ass =
	                	  SGElementTOAssemblerFactory.getAssembler(
	                			  elementKind, sessionId, getHasModelAPI());
	                ass.init(toID, po, softLock, notWritable);
	        		result.add(ass.assemble());
	            }
            }
        }
        return result;
    }

    // Needs NAVIGATE_IN_BROWSER. Each full name is resolved to an id; the list stays aligned with
    // fullnames, and any resolved value IdUtil treats as null is skipped later in loadByIdImpl.
    public List<SGElementTO> loadByFullname(String sessionId, List<String> fullnames) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);
    	
        validateBatchSize(fullnames, "loadByFullname");
        
        List<String> ids = new ArrayList<String>();
        FindByFullnameAssembler byFullNameFinder =
                new FindByFullnameAssembler(sessionId, getHasModelAPI());
        
        for (String fullName : fullnames) {
            String toID = byFullNameFinder.findElementByFullname(fullName);
            ids.add(toID);
        }

        return loadByIdImpl(sessionId, ids);            
        
    }

    // Needs SEARCH_EXAM. Runs each query on its own and returns one SGFindResultTO per query, in
    // query order, holding only ids the caller may see.
    public List<SGFindResultTO> find(
    		  String           sessionId
    		, List<XmSearchQueryTO> query
    		, List<String>     startPackages) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.SEARCH_EXAM);

        validateBatchSize(query, "find");
        
        List<SGFindResultTO> result = new ArrayList<SGFindResultTO>();
        
        for (XmSearchQueryTO to : query) {
            // The start packages are the same for every query; the limit stays outside the
            // criteria and is applied only when ids are collected below.
            ExamSearchCriteria sc = createExamSearchCriteria(to);
            int limit = to.getLimit();
            sc.setStartPackages(startPackages);
            
            List<SearchResult> searchResults =
                   modelAPI().findElementIdByCriteria(sc);
            List<Long> poIds = new ArrayList<Long>(searchResults.size());
            for (SearchResult searchResult : searchResults) {
            	poIds.add(IdUtil.asPO(searchResult.getId()));
            }
            
            // The returned set is used as the ids that are not visible; they are dropped from the
            // hits.
            Set<Long> unvisible =
        	      AuthModelHolder.getAuthModel().isVisible(poIds, false);

            SGFindResultTO findResultTO = ScriptingMeta.FACTORY.createSGFindResultTO();
            List<String> ids = findResultTO.getIds();
            // Search order is kept and the limit counts visible ids only: with limit 2 and hits A
            // (invisible), B, C, D the result is [B, C]. A limit of zero or less keeps all visible
            // hits.
            for (SearchResult searchResult : searchResults) {
            	if (!unvisible.contains(IdUtil.asPO(searchResult.getId()))) {
                	ids.add(searchResult.getId());
                }
            	if (limit > 0  &&  ids.size() >= limit) {
            		break;
            	}
            }
            // Tells the client the per-call cap that the load methods enforce, so it can split the
            // returned ids into batches.
            findResultTO.setMaxBatchSize(1000);
            result.add(findResultTO);
        }
        return result;
    }

    // Copies the text patterns, the date range, the history pattern and the types from the query;
    // limit and start packages are handled by find.
    private static ExamSearchCriteria createExamSearchCriteria(XmSearchQueryTO to) {
        ExamSearchCriteria sc = new ExamSearchCriteria();
        sc.setBeschreibungPattern(to.getBeschreibungPattern());
        sc.setDescriptionPattern(to.getDescriptionPattern());
        sc.setNamePattern(to.getNamePattern());
        sc.setUserPattern(to.getUserPattern());
        sc.setStartDate(to.getStartDate());
        sc.setEndDate(to.getEndDate());
        sc.setHistoryPattern(to.getHistoryPattern());
        sc.getTypes().addAll(to.getTypes());
        return sc;
    }

    // Needs NAVIGATE_IN_BROWSER. Collects the browser children of each parent plus one diagram id
    // for each parent implemented as an activity or sequence diagram, then loads them all through
    // loadByIdImpl.
    public List<SGElementTO> getChildren(String sessionId, List<ElementKind> types, List<String> parents) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);
    	
        validateBatchSize(parents, "getChildren");
        
        BrowserElementTOChildrenAssembler assembler =
        	  new BrowserElementTOChildrenAssembler(sessionId, getHasModelAPI());

        List<String> childIds = new ArrayList<String>();
        for (String parentId : parents) {
            List<BrowserElementTO> children =
            	  assembler.assembleChildren(parentId, types, false);
            for (BrowserElementTO child : children) {
            	childIds.add(child.getId());
            }
        }
        
        // add SG flow diagrams
        
        Map<Long, IElement> elements = modelAPI().findElementsById(
             IdUtil.xmlAsPOList1(parents)
           , ElementKindUtil.ELEMENT_CONTAINING_EXECUTABLE_FLOW_DIAGRAM
           , true);
        // Only elements of kinds that can contain an executable flow diagram are fetched; those
        // without version detail are skipped because the implemented-as kind is read from that
        // detail.
        for (IElement element : elements.values()) {
        	if (!element.hasVersionDetail()) {
        		continue;
        	}
        
        	XmImplementedAsKind implAs =
        		SOGetterSetter.getImplementAsKind(element.getDetail());
        	ElementKind kind = element.getElementKind();
        	// The built id holds the element id, its own kind and the diagram kind, which
        	// loadByIdImpl later reads back as the element kind. Other implemented-as kinds add no
        	// id.
        	if (implAs == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
        		childIds.add(IdUtil.asXML(element.getId()
        				, kind, ElementKind.ACTIVITY_DIAGRAM));
        	} else if (implAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
        		childIds.add(IdUtil.asXML(element.getId()
        				, kind, ElementKind.SEQUENCE_DIAGRAM));
        		
        	}
        }
        // Children are loaded with checkVisible, so an invisible child fails the call instead of
        // being dropped.
        return loadByIdImpl(sessionId, childIds);

    }    

    // Needs NAVIGATE_IN_BROWSER. Parents are gathered in a set, so several children of one parent
    // yield a single TO and the result order does not follow the input.
    public List<SGElementTO> getParent(String sessionId, List<String> elementIds) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);
    	
        validateBatchSize(elementIds, "getParent");
        
        List<Long> poIds = IdUtil.xmlAsPOList0(elementIds);
        // The given elements must be visible before their parents are read.
        AuthModelHolder.getAuthModel().checkVisible(poIds);
        Set<String> parentIds = new HashSet<String>();
        BasicTOTemplate toTemplate =
                new BasicTOTemplate(sessionId, modelAPI());        
        for (String elementId : elementIds) {
            // One template is reused; init is called for each id before getParentId reads that
            // id's parent.
            toTemplate.init(elementId);
            parentIds.add(toTemplate.getParentId());
        }
        return loadByIdImpl(sessionId, new ArrayList(parentIds));
    }

    // Needs NAVIGATE_IN_BROWSER and takes a single element, so there is no batch check. A null or
    // empty relationship list means all relationship kinds.
    public List<SGElementTO> getRelatedElements(
    		String sessionId, List<RelationshipKind> originalRelationships,
            Direction direction, String element) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);

        Collection<RelationshipKind> relationships = originalRelationships;
        if (relationships == null || relationships.isEmpty()) {
            relationships = RelationKindMapper.ALL;
        }

        Set<RelationKind> relationKinds =
        	  RelationKindMapper.getRelationKinds(relationships);
        List<Long> elementIds =
        	IdUtil.asPOList0(element);
        AuthModelHolder.getAuthModel().checkVisible(elementIds);
        for (IElement iElement : modelAPI().getElementsById(elementIds).values()) {
        	iElement.getVersion();
        }
        Set<String> relatedElementIds = new HashSet<String>();
        // INCOMING finds relations that end at the element and keeps their source ids; the
        // OUTGOING branch below keeps the targets. BOTH runs both, and a null direction counts as
        // OUTGOING.
        if (direction == Direction.INCOMING
        		||  direction == Direction.BOTH) {
            List<XmElementRelationPO> relations =
            		modelAPI().findRelation(null, elementIds, relationKinds);
            for (XmElementRelationPO relation : relations) {
            	relatedElementIds.add(IdUtilPO.fromAsXML(relation));
            }
        }
        if (direction == null
        		||  direction == Direction.OUTGOING
        		||  direction == Direction.BOTH) {
        	List<XmElementRelationPO> relations =
                  modelAPI().findRelation(elementIds, null, relationKinds);
        	for (XmElementRelationPO relation : relations) {
            	relatedElementIds.add(IdUtilPO.toAsXML(relation));
            }
        }
        // filterUnvisible is true here, so related elements the caller may not see are left out
        // instead of failing the call.
        return loadByIdImpl(
        		  sessionId
        		, null
        		, new ArrayList(relatedElementIds)
        		, true);
    }

    // Needs NAVIGATE_IN_BROWSER. Returns the matching relations themselves (source, target and
    // type) rather than the related elements, using the same direction rules as
    // getRelatedElements.
    public List<SGRelationTO> getRelations(
    		String             sessionId
    		, List<RelationKind> relationKinds
    		, Direction          direction
    		, List<String>       elements) {

        FunctionalRightsChecker.checkRights(
        		FunctionalRight.NAVIGATE_IN_BROWSER);
    	
        validateBatchSize(elements, "getRelations");
        
        List<Long> elementIds = IdUtil.xmlAsPOList0(elements);
        AuthModelHolder.getAuthModel().checkVisible(elementIds);
        modelAPI().getElementsById(elementIds);
        List<XmElementRelationPO> relations =
        	   new ArrayList<XmElementRelationPO>();
        if (   direction == Direction.INCOMING
        	|| direction == Direction.BOTH) {
        	List<XmElementRelationPO> inRelations =
        			modelAPI().findRelation(null, elementIds, relationKinds);
        	// Only relations whose source element is visible are kept; for outgoing relations that
        	// source is one of the already checked elements.
        	collectVisibleReleations(relations, inRelations);
        }
        if (direction == null
        	||  direction == Direction.OUTGOING
        	||  direction == Direction.BOTH) {
        	List<XmElementRelationPO> outRelations =
                modelAPI().findRelation(elementIds, null, relationKinds);
            collectVisibleReleations(relations, outRelations);
        }
       
        List<SGRelationTO> result = new ArrayList<SGRelationTO>();

        // Source, target and relation type all come from the relation's composite id.
        for (XmElementRelationPO relation : relations) {
            SGRelationTO to = ScriptingMeta.FACTORY.createSGRelationTO();
            IdRelation idRel = relation.getId();
            to.setFrom(IdUtilPO.fromAsXML(idRel));
            to.setTo(IdUtilPO.toAsXML(idRel));
            to.setRel(idRel.getRelationType());
            result.add(to);
        }
        return result;
    }

	// Collects visibility for all source ids in one call first, so the per-relation isVisible
	// checks read data that is already prepared; visible relations are appended to the caller's
	// list.
	private static void collectVisibleReleations(
		  List<XmElementRelationPO> relations
		, List<XmElementRelationPO> loadedRelations) {
		
		Set<Long> fromIds = IdUtilPO.fromIdAsPOSet1(loadedRelations);
		AuthModelHolder.getAuthModel().collectVisibilities(fromIds, null);
		for (XmElementRelationPO outRel : loadedRelations) {
			if (AuthModelHolder.getAuthModel().isVisible(IdUtilPO.fromAsPO(outRel))) {
				relations.add(outRel);
			}
		}
	}

	// Needs EXECUTE_GROOVY_SCRIPT. Applies every TO to one SaveContext, stores it in a single
	// save, then writes the new optimistic lock versions back into the given TOs and returns that
	// same list.
	@ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public List<SGElementTO> save(String sessionId, List<SGElementTO> elements) {
        
    	FunctionalRightsChecker.checkRights(
    			FunctionalRight.EXECUTE_GROOVY_SCRIPT);

        validateBatchSize(elements, "save");
        
    	// Soft locks are collected over the id branch of all saved elements; the full-name
    	// fetchers give filterSoftLocks names for the locked elements.
    	List<Long> poIds = IdUtilTO.asPOList0(elements);
    	Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess()
    			.findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
    	Map<Long, IFullNameFetcher> fnFetchres =
    		  FullNameModelAPIFetcher.createFullNameFetchers(
    				  modelAPI(), softLocks.keySet());
    	
        // The soft-lock filter runs before any persister touches the SaveContext.
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);

        SaveContext ctx = new SaveContext();

        // A persister is chosen by each TO's type; all of them write into ctx, so every change is
        // stored by the one save call below.
        for (SGElementTO element : elements) {
            SGElementTOPersister<?, ?> persister =
                   SGElementTOPersisterFactory.getPersister(
            		   element.getType(), sessionId, modelAPI());
            persister.save(element, ctx);
        }
        
        List<IElement> result = changeModelAPI().save(sessionId, ctx);
        Map<Long, IElement> elementMap = IdUtilElement.asMap0(result);
        // return the saved elements
        // update the optimistic lock version
          
        LockedObjectTOAssembler lockedObjectTOAssembler =
        	  new LockedObjectTOAssembler(sessionId, getHasModelAPI());
        // A TO whose element is not in the save result keeps its old optimistic lock version.
        for (SGElementTO to : elements) {
            IElement po = elementMap.get(IdUtil.asPO(to.getId()));
            if (po != null) {
                LockedObjectTOAssembler.fillOptimisticLock(po, to);
            }
        }        
        // The returned list is the input list updated in place, not a fresh load.
        lockedObjectTOAssembler.fillLockedObjectTO(elements);
        return elements;
    }    

    // Rights are checked for the requested element kinds before the batch size; the new elements
    // are then loaded by the ids the SaveContext recorded.
    @ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public List<SGElementTO> create(String sessionId, List<CreateElementTO> elementsToCreate) {
        
    	CreateFunctionalRightsChecker.checkFunctionalRightsForCreate(
    			elementsToCreate);

        validateBatchSize(elementsToCreate, "create");
        
        CreateElementManager manager =
        	   new CreateElementManager(sessionId, modelAPI());
        SaveContext ctx = manager.createElements(elementsToCreate);
        changeModelAPI().save(sessionId, ctx);
        // Clearing the entity manager detaches cached entities, so the reload below reads the
        // state just saved.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        return loadByIdImpl(sessionId, ctx.getUnmodifiableNewIds());
    }
    
    // Needs MOVE. Moved elements keep their ids, so the same ids are reloaded after the save and
    // cache clear.
    @ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public List<SGElementTO> moveElementsTo(
    		String       sessionId
    		, String       newParent
    		, List<String> toMove) {
        FunctionalRightsChecker.checkRights(
        		FunctionalRight.MOVE);
        
        validateBatchSize(toMove, "moveElementsTo");
        
        IJobProgressMonitor mon = new NullProgressMonitor();
        SaveContext         ctx = refactorModelAPI().moveElementsTo(
                sessionId, newParent, toMove, false, mon);
        changeModelAPI().save(sessionId, ctx);    
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        
        return loadByIdImpl(sessionId, toMove);    	
    }

    // Needs COPY. Copies get new ids, which are read from the SaveContext after the save.
    @ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public List<SGElementTO> copyElementsTo(
    		String       sessionId
    		, String       newParent
    		, List<String> toCopy) {
        FunctionalRightsChecker.checkRights(
        		FunctionalRight.COPY);
        
        validateBatchSize(toCopy, "copyElementsTo");
        
        IJobProgressMonitor mon = new NullProgressMonitor();
        SaveContext         ctx = refactorModelAPI().copyElementsTo(
                sessionId, newParent, toCopy, mon);
        changeModelAPI().save(sessionId, ctx);    
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        
        // The reload is restricted to newParent, so a new id whose parent is not newParent is left
        // out of the result.
        return loadByIdImpl(sessionId, newParent, ctx.getUnmodifiableNewIds(), false);
    }

    // Needs RENAME and handles exactly one element. If loadByIdImpl yields no TO, for example for
    // a kind outside the scripting kinds, get(0) throws IndexOutOfBoundsException.
    @ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public SGElementTO renameElements(
    		String sessionId
    		, String newName
    		, String toRenameId) {
        FunctionalRightsChecker.checkRights(
        		FunctionalRight.RENAME);
        
        Map<String, String> id2Name = Collections.singletonMap(toRenameId, newName);
        SaveContext ctx = refactorModelAPI().rename(sessionId, id2Name);
        changeModelAPI().save(sessionId, ctx);    
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        return loadByIdImpl(sessionId,
        		Collections.singletonList(toRenameId)).get(0);    	
    }
    
    // Needs DELETE; there is no batch-size check and nothing is returned.
    @ExamInterceptors(value = NotifyGeneratorInterceptor.class)
    public void deleteElements(String sessionId, List<String> elements) {
        FunctionalRightsChecker.checkRights(
        		FunctionalRight.DELETE);
        
        SaveContext         ctx = refactorModelAPI().deleteElements(
                sessionId, elements, new NullProgressMonitor());
        // The soft-lock check covers every version the SaveContext will delete, not only the ids
        // passed in, and runs before the save.
        Collection<Long> poIds = ctx.getVersionsToDelete();
    	Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess()
    			.findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
    	Map<Long, IFullNameFetcher> fnFetchres =
    		  FullNameModelAPIFetcher.createFullNameFetchers(
    				  modelAPI(), softLocks.keySet());
    	
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
        changeModelAPI().save(sessionId, ctx);
    }
}
