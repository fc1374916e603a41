/*
 * Turns parameter set content sent by the client into modification records ready to be saved.
 * assembleModifySODatas first reads the current session and collects visibilities and soft locks
 * for all submitted ids. It then builds one record per object, pairing the storage object built by
 * the subclass hook assembleInstanceSOs with a lock version. The protected helpers fillInstanceSOs
 * and fillValueSOs, together with the abstract assembleValueSOs hook, copy container instances and
 * their values. Along the way they drop values whose database text is null or empty, and instances
 * left without values.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.so.pm.PmMeta;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseParameterManagerSaveAssembler<T extends PMParameterSetContentTO & LockedObjectTO,
														S extends PMParameterSetSO>
							extends BrowserElementTOAssembler {
	/**
	 * Kind handed to getElementsById when loading the soft-locked elements whose stored lock
	 * version replaces the one sent by the client.
	 */
	private final ElementKind elementKind;

	public BaseParameterManagerSaveAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
		super(sessionId,hasModelAPI);
		this.elementKind=elementKind;
	}

	/**
	 * Keeps input order and yields one record per input object. The only exception is when
	 * considerWritableOnly is true and the id is not writable; then the object is skipped without
	 * any error.
	 */
	public List<ModifySOData<S>> assembleModifySODatas(List<T> paramSetContentTOs, boolean considerWritableOnly) {
		XmSessionPO sessionPO=AuthModelHolder.getAuthAccess().getCurrentSession();
		String clientUuid= sessionPO.getClientProcessUuid();
		int clientUserId=sessionPO.getUserId();
		List<Long> poIds = IdUtilTO.asPOList0(paramSetContentTOs);
		// Visibilities for every submitted id are collected up front, before isWritable is asked
		// per id in the loop below.
		AuthModelHolder.getAuthModel().collectVisibilities(poIds, null);
		// Soft locks are looked up for the branch ids of the submitted objects, then filtered
		// against this client's process uuid, user id and full name fetchers.
		Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
		Map<Long, IFullNameFetcher> fnFetchers = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI, softLocks.keySet());
		AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, clientUuid, clientUserId, fnFetchers);

		// Only ids still present in the soft lock map after filtering are loaded, so only those
		// can override the client's lock version.
		Map<Long,IElement> detailPOs = modelAPI.getElementsById(softLocks.keySet(),elementKind, true);
		List<ModifySOData<S>> result = new ArrayList<>(paramSetContentTOs.size());

		for( T paramSetContentTO : paramSetContentTOs ) {
			// The cast to ObjectTO is needed because neither bound of T is used here to reach
			// getId.
			Long pmId = IdUtil.asPO(((ObjectTO) paramSetContentTO).getId());
			if( considerWritableOnly && !AuthModelHolder.getAuthModel().isWritable(pmId)) {
				continue;
			}
			IElement detailPO = detailPOs.get(pmId);
			// A loaded element wins, with its stored lock version cast to int. Otherwise the
			// client's version is used; e.g. stored 7 and sent 5 gives 7, while no loaded element
			// and sent 5 gives 5.
			int lockVersion =detailPO != null ? (int) detailPO.getDetail().getLockv2() : paramSetContentTO.getLockVersion();

			result.add( new ModifySOData<S> (pmId, assembleInstanceSOs(paramSetContentTO), lockVersion));
		}
		return result;

	}

	/**
	 * Builds the storage object for one content object; called once per object kept by
	 * assembleModifySODatas.
	 */
	protected abstract S assembleInstanceSOs(PMParameterSetContentTO to);

	/**
	 * For each container instance, creates a PMInstanceSO whose class id is the container id and
	 * adds the non-null values from assembleValueSOs. An instance whose values all come back null,
	 * e.g. three blank entries, is not added to so.
	 */
	protected void fillInstanceSOs(PMParameterSetContentTO to, S so) {
		for( PMParameterContainerInstanceTO pcInstanceTO : to.getParameterContainerInstances() ) {
			PMInstanceSO pmInst = PmMeta.FACTORY.createPMInstanceSO();
			pmInst.setClazzId(pcInstanceTO.getParameterContainerId());
			for( PMParameterValueTO pvTO :pcInstanceTO.getParameterValues() ) {
				PMValueSO valueSO = assembleValueSOs(pvTO);
				if( valueSO != null ) {	//value is not empty
					pmInst.getValues().add(valueSO);
				}
			}
			if( !pmInst.getValues().isEmpty() ) {	//instance contains values
				so.getInstances().add(pmInst);
			}
		}
	}

	/**
	 * A null return means the value is left out; fillInstanceSOs relies on that check.
	 */
	protected abstract PMValueSO assembleValueSOs(PMParameterValueTO pvTO);

	/**
	 * The parameter id is set on vSO before the text check, so the passed object is changed even
	 * when null is returned. It is returned only when NameUtil.getDatabaseText gives non-empty
	 * text.
	 */
	protected static PMValueSO fillValueSOs(PMParameterValueTO pvTO, PMValueSO vSO) {
		vSO.setParamId(pvTO.getParameterId());
		String val = NameUtil.getDatabaseText(pvTO.getValue());
		if( val != null && !val.isEmpty() ) {
			vSO.setValue(val);
			return vSO;
		}
		return null;
	}

}
