/*
 * Base for adapters that check and carry out the deletion of a user, group or circle subject,
 * holding the session id, the model and version-configuration APIs and the AuthChange handle that
 * subclasses share. Subclasses supply canDelete and delete. Two helpers support them: one collects
 * the version configurations the subject holds with a true flag, and the other rejects the
 * operation when any given configuration has no subject left with a true flag. createFetcherMap
 * builds full-name fetchers per model domain from the same modelAPI.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDeleteSubjectAdapter<T extends XmAuthUserGroupOrCirclePO> {
	
	protected final String sessionId;
	protected final IModelAPI modelAPI;
	protected final IVersionConfigAPI versionConfigAPI;
	
	protected final AuthChange authChange;

	public AbstractDeleteSubjectAdapter(String sessionid, IModelAPI modelapi, IVersionConfigAPI versionConfigAPI, AuthChange auth) {
		this.authChange = auth;
		this.modelAPI = modelapi;
		this.versionConfigAPI = versionConfigAPI;
		this.sessionId = sessionid;
	}

	/**
	 * Builds one FullNameModelAPIFetcher per domain id, keyed by that id; an empty set gives an
	 * empty map, and the map is presized to the set size.
	 */
	protected Map<Long, IFullNameFetcher> createFetcherMap(Set<Long> domainIds) {
		Map<Long, IFullNameFetcher> fnFetcherMap = new HashMap<Long, IFullNameFetcher>(domainIds.size());
		for (Long domainId : domainIds) {
			fnFetcherMap.put(domainId, new FullNameModelAPIFetcher(modelAPI, domainId));
		}
		return fnFetcherMap;
	}

	public abstract void canDelete(T subjectPO);

	public abstract void delete(T subjectPO);

	/**
	 * Stops at the first configuration whose subject map holds no TRUE value, including an empty
	 * map, and throws OperationNotPossibleException for DELETE, naming the subject and that
	 * configuration; later configurations are not checked.
	 */
	protected void checkModelConfigRights(Set<XmVersionConfigPO> versionConfigPOs, XmAuthUserGroupOrCirclePO subjectPO) {
		for (XmVersionConfigPO versionConfigPO : versionConfigPOs) {
			Map<Integer, Boolean> subjectIds = versionConfigAPI.findVersionConfigSubjectIds(sessionId, IdUtilPO.asPO(versionConfigPO), null, true);
			boolean hasAdminRight = false;
			// One TRUE flag is enough, so the loop breaks as soon as it finds one.
			for (Boolean hasSubjectAdminRight : subjectIds.values()) {
				if(hasSubjectAdminRight == Boolean.TRUE){
					hasAdminRight = true;
					break;
				}
			}
			if(!hasAdminRight){
				throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(subjectPO), "Cannot remove the last User that may "+ EnumPresentationUtil.getEnglishText(AuthRight.ADMIN)+" the Model Configuration " + versionConfigPO.getName());
			}
				
		}
	}

	/**
	 * The subject id is passed as a singleton in both id arguments; entries whose flag is FALSE
	 * are dropped and the key set of the remaining map is returned, so the result is a view backed
	 * by that map.
	 */
	protected Set<XmVersionConfigPO> getManagedVersionConfigIds( Integer subjectId) {
		Map<XmVersionConfigPO, Boolean> versionConfigsOfUser = versionConfigAPI.findVersionConfigs(sessionId, Collections.singleton(subjectId), Collections.singleton(subjectId));
		Iterator<Map.Entry<XmVersionConfigPO, Boolean>> it = versionConfigsOfUser.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<XmVersionConfigPO, Boolean> next = it.next();
			// Removal goes through the iterator, which is the only way to drop entries from the
			// map during this traversal without a ConcurrentModificationException.
			if(next.getValue() == Boolean.FALSE)
				it.remove();
		}
		return versionConfigsOfUser.keySet();
	}

}
