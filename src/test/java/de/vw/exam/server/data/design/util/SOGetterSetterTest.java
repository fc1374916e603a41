/*
 * Checks that SOGetterSetter writes each kind of SO into the matching serialized column of an
 * operation or a package and stores beside it the signature SignatureGenerator computes from that
 * serialized text. Each SO must read back equal under EcoreUtil.equals. The second test covers the
 * guards: the implementation column accepts only the kind the operation's implementedAs names, and
 * asking a class for an SO type it has no column for raises IllegalArgumentException. Every call
 * passes NAME, whose full name appears in the mismatch message, and the helper operation builds
 * the persistent object both tests write into.
 */
package de.vw.exam.server.data.design.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/**
 * The serialized objects of the editors as stored in the columns of the persistent objects: each
 * with the signature of its stored form beside it, read back equal, kept only where its class is
 * kept.
 */
class SOGetterSetterTest {

	/**
	 * Fixed full name "Lib.op"; the mismatch message checked in the second test starts with
	 * exactly this text.
	 */
	private static final IFullNameFetcher NAME = new FullNameStringFetcher("Lib.op");

	@Test
	void soReadsBackEqualWithTheSignatureOfItsStoredForm() {
		// Implemented as a sequence diagram, so the implementation column accepts the diagram
		// stored later; the description and argument columns take their SOs on this operation as
		// well.
		XmOperationPO op = operation(XmImplementedAsKind.SEQUENCE_DIAGRAM);
		// The description column is still empty here, so this is an empty DocSO to fill, not null.
		DocSO doc = SOGetterSetter.getDocSO(NAME, op);
		// Non-ASCII and markup characters make the round trip show that they survive serialization
		// unchanged.
		doc.setDescription("r\u00e4d <b>&amp;</b>");
		SOGetterSetter.setSO(NAME, op, doc);
		// The stored signature must equal one recomputed from the stored text, so column and
		// signature are always written together.
		assertEquals(SignatureGenerator.signatureOf(op.getDescriptionSerialized()), op.getDescriptionSha1());
		assertTrue(EcoreUtil.equals(doc, SOGetterSetter.getDocSO(NAME, op)));

		OpOperationSO args = EmptySOFactory.getEmptyOpOperationSO();
		OpArgumentSO arg = OpMeta.FACTORY.createOpArgumentSO();
		arg.setLocalId("3");
		arg.setName("speed");
		args.getArgs().add(arg);
		SOGetterSetter.setSO(NAME, op, args);
		assertEquals(SignatureGenerator.signatureOf(op.getArgumentListSerialized()), op.getArgumentListSha1());
		assertTrue(EcoreUtil.equals(args, SOGetterSetter.getOperationSO(NAME, op)));
		// The reference joins the operation's element id 7 from the helper with the argument's
		// local id "3"; local id "4" has no argument, so the lookup gives null.
		assertEquals("speed", SOGetterSetter.findArgumentSOBy(NAME, op, "I7#3").getName());
		assertNull(SOGetterSetter.findArgumentSOBy(NAME, op, "I7#4"));

		SDSequenceDiagramSO sd = EmptySOFactory.getEmptySDSequenceDiagramSO();
		// A non-default width keeps the equality check from passing merely because two empty
		// diagrams compare equal.
		sd.setStepTextWidth(120);
		SOGetterSetter.setSO(NAME, op, sd);
		assertEquals(SignatureGenerator.signatureOf(op.getImplementationSerialized()), op.getImplementationSha1());
		assertTrue(EcoreUtil.equals(sd, SOGetterSetter.getSequenceDiagramSO(NAME, op)));

		// null empties the column and its signature; an empty column gives an empty SO
		SOGetterSetter.setDocSO(NAME, op, null);
		// Both the serialized column and its signature become null, not an empty text.
		assertNull(op.getDescriptionSerialized());
		assertNull(op.getDescriptionSha1());
		// Reading an emptied description gives an SO equal to the factory's empty DocSO rather
		// than null.
		assertTrue(EcoreUtil.equals(EmptySOFactory.getEmptyDocSO(), SOGetterSetter.getDocSO(NAME, op)));

	}

	@Test
	void soIsKeptOnlyWhereItsImplementationAndClassAre() {
		XmOperationPO python = operation(XmImplementedAsKind.PYTHON_BODY);
		// A fresh Python operation reads back an empty string, not null.
		assertEquals("", SOGetterSetter.getPythonBody(NAME, python));
		SOGetterSetter.setPythonBody(NAME, python, "return 1");
		// The Python body is stored as plain text, so its signature is that of the text itself.
		assertEquals(SignatureGenerator.signatureOf("return 1"), python.getImplementationSha1());
		// The message has the form "<full name> is implemented as <actual kind>, expected:
		// <required kind>".
		XmImplementedAsKindMismatchException mismatch = assertThrows(XmImplementedAsKindMismatchException.class,
				() -> SOGetterSetter.setSequenceDiagramSO(NAME, python, EmptySOFactory.getEmptySDSequenceDiagramSO()));
		assertEquals("Lib.op is implemented as PYTHON_BODY, expected: SEQUENCE_DIAGRAM", mismatch.getMessage());
		// The rejected write leaves the implementation column as it was.
		assertEquals("return 1", python.getImplementationSerialized());
		// Reading checks the kind too, not only writing.
		assertThrows(XmImplementedAsKindMismatchException.class, () -> SOGetterSetter.getSequenceDiagramSO(NAME,
				python));
		assertThrows(XmImplementedAsKindMismatchException.class, () -> SOGetterSetter.setPythonBody(NAME,
				operation(XmImplementedAsKind.SEQUENCE_DIAGRAM), "x"));
		// an operation keeps no group, a package no arguments
		assertThrows(IllegalArgumentException.class, () -> SOGetterSetter.setSO(NAME, python,
				EmptySOFactory.getEmptyTGGroupSO()));
		// A package with element id 8 and an element version, used both for the wrong-type check
		// and for the synchronization context.
		XmPackagePO pkg = new XmPackagePO();
		pkg.setId(new IdObjBranchVersion(8L, 1, 1));
		pkg.setElementVersion(new XmElementVersionPO());
		// A type the class has no column for is an IllegalArgumentException, not a kind mismatch.
		assertThrows(IllegalArgumentException.class, () -> SOGetterSetter.getOperationSO(NAME, pkg));

		// a package without synchronization context, or with the empty one, has none
		assertNull(SOGetterSetter.getSyncContextSO(NAME, pkg));
		SOGetterSetter.setSyncContextSO(NAME, pkg, EmptySOFactory.getEmptyRQSynchronizationContextSO());
		// Storing the empty context is indistinguishable from storing none: it reads back as null.
		assertNull(SOGetterSetter.getSyncContextSO(NAME, pkg));
		RQSynchronizationContextSO context = EmptySOFactory.getEmptyRQSynchronizationContextSO();
		context.setSyncConfigRef("I99");
		// The generic setSO routes a synchronization context to the package's column by the SO's
		// type.
		SOGetterSetter.setSO(NAME, pkg, context);
		assertEquals("I99", SOGetterSetter.getSyncContextSO(NAME, pkg).getSyncConfigRef());

	}

	/**
	 * Element id 7, branch 1, version 1; every operation built here shares this id, which the
	 * argument reference "I7#3" relies on.
	 */
	private static XmOperationPO operation(final XmImplementedAsKind implementedAs) {
		XmOperationPO op = new XmOperationPO();
		op.setId(new IdObjBranchVersion(7L, 1, 1));
		op.setElementVersion(new XmElementVersionPO());
		op.setImplementedAs(implementedAs);
		return op;
	}
}
