/*
 * Supplies the starting content of each kind of serialized object through the EMF factories. Most
 * methods return the factory's blank object as it is. The diagram, group and campaign methods also
 * set the local id counter to 1. The activity and sequence diagram methods then draw ids from that
 * counter for the parts every such diagram must have.
 */
package de.vw.exam.server.data.design.so.common;

import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.ad.ADEndNodeSO;
import de.vw.exam.server.data.design.so.ad.ADStartNodeSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.ad.AdMeta;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.cp.CpMeta;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.em.EMEventMappingSO;
import de.vw.exam.server.data.design.so.em.EmMeta;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.so.icon.IconFactory;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PmMeta;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.pt.PtMeta;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.so.rd.RdMeta;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.so.sc.ScMeta;
import de.vw.exam.server.data.design.so.sd.SDReturnSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.so.tg.TgMeta;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tp.TpMeta;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.tu.TuMeta;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.so.vm.VmMeta;

/**
 * Creates the serialized objects (SOs) a new element starts with. Every call returns a new
 * object. Local id counters of diagrams, groups and campaigns start at 1; a new diagram already
 * holds the nodes or the root step every diagram has, with local ids taken from its counter.
 */
public final class EmptySOFactory {

	/** width and height of a node that is drawn in its default size */
	private static final int DEFAULT_SIZE = -1;

	/**
	 * Static methods only; no instances.
	 */
	private EmptySOFactory() {
	}

	/** @return an activity diagram with a root region holding a start and an end node */
	public static ADActivityDiagramSO getEmptyADActivityDiagramSO() {
		ADActivityDiagramSO so = AdMeta.FACTORY.createADActivityDiagramSO();
		// The counter is set before any id is drawn, so the root region, start node and end node
		// take their ids from a counter set to 1, in that order.
		so.setNextLocalId(1);
		ADSubActivityRegionSO root = AdMeta.FACTORY.createADSubActivityRegionSO();
		root.setLocalId(so.createNextLocalId());
		root.setWidth(DEFAULT_SIZE);
		root.setHeight(DEFAULT_SIZE);
		ADStartNodeSO start = AdMeta.FACTORY.createADStartNodeSO();
		start.setLocalId(so.createNextLocalId());
		start.setWidth(DEFAULT_SIZE);
		start.setHeight(DEFAULT_SIZE);
		// The start node fills a single slot of the region while end nodes go into a list, so a
		// region has one start node but may hold several end nodes.
		root.setStartNode(start);
		ADEndNodeSO end = AdMeta.FACTORY.createADEndNodeSO();
		end.setLocalId(so.createNextLocalId());
		end.setWidth(DEFAULT_SIZE);
		end.setHeight(DEFAULT_SIZE);
		root.getEndNodes().add(end);
		// The finished diagram has exactly three nodes, the root region with one start and one end
		// node, and no edges.
		so.setRoot(root);
		return so;
	}

	/** @return a sequence diagram with its root (return) step and no lifelines */
	public static SDSequenceDiagramSO getEmptySDSequenceDiagramSO() {
		SDSequenceDiagramSO so = SdMeta.FACTORY.createSDSequenceDiagramSO();
		// The counter is set to 1 before the return step draws its id, so the root step takes the
		// first id the counter hands out.
		so.setNextLocalId(1);
		SDReturnSO root = SdMeta.FACTORY.createSDReturnSO();
		root.setLocalId(so.createNextLocalId());
		// The return step becomes the root; lifelines are left to the caller.
		so.setRootStep(root);
		return so;
	}

	/** @return a relationship diagram without nodes */
	public static RDRelationshipDiagramSO getEmptyRDRelationshipDiagramSO() {
		RDRelationshipDiagramSO so = RdMeta.FACTORY.createRDRelationshipDiagramSO();
		// No nodes are created, but the counter is set so that nodes added later draw ids from a
		// counter set to 1.
		so.setNextLocalId(1);
		return so;
	}

	/** @return a composition without root call */
	public static CPCompositionSO getEmptyCPCompositionSO() {
		// No counter is set here; the composition holds the factory's defaults and no root call.
		return CpMeta.FACTORY.createCPCompositionSO();
	}

	/** @return a documentation with empty texts */
	public static DocSO getEmptyDocSO() {
		// Plain factory object: no counter and no content.
		return DocMeta.FACTORY.createDocSO();
	}

	/** @return an event mapping without events */
	public static EMEventMappingSO getEmptyEMEventMappingSO() {
		return EmMeta.FACTORY.createEMEventMappingSO();
	}

	/** @return icon data without icon */
	public static IconDataSO getEmptyIconDataSO() {
		// Goes straight to IconFactory.eINSTANCE, the same kind of instance the FACTORY constants
		// of the other packages hold.
		return IconFactory.eINSTANCE.createIconDataSO();
	}

	/** @return an operation without arguments */
	public static OpOperationSO getEmptyOpOperationSO() {
		return OpMeta.FACTORY.createOpOperationSO();
	}

	/** @return a parameter set without instances */
	public static PMParameterSetSO getEmptyPMParameterSetSO() {
		return PmMeta.FACTORY.createPMParameterSetSO();
	}

	/** @return a parameter table without parameters and variants */
	public static PTParameterTableSO getEmptyPTParameterTableSO() {
		return PtMeta.FACTORY.createPTParameterTableSO();
	}

	/** @return a synchronization context without configuration, filter and constraints */
	public static RQSynchronizationContextSO getEmptyRQSynchronizationContextSO() {
		return RqMeta.FACTORY.createRQSynchronizationContextSO();
	}

	/** @return a system configuration without assignments */
	public static SCSystemConfigSO getEmptySCSystemConfigSO() {
		return ScMeta.FACTORY.createSCSystemConfigSO();
	}

	/** @return a test group without calls */
	public static TGGroupSO getEmptyTGGroupSO() {
		TGGroupSO so = TgMeta.FACTORY.createTGGroupSO();
		// Groups and campaigns get a counter set to 1 but no content.
		so.setNextLocalId(1);
		return so;
	}

	/** @return a test campaign without test suites */
	public static TPTestCampaignSO getEmptyTPTestCampaignSO() {
		TPTestCampaignSO so = TpMeta.FACTORY.createTPTestCampaignSO();
		so.setNextLocalId(1);
		return so;
	}

	/** @return meta data without entries */
	public static TUMetaDataSO getEmptyTUMetaDataSO() {
		return TuMeta.FACTORY.createTUMetaDataSO();
	}

	/** @return tag assignments without stereotypes */
	public static TagAssignmentsSO getEmptyTagAssignmentsSO() {
		return TagMeta.FACTORY.createTagAssignmentsSO();
	}

	/** @return a variable mapping without classes and mappings */
	public static VMVariableMappingSO getEmptyVMVariableMappingSO() {
		return VmMeta.FACTORY.createVMVariableMappingSO();
	}
}
