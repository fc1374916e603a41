/*
 * Maps each kind of SO to the text column and signature column of the persistent object that keeps
 * it, and converts through one shared SOConverter. A getter first casts or checks the given detail
 * against the persistent type that owns the column. It then hands the column text to read, which
 * deserializes it and falls back to a new empty SO from the matching factory. A setter does the
 * same cast or check and passes the SO to write, which serializes it and stores the text and its
 * signature together, or null in both. setSO and setDetailSO dispatch on the runtime class of an
 * SO to reach the right setter.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.mappings.XmEventMappingPO;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.modeldoc.XmRelationDiagramPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmAbstractVersionControlPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.testdesign.IMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterTablePO;
import de.vw.exam.server.data.design.po.testexecution.XmTestCampaignPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.po.testlibrary.XmAbstractOperationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.em.EMEventMappingSO;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.GenFactory;
import de.vw.exam.server.data.design.so.gen.ModelInconsistencySO;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingsSO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.so.rq.RqFactory;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.so.schema.SchemaFactory;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.vc.VcFactory;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EObject;

/**
 * Reads and writes the serialized objects (SOs) kept in the columns of the persistent objects. An SO
 * is stored as its serialized form ({@link SOConverter}) with the signature of that form beside it
 * (the SHA1 column). Getters give a new SO each time; an empty column gives an empty SO (only the
 * synchronization context of a package is null then). Setters store the SO given; changes of a
 * got SO are stored only by a setter.
 */
public final class SOGetterSetter {

	/**
	 * One converter, created when the class loads, serves every getter and setter.
	 */
	private static final SOConverter CONVERTER = new SOConverter();

	/**
	 * No instances; every member is static.
	 */
	private SOGetterSetter() {
		// utility
	}

	// ------------------------------------------------------------------------ helpers

	private static <T extends EObject> T read(final String serialized, final Object po, final long elementId,
			final Class<T> soClass, final Supplier<T> empty) {
		// The converter gets the runtime class of the persistent object, not its declared type,
		// along with the element id and the expected SO class.
		T so = CONVERTER.deserializeSO(serialized, po.getClass(), elementId, soClass);
		// When the converter gives null, for instance for an empty column, the supplier builds a
		// new empty SO. As a result these getters never return null, and the supplier runs only in
		// that case.
		return so != null ? so : empty.get();
	}

	/**
	 * Element versions take the element id from their composite id. Branches, pickers,
	 * configurations, schemas and generator data call the other overload with their own id or
	 * element id.
	 */
	private static <T extends EObject> T read(final String serialized, final IElementVersionPO po, final Class<T> soClass,
			final Supplier<T> empty) {
		return read(serialized, po, po.getId().getElementId(), soClass, empty);
	}

	/** Stores the serialized form of the SO (null for null) and its signature. */
	private static void write(final IFullNameFetcher fullName, final EObject so, final Consumer<String> serialized,
			final Consumer<String> sha1) {
		// A null SO clears both columns, so a stored text is never left paired with the signature
		// of an earlier value.
		if (so == null) {
			serialized.accept(null);
			sha1.accept(null);
			return;
		}
		String text;
		try {
			text = CONVERTER.doSerializeSO(so);
		} catch (IOException e) {
			// Serialization failure is rethrown unchecked, naming the SO's EClass. Both consumers
			// run only after success, so nothing is stored when it fails.
			throw new SOConvertionException(fullName, so.eClass().getName(), e);
		}
		// The signature is computed from exactly the text being stored, which keeps the two
		// columns matched. The text column is written first.
		serialized.accept(text);
		sha1.accept(SignatureGenerator.signatureOf(text));
	}

	/**
	 * The message uses the object's toString, for example "<package> has no group" when a package
	 * is asked for its group.
	 */
	private static IllegalArgumentException noSuch(final String what, final Object po) {
		return new IllegalArgumentException(po + " has no " + what);
	}

	/** Checks that the flow or operation is implemented as expected. */
	private static void checkImplementedAs(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final XmImplementedAsKind expected) {
		// A null kind passes, as does a matching one. Every detail that is neither a flow nor an
		// operation reports NOT_IMPLEMENTED_HERE, which differs from each kind asked for in this
		// class, so such a detail always fails here. Example: a flow implemented as
		// ACTIVITY_DIAGRAM, when asked for SEQUENCE_DIAGRAM, throws the mismatch exception.
		XmImplementedAsKind found = getImplementAsKind(po);
		if (found != null && found != expected) {
			throw new XmImplementedAsKindMismatchException(fullName, found, expected);
		}
	}

	// ------------------------------------------------------------------------ description, stereotypes

	/** @return the documentation of the element version */
	public static DocSO getDocSO(final IFullNameFetcher fullName, final IElementVersionPO po) {
		// fullName is not used on the read path; only write passes it on to the exception.
		return read(po.getDescriptionSerialized(), po, DocSO.class, EmptySOFactory::getEmptyDocSO);
	}

	public static void setDocSO(final IFullNameFetcher fullName, final IElementVersionPO po, final DocSO so) {
		write(fullName, so, po::setDescriptionSerialized, po::setDescriptionSha1);
	}

	/** @return the documentation of the branch */
	public static DocSO getDocSO(final XmVersionBranchPO branch) {
		// A branch is not an element version, so its own id is passed as the element id. Pickers
		// and configurations below do the same.
		return read(branch.getDescriptionSerialized(), branch, branch.getId(), DocSO.class,
				EmptySOFactory::getEmptyDocSO);
	}

	public static void setDocSO(final XmVersionBranchPO branch, final DocSO so) {
		write(null, so, branch::setDescriptionSerialized, branch::setDescriptionSha1);
	}

	/** @return the documentation of the picker or configuration */
	public static DocSO getDocSO(final XmAbstractVersionControlPO pickerOrConfig) {
		return read(pickerOrConfig.getDescriptionSerialized(), pickerOrConfig, pickerOrConfig.getId(), DocSO.class,
				EmptySOFactory::getEmptyDocSO);
	}

	public static void setDocSO(final XmAbstractVersionControlPO pickerOrConfig, final DocSO so) {
		write(null, so, pickerOrConfig::setDescriptionSerialized, pickerOrConfig::setDescriptionSha1);
	}

	/** @return the serialized form of a documentation holding the (plain) description */
	public static String serializeSingleLangText(final String text) {
		// A null text is stored as the empty description.
		DocSO doc = EmptySOFactory.getEmptyDocSO();
		doc.setDescription(text == null ? "" : text);
		try {
			return CONVERTER.doSerializeSO(doc);
		} catch (IOException e) {
			throw new SOConvertionException((IFullNameFetcher) null, doc.eClass().getName(), e);
		}
	}

	/** @return the description of a serialized documentation, "" for none */
	public static String deserializeSingleLangText(final String serialized) {
		// No persistent object is involved here, so DocSO.class and IdUtil.NULLID_PO fill the
		// class and element id arguments.
		DocSO doc = CONVERTER.deserializeSO(serialized, DocSO.class, IdUtil.NULLID_PO.longValue(), DocSO.class);
		// Both a null result and a null description give "", so the result is never null.
		return doc == null || doc.getDescription() == null ? "" : doc.getDescription();
	}

	/** @return the stereotypes and tag values assigned to the element version */
	public static TagAssignmentsSO getTagAssignmentsSO(final IFullNameFetcher fullName, final IElementVersionPO po) {
		return read(po.getStereoValSerialized(), po, TagAssignmentsSO.class, EmptySOFactory::getEmptyTagAssignmentsSO);
	}

	public static void setTagAssignmentSO(final IFullNameFetcher fullName, final IElementVersionPO po,
			final TagAssignmentsSO so) {
		write(fullName, so, po::setStereoValSerialized, po::setStereoValSha1);
	}

	// ------------------------------------------------------------------------ implementations

	/** @return how the flow or operation is implemented; NOT_IMPLEMENTED_HERE for other details */
	public static XmImplementedAsKind getImplementAsKind(final XmElementDetailPO po) {
		// The flow type is tested before the operation type. Either getter may return null, which
		// checkImplementedAs lets through.
		if (po instanceof XmAbstractFlowPO) {
			return ((XmAbstractFlowPO) po).getImplementedAs();
		}
		if (po instanceof XmOperationPO) {
			return ((XmOperationPO) po).getImplementedAs();
		}
		return XmImplementedAsKind.NOT_IMPLEMENTED_HERE;
	}

	/**
	 * @return the activity diagram implementing the flow
	 * @throws XmImplementedAsKindMismatchException when the flow is implemented otherwise
	 */
	public static ADActivityDiagramSO getActivityDiagramSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		// The flow cast comes first. An operation or any other detail therefore fails with "has no
		// diagram implementation" before its kind is checked.
		XmAbstractFlowPO flow = flow(po);
		checkImplementedAs(fullName, flow, XmImplementedAsKind.ACTIVITY_DIAGRAM);
		return read(flow.getImplementationSerialized(), flow, ADActivityDiagramSO.class,
				EmptySOFactory::getEmptyADActivityDiagramSO);
	}

	public static void setActivityDiagramSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final ADActivityDiagramSO so) {
		XmAbstractFlowPO flow = flow(po);
		// The setter checks the kind as well, so a flow implemented some other way never gets an
		// activity diagram written into its implementation column.
		checkImplementedAs(fullName, flow, XmImplementedAsKind.ACTIVITY_DIAGRAM);
		write(fullName, so, flow::setImplementationSerialized, flow::setImplementationSha1);
	}

	/**
	 * Any detail that is not a flow ends in IllegalArgumentException.
	 */
	private static XmAbstractFlowPO flow(final XmElementDetailPO po) {
		if (po instanceof XmAbstractFlowPO) {
			return (XmAbstractFlowPO) po;
		}
		throw noSuch("diagram implementation", po);
	}

	/**
	 * @return the sequence diagram implementing the flow or operation
	 * @throws XmImplementedAsKindMismatchException when it is implemented otherwise
	 */
	public static SDSequenceDiagramSO getSequenceDiagramSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		// The kind check runs before the type test. A detail that is neither a flow nor an
		// operation is stopped here with the mismatch exception, so flow(po) below always
		// succeeds.
		checkImplementedAs(fullName, po, XmImplementedAsKind.SEQUENCE_DIAGRAM);
		String serialized;
		// Operations and flows each keep the diagram in their implementation column; the operation
		// type is tested first.
		if (po instanceof XmOperationPO) {
			serialized = ((XmOperationPO) po).getImplementationSerialized();
		} else {
			serialized = flow(po).getImplementationSerialized();
		}
		// The detail itself is passed to read, so its own element id is used whichever type it is.
		return read(serialized, po, SDSequenceDiagramSO.class, EmptySOFactory::getEmptySDSequenceDiagramSO);
	}

	public static void setSequenceDiagramSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final SDSequenceDiagramSO so) {
		checkImplementedAs(fullName, po, XmImplementedAsKind.SEQUENCE_DIAGRAM);
		if (po instanceof XmOperationPO) {
			XmOperationPO op = (XmOperationPO) po;
			write(fullName, so, op::setImplementationSerialized, op::setImplementationSha1);
		} else {
			XmAbstractFlowPO flow = flow(po);
			write(fullName, so, flow::setImplementationSerialized, flow::setImplementationSha1);
		}
	}

	/**
	 * @return the Python body implementing the operation, "" for none
	 * @throws XmImplementedAsKindMismatchException when it is implemented otherwise
	 */
	public static String getPythonBody(final IFullNameFetcher fullName, final XmOperationPO po) {
		checkImplementedAs(fullName, po, XmImplementedAsKind.PYTHON_BODY);
		// The Python body is kept as plain text, not as a serialized SO, so no converter is
		// involved. A null column gives "".
		String body = po.getImplementationSerialized();
		return body == null ? "" : body;
	}

	/**
	 * Stores the Python body (as it is, with its signature).
	 *
	 * @throws XmImplementedAsKindMismatchException when the operation is implemented otherwise
	 */
	public static void setPythonBody(final IFullNameFetcher fullName, final XmOperationPO po, final String body) {
		checkImplementedAs(fullName, po, XmImplementedAsKind.PYTHON_BODY);
		po.setImplementationSerialized(body);
		// The signature is taken over the body itself. A null body clears both columns, as write
		// does for a null SO.
		po.setImplementationSha1(body == null ? null : SignatureGenerator.signatureOf(body));
	}

	// ------------------------------------------------------------------------ operations

	/** @return the arguments of the operation or operation declaration */
	public static OpOperationSO getOperationSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		// Any detail of type XmAbstractOperationPO qualifies; every other detail gets "… has no
		// arguments".
		XmAbstractOperationPO op = cast(po, XmAbstractOperationPO.class, "arguments");
		return read(op.getArgumentListSerialized(), op, OpOperationSO.class, EmptySOFactory::getEmptyOpOperationSO);
	}

	public static void setOperationSO(final IFullNameFetcher fullName, final XmElementDetailPO po, final OpOperationSO so) {
		XmAbstractOperationPO op = cast(po, XmAbstractOperationPO.class, "arguments");
		write(fullName, so, op::setArgumentListSerialized, op::setArgumentListSha1);
	}

	/**
	 * @param argumentId XML id of the argument ("&lt;operation&gt;#&lt;local id&gt;") or its local id
	 * @return the argument, null when the operation has none with that id
	 */
	public static OpArgumentSO findArgumentSOBy(final OpOperationSO operation, final String argumentId) {
		// IdUtil gives the local id of an XML id. When it gives null, argumentId is compared as it
		// stands.
		String localId = IdUtil.getLocalId(argumentId);
		String wanted = localId == null ? argumentId : localId;
		// Arguments are searched in order, and the first whose local id equals the wanted id is
		// returned. If local ids repeat, the earliest one wins; if none match, the result is null.
		for (OpArgumentSO argument : operation.getArgs()) {
			if (wanted.equals(argument.getLocalId())) {
				return argument;
			}
		}
		return null;
	}

	/** @return the argument of the operation, null when it has none with that id */
	public static OpArgumentSO findArgumentSOBy(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final String argumentId) {
		// Each call deserializes a new operation SO, so repeated lookups each pay for a full read.
		// An empty column gives an empty operation, and therefore null.
		return findArgumentSOBy(getOperationSO(fullName, po), argumentId);
	}

	// ------------------------------------------------------------------------ other details

	/** @return the composition of the composition or test composition */
	public static CPCompositionSO getCompositionSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmAbstractCompositionPO c = cast(po, XmAbstractCompositionPO.class, "composition");
		return read(c.getCompositionSerialized(), c, CPCompositionSO.class, EmptySOFactory::getEmptyCPCompositionSO);
	}

	public static void setCompositionSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final CPCompositionSO so) {
		XmAbstractCompositionPO c = cast(po, XmAbstractCompositionPO.class, "composition");
		write(fullName, so, c::setCompositionSerialized, c::setCompositionSha1);
	}

	/** @return the content of the test group */
	public static TGGroupSO getGroupSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		// The getter accepts any detail and casts it, while setGroupSO takes an XmTestGroupPO
		// directly. That is why setDetailSO casts before calling it. The test campaign,
		// relationship diagram, mapping and icon setters follow the same pattern.
		XmTestGroupPO group = cast(po, XmTestGroupPO.class, "group");
		return read(group.getImplementationSerialized(), group, TGGroupSO.class, EmptySOFactory::getEmptyTGGroupSO);
	}

	public static void setGroupSO(final IFullNameFetcher fullName, final XmTestGroupPO po, final TGGroupSO so) {
		// No cast or check happens here; the parameter type already fixes the column.
		write(fullName, so, po::setImplementationSerialized, po::setImplementationSha1);
	}

	/** @return the content of the test campaign */
	public static TPTestCampaignSO getTestCampaignSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmTestCampaignPO campaign = cast(po, XmTestCampaignPO.class, "test campaign");
		return read(campaign.getImplementationSerialized(), campaign, TPTestCampaignSO.class,
				EmptySOFactory::getEmptyTPTestCampaignSO);
	}

	public static void setTestCampaignSO(final IFullNameFetcher fullName, final XmTestCampaignPO po,
			final TPTestCampaignSO so) {
		write(fullName, so, po::setImplementationSerialized, po::setImplementationSha1);
	}

	/** @return the meta data of the test suite */
	public static TUMetaDataSO getMetaDataSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmTestSuitePO suite = cast(po, XmTestSuitePO.class, "meta data");
		return read(suite.getMetaDataSerialized(), suite, TUMetaDataSO.class, EmptySOFactory::getEmptyTUMetaDataSO);
	}

	public static void setMetaDataSO(final IFullNameFetcher fullName, final XmElementDetailPO po, final TUMetaDataSO so) {
		XmTestSuitePO suite = cast(po, XmTestSuitePO.class, "meta data");
		write(fullName, so, suite::setMetaDataSerialized, suite::setMetaDataSha1);
	}

	/** @return the parameter values of the parameter set */
	public static PMParameterSetSO getParameterSetSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmParameterSetPO set = cast(po, XmParameterSetPO.class, "parameter values");
		return read(set.getParametersWithValuesSerialized(), set, PMParameterSetSO.class,
				EmptySOFactory::getEmptyPMParameterSetSO);
	}

	public static void setParameterSetSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final PMParameterSetSO so) {
		XmParameterSetPO set = cast(po, XmParameterSetPO.class, "parameter values");
		write(fullName, so, set::setParametersWithValuesSerialized, set::setParametersWithValuesSha1);
	}

	/** @return the variants of the parameter table, admin case or test case */
	public static PTParameterTableSO getParameterTableSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		String serialized;
		// The parameter table type is tested before IMainFlowPO. Main flows keep their variants in
		// a column of the same shape, which is read the same way.
		if (po instanceof XmParameterTablePO) {
			serialized = ((XmParameterTablePO) po).getVariantsSerialized();
		} else if (po instanceof IMainFlowPO) {
			serialized = ((IMainFlowPO) po).getVariantsSerialized();
		} else {
			throw noSuch("parameter table", po);
		}
		return read(serialized, po, PTParameterTableSO.class, EmptySOFactory::getEmptyPTParameterTableSO);
	}

	public static void setParameterTableSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final PTParameterTableSO so) {
		// The dispatch order matches the getter's, so a value set here is read back from the same
		// column.
		if (po instanceof XmParameterTablePO) {
			XmParameterTablePO table = (XmParameterTablePO) po;
			write(fullName, so, table::setVariantsSerialized, table::setVariantsSha1);
		} else if (po instanceof IMainFlowPO) {
			IMainFlowPO flow = (IMainFlowPO) po;
			write(fullName, so, flow::setVariantsSerialized, flow::setVariantsSha1);
		} else {
			throw noSuch("parameter table", po);
		}
	}

	/** @return the relationship diagram */
	public static RDRelationshipDiagramSO getRelationshipDiagramSO(final IFullNameFetcher fullName,
			final XmElementDetailPO po) {
		XmRelationDiagramPO diagram = cast(po, XmRelationDiagramPO.class, "relationship diagram");
		return read(diagram.getDiagramSerialized(), diagram, RDRelationshipDiagramSO.class,
				EmptySOFactory::getEmptyRDRelationshipDiagramSO);
	}

	public static void setRelationshipDiagramSO(final IFullNameFetcher fullName, final XmRelationDiagramPO po,
			final RDRelationshipDiagramSO so) {
		write(fullName, so, po::setDiagramSerialized, po::setDiagramSha1);
	}

	/**
	 * @return the synchronization context of the package, null when it has none (a new package
	 *         holds the empty context, which refers to no synchronization configuration)
	 */
	public static RQSynchronizationContextSO getSyncContextSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmPackagePO pkg = cast(po, XmPackagePO.class, "synchronization context");
		// Unlike the other getters this one bypasses read, so an empty column stays null instead
		// of becoming an empty SO.
		RQSynchronizationContextSO so = CONVERTER.deserializeSO(pkg.getSyncContextSerialized(), pkg.getClass(),
				pkg.getId().getElementId(), RQSynchronizationContextSO.class);
		// A context that refers to no synchronization configuration counts as none. Such a context
		// and a null result both give null; the empty context a new package holds is one example.
		return so == null || so.getSyncConfigRef() == null ? null : so;
	}

	/** Stores the synchronization context of the package, null removes it. */
	public static void setSyncContextSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final RQSynchronizationContextSO so) {
		XmPackagePO pkg = cast(po, XmPackagePO.class, "synchronization context");
		// A null SO clears both columns through write, which the getter then reports as null.
		write(fullName, so, pkg::setSyncContextSerialized, pkg::setSyncContextSha1);
	}

	/** @return the attribute mappings of the synchronization configuration */
	public static RQAttributeMappingsSO getAttributeMappingsSO(final IFullNameFetcher fullName,
			final XmElementDetailPO po) {
		XmSynchronizationConfigurationPO config = cast(po, XmSynchronizationConfigurationPO.class, "attribute mappings");
		// When the column gives none, the fallback is a new object from RqFactory rather than from
		// EmptySOFactory. The change log, inconsistency, schema and version configuration getters
		// below likewise use their own package factories.
		return read(config.getMappingSerialized(), config, RQAttributeMappingsSO.class,
				RqFactory.eINSTANCE::createRQAttributeMappingsSO);
	}

	public static void setAttributeMappingsSO(final IFullNameFetcher fullName, final XmSynchronizationConfigurationPO po,
			final RQAttributeMappingsSO so) {
		write(fullName, so, po::setMappingSerialized, po::setMappingSha1);
	}

	/** @return the test specification tool */
	public static RQTestSpecToolSO getTestSpecToolSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmTestSpecToolPO tool = cast(po, XmTestSpecToolPO.class, "test specification tool");
		return read(tool.getToolSerialized(), tool, RQTestSpecToolSO.class, RqFactory.eINSTANCE::createRQTestSpecToolSO);
	}

	public static void setTestSpecToolSO(final IFullNameFetcher fullName, final XmElementDetailPO po,
			final RQTestSpecToolSO so) {
		XmTestSpecToolPO tool = cast(po, XmTestSpecToolPO.class, "test specification tool");
		write(fullName, so, tool::setToolSerialized, tool::setToolSha1);
	}

	/** @return the assignments of the system configuration */
	public static SCSystemConfigSO getSystemConfigSO(final IFullNameFetcher fullName, final XmSystemConfigurationPO po) {
		// Both the getter and the setter take XmSystemConfigurationPO directly, with no cast.
		return read(po.getAssignmentsSerialized(), po, SCSystemConfigSO.class, EmptySOFactory::getEmptySCSystemConfigSO);
	}

	public static void setSystemConfigSOs(final IFullNameFetcher fullName, final XmSystemConfigurationPO po,
			final SCSystemConfigSO so) {
		write(fullName, so, po::setAssignmentsSerialized, po::setAssignmentsSha1);
	}

	/** @return the mapping of the variable mapping */
	public static VMVariableMappingSO getVariableMappingSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmVariableMappingPO mapping = cast(po, XmVariableMappingPO.class, "variable mapping");
		return read(mapping.getMappingSerialized(), mapping, VMVariableMappingSO.class,
				EmptySOFactory::getEmptyVMVariableMappingSO);
	}

	public static void setVariableMappingSO(final IFullNameFetcher fullName, final XmVariableMappingPO po,
			final VMVariableMappingSO so) {
		write(fullName, so, po::setMappingSerialized, po::setMappingSha1);
	}

	/** @return the mapping of the event mapping */
	public static EMEventMappingSO getEventMappingSO(final IFullNameFetcher fullName, final XmElementDetailPO po) {
		XmEventMappingPO mapping = cast(po, XmEventMappingPO.class, "event mapping");
		return read(mapping.getMappingSerialized(), mapping, EMEventMappingSO.class,
				EmptySOFactory::getEmptyEMEventMappingSO);
	}

	public static void setEventMappingSO(final IFullNameFetcher fullName, final XmEventMappingPO po,
			final EMEventMappingSO so) {
		write(fullName, so, po::setMappingSerialized, po::setMappingSha1);
	}

	/** @return the icon of the stereotype */
	public static IconDataSO getIconDataSO(final IFullNameFetcher fullName, final XmStereotypePO po) {
		return read(po.getIconDataSerialized(), po, IconDataSO.class, EmptySOFactory::getEmptyIconDataSO);
	}

	public static void setIconDataSO(final IFullNameFetcher fullName, final XmStereotypePO po, final IconDataSO so) {
		write(fullName, so, po::setIconDataSerialized, po::setIconDataSha1);
	}

	private static <T extends XmElementDetailPO> T cast(final XmElementDetailPO po, final Class<T> detailClass,
			final String what) {
		// Class.isInstance is false for null, so a null detail also throws, with a message such as
		// "null has no group".
		if (detailClass.isInstance(po)) {
			return detailClass.cast(po);
		}
		throw noSuch(what, po);
	}

	// ------------------------------------------------------------------------ any SO of an element version

	/**
	 * Stores the SO where SOs of its class are kept: documentation and stereotype assignments in the
	 * element version, the others in the detail.
	 *
	 * @throws IllegalArgumentException when the element version keeps no SO of that class
	 */
	public static void setSO(final IFullNameFetcher fullName, final IElementVersionPO po, final EObject so) {
		// Documentation and tag assignments are tested first because every element version keeps
		// them, whether or not it is a detail. Every other SO needs the version to be a detail.
		if (so instanceof DocSO) {
			setDocSO(fullName, po, (DocSO) so);
		} else if (so instanceof TagAssignmentsSO) {
			setTagAssignmentSO(fullName, po, (TagAssignmentsSO) so);
		} else if (!(po instanceof XmElementDetailPO)) {
			// A null SO matches no instanceof test, so it always ends in IllegalArgumentException
			// with "has no serialized object", here or at the end of setDetailSO. Clearing a
			// column has to go through the specific setters.
			throw noSuch(so == null ? "serialized object" : so.eClass().getName(), po);
		} else {
			setDetailSO(fullName, (XmElementDetailPO) po, so);
		}
	}

	private static void setDetailSO(final IFullNameFetcher fullName, final XmElementDetailPO po, final EObject so) {
		// The SO's runtime class is tested in a fixed order. For setters typed on a concrete
		// persistent object, the detail is cast here first, so a wrong detail fails with "has no
		// <what>" before anything is written. The remaining setters cast or check the detail
		// themselves.
		if (so instanceof ADActivityDiagramSO) {
			setActivityDiagramSO(fullName, po, (ADActivityDiagramSO) so);
		} else if (so instanceof SDSequenceDiagramSO) {
			setSequenceDiagramSO(fullName, po, (SDSequenceDiagramSO) so);
		} else if (so instanceof OpOperationSO) {
			setOperationSO(fullName, po, (OpOperationSO) so);
		} else if (so instanceof CPCompositionSO) {
			setCompositionSO(fullName, po, (CPCompositionSO) so);
		} else if (so instanceof TGGroupSO) {
			setGroupSO(fullName, cast(po, XmTestGroupPO.class, "group"), (TGGroupSO) so);
		} else if (so instanceof TPTestCampaignSO) {
			setTestCampaignSO(fullName, cast(po, XmTestCampaignPO.class, "test campaign"), (TPTestCampaignSO) so);
		} else if (so instanceof TUMetaDataSO) {
			setMetaDataSO(fullName, po, (TUMetaDataSO) so);
		} else if (so instanceof PMParameterSetSO) {
			setParameterSetSO(fullName, po, (PMParameterSetSO) so);
		} else if (so instanceof PTParameterTableSO) {
			setParameterTableSO(fullName, po, (PTParameterTableSO) so);
		} else if (so instanceof RDRelationshipDiagramSO) {
			setRelationshipDiagramSO(fullName, cast(po, XmRelationDiagramPO.class, "relationship diagram"),
					(RDRelationshipDiagramSO) so);
		} else if (so instanceof RQSynchronizationContextSO) {
			setSyncContextSO(fullName, po, (RQSynchronizationContextSO) so);
		} else if (so instanceof RQAttributeMappingsSO) {
			setAttributeMappingsSO(fullName,
					cast(po, XmSynchronizationConfigurationPO.class, "attribute mappings"), (RQAttributeMappingsSO) so);
		} else if (so instanceof RQTestSpecToolSO) {
			setTestSpecToolSO(fullName, po, (RQTestSpecToolSO) so);
		} else if (so instanceof SCSystemConfigSO) {
			setSystemConfigSOs(fullName, cast(po, XmSystemConfigurationPO.class, "assignments"), (SCSystemConfigSO) so);
		} else if (so instanceof VMVariableMappingSO) {
			setVariableMappingSO(fullName, cast(po, XmVariableMappingPO.class, "variable mapping"),
					(VMVariableMappingSO) so);
		} else if (so instanceof EMEventMappingSO) {
			setEventMappingSO(fullName, cast(po, XmEventMappingPO.class, "event mapping"), (EMEventMappingSO) so);
		} else if (so instanceof IconDataSO) {
			setIconDataSO(fullName, cast(po, XmStereotypePO.class, "icon"), (IconDataSO) so);
		} else {
			throw noSuch(so == null ? "serialized object" : so.eClass().getName(), po);
		}
	}

	// ------------------------------------------------------------------------ not element versions

	/** @return the properties of the change log entry */
	public static ChangeLogEntrySO getChangeLogEntryPropertiesSO(final XmChangeLogEntryPO po) {
		// Change log entries and model inconsistencies pass their element id, while schemas and
		// version configurations pass their own id.
		return read(po.getPropertiesSerialized(), po, po.getElementId(), ChangeLogEntrySO.class,
				GenFactory.eINSTANCE::createChangeLogEntrySO);
	}

	public static void setChangeLogEntryPropertiesSO(final XmChangeLogEntryPO po, final ChangeLogEntrySO so) {
		// The signature computed by write is discarded, so only the text column changes.
		write(null, so, po::setPropertiesSerialized, sha1 -> {
			// the change log keeps no signature
		});
	}

	/** @return the message arguments of the model inconsistency */
	public static ModelInconsistencySO getModelInconsistencyPropertiesSO(final XmModelInconsistencyPO po) {
		return read(po.getPropertiesSerialized(), po, po.getElementId(), ModelInconsistencySO.class,
				GenFactory.eINSTANCE::createModelInconsistencySO);
	}

	/** @return the parameters of the schema */
	public static SchemaParametersSO getSchemaParametersSO(final XmSchemaPO po) {
		return read(po.getSchemaParametersSerialized(), po, po.getId(), SchemaParametersSO.class,
				SchemaFactory.eINSTANCE::createSchemaParametersSO);
	}

	public static void setSchemaParametersSO(final XmSchemaPO po, final SchemaParametersSO so) {
		write(null, so, po::setSchemaParametersSerialized, po::setSchemaParametersSha1);
	}

	/** @return the properties of the version configuration */
	public static VersionConfigPropertiesSO getVersionConfigPropertiesSO(final XmVersionConfigPO po) {
		return read(po.getPropertiesSerialized(), po, po.getId(), VersionConfigPropertiesSO.class,
				VcFactory.eINSTANCE::createVersionConfigPropertiesSO);
	}

	public static void setVersionConfigPropertiesSO(final XmVersionConfigPO po, final VersionConfigPropertiesSO so) {
		write(null, so, po::setPropertiesSerialized, po::setPropertiesSha1);
	}
}
