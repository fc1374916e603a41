/*
 * Tests of the event mapping facade. `setUp` creates, once, a package with two events and a short
 * name, which all tests reuse. Each test creates its own mapping, loads it, adds mapped events to
 * the loaded CTO, saves it and loads it again. A save must be based on a loaded CTO, since the
 * saved lock version is the loaded one plus one and the next load carries it.
 */
package de.vw.exam.server.bcf.modelling.modul.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.EventMappingLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.EventTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateEventTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.evtmapping.EMEventMappingCTO;
import de.vw.exam.shared.ws1.evtmapping.EMMappedEventTO;
import de.vw.exam.shared.ws1.evtmapping.EvtMappingMeta;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventMappingSessionFacadeTest extends ServerTestBase {

	/**
	 * Ids of the shared elements, set once in `setUp`; tests create their own mappings so they do
	 * not disturb each other.
	 */
	private static EventMappingLocal em;
	private static String session;
	private static String pkg;
	private static String start;
	private static String stop;
	private static String shortname;

	@BeforeAll
	static void setUp() throws Exception {
		em = facade(EventMappingLocal.class, "EventMappingSessionFacade");
		session = designer();
		// The package is created first because the events and the short name are placed in it.
		pkg = create(session, root(), ElementKind.PACKAGE, "EmPkg", CreateMeta.FACTORY.createCreatePackageTO());
		start = create(session, pkg, ElementKind.EVENT, "Start", event());
		stop = create(session, pkg, ElementKind.EVENT, "Stop", event());
		shortname = create(session, pkg, ElementKind.SHORT_NAME, "SN_START", CreateMeta.FACTORY.createCreateShortnameTO());
	}

	private static CreateEventTO event() {
		CreateEventTO to = CreateMeta.FACTORY.createCreateEventTO();
		to.setBaseId(""); // the configured base event
		return to;
	}

	/**
	 * Loads a single mapping, asserts that exactly one context comes back and returns its resident
	 * CTO.
	 */
	private static EMEventMappingCTO load(String s, String mapping) {
		List<RefContextTO> ctx = em.load(s, Collections.singletonList(mapping));
		assertEquals(1, ctx.size());
		return (EMEventMappingCTO) ctx.get(0).getContextResident();
	}

	/**
	 * Builds a mapped event that refers to its event and short name by id only; names are filled
	 * in by the server on the next load. A null `sn` leaves the short name unset, and the event
	 * then loads with no short name.
	 */
	private static EMMappedEventTO mapped(String event, String external, String sn) {
		EMMappedEventTO to = EvtMappingMeta.FACTORY.createEMMappedEventTO();
		EventTO e = BaseMeta.FACTORY.createEventTO();
		e.setId(event);
		to.setEvent(e);
		to.setExternalEvent(external);
		if (sn != null) {
			ShortnameTO s = BaseMeta.FACTORY.createShortnameTO();
			s.setId(sn);
			to.setShortName(s);
		}
		return to;
	}

	@Test
	void loadGivesAnEmptyNewMapping() throws Exception {
		String mapping = create(session, pkg, ElementKind.EVENT_MAPPING, "Empty",
				CreateMeta.FACTORY.createCreateEventMappingTO());
		EMEventMappingCTO cto = load(session, mapping);
		assertEquals(mapping, cto.getId());
		assertTrue(cto.getEvents().isEmpty());
		assertTrue(cto.isWritable());
	}

	@Test
	void saveStoresTheMappedEventsThatLoadReturns() throws Exception {
		String mapping = create(session, pkg, ElementKind.EVENT_MAPPING, "Mapping",
				CreateMeta.FACTORY.createCreateEventMappingTO());
		EMEventMappingCTO cto = load(session, mapping);
		cto.getEvents().add(mapped(start, "EXT_START", shortname));
		cto.getEvents().add(mapped(stop, "EXT_STOP", null));
		LockedObjectTO saved = em.save(session, Collections.singletonList(cto)).get(0);
		assertEquals(mapping, saved.getId());
		// Each save raises the lock version by one; for example, a loaded version of 3 is saved as
		// 4.
		assertEquals(cto.getLockVersion() + 1, saved.getLockVersion());

		// Loaded again to see what the server stored, not what the client sent.
		List<RefContextTO> ctx = em.load(session, Collections.singletonList(mapping));
		EMEventMappingCTO loaded = (EMEventMappingCTO) ctx.get(0).getContextResident();
		assertEquals(saved.getLockVersion(), loaded.getLockVersion());
		// The tests do not rely on the order of the loaded events, so they are sorted by external
		// name, which puts EXT_START before EXT_STOP.
		loaded.getEvents().sort(Comparator.comparing(m -> m.getExternalEvent()));
		EMMappedEventTO first = loaded.getEvents().get(0);
		assertEquals(start, first.getEvent().getId());
		// The server filled in the event's name, which the saved event did not carry.
		assertEquals("Start", first.getEvent().getName().getDisplayText());
		assertEquals("SN_START", first.getShortName().getName().getDisplayText());
		EMMappedEventTO second = loaded.getEvents().get(1);
		assertEquals("EXT_STOP", second.getExternalEvent());
		assertNull(second.getShortName());
		// the pool holds the events and the short name
		assertEquals(3, ctx.get(0).getContainedElementsPool().size());
	}

	@Test
	void mappingsSavedTogetherKeepTheirOwnEvents() throws Exception {
		String can = create(session, pkg, ElementKind.EVENT_MAPPING, "CanMapping",
				CreateMeta.FACTORY.createCreateEventMappingTO());
		String lin = create(session, pkg, ElementKind.EVENT_MAPPING, "LinMapping",
				CreateMeta.FACTORY.createCreateEventMappingTO());
		EMEventMappingCTO canCto = load(session, can);
		canCto.getEvents().add(mapped(start, "CAN_START", null));
		canCto.getEvents().add(mapped(stop, "CAN_STOP", null));
		EMEventMappingCTO linCto = load(session, lin);
		linCto.getEvents().add(mapped(stop, "LIN_STOP", null));
		// Both mappings go into one save call and each must keep only its own events; the stop
		// event appears in both without mixing them.
		em.save(session, List.of(canCto, linCto));

		assertEquals(Set.of("CAN_START", "CAN_STOP"), externalEvents(load(session, can)));
		assertEquals(Set.of("LIN_STOP"), externalEvents(load(session, lin)));
	}

	/**
	 * Only the external names are compared, as a set, so order and duplicates do not matter.
	 */
	private static Set<String> externalEvents(EMEventMappingCTO cto) {
		return cto.getEvents().stream().map(EMMappedEventTO::getExternalEvent).collect(Collectors.toSet());
	}

	@Test
	void rightsAndWrongKinds() throws Exception {
		String mapping = create(session, pkg, ElementKind.EVENT_MAPPING, "Guarded",
				CreateMeta.FACTORY.createCreateEventMappingTO());
		String user = reader();
		// The reader session may load the mapping but gets it marked read-only.
		EMEventMappingCTO cto = load(user, mapping);
		assertFalse(cto.isWritable());
		// Saving is refused for the reader even with a freshly loaded CTO.
		assertThrows(OperationAuthorizationException.class, () -> em.save(user, Collections.singletonList(cto)));
		// An event id passed to the mapping load is refused by kind.
		assertThrows(ElementKindMismatchException.class, () -> em.load(session, Collections.singletonList(start)));
	}
}
