/*
 * Chooses the synchronizer implementation for a start package from the synchronization
 * configuration linked to that package.
 */
package de.vw.exam.server.bcf.modelling.modul.rq.sync;

import de.vw.exam.server.bcf.modelling.modul.rq.RequirementsSynchronizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TSSGenerator;

import java.util.Arrays;
import java.util.Collection;

public class SynchronizerFactory {

	private SynchronizerFactory() {

	}

	/**
	 * Looks up the configuration through the package's sync-context relation and throws
	 * RequirementsSynchronizationException if none exists. If there are several, the first one the
	 * collection yields is used.
	 */
	public static AbstractSynchronizer getSychronizer(String sessionId, HasRefactorModelAPI hasModelAPI, IVersionConfigAPI versionConfigAPI, Long startPkgId,
			IJobProgressMonitor monitor) {
		Collection<IElement> syncConfig = hasModelAPI.modelAPI()
				.findElementsRelatedFrom(Arrays.asList(startPkgId), RelationKind.PKG_SYNCCONTEXT_REFERS.getSingleton(),
						ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), true)
				.values();
		if (syncConfig.isEmpty()) {
			throw new RequirementsSynchronizationException("Cannot find SynchronizationConfiguration for StartPackage");
		}
		XmSynchronizationConfigurationPO syncConfigPO = (XmSynchronizationConfigurationPO) syncConfig.iterator().next().getDetail();
		AbstractSynchronizer synchronizer = null;
		// EASY builds an EasyTSSynchronizer, both TFS kinds throw RuntimeException, and any other
		// kind returns null.
		switch (syncConfigPO.getGeneratorKind()) {
			case EASY:
				synchronizer = new EasyTSSynchronizer(sessionId, hasModelAPI, versionConfigAPI, startPkgId, monitor);
				break;
			case TFS:
				throw new RuntimeException("GenerationType " + TSSGenerator.TFS.getName() + " not yet implemented");
			case TFS_MULTI_STEP:
				throw new RuntimeException("GenerationType " + TSSGenerator.TFS_MULTI_STEP.getName() + " not yet implemented");
			default:
				break;
		}
		return synchronizer;
	}

}
