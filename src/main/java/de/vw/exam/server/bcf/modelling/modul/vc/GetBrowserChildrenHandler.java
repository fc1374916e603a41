package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.modeler.BrowserElementTOChildrenAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.util.CompareElementByKindAndName;
import de.vw.exam.server.common.modelling.versioning.AbstractHandler;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.design.po.devel.ENativeVersioningQueries;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

/**
 * Handler for get BrowserChildren
 */
public class GetBrowserChildrenHandler extends AbstractHandler {

  /**
   * @param sessionId
   * @param versionConfigAPI
   * @param modelAPI
   */
  public GetBrowserChildrenHandler(String sessionId, IVersionConfigAPI versionConfigAPI, IModelAPI modelAPI) {
    // No progress monitor is passed; the methods of this handler never use it.
    super(sessionId, versionConfigAPI, modelAPI, null);
  }

  /**
   * Returns the children of the given element, marked as deleted, added or modified.
   * 
   * @param latestPicker
   * @param latestPublishedPicker
   * @param includedTypes
   * @param elementId
   * @return the children
   */
  public List<BrowserElementTO> getBrowserChildren(Long latestPicker, Long latestPublishedPicker,
      List<ElementKind> includedTypes, String elementId) {

    BrowserElementTOChildrenAssembler ass = new BrowserElementTOChildrenAssembler(sessionId,
        new HoldModelAPI(modelAPI));

    // own implementation as we have to determine the deletion from the child side
    List<BrowserElementTO> belms = ass.assembleChildren(elementId, includedTypes, true);

    // Listing the children once with deleted ones and once without lets the difference mark
    // deletions. This relies on BrowserElementTO equality in contains().
    List<BrowserElementTO> nonDeletedBelms = ass.assembleChildren(elementId, includedTypes, false);

    // problem state exists not for children
    GetModifiedHandler handler = new GetModifiedHandler(sessionId, versionConfigAPI, modelAPI);
    Map<String, List<Long>> modifiedElementsForDomain = handler
        .getModifiedElementsForParentElement(latestPublishedPicker, latestPicker, elementId);

    // Either key may be absent from the result, which is why both lists are null-checked below.
    List<Long> addedIds = modifiedElementsForDomain.get("added");
    List<Long> modifiedIds = modifiedElementsForDomain.get("modified");

    for (BrowserElementTO belm : belms) {
      Long id = IdUtil.asPO(belm.getId());
      if (!nonDeletedBelms.contains(belm)) {
        // if only deleted in the picker but not in the published picker,
        // then make icon and name deleted (aka whiteout etc
        belm.setDeleted(true);
      }
      if ((addedIds != null) && addedIds.contains(id)) {
        belm.setAdded(true);
      }

      if ((modifiedIds != null) && modifiedIds.contains(id)) {
        belm.setModified(true);
      }
    }

    return belms;
  }

  /**
   * Returns the deleted children of the given parent together with its visible children.
   * 
   * @param latestPicker
   * @param latestPublishedPicker
   * @param parentXmlId
   * @return the children
   */
  public List<BrowserElementTO> getDeletedBrowserChildren(Long latestPicker, Long latestPublishedPicker,
      String parentXmlId) {

    Long parentId = IdUtil.asPO(parentXmlId);
    // Keyed by uuid in insertion order, so the deleted children come first, sorted by kind and
    // name, followed by the visible ones.
    Map<String, BrowserElementTO> retMap = new LinkedHashMap<>();

    // get children deleted in elementId
    DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId.getModelName(sessionId));
    // The native SQL is chosen per database kind of the session's model.
    String sql = ENativeVersioningQueries.XMGETDELETEDCHILDREN.get(dbKind);
    Query query = em.createNativeQuery(sql);
    query.setParameter("publishedPickerId", latestPublishedPicker);
    query.setParameter("pickerId", latestPicker);
    query.setParameter("parentId", parentId);
    fillReturnList(query.getResultList(), retMap, true);

    // get children from branches for whitouts
    BrowserElementTOChildrenAssembler childAss = new BrowserElementTOChildrenAssembler(sessionId,
        new HoldModelAPI(modelAPI));

    // Visible children are only added when the parent is visible to the user. Deleted children are
    // added either way.
    if (AuthModelHolder.getAuthModel().isVisible(parentId)) {
      List<BrowserElementTO> belmts = childAss.assembleChildren(parentXmlId, ElementKindUtil.ELEMENT_ALL_FOR_BROWSER,
          false);
      for (BrowserElementTO belmt : belmts) {
        // putIfAbsent keeps the deleted entry when a visible child has the same uuid.
        retMap.putIfAbsent(belmt.getUuid(), belmt);
      }
    }

    return new ArrayList<>(retMap.values());
  }

  /**
   * Fills the given map with the TO elements for the given query result
   *
   * @param resultList
   *          rows of element id, branch id, version id, name and kind
   * @param ret
   *          map from uuid to TO element to fill
   * @param includeDeleted
   */
  private void fillReturnList(List<Object[]> resultList, Map<String, BrowserElementTO> ret, boolean includeDeleted) {

    // create id-> name list
    Map<IdObjBranchVersion, String> resultMap = new HashMap<>();

    for (Object[] result : resultList) {
      // The columns are element id, branch, version, name and kind. Casting through Number accepts
      // whichever numeric type the database driver returns.
      long elementId = ((Number) result[0]).longValue();
      int branchId = ((Number) result[1]).intValue();
      int versionId = ((Number) result[2]).intValue();
      String name = (String) result[3];
      short kind = ((Number) result[4]).shortValue();

      IdObjBranchVersion v = new IdObjBranchVersion(elementId, branchId, versionId);
      // If the same element version comes back twice, the name from the last row wins.
      resultMap.put(v, name);
    }

    // get the real elements
    List<IElement> elements = new ArrayList<>(
        versionConfigAPI.getElementsByIdVersions(sessionId, resultMap.keySet(), null, false).values());

    // The sort order sets the insertion order of the caller's linked map.
    Collections.sort(elements, CompareElementByKindAndName.INSTANCE);

    // create browserElements
    BrowserElementTOAssembler ass = new BrowserElementTOAssembler(sessionId, new HoldModelAPI(modelAPI));

    // fill return List
    for (IElement elmt : elements) {
      BrowserElementTO belm = ass.assembleBrowserElementTOFromElement(elmt, includeDeleted);
      // The name comes from the query row, replacing whatever the assembler set, and is looked up
      // by the element version id.
      belm.setName(NameUtil.createSimpleNameTO(resultMap.get(elmt.getIElementVersionPO().getId())));
      // Every row from the query is marked deleted and fully accessible, whatever includeDeleted
      // says.
      belm.setReadable(true);
      belm.setVisible(true);
      belm.setWritable(true);
      belm.setDeleted(true);
      ret.put(belm.getUuid(), belm);
    }
  }

}
