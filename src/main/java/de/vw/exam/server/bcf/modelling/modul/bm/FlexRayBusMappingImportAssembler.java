/*
 * Imports FlexRay bus mappings into per-channel package trees. When the node list looks like a
 * version 2.0 import, the inherited import builds both channels. Otherwise legacy RX/TX packages
 * under the parent are first moved into CH_A and their mapping classes and variables renamed, and
 * then each node gets a CH_A or CH_B package with RX and TX children and generated message
 * classes. The fields busTypeDetail, sBusType, saveContext, modelAPI, changeModelAPI and
 * refactorModelApi come from the superclass and are shared across these steps.
 */
package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusNode;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.common.bm.DataRow;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlexRayBusMappingImportAssembler extends BusMappingImportAssembler {
	

	public FlexRayBusMappingImportAssembler(String sessionId,
			HasRefactorModelAPI hasRefactorModelAPI) {
		super(sessionId, hasRefactorModelAPI);
	}

	@Override
	protected int calculateWork(TreeMap<String, DataRow> nodesToImport) {
		// Five units per node match createMappingClassesForNode, which reports 1 in each of four
		// beginTask calls and then 1 more through monitor.worked.
		return nodesToImport.size() * 5;
	}
	
	@Override
	protected void createMappingClassesForNodes(List<CommunicationBusNode> nodes,
			Long parentId, IJobProgressMonitor monitor) {

		// Per-node handling below only understands names ending in "Kanal A" or "Kanal B"; any
		// other layout is delegated to the superclass.
		if (isVersion200(nodes)) {
			//erzeuge Version 2.0.* CH_A und CH_B
			super.createMappingClassesForNodes(nodes, parentId, monitor);
			return;
		}
		// move existing RX/TX packages into CH_A
		update(parentId);

		//erzeuge CH_A oder CH_B
		for (CommunicationBusNode node : nodes) {
			createMappingClassesForNode(node, parentId, monitor);
		}
	}

	/**
	 * progressmonitor änderungen
	 * 
	 * @param monitor
	 * @param workDone
	 * @param message
	 */
	public static void beginTask(IJobProgressMonitor monitor, int workDone,
			String message) {
		// Cancellation is checked before any progress is reported, so a cancelled job stops before
		// the next step starts; a workDone of 0 only sets the message.
		monitor.checkCancel();
		if (workDone>0) {
			monitor.worked(workDone);
		}
		monitor.beginTask(message);
	}

	private void createMappingClassesForNode(CommunicationBusNode node,
			Long parentId, IJobProgressMonitor monitor) {
		Long parentPkgId = parentId;

		// The lookup also sets the inherited busTypeDetail, which the message generation calls
		// below depend on; a node whose name has neither suffix is skipped.
		String channel = getChannelAndSetBusDetail(node.getName());
		if (channel==null) {
			return;
		}

		IElementVersionPO channelPackage = getPackage(parentPkgId, channel);
		channelPackage = getOrCreatePackage(parentPkgId, channel, channelPackage);
		parentPkgId = IdUtilPO.asPO(channelPackage);

		// RX 
		beginTask(monitor, 0, "Create RX package");
		IElementVersionPO loadedRxPkg = getPackage(parentPkgId, "RX");
		IElementVersionPO rxPkg = getOrCreatePackage(parentPkgId, "RX", loadedRxPkg);

		// TX 
		beginTask(monitor, 1, "Create TX package");
		IElementVersionPO loadedTxPkg = getPackage(parentPkgId, "TX");
		IElementVersionPO txPkg = getOrCreatePackage(parentPkgId, "TX", loadedTxPkg);

		beginTask(monitor, 1, "Prepare data structures");
		// Only classes from packages that already existed are passed in; a freshly created package
		// has a null loaded reference here.
		putAllClassesToDeprecatedList(loadedRxPkg);
		putAllClassesToDeprecatedList(loadedTxPkg);

		beginTask(monitor, 1, "Create/update TX messages for node " + node.getName());
		// Prefix for generated names, for example "CH_B_" for a node named "... Kanal B".
		String base = channel+"_";
		generateMessageClasses(txPkg, node, base, "TX", sBusType);

		beginTask(monitor, 1, "Create/update RX messages for node " + node.getName());
		generateMessageClasses(rxPkg, node, base, "RX", sBusType);
		monitor.worked(1);
	}

	private IElementVersionPO getOrCreatePackage(Long parentPackageId, String channel, IElementVersionPO candidate) {
		if (candidate!=null) {
			return candidate;
		}
		IElementVersionPO pkg = createPackagePO(channel, parentPackageId);
		// The new package is only queued in the shared saveContext, not saved here.
		saveContext.addNewElement(pkg);
		return pkg;
	}

    private String getChannelAndSetBusDetail(String nodeName) {
    	// Reset first so that a node with an unknown suffix does not keep the detail set for the
    	// previous node.
    	busTypeDetail = null;
        if (nodeName == null) {
            return null;
        }
        if (nodeName.endsWith("Kanal A")) {
        	busTypeDetail = BusTypeDetail.FLEXRAY_CHANNEL_A;
            return "CH_A";
        } else if (nodeName.endsWith("Kanal B")) {
        	busTypeDetail = BusTypeDetail.FLEXRAY_CHANNEL_B;
            return "CH_B";
        }

        return null;
    }

	private void update(Long parentPackageId) {
		List<String> packagesToMove = new ArrayList<String>();
		IElement rxPackage = modelAPI.findElementByParentIdAndName(parentPackageId, "RX", ElementKindUtil.PACKAGE_VARIANTS, false);
		// Only elements whose kind is exactly PACKAGE are moved, even though the search accepts
		// all package variants.
		if (rxPackage!=null && ElementKind.PACKAGE.equals(rxPackage.getElementKind())) {
			packagesToMove.add(IdUtilElement.asXML(rxPackage));
		}
		IElement txPackage = modelAPI.findElementByParentIdAndName(parentPackageId, "TX", ElementKindUtil.PACKAGE_VARIANTS, false);
		if (txPackage!=null && ElementKind.PACKAGE.equals(txPackage.getElementKind())) {
			packagesToMove.add(IdUtilElement.asXML(txPackage));
		}
		if (packagesToMove.isEmpty()) {
			return;
		}
		update(parentPackageId, packagesToMove);
	}

	private void update(Long parentPackageId, List<String> packagesToMove) {
		String newParentId;
		IElement channelAPackage = modelAPI.findElementByParentIdAndName(parentPackageId, "CH_A", ElementKindUtil.PACKAGE_VARIANTS, false);
		// A missing CH_A is saved at once in its own context so it exists before moveElementsTo
		// refers to its id.
		if (channelAPackage==null) {
			SaveContext ctx = new SaveContext();
			XmPackagePO newPackage = createPackagePO("CH_A", parentPackageId);
			ctx.addNewElement(newPackage);
			changeModelAPI.save(sessionId, ctx);
			newParentId = IdUtilPO.asXML(newPackage);
		} else {
			if (!ElementKind.PACKAGE.equals(channelAPackage.getElementKind())) {
				// An existing CH_A that is not a plain package stops the migration and nothing is
				// moved.
				return;
			}
			newParentId = IdUtilElement.asXML(channelAPackage);
		}
		SaveContext ctx = refactorModelApi.moveElementsTo(sessionId, newParentId, packagesToMove, false, new NullProgressMonitor());
		// Renames go into the same context returned by the move, so one save writes both.
		chARename(packagesToMove, ctx);
		changeModelAPI.save(sessionId, ctx);
	}

	private void chARename(List<String> parentIds, SaveContext ctx) {
		for (String parentId : parentIds) {
			Map<Long, IElement> mappingClasses =  modelAPI.findElementsByParentId(IdUtil.asPO(parentId), ElementKind.MAPPING_CLASS.getSingleton(), true);
			for (IElement detail : mappingClasses.values()) {
				XmMappingClassPO mappingClass = (XmMappingClassPO) detail.getDetail();
				// Each object is prepared before its setters run, and is then registered as
				// modified.
				PreparePOModification.prepare(sessionId, mappingClass);
				mappingClass.setName(addChA(mappingClass.getName()));
				mappingClass.setBusId(addChA(mappingClass.getBusId()));
				mappingClass.setBusTypeDetail(BusTypeDetail.FLEXRAY_CHANNEL_A);
				ctx.addModifyElement(mappingClass);
				Map<Long, IElement> mappingVariables = modelAPI.findElementsByParentId(IdUtilPO.asPO(mappingClass), ElementKind.MAPPING_VARIABLE.getSingleton(), true);
				for (IElement elem : mappingVariables.values()) {
					XmMappingVariablePO mappingVariable = (XmMappingVariablePO) elem.getDetail();
					PreparePOModification.prepare(sessionId, mappingVariable);
					mappingVariable.setName(addChA(mappingVariable.getName()));
					mappingVariable.setBusId(addChA(mappingVariable.getBusId()));
					mappingVariable.setBusTypeDetail(BusTypeDetail.FLEXRAY_CHANNEL_A);
					ctx.addModifyElement(mappingVariable);
				}
			}
		}
	}

	private static String addChA(String text) {
    	// Only the first occurrence of each suffix is changed, for example "Msg_1_RX" becomes
    	// "Msg_1_CH_A_RX"; a text containing both "_RX" and "_TX" gets both inserted.
    	String chAString = text.replaceFirst("_RX", "_CH_A_RX");
    	chAString = chAString.replaceFirst("_TX", "_CH_A_TX");
		return chAString;
	}

	private static boolean isVersion200(List<CommunicationBusNode> nodes) {
		// More than two nodes cannot be one CH_A and one CH_B pair. An empty list returns false,
		// so the legacy move still runs. For example, names "ECU Kanal A" and "ECU Kanal B" return
		// false.
		if (nodes.size()>2) {
			return true;
		}
		for (CommunicationBusNode node : nodes) {
			String name = node.getName();
			if (!name.endsWith("Kanal A") && !name.endsWith("Kanal B")) {
				return true;
			}
		}
		return false;
	}

}
