/*
 * Builds an RQContextTO from the synchronization context stored in a package's detail, adding the
 * attribute mapping and tool of a synchronization configuration the package refers to, when one
 * exists. The steps run in a fixed order. The package ID passes a read check, then the package is
 * loaded and its context is copied. Sync ID and baseline come from the version detail, if the
 * package has one. Finally the related configuration is looked up. A package without a context is
 * rejected. A package without a configuration still yields a context, only without attributes or
 * tool.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.NameValueUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.types.LongByRef;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.requirements.RQContextTO;
import de.vw.exam.shared.ws1.requirements.RQMappedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Assembles a RQContextTO from a RQSynchronizationContextSO
 */
public class SyncContextTOAssembler extends AttributeMappingTOAssembler {

	/**
	 * Both values go to AttributeMappingTOAssembler, which supplies the modelAPI field and the
	 * mapping helpers used below.
	 */
	public SyncContextTOAssembler(final String sessionId, final HasModelAPI pModelAPI) {
		super(sessionId, pModelAPI);
	}

	/**
	 * Assembles a RQContextTO
	 * @param syncContextPackageId the ID of the package holding the
	 *            SynchronizationContextPO
	 * @param syncConfigId (out) the ID of the SyncConfig. It is not set if no SyncConfig exists, as SyncConfig is not required
	 * @return the assembled context; an exception is thrown if the package has no SynchronizationContext
	 */
	public RQContextTO assemble(final Long syncContextPackageId, final LongByRef syncConfigId) {

		RQContextTO rqContextTO = RequirementsMeta.FACTORY.createRQContextTO();
		// The read check on the package ID runs before the element is loaded or any of its data is
		// read.
		AuthModelHolder.getAuthModel().checkReadable(Collections.singleton(syncContextPackageId));
		IElement syncContextPackagePO = modelAPI.getElementById(syncContextPackageId,
			ElementKindUtil.PACKAGE_VARIANTS, true);
		FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher(modelAPI, syncContextPackagePO);

		// assemble SyncContext
		RQSynchronizationContextSO syncContextSO = SOGetterSetter.getSyncContextSO(fullname,
			syncContextPackagePO.getDetail());
		// A null context means the package detail carries none, so the call fails instead of
		// returning a half-filled transfer object.
		if (syncContextSO == null) {
			throw new IllegalParameterException(RejectedOperation.SYNCHRONIZE,
				"Package with ID '" + syncContextPackageId + "' has no SynchronizationContext.");
		}
		// The transfer object's lists are filled through their getters with addAll.
		rqContextTO.getConstraints().addAll(NameValueUtil.convert2TO(syncContextSO.getConstraints())); // $JL-COLLECTION$
		rqContextTO.getFilter().addAll(NameValueUtil.convert2TO(syncContextSO.getFilter())); // $JL-COLLECTION$
		// Ignored sync IDs are kept as one serialized string and are expanded here into single
		// IDs.
		rqContextTO.getIgnored()
			.addAll(TextWithLinksUtil.deserializeSyncIds(syncContextSO.getIgnoredSyncIdsSerialized())); // $JL-COLLECTION$
		rqContextTO.setDirection(syncContextSO.getDirection());
		rqContextTO.setConsiderPath(syncContextSO.isConsiderPath());
		rqContextTO.setCreateLegacyMainFlows(syncContextSO.isCreateLegacyMainFlows());

		// Packages without version detail leave syncId and externalBaselineId unset, and the cast
		// below relies on this check.
		if (syncContextPackagePO.hasVersionDetail()) {
			rqContextTO.setSyncId(((XmPackagePO) syncContextPackagePO.getDetail()).getSyncId());
			rqContextTO.setExternalBaselineId(((XmPackagePO) syncContextPackagePO.getDetail()).getExternalBaselineId());
		}
		Map<Long, IElement> configPONs = modelAPI.findElementsRelatedFrom(
			Arrays.asList(syncContextPackageId), RelationKind.PKG_SYNCCONTEXT_REFERS.getSingleton(),
			ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), true);
		// An empty result is allowed, and only then are the out parameter, attributes and tool
		// left untouched.
		if (!configPONs.isEmpty()) {
			// Only the first configuration in the map's iteration order is used, so with several
			// related configurations the choice follows that order.
			XmSynchronizationConfigurationPO configPO = (XmSynchronizationConfigurationPO) configPONs.values()
				.iterator()
				.next()
				.getDetail();
			// return ID
			if (syncConfigId != null) {
				// The out holder is optional, and a null holder just skips returning the ID.
				syncConfigId.set(IdUtilPO.asVAL(configPO));
			}
			Collection<RQMappedAttributeTO> mapping = assembleMappedAttributes(configPO);

			// only the "attribute" property is used on transfer level;
			// an inherited attribute is moved into "attribute" and "inheritedAttribute" is cleared.
			for (RQMappedAttributeTO mappedAtt : mapping) {
				// For example, attribute null and inheritedAttribute X become attribute X and
				// inheritedAttribute null, while an entry with attribute already set is left as it
				// is.
				if (mappedAtt.getAttribute() == null && mappedAtt.getInheritedAttribute() != null) {
					mappedAtt.setAttribute(mappedAtt.getInheritedAttribute());
					mappedAtt.setInheritedAttribute(null);
				}
			}

			rqContextTO.getAttributes().addAll(mapping);
			// The configuration's ID is turned back into its PO form to look up the tool.
			rqContextTO.setTool(getTestSpecToolTO(IdUtilPO.asPO(configPO)));
		}

		return rqContextTO;
	}

}
