package de.vw.exam.server.data.design.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/**
 * The stored form of serialized objects in the detail columns: the round trip, its stability
 * (the checksum beside it) and the errors of unreadable or foreign content.
 */
class SOConverterTest {

	private final SOConverter converter = new SOConverter();

	@Test
	void storedFormRoundTripIsStable() throws Exception {
		SDSequenceDiagramSO diagram = EmptySOFactory.getEmptySDSequenceDiagramSO();
		SDOperationCallSO call = SdMeta.FACTORY.createSDOperationCallSO();
		call.setLocalId(diagram.createNextLocalId());
		call.setOperation("I42_vget");
		call.setStepText("a\r\nb\tc <&> \"ä\" € \ud83d\ude00 \u0001\u000b \u0085\u2028\u007f\u009f");
		diagram.getRootStep().getContainedSteps().add(call);

		String stored = converter.doSerializeSO(diagram);
		// equal trees give equal stored forms, also when the tree is held elsewhere
		assertEquals(stored, converter.doSerializeSO(EcoreUtil.copy(diagram)));
		assertSame(diagram, call.eContainer().eContainer());
		assertEquals(stored, converter.doSerializeSO(call.eContainer().eContainer()));
		DocSO doc = EmptySOFactory.getEmptyDocSO();
		DocSO held = EmptySOFactory.getEmptyDocSO();
		new org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl().getContents().add(held);
		converter.doSerializeSO(held);
		assertNull(doc.eResource());
		assertTrue(held.eResource() != null);

		SDSequenceDiagramSO read = converter.deserializeSO(stored, Object.class, 42L, SDSequenceDiagramSO.class);
		assertNotSame(diagram, read);
		assertNull(read.eResource());
		assertTrue(EcoreUtil.equals(diagram, read));
		assertEquals(call.getStepText(), ((SDOperationCallSO) read.getRootStep().getContainedSteps().get(0)).getStepText());
		assertEquals(3, read.getNextLocalId());

		assertNull(converter.deserializeSO(null, Object.class, 1L, DocSO.class));
		assertNull(converter.deserializeSO("", Object.class, 1L, DocSO.class));
	}

	@Test
	void unreadableOrForeignContentIsRejected() throws Exception {
		String stored = converter.doSerializeSO(EmptySOFactory.getEmptySDSequenceDiagramSO());
		SOConvertionException wrongClass = assertThrows(SOConvertionException.class,
				() -> converter.deserializeSO(stored, String.class, 42L, DocSO.class));
		assertTrue(wrongClass.getMessage().contains("DocSO") && wrongClass.getMessage().contains("String")
				&& wrongClass.getMessage().contains("42"), wrongClass.getMessage());
		assertTrue(wrongClass.getCause() instanceof ClassCastException);

		for (String broken : new String[] { "not xml", stored.substring(0, stored.length() / 2),
				stored.replace("http://www.vw.de/exam/so/sd", "http://www.vw.de/exam/so/unknown"),
				stored.replace("nextLocalId", "noSuchFeature") }) {
			SOConvertionException e = assertThrows(SOConvertionException.class,
					() -> converter.deserializeSO(broken, Object.class, 7L, SDSequenceDiagramSO.class), broken);
			assertTrue(e.getCause() != null && e.getMessage().contains("7"), e.getMessage());
		}
	}
}
