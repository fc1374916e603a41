package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves element names and parents for full name building. Versions are cached per picker id,
 * and the map for picker 0 exists from the start. The version found last is kept, so repeated
 * lookups of the same id skip the map.
 */
public class FullNameVersionConfigFetcher implements IElementNameFetcher {

    private IVersionConfigAPI versionConfigApi;
    private AuthModel authModel;
    private String sessionId = "";

    /** Holds the current version used by {@link #getName(Long)} */
    private XmElementVersionPO currentVersion = null;

    /** Holds the versions for a specified picker (by the key picker) */
    private Map<Long, Map<Long, XmElementVersionPO>> cache = new HashMap<>();
    /** The current picker id, 0 means the newest versions are used */
    private Long picker = 0L;
    /** The map used for the current picker, starts with a special picker key 0. */
    private Map<Long, XmElementVersionPO> pickerMap = CollectionUtil.getMap(cache, picker, 0);

    public FullNameVersionConfigFetcher(IVersionConfigAPI versionConfigApi, AuthModel authModel) {
        this.versionConfigApi = versionConfigApi;
        this.authModel = authModel;
        // The session id is read once here and used for every later load.
        sessionId = CallerContext.getCurrentSessionIdWithModel();
    }

    public <T> T getFullname(IdObjBranchVersion idObjBranchVersion, long pickerId, IFullnameBuilder<T> nameBuilder) {
        // Sets the exact requested version as current, so the first lookup of its id returns that
        // version, not one chosen by the picker.
        currentVersion = get(idObjBranchVersion);
        return getFullname(IdUtilPO.asPO(idObjBranchVersion), pickerId, nameBuilder);
    }

    public <T> T getFullname(Long id, long pickerId, IFullnameBuilder<T> nameBuilder) {
        // Switching pickers keeps the earlier maps in the cache, so versions loaded before for a
        // picker are reused.
        picker = pickerId;
        // switch to the cached versions of the given picker
        pickerMap = CollectionUtil.getMap(cache, picker, 0);
        updateCurrent(id);

        FullnameUtil.buildFullName(id, false, nameBuilder, this);
        return nameBuilder.getObject();
    }

    public String getName(Long elementId) {
        if (elementId == null) {
            return null;
        }
        // An element that is not visible is named by its XML id, and no version is loaded for it.
        if (authModel.isVisible(elementId)) {
            final XmElementVersionPO version = updateCurrent(elementId);
            return version == null ? null : version.getName();
        } else {
            return IdUtil.asXML(elementId);
        }
    }

    public Long getParentId(Long elementId) {
        if (elementId == null) {
            return null;
        }
        final XmElementVersionPO version = updateCurrent(elementId);
        return version == null ? null : version.getParentId();
    }

    /**
     * Return the version considering the picker and version stored in {@link #pickerMap}.
     * 
     * @param id
     * @return version, or null if none was found.
     */
    private XmElementVersionPO updateCurrent(Long id) {
        XmElementVersionPO version = currentVersion;
        // Fast path: the id matches the version looked up last.
        if ((version != null && (id.longValue() == (IdUtilPO.asVAL(version))))) {
            return version;
        }
        version = pickerMap.get(id);
        if (version == null) {
            // we did not find it yet, load it...
            version = loadVersion(id);
        }
        // Set even when null. A null current version never matches the fast path.
        currentVersion = version;
        return version;
    }

    private XmElementVersionPO loadVersion(Long id) throws NonExistentElementException {
        XmElementVersionPO version;
        IVersionConfigAPI vcApi = versionConfigApi;
        if (picker.longValue() == 0) {
            // Picker 0 means using the newest of an element...
            version = vcApi.findNewestElementVersion(sessionId, id);
        } else {
            final XmVersionPickedElementPO pick = vcApi.findVersionPickedElement(sessionId, id, picker, true);
            if (pick == null) {
                // if no pick was found just use head, so an absent config is handled transparently
                version = vcApi.findNewestElementVersion(sessionId, id);
            } else {
                // use the version found...
                version = get(new IdObjBranchVersion(id, pick.getBranchId(), pick.getVersionId()));
            }
        }
        // Versions that were not found are not cached, so they are requested again on every
        // lookup.
        if (version != null) {
            pickerMap.put(id, version);
        }
        return version;
    }

    private XmElementVersionPO get(IdObjBranchVersion id) {
        return versionConfigApi.findElementVersionPOByIdVersion(sessionId, id, null);
    }

}
