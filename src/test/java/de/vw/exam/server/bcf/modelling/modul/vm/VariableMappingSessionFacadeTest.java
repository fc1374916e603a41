/*
 * Drives the variable mapping session facade end to end on the test server. setUp looks up the
 * bean, logs in a designer and creates one package that every test shares, and each test then
 * creates its own mapping in that package. An import runs in two jobs. createImportTasks parses an
 * uploaded XML file into a tree of planned tasks, and importVariableMapping applies a chosen list
 * of those tasks. Export turns the stored mapping back into XML text. The helpers build the file
 * text, wait for the jobs, unwrap their results and flatten the task tree in the order a
 * confirming client sends it.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.VariableMappingLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateVariableMappingTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariablePairTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingMeta;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VariableMappingSessionFacadeTest extends ServerTestBase {

	/**
	 * Set once in setUp and shared by all tests: the facade looked up through its
	 * VariableMappingLocal view.
	 */
	private static VariableMappingLocal vm;
	/**
	 * Designer session used for every call except the reader checks in rightsAndInvalidFiles.
	 */
	private static String session;
	/**
	 * Id of the package "VmPkg", the parent of every mapping, mapping class and variable the tests
	 * create.
	 */
	private static String pkg;

	@BeforeAll
	static void setUp() throws Exception {
		vm = facade(VariableMappingLocal.class, "VariableMappingSessionFacade");
		session = designer();
		pkg = create(session, root(), ElementKind.PACKAGE, "VmPkg", CreateMeta.FACTORY.createCreatePackageTO());
	}

	/**
	 * Creates a VARIABLE_MAPPING with category "HIL" in the shared package and returns its id, so
	 * each test passes its own name.
	 */
	private static String newMapping(String name) throws Exception {
		CreateVariableMappingTO to = CreateMeta.FACTORY.createCreateVariableMappingTO();
		to.setCategory("HIL");
		return create(session, pkg, ElementKind.VARIABLE_MAPPING, name, to);
	}

	/**
	 * Wraps a category and already formatted Mapping elements into a whole file; with "" for
	 * mappings it gives a file holding only the category, as the rights check sends.
	 */
	private static String vmx(String category, String mappings) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VariableMapping><Category>" + category + "</Category>"
				+ mappings + "</VariableMapping>";
	}

	/**
	 * Builds one Mapping element; the variable name serves both as attribute and ShortName, and
	 * unit and description are fixed, e.g. ("Engine", "speed", "sim.speed") gives
	 * mappingClassName="Engine", ShortName speed and SimulationVariable sim.speed.
	 */
	private static String mapping(String cls, String var, String simVar) {
		return "<Mapping mappingClassName=\"" + cls + "\" mappingVariableName=\"" + var + "\"><ShortName>" + var
				+ "</ShortName><SimulationVariable>" + simVar + "</SimulationVariable><Unit>rpm</Unit>"
				+ "<Description>d</Description></Mapping>";
	}

	/**
	 * Uploads the text as UTF-8 bytes named import.vmx.xml, waits for the planning job and unwraps
	 * its result twice, first as a RefContextTO and then its context resident as the import
	 * structure; a failed job surfaces as an exception from this call, which the invalid file
	 * checks rely on.
	 */
	private static VMImportVariableMappingCTO tasksFor(String mapping, String content) throws Exception {
		return (VMImportVariableMappingCTO) ((de.vw.exam.shared.ws1.anyeditor.RefContextTO) awaitJob(session,
				vm.createImportTasks(session, mapping, file("import.vmx.xml", content.getBytes(StandardCharsets.UTF_8)))).getJobResult()).getContextResident();
	}

	/** @return all tasks of the import structure, as a client confirming all of them sends them */
	private static List<VMImportTaskTO> all(VMImportVariableMappingCTO cto) {
		// the web service hands the tasks over as an EList (the import sorts them with ECollections)
		List<VMImportTaskTO> tasks = new BasicEList<>();
		// The update task of the mapping itself goes first, then each class's tasks followed by
		// the tasks of that class's variable pairs.
		tasks.add(cto.getUpdateTask());
		for (VMMappingClassInstanceTO cls : cto.getClasses()) {
			tasks.addAll(cls.getTasks());
			for (VMMappingVariablePairTO pair : cls.getVariables()) {
				tasks.addAll(pair.getTasks());
			}
		}
		return tasks;
	}

	/**
	 * Waits for the export job and reads the whole file as UTF-8; try-with-resources closes the
	 * content stream even if reading fails.
	 */
	private static String export(String mapping) throws Exception {
		FileTO file = awaitFileJob(session, vm.exportVariableMapping(session, mapping)).getJobResult();
		try (InputStream in = file.getFileContent().getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void createImportTasksPlansTheNewClassesVariablesAndValues() throws Exception {
		String mapping = newMapping("Planned");
		VMImportVariableMappingCTO cto = tasksFor(mapping, vmx("HIL", mapping("Engine", "speed", "sim.speed")));
		// The planned structure carries the id of the mapping it was made for.
		assertEquals(mapping, cto.getId());
		VMMappingClassInstanceTO cls = cto.getClasses().get(0);
		assertEquals("Engine", cls.getName());
		// The task list is the failure message, so a failing run shows which tasks were planned
		// instead.
		assertTrue(cls.getTasks().stream().anyMatch(t -> t instanceof VMCreateMappingClassTaskTO), cls.getTasks().toString());
		VMMappingVariablePairTO pair = cls.getVariables().get(0);
		assertEquals("speed", pair.getName());
		assertEquals("sim.speed", pair.getXml().getSimulationVariable());
		// A variable new to the mapping is planned twice over: the variable itself and its value.
		assertTrue(pair.getTasks().stream().anyMatch(t -> t instanceof VMCreateMappingVariableTaskTO));
		assertTrue(pair.getTasks().stream().anyMatch(t -> t instanceof VMCreateMappingValueTaskTO));
	}

	@Test
	void importThenExportGivesTheImportedMappings() throws Exception {
		String mapping = newMapping("RoundTrip");
		VMImportVariableMappingCTO cto = tasksFor(mapping, vmx("HIL", mapping("Gearbox", "gear", "sim.gear")));
		// Sends every planned task, as a client confirming all of them would.
		awaitJob(session, vm.importVariableMapping(session, mapping, all(cto)));

		String xml = export(mapping);
		assertTrue(xml.contains("mappingClassName=\"Gearbox\""), xml);
		assertTrue(xml.contains("mappingVariableName=\"gear\""), xml);
		assertTrue(xml.contains("<SimulationVariable>sim.gear</SimulationVariable>"), xml);
		// The category of the file survives the round trip alongside the mapping.
		assertTrue(xml.contains("<Category>HIL</Category>"), xml);
	}

	@Test
	void reimportOfAChangedFileUpdatesTheValues() throws Exception {
		String mapping = newMapping("Updated");
		awaitJob(session, vm.importVariableMapping(session, mapping,
				all(tasksFor(mapping, vmx("HIL", mapping("Brake", "pressure", "sim.old"))))));
		// the exported file carries the UUIDs, so the import finds the class and variable again
		String changed = export(mapping).replace("sim.old", "sim.new");
		// Plans again against the changed export; class and variable are matched, so the pair
		// shows both sides.
		VMMappingVariablePairTO pair = tasksFor(mapping, changed).getClasses().get(0).getVariables().get(0);
		// The model side still holds the stored value while the new one is only in the file.
		assertEquals("sim.old", pair.getModel().getSimulationVariable());
		// With class and variable already present, the first task of the pair is expected to be
		// the value update.
		VMImportTaskTO update = pair.getTasks().get(0);
		assertTrue(update instanceof VMUpdateMappingValueTaskTO, pair.getTasks().toString());
		// Only the update task is sent, wrapped in a BasicEList like the list that all builds.
		awaitJob(session, vm.importVariableMapping(session, mapping, new BasicEList<>(List.of(update))));
		assertTrue(export(mapping).contains("<SimulationVariable>sim.new</SimulationVariable>"));
	}

	@Test
	void aVariableWithoutDefaultShortNameIsSavedAndLoaded() throws Exception {
		String mapping = newMapping("NoDefault");
		CreateMappingClassTO classTO = CreateMeta.FACTORY.createCreateMappingClassTO();
		// The class is created with an empty bus id.
		classTO.setBusId("");
		String door = create(session, pkg, ElementKind.MAPPING_CLASS, "Door", classTO);
		String open = create(session, door, ElementKind.MAPPING_VARIABLE, "open",
				CreateMeta.FACTORY.createCreateMappingVariableTO());
		// save and load are offered by the bean's no-interface view
		VariableMappingSessionFacade facade = facade(VariableMappingSessionFacade.class, "VariableMappingSessionFacade");
		// Loads the mapping through a version id that carries only the element id, and takes the
		// first returned context.
		VMVariableMappingCTO cto = (VMVariableMappingCTO) facade.load(session, versionIds(mapping)).get(0)
				.getContextResident();
		// Builds a class entry that points at Door by id, holding one mapping for the variable
		// open with a short name and simulation variable but no default short name.
		VMMappingClassTO cls = VarMappingMeta.FACTORY.createVMMappingClassTO();
		cls.setMappingClass(BaseMeta.FACTORY.createMappingClassTO());
		cls.getMappingClass().setId(door);
		VMMappingTO m = VarMappingMeta.FACTORY.createVMMappingTO();
		m.setReferredAttribute(BaseMeta.FACTORY.createMappingVariableTO());
		m.getReferredAttribute().setId(open);
		m.setShortnameName("DOOR_OPEN");
		m.setSimulationVariable("sim.door");
		cls.getMappings().add(m);
		cto.getClasses().add(cls);
		// Saves the edited structure, then loads again to read what was stored.
		facade.save(session, List.of(cto));

		VMVariableMappingCTO loaded = (VMVariableMappingCTO) facade.load(session, versionIds(mapping)).get(0)
				.getContextResident();
		VMMappingTO back = loaded.getClasses().get(0).getMappings().get(0);
		assertEquals(open, back.getReferredAttribute().getId());
		assertEquals("sim.door", back.getSimulationVariable());
		// The default short name is never set above and comes back null after save and load.
		assertNull(back.getDefaultShortname());
	}

	/**
	 * Builds a one-element list with a version id that has only its id set, as load takes it.
	 */
	private static List<ElementVersionIdTO> versionIds(String id) {
		ElementVersionIdTO to = TypesMeta.FACTORY.createElementVersionIdTO();
		to.setId(id);
		return List.of(to);
	}

	@Test
	void rightsAndInvalidFiles() throws Exception {
		String mapping = newMapping("Guarded");
		// A session without the rights of the designer.
		String user = reader();
		// The facade call itself throws, before any job is awaited.
		assertThrows(OperationAuthorizationException.class, () -> vm.exportVariableMapping(user, mapping));
		// Planning is refused even for a well-formed file.
		assertThrows(OperationAuthorizationException.class,
				() -> vm.createImportTasks(user, mapping, file("import.vmx.xml", vmx("HIL", "").getBytes(StandardCharsets.UTF_8))));
		// a file that breaks the schema (a mapping without its class name) fails the job
		String invalid = vmx("HIL", "<Mapping mappingVariableName=\"v\"><ShortName>v</ShortName>"
				+ "<SimulationVariable>s</SimulationVariable><Unit>u</Unit><Description>d</Description></Mapping>");
		// Schema errors fail the planning job, and tasksFor surfaces that failure as
		// IllegalParameterException.
		assertThrows(IllegalParameterException.class, () -> tasksFor(mapping, invalid));
		// Text that is not XML at all fails the same way.
		assertThrows(IllegalParameterException.class, () -> tasksFor(mapping, "no xml"));
	}
}
