/*
 * Shared base for helpers that turn an OperationProto into a model element of kind elemKind and PO
 * type T. The constructor resolves five fixed UUID constants to ids and collects argument ids
 * once, and matching, tagging and argument creation all reuse them. findMatchingElement picks an
 * existing element by method id tag, by event id plus subscription flag, or by name, depending on
 * the implementation type. Subclasses then either build a new element with addArguments,
 * addStereotype and addOrdinal or refresh a matched one with updateArguments. The tag values
 * written in addStereotype are the same decimal and boolean strings that matching later compares
 * against.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;
import de.vw.exam.shared.common.someip.exammodel.ImplInitProto;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.ImplWithoutDataProto;
import de.vw.exam.shared.common.someip.exammodel.OpImplementationProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Map;

public abstract class ServiceOpElementHelper<T extends IElementVersionPO> extends ServiceElementHelper<T> {

	private static final String OPID = "Method ID: ";
	private static final String SUB_EVID = "Subscription for Event ID: ";
	private static final String UNS_EVID = "Unsubscription for Event ID: ";

	/**
	 * Protected so subclasses can build their descriptions from the same proto.
	 */
	protected OperationProto proto;
	/**
	 * Maps each UUID constant passed in the constructor to its resolved id; read only by the
	 * private getters at the end of the class.
	 */
	private Map<String, Long> uuidToId;
	private ElementKind elemKind;
	private Class<T> clazz;
	/**
	 * Built once from the proto and passed to every argument creation and comparison, so creating
	 * and updating use the same ids.
	 */
	private Map<String, Integer> nameToTlv;

	public ServiceOpElementHelper(ServiceXmPOManager creator, OperationProto proto, ElementKind elemKind, Class<T> clazz) {
		super(creator);

		this.proto = proto;
		this.elemKind = elemKind;
		this.clazz = clazz;

		// resolve the ids of the stereotypes and tags used for matching and tagging
		uuidToId = creator.getIdsForUUIDConsts(
				"05840f9b-a92b-46d9-b3d5-f68c227bc781",
				"489e9733-e488-4835-927e-11cb8412e64b",
				"492afe0f-90de-41a3-a0ab-eb410177eea7",
				"11e7fd28-bc3d-4923-be50-ed0280e2f731",
				"f20b89b3-ef00-4080-b04d-18dcbab22983"
				);

		nameToTlv = ArgumentUtil.collectArgIds(this.proto);
	}

	@Override
	public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
		IElementVersionPO matchPO = null;

		OpImplementationProto impl = proto.getImplementation();
		if (impl instanceof ImplMethodProto) {
			// Methods are matched on the method id tag, whose value is the decimal string written
			// by addStereotype; method id 12 matches a tag value "12".
			int operationId = ((ImplMethodProto) impl).getMethodSerial().getMethodId();
			matchPO = findMatchByStereotype(existingElements, elemKind, IdUtil.asXML(getMethodIDTagID()),
					String.valueOf(operationId));
		} else if (impl instanceof ImplSubscriptionProto) {
			ImplSubscriptionProto eventImpl = (ImplSubscriptionProto) impl;
			int eventId = eventImpl.getEventSerial().getEventId();
			matchPO = findMatchByEventID(existingElements, eventId, eventImpl.isSubscription());
		} else {
			// Every other implementation kind carries no id, so matching falls back to the element
			// name.
			matchPO = findMatchByName(existingElements, getName(), elemKind);
		}

		// If nothing matches, the element stays unset. clazz.cast throws ClassCastException if the
		// match is not of type T.
		if (matchPO != null) {
			setElement(clazz.cast(matchPO));
		}
	}

	/**
	 * Returns the first element of elemKind whose event-id tag equals evid and whose subscription
	 * tag equals String.valueOf(isSubscribe). A missing tag counts as no match, and null is
	 * returned if none fits. For evid 3 with isSubscribe true, tags "3"/"true" match but an
	 * unsubscription tagged "3"/"false" does not.
	 */
	private IElementVersionPO findMatchByEventID(Collection<IElementVersionPO> existingElements, int evid,
			boolean isSubscribe) {
		for (IElementVersionPO curPO : existingElements) {

			if (curPO.getElementKind() == elemKind) {

				IFullNameFetcher fnf = creator.getFullNameFetcher(curPO);
				TagAssignmentsSO assigment = SOGetterSetter.getTagAssignmentsSO(fnf, curPO);
				// check event ID and subscription tags
				TagValueSO tagValId = SOUtil.getTagValue(assigment, IdUtil.asXML(getEventIDTagID()));
				TagValueSO tagValSub = SOUtil.getTagValue(assigment, IdUtil.asXML(getISSubscriptionTagID()));

				boolean idMatch = tagValId != null && String.valueOf(evid).equals(tagValId.getValue());
				boolean subscrMatch = tagValSub != null && String.valueOf(isSubscribe).equals(tagValSub.getValue());

				if (idMatch && subscrMatch) {
					return curPO;
				}
			}
		}

		return null;
	}

	protected String getName() {
		// Used both for the element name and for name-based matching, so the same conversion
		// applies on both sides.
		return NameUtil.makePythonConformant(proto.getName(), true);
	}

	protected void addMethodIdToDescription(StringBuilder sb, ImplMethodProto impl) {
		// Method id 7 produces "Method ID: 7" followed by a blank line.
		sb.append(OPID).append(impl.getMethodSerial().getMethodId()).append("\n\n");
	}

	protected void addEventIdToDescription(StringBuilder sb, ImplSubscriptionProto impl) {
		int eventId = impl.getEventSerial().getEventId();
		// The label differs for subscription and unsubscription, so the two operations for one
		// event get different descriptions.
		if (impl.isSubscription()) {
			sb.append(SUB_EVID);
		} else {
			sb.append(UNS_EVID);
		}
		sb.append(eventId).append("\n\n");
	}

	/**
	 * Reads the PO's operation structure, adds one argument per proto argument, and writes the
	 * structure back to the PO.
	 */
	protected void addArguments(XmElementDetailPO opPO) {
		IFullNameFetcher fnf = creator.getFullNameFetcher(opPO);
		OpOperationSO opSO = SOGetterSetter.getOperationSO(fnf, opPO);
		ArgumentUtil.createArguments(opSO, proto.getArguments(), nameToTlv);

		SOGetterSetter.setOperationSO(fnf, opPO, opSO);
	}

	protected void addStereotype(XmElementDetailPO opPO) {
		OpImplementationProto impl = proto.getImplementation();

		// Init and without-data implementations get no stereotype, and their tag assignments are
		// left untouched.
		if ((impl instanceof ImplInitProto) || (impl instanceof ImplWithoutDataProto)) {
			return;
		}

		IFullNameFetcher fnf = creator.getFullNameFetcher(opPO);
		TagAssignmentsSO stereoSO = SOGetterSetter.getTagAssignmentsSO(fnf, opPO);

		if (impl instanceof ImplMethodProto) {
			String midval = String.valueOf(((ImplMethodProto) impl).getMethodSerial().getMethodId());
			TagStereotypeAssignmentSO methodStereoSO = creator.createStereotypeAssignment(getMethodStereoID(), stereoSO);
			creator.createTagValue(getMethodIDTagID(), midval, methodStereoSO);

		}

		if (proto.getImplementation() instanceof ImplSubscriptionProto) {
			String eidval = String.valueOf(((ImplSubscriptionProto) impl).getEventSerial().getEventId());
			// The flag is stored as "true" or "false", the same strings String.valueOf(boolean)
			// yields in findMatchByEventID.
			String subval = "false";
			if (((ImplSubscriptionProto) impl).isSubscription()) {
				subval = "true";
			}

			TagStereotypeAssignmentSO subscrStereoSO = creator.createStereotypeAssignment(getSubscribeStereoID(),
					stereoSO);
			creator.createTagValue(getEventIDTagID(), eidval, subscrStereoSO);
			creator.createTagValue(getISSubscriptionTagID(), subval, subscrStereoSO);
		}

		// Both stereotype branches add to the same assignment object, which is written back once
		// at the end.
		SOGetterSetter.setTagAssignmentSO(fnf, opPO, stereoSO);
	}

	/**
	 * The ordinal is the method id for methods, the event id times 100 for subscriptions and 0
	 * otherwise. Method id 4 gives 4 and event id 4 gives 400. Subscribe and unsubscribe for the
	 * same event share one ordinal.
	 */
	protected void addOrdinal(IOrderedByOrdinal opPO) {
		OpImplementationProto impl = proto.getImplementation();
		int ordinal = 0;
		if (impl instanceof ImplMethodProto) {
			ordinal = ((ImplMethodProto) impl).getMethodSerial().getMethodId();
		} else if (proto.getImplementation() instanceof ImplSubscriptionProto) {
			ordinal = ((ImplSubscriptionProto) impl).getEventSerial().getEventId();
			ordinal = ordinal * 100;
		}

		opPO.setOrdinal(ordinal);
	}

	/**
	 * Reconciles the element's arguments with the proto. ArgumentUpdateCollection splits them into
	 * new, deleted and matched arguments, which are created, removed and updated. The result is
	 * written back only if its serialization differs from oldArgSerial. Returns true only when it
	 * writes.
	 */
	protected boolean updateArguments(boolean isPrepared, String oldArgSerial) {
		XmElementDetailPO opPO = (XmElementDetailPO) getElement();
		IFullNameFetcher fnf = creator.getFullNameFetcher(opPO);
		OpOperationSO opSO = SOGetterSetter.getOperationSO(fnf, opPO);

		ArgumentUpdateCollection argUpdate = new ArgumentUpdateCollection();

		argUpdate.addArguments(opSO.getArgs(), proto.getArguments(), nameToTlv);

		// create and remove arguments as described by the lists above
		ArgumentUtil.createArguments(opSO, argUpdate.getNewArgs(), nameToTlv);
		opSO.getArgs().removeAll(argUpdate.getDelArgs());

		for (Map.Entry<ArgumentProto, OpArgumentSO> argPair : argUpdate.getMatchedArgs()) {
			ArgumentUtil.updateArgumentSO(argPair.getValue(), argPair.getKey());
		}

		// Sorting happens after all additions and removals, so the serialization compared below
		// reflects the final list.
		ArgumentUtil.sortArguments(opSO, proto.getArguments());

		boolean changed = ArgumentUtil.argSerializationChanged(oldArgSerial, opSO, fnf);
		if (changed) {
			// prepareModify is called at most once per update: it is skipped when the caller's
			// name and description step already did it.
			if (!isPrepared) {
				creator.prepareModify(opPO);
			}

			SOGetterSetter.setOperationSO(fnf, opPO, opSO);
			return true;
		}
		return false;
	}

	/**
	 * Each getter returns the id resolved for one constructor constant, or null if that key is
	 * absent from the map.
	 */
	private Long getMethodStereoID() {
		return uuidToId.get("05840f9b-a92b-46d9-b3d5-f68c227bc781");
	}

	private Long getSubscribeStereoID() {
		return uuidToId.get("489e9733-e488-4835-927e-11cb8412e64b");
	}

	private Long getMethodIDTagID() {
		return uuidToId.get("492afe0f-90de-41a3-a0ab-eb410177eea7");
	}

	private Long getEventIDTagID() {
		return uuidToId.get("11e7fd28-bc3d-4923-be50-ed0280e2f731");
	}

	private Long getISSubscriptionTagID() {
		return uuidToId.get("f20b89b3-ef00-4080-b04d-18dcbab22983");
	}

}
