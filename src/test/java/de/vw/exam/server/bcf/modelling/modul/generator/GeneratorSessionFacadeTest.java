/*
 * Tests of the generator facade. The tests write rows straight into the generator tables with
 * `update`, then check what the facade serves from them: shared blobs with code metadata for code
 * downloads, model inconsistencies for problems, and change log entries for the status. `setUp`
 * fetches the facade, the designer session and a package under which the tests create their
 * elements. Every inserted row takes its id from the shared `ids` counter.
 */
package de.vw.exam.server.bcf.modelling.modul.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.GeneratorLocal;
import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.data.design.so.gen.GenFactory;
import de.vw.exam.server.data.design.so.gen.MessageArgumentReferencesSO;
import de.vw.exam.server.data.design.so.gen.MessageArgumentTextSO;
import de.vw.exam.server.data.design.so.gen.ModelInconsistencySO;
import de.vw.exam.server.data.design.so.gen.ReferenceSO;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.generator.GCAllProblemIDsCTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.generator.GCGeneratorStatusCTO;
import de.vw.exam.shared.ws1.generator.GCProblemTO;
import de.vw.exam.shared.ws1.generator.GCProblemsListCTO;
import de.vw.exam.shared.ws1.generator.GCReferencesTO;
import de.vw.exam.shared.ws1.generator.GCScopedGeneratorStatusTO;
import de.vw.exam.shared.ws1.generator.GCSubGeneratorStatusTO;
import de.vw.exam.shared.ws1.generator.GCTextTO;
import de.vw.exam.shared.ws1.generator.GeneratorMeta;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The generator itself is a separate deployment, here its stand-in (one sub generator, no code,
 * no problems): the tests write what the generator would write (code files, problems, failed change
 * log entries) into the model's tables and check what this module serves from them.
 */
class GeneratorSessionFacadeTest extends ServerTestBase {

	/**
	 * Uuids sent as code configuration entries in the `getCodeTimeBased` requests.
	 */
	private static final String DEFAULT_CONFIG_UUID = "defa1174-c0f1-9000-0000-000000000000";
	private static final String NON_VERSIONED_PICKER_UUID = "defa1174-d1c4-3700-0000-000000000000";

	private static GeneratorLocal gen;
	private static String session;
	private static String pkg;
	/**
	 * Incremented before each use, so the first row gets 900_001 and every id stays distinct
	 * across tests. `codeFile` uses two ids per call.
	 */
	private static long ids = 900_000;

	@BeforeAll
	static void setUp() throws Exception {
		gen = facade(GeneratorLocal.class, "GeneratorSessionFacade");
		session = designer();
		pkg = create(session, root(), ElementKind.PACKAGE, "GenPkg", CreateMeta.FACTORY.createCreatePackageTO());
	}

	/** stores a generated code file; configOrPicker or the element version (on branch 1) it belongs to */
	private static long codeFile(String fileName, int kind, byte[] content, Long configOrPicker, Long element,
			long lastChange) throws Exception {
		// The blob row is written before the metadata row that points to it through FILECONTENTID.
		// The stored hash column is "sha" plus the blob id, and this value reappears as the
		// signature of a Python file.
		long blob = ++ids;
		update("INSERT INTO XMSHAREDBLOB (ID, CONTENT, CONTENTSHA1, CONTENTSIZE) VALUES (?, ?, ?, ?)", blob, content,
				"sha" + blob, (long) content.length);
		// A file tied to a configuration or picker has no branch or version, while a file tied to
		// an element gets branch 1 and version 1.
		update("INSERT INTO XMGENCODEMETA (ID, BRANCHID, CODEKIND, CONFIGORPICKERID, ELEMENTID, FILENAME, LASTCHANGEDATE,"
				+ " VERSIONID, FILECONTENTID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", ++ids, element == null ? null : 1,
				(short) kind, configOrPicker, element, fileName, lastChange, element == null ? null : 1, blob);
		// The blob id is returned so the caller can build the expected signature.
		return blob;
	}

	/**
	 * Describes one configuration or picker and the time since which changed code is requested.
	 */
	private static GCCodeConfigTO config(String uuid, long since) {
		GCCodeConfigTO to = GeneratorMeta.FACTORY.createGCCodeConfigTO();
		to.setUuid(uuid);
		to.setCodeSyncTimeStamp(since);
		return to;
	}

	/**
	 * Reads every archive entry as UTF-8 text into a map keyed by entry name, in archive order.
	 */
	private static Map<String, String> unzip(GCDifferentialCodeUpdateTO update) throws Exception {
		Map<String, String> entries = new LinkedHashMap<>();
		try (InputStream in = update.getCodeArchive().getFileContent().getInputStream();
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	void getCodeTimeBasedZipsTheCodeChangedSinceTheLastSync() throws Exception {
		String elem = create(session, pkg, ElementKind.PACKAGE, "Coded", CreateMeta.FACTORY.createCreatePackageTO());
		// Changed at 5_000, after the sync time of 1_000, so it is served. `old.py`, changed at
		// 500, is before the sync time and is left out.
		long main = codeFile("cfg/main.py", 0, "print(1)\n".getBytes(StandardCharsets.UTF_8), 2L, null, 5_000);
		codeFile("cfg/old.py", 0, "old".getBytes(StandardCharsets.UTF_8), 2L, null, 500);
		// A file bound to an element rather than to a configuration.
		codeFile("elem/data.txt", 0, "data".getBytes(StandardCharsets.UTF_8), null, IdUtil.asPO(elem), 5_000);
		ByteArrayOutputStream lib = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(lib)) {
			zip.putNextEntry(new ZipEntry("mod.py"));
			zip.write("x = 1".getBytes(StandardCharsets.UTF_8));
		}
		// Code kind 1 is a zipped library, and its modules are served one by one under the
		// library's directory, so `mod.py` comes out as `lib\mod.py`.
		codeFile("lib\\libs.zip", 1, lib.toByteArray(), 2L, null, 5_000);

		List<GCCodeConfigTO> configs = new ArrayList<>(List.of(config(DEFAULT_CONFIG_UUID, 1_000),
				config(NON_VERSIONED_PICKER_UUID, 1_000)));
		long before = System.currentTimeMillis();
		// Both entries ask for changes since 1_000.
		GCDifferentialCodeUpdateTO update = gen.getCodeTimeBased(session, configs);
		assertEquals("pCode.zip", update.getCodeArchive().getName());
		// no RebuildAll has run for the configuration
		assertTrue(update.isRebuildAllRequired());
		// The returned sync time is at least the time of the call, so sending it back next time
		// asks only for later changes.
		assertTrue(update.getConfigsOrPickers().get(0).getCodeSyncTimeStamp() >= before);

		Map<String, String> files = unzip(update);
		// python files carry their signature, the modules of a zipped library come one by one
		assertEquals("print(1)\n#$$$sha" + main, files.get("cfg/main.py"), files.toString());
		assertEquals("data", files.get("elem/data.txt"));
		assertEquals("x = 1", files.get("lib\\mod.py"));
		assertFalse(files.containsKey("cfg/old.py"));

		// nothing changed since now
		assertTrue(unzip(gen.getCodeTimeBased(session, new ArrayList<>(List.of(config(DEFAULT_CONFIG_UUID,
				System.currentTimeMillis()))))).isEmpty());
	}

	@Test
	void problemsOfTheUserAreListedAndResolved() throws Exception {
		String owner = create(session, pkg, ElementKind.PACKAGE, "Faulty", CreateMeta.FACTORY.createCreatePackageTO());
		String gone = create(session, pkg, ElementKind.PACKAGE, "Gone", CreateMeta.FACTORY.createCreatePackageTO());
		// The problem's message arguments are a text, a reference to `owner` and a reference to an
		// id that no element created here has. The object is serialized into PROPERTIESSER as the
		// generator would store it.
		ModelInconsistencySO so = GenFactory.eINSTANCE.createModelInconsistencySO();
		MessageArgumentTextSO text = GenFactory.eINSTANCE.createMessageArgumentTextSO();
		text.setText("bad value");
		so.getMessageArgs().add(text);
		MessageArgumentReferencesSO refs = GenFactory.eINSTANCE.createMessageArgumentReferencesSO();
		ReferenceSO ref = GenFactory.eINSTANCE.createReferenceSO();
		ref.setElementId(owner);
		refs.getRefs().add(ref);
		so.getMessageArgs().add(refs);
		MessageArgumentReferencesSO lost = GenFactory.eINSTANCE.createMessageArgumentReferencesSO();
		ReferenceSO lostRef = GenFactory.eINSTANCE.createReferenceSO();
		lostRef.setElementId("I987654");
		lost.getRefs().add(lostRef);
		so.getMessageArgs().add(lost);
		long problem = ++ids;
		// The cause column holds the database id of `gone` as a string, and the causing user
		// matches the designer session.
		update("INSERT INTO XMGENMODELINCONSISTENCY (ID, ACTIONID, CAUSE, CAUSINGUSER, CREATIONDATE, ELEMENTID, MESSAGEID,"
				+ " PROPERTIESSER, SUBGENERATORID) VALUES (?, 3, ?, ?, 42, ?, 7, ?, 1)", problem, String.valueOf(IdUtil.asPO(gone)), "SYSTEM\\designer",
				IdUtil.asPO(owner), new SOConverter().doSerializeSO(so));
		// A second problem on the same element, but caused by another user, so it must not be
		// listed for this session.
		update("INSERT INTO XMGENMODELINCONSISTENCY (ID, CAUSINGUSER, ELEMENTID) VALUES (?, 'TEST\\other', ?)", ++ids,
				IdUtil.asPO(owner));

		// Only the designer's problem is returned, as an XML id.
		GCAllProblemIDsCTO all = gen.getAllProblemIDs(session, 10);
		assertEquals(Collections.singletonList(IdUtil.asXML(problem)), all.getProblemIds());
		// the generator has consumed the change log entries of the user's creations
		assertFalse(all.isProblemGenerationInProgress());

		GCProblemsListCTO list = gen.getProblemsByID(session, all.getProblemIds());
		GCProblemTO to = list.getProblems().get(0);
		assertEquals("SYSTEM\\designer", to.getAuthor());
		assertEquals(owner, to.getOwningElement().getId());
		// The owning element's full name is its package path.
		assertEquals("GenPkg.Faulty", to.getOwningElement().getFullname().getDisplayText());
		assertEquals(gone, to.getCause().getCausingElement().getId());
		assertEquals("bad value", ((GCTextTO) to.getArguments().get(0)).getText());
		assertEquals(owner, ((GCReferencesTO) to.getArguments().get(1)).getReferences().get(0).getReferencedElement().getId());
		// A reference to an element that cannot be found comes back as a text argument instead of
		// a reference argument.
		assertEquals("Ziel der Referenz nicht mehr vorhanden!", ((GCTextTO) to.getArguments().get(2)).getText());
	}

	@Test
	void generatorStatusCountsTheChangeLog() throws Exception {
		// One change log entry in status 'F' for the designer.
		update("INSERT INTO XMGENCHANGELOG (ID, CAUSINGUSER, CHANGEKIND, STATUS) VALUES (?, ?, 'M', 'F')", ++ids,
				"SYSTEM\\designer");
		// This single entry shows up as the one failed entry and no unprocessed ones in the user's
		// scope.
		GCGeneratorStatusCTO status = gen.getGeneratorStatus(session);
		List<GCScopedGeneratorStatusTO> scopes = status.getScopedGeneratorStatus();
		// Three scopes come back, and the user's scope is the first.
		assertEquals(3, scopes.size());
		GCScopedGeneratorStatusTO user = scopes.get(0);
		assertEquals(1, user.getNumFailedChangeLogEntries());
		assertEquals(0, user.getNumUnprocessedChangeLogEntries());
		assertEquals("Python Code Generator", user.getSubGeneratorStatus().get(0).getSubGeneratorName());
	}

	@Test
	void startRebuildAllSchedulesARebuildAllOfTheConfiguration() throws Exception {
		String config = designerLogin().getModelConfig().getId();
		// Rebuild is requested for the designer's current model configuration.
		gen.startRebuildAll(session, List.of(config));

		// The configuration's scope is the second one, and its only sub generator now shows the
		// rebuild as processing with one pending task.
		GCSubGeneratorStatusTO sub = gen.getGeneratorStatus(session).getScopedGeneratorStatus().get(1)
				.getSubGeneratorStatus().get(0);
		assertEquals(RebuildAllState.PROCESSING, sub.getRebuildAllState());
		assertEquals(1L, sub.getNumPendingRebuildAllTasks());
		// The configuration listing reports the same rebuild state for this configuration.
		ModelConfigBrowserTO listed = facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade")
				.getAllModelConfigs(session).stream().flatMap(g -> g.getConfigs().stream())
				.filter(c -> c.getId().equals(config)).findFirst().get();
		assertEquals(RebuildAllState.PROCESSING, listed.getGeneratorStatus());
	}

	@Test
	void rightsAreChecked() throws Exception {
		String user = reader();
		// The reader session is refused for code download, problem listing and rebuild, even with
		// an empty list.
		assertThrows(OperationAuthorizationException.class, () -> gen.getCodeTimeBased(user, new ArrayList<>()));
		assertThrows(OperationAuthorizationException.class, () -> gen.getAllProblemIDs(user, 1));
		assertThrows(OperationAuthorizationException.class, () -> gen.startRebuildAll(user, List.of("I2")));
	}
}
