/*
 * Drives the bus-mapping facade end to end with one shared session: each test starts an import or
 * edit job, waits for it with runJob, and then reads the resulting model straight from the
 * database tables instead of through the facade. Navigation goes by name from the ROOT package
 * through path, find and children. Values come from the version, detail and related helpers, and
 * each of them sees only rows picked by pickers of kind 'N' or 'W'. Every import writes under its
 * own target package, such as "Bus.CAN", and shortnameProject caches the imports that several
 * tests reuse.
 */
package de.vw.exam.server.bcf.modelling.modul.bm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.AuthorizationLocal;
import de.vw.exam.server.api.view.BusMappingLocal;
import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.api.view.ModelLocal;
import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.authorization.CreateAUUserCircleTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserGroupTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.JobState;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.MappingVariableBrowserTO;
import de.vw.exam.shared.ws1.busmapping.BMMappingClassRoutedState;
import de.vw.exam.shared.ws1.busmapping.BMMappingVariableShortNameState;
import de.vw.exam.shared.ws1.busmapping.BMMappingVariableTO;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.busmapping.BMSetRoutedResultTO;
import de.vw.exam.shared.ws1.busmapping.BMSetShortnameTagsResultTO;
import de.vw.exam.shared.ws1.busmapping.BMStereotypeTO;
import de.vw.exam.shared.ws1.busmapping.BusmappingMeta;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.model.ImportOptionsTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.JobTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the bus-mapping facade: bus description imports of every format, routed messages,
 * shortname tags and references, stereotypes and the SOME/IP service import.
 */
class BusMappingSessionFacadeTest extends ServerTestBase {

	/**
	 * Element id of the package that path lookups, created stereotypes, created shortnames and the
	 * service repository start from; path fails the test if a name below it is not found.
	 */
	private static final long ROOT = 10L;

	/**
	 * Session of the user logged in by setUp; every test and helper uses it, so all jobs run with
	 * that user's rights.
	 */
	static String session;

	/**
	 * The facade under test; jobs is used only to cancel and poll a job.
	 */
	static BusMappingLocal bm;

	static JobLocal jobs;

	static ModelerLocal modeler;

	/**
	 * Runs once before all tests; JUnit calls it on the class, which is why the facades and the
	 * session are static fields.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		bm = facade(BusMappingLocal.class, "BusMappingSessionFacade");
		jobs = facade(JobLocal.class, "JobSessionFacade");
		modeler = modeler();
		// a user of the SYSTEM domain holds all functional and data rights
		session = login("bmuser", "SYSTEM").getSessionId();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	void stereotypesApplicableTo() throws Exception {
		// Creates one stereotype for mapping classes and one for mapping variables, then checks
		// that the facade filters by kind: the class list holds the first and not the second, and
		// the variable list returns the second with its name and a UUID.
		String mcStereo = createStereotype("BmClassStereo", ElementKind.MAPPING_CLASS);
		String mvStereo = createStereotype("BmVarStereo", ElementKind.MAPPING_VARIABLE);
		List<String> forClasses = ids(bm.getStereotypesApplicableTo(session, ElementKind.MAPPING_CLASS));
		assertTrue(forClasses.contains(mcStereo), forClasses.toString());
		assertFalse(forClasses.contains(mvStereo));
		BMStereotypeTO to = bm.getStereotypesApplicableTo(session, ElementKind.MAPPING_VARIABLE).stream()
				.filter(s -> s.getId().equals(mvStereo)).findFirst().get();
		assertEquals("BmVarStereo", to.getNameText());
		assertNotNull(to.getUuid());
	}

	@Test
	void canImportThenReimportMarksDeprecated() throws Exception {
		// The preferences name class stereotypes by UUID, so the XML id is turned into an element
		// id with IdUtil.asPO and then looked up with uuidOf.
		String classStereo = createStereotype("CanClassStereo", ElementKind.MAPPING_CLASS);
		String classStereoUuid = uuidOf(IdUtil.asPO(classStereo));
		BMPreferencesTO prefs = prefs("Bus.CAN");
		prefs.setClassStereotypes(classStereoUuid);
		// The project name "P.1" nests as packages P and 1 below Bus.CAN, while class names join
		// the same parts with underscores, as in P_1_TX_Speed.
		runJob(bm.importBusMapping(session, file("can1.xml"), "P.1", BusType.CAN, prefs));

		long project = path(ROOT, "Bus", "CAN", "P", "1");
		long tx = path(project, "TX");
		// children returns a TreeMap, so the key list is in name order and the comparison with
		// List.of depends on that order.
		assertEquals(List.of("P_1_TX_Light", "P_1_TX_Speed"), new ArrayList<>(children(tx).keySet()));
		assertEquals(List.of("P_1_RX_Light", "P_1_RX_Speed"), new ArrayList<>(children(path(project, "RX")).keySet()));
		long speed = path(tx, "P_1_TX_Speed");
		Map<String, Object> mc = detail("XMELMTMAPPINGCLASS", speed);
		// The class bus id is the direction prefix plus the CAN message id 256; its variables
		// extend it with "@" and a number, or with "msg" for the variable of the message itself.
		assertEquals("P_1_TX:256", mc.get("busid"));
		assertEquals(Boolean.TRUE, mc.get("isbus"));
		assertEquals(Boolean.TRUE, mc.get("islean"));
		assertEquals(BusType.CAN.getValue(), mc.get("bustype"));
		// After the first import the class has exactly one relation of kind 1, and it leads to the
		// stereotype named in the preferences.
		assertEquals(List.of(IdUtil.asPO(classStereo)), related(speed, 1));
		// the void signal is left out, the message itself becomes a variable
		Map<String, Long> vars = children(speed);
		assertEquals(List.of("mGear", "mP_1_TX_Speed", "mVehSpeed"), new ArrayList<>(vars.keySet()));
		assertEquals("P_1_TX:256@16", detail("XMELMTMAPPINGVARIABLE", vars.get("mGear")).get("busid"));
		assertEquals("P_1_TX:256msg", detail("XMELMTMAPPINGVARIABLE", vars.get("mP_1_TX_Speed")).get("busid"));
		// Keeps the largest ordinal among the variables; the unboxing cast expects the column to
		// come back as an Integer.
		int maxOrdinal = 0;
		for (Long var : vars.values()) {
			maxOrdinal = Math.max(maxOrdinal, (Integer) detail("XMELMTMAPPINGVARIABLE", var).get("ordinal"));
		}
		assertEquals(300, maxOrdinal);

		// second import: Light and Gear are gone, Brake is new
		runJob(bm.importBusMapping(session, file("can2.xml"), "P.1", BusType.CAN, prefs("Bus.CAN")));
		Map<String, Long> txClasses = children(tx);
		assertEquals(List.of("P_1_TX_Light_deprecated", "P_1_TX_Speed"), new ArrayList<>(txClasses.keySet()));
		assertEquals(Boolean.TRUE, version(txClasses.get("P_1_TX_Light_deprecated")).get("isdeprecated"));
		// The same element id for speed is read again, so the class keeps its identity across the
		// import.
		vars = children(speed);
		assertEquals(List.of("mBrake", "mGear_deprecated", "mP_1_TX_Speed", "mVehSpeed"), new ArrayList<>(vars.keySet()));
		// The variable that is new in the second import gets 400, which is 100 above the former
		// maximum of 300.
		assertEquals(400, detail("XMELMTMAPPINGVARIABLE", vars.get("mBrake")).get("ordinal"));
		assertEquals(Boolean.FALSE, version(vars.get("mVehSpeed")).get("isdeprecated"));
		// the stereotype is no longer wanted
		assertEquals(List.of(), related(speed, 1));

		// the first file again: Light is back under its name
		runJob(bm.importBusMapping(session, file("can1.xml"), "P.1", BusType.CAN, prefs("Bus.CAN")));
		// txClasses still holds the ids read after the second import, so the deprecated Light
		// class must be the very element that now has its plain name back and isdeprecated false.
		long light = txClasses.get("P_1_TX_Light_deprecated");
		assertEquals(light, path(tx, "P_1_TX_Light"));
		assertEquals(Boolean.FALSE, version(light).get("isdeprecated"));
	}

	@Test
	void signalVariableTakesTheCommentOfItsSignal() throws Exception {
		// Adds a Comment element to the VehSpeed signal by plain string replacement; the
		// description must hold the added text and must not contain "Vehicle speed".
		String can = resource("can1.xml").replace("<Name>VehSpeed</Name>", "<Name>VehSpeed</Name><Comment>Speed over ground</Comment>");
		// file(name, bytes) wraps the patched text as an upload; the project name "C" gives the
		// class prefix C_TX_.
		runJob(bm.importBusMapping(session, file("c.xml", can.getBytes(StandardCharsets.UTF_8)), "C", BusType.CAN, prefs("Bus.Comments")));
		// descrser is the version column that holds the description text.
		String description = (String) version(path(ROOT, "Bus", "Comments", "C", "TX", "C_TX_Speed", "mVehSpeed")).get("descrser");
		assertTrue(description.contains("Speed over ground") && !description.contains("Vehicle speed"), description);
	}

	@Test
	void messageWithInvalidNameLeavesTheLaterMessagesOfItsNode() throws Exception {
		// Puts a space into one message name; afterwards only V_TX_Light and V_TX_Speed are
		// expected under TX, so the messages after the invalid one are not imported.
		String can = resource("can1.xml").replace("<Name>Diag_Events_1</Name>", "<Name>Diag Events</Name>");
		runJob(bm.importBusMapping(session, file("c.xml", can.getBytes(StandardCharsets.UTF_8)), "V", BusType.CAN, prefs("Bus.Invalid")));
		assertEquals(List.of("V_TX_Light", "V_TX_Speed"), new ArrayList<>(children(path(ROOT, "Bus", "Invalid", "V", "TX")).keySet()));
	}

	@Test
	void linImportMapsSpecialCharactersAndMultiplexedSignals() throws Exception {
		// The empty special-characters file that prefs sets is replaced by a real table for this
		// LIN import.
		BMPreferencesTO prefs = prefs("Bus.LIN");
		prefs.setSpecialCharacters(file("specialchars.xml"));
		runJob(bm.importBusMapping(session, file("lin.xml"), "L", BusType.LIN, prefs));

		long door = path(ROOT, "Bus", "LIN", "L", "TX", "L_TX_Door_State");
		Map<String, Long> vars = children(door);
		// Multiplexed signals get the suffix "__MPX_" plus their multiplexer value, and
		// mTuere__MPX_1 is the name after the special-characters table was applied.
		assertEquals(List.of("mL_TX_Door_State", "mLock__MPX_2", "mMode", "mTuere__MPX_1"), new ArrayList<>(vars.keySet()));
		// The multiplexer suffix is also part of the bus id, between the message id 33 and the "@"
		// position 2.
		assertEquals("L_TX:33__MPX_1@2", detail("XMELMTMAPPINGVARIABLE", vars.get("mTuere__MPX_1")).get("busid"));
		assertEquals(BusType.LIN.getValue(), detail("XMELMTMAPPINGCLASS", door).get("bustype"));
	}

	@Test
	void mostImportMakesOneClassPerFunctionAndOpType() throws Exception {
		// MOST needs the op-type and message-header tables; each pair of function and op type
		// becomes its own class, as Volume_Set and Volume_Status.
		BMPreferencesTO prefs = prefs("Bus.MOST");
		prefs.setOpTypes(file("most-optypes.xml"));
		prefs.setMessageHeader(file("most-header.xml"));
		runJob(bm.importBusMapping(session, file("most.xml"), "M", BusType.MOST, prefs));

		long tx = path(ROOT, "Bus", "MOST", "M", "TX");
		Map<String, Long> classes = children(tx);
		assertEquals(List.of("M_TX_AudioAmp_Volume_Set", "M_TX_AudioAmp_Volume_Status"), new ArrayList<>(classes.keySet()));
		long status = classes.get("M_TX_AudioAmp_Volume_Status");
		// The class bus id here is "M_TX:1024_12", and its variables add "@" and a position, as
		// mMute does with 2.
		assertEquals("M_TX:1024_12", detail("XMELMTMAPPINGCLASS", status).get("busid"));
		Map<String, Long> vars = children(status);
		assertEquals(List.of("mLevel", "mM_TX_AudioAmp_Volume_Status", "mMute", "mSenderHandle"), new ArrayList<>(vars.keySet()));
		assertEquals("M_TX:1024_12@2", detail("XMELMTMAPPINGVARIABLE", vars.get("mMute")).get("busid"));
		// only the parameters of the op type: Mute has no Set location
		assertEquals(List.of("mLevel", "mM_TX_AudioAmp_Volume_Set", "mSenderHandle"),
				new ArrayList<>(children(classes.get("M_TX_AudioAmp_Volume_Set")).keySet()));
	}

	@Test
	void flexRayImportOfFibex20ThenFibex31MovesToChannelA() throws Exception {
		// FIBEX 2.0 has no channels, so the classes sit directly under the RX and TX packages of
		// the project.
		runJob(bm.importBusMapping(session, file("fibex20.xml"), "FR", BusType.FLEXRAY, prefs("Bus.FlexRay")));
		long project = path(ROOT, "Bus", "FlexRay", "FR");
		long brake = path(project, "TX", "FR_TX_Brake_Frame");
		assertEquals(List.of("FR_RX_Brake_Frame"), new ArrayList<>(children(path(project, "RX")).keySet()));
		assertEquals("FR_TX:Brake_Frame", detail("XMELMTMAPPINGCLASS", brake).get("busid"));
		assertEquals("FR_TX:Brake_Frame@BrakePressure",
				detail("XMELMTMAPPINGVARIABLE", path(brake, "mBrakePressure")).get("busid"));

		// FIBEX 3.1 with channels A and B: the former RX and TX move into CH_A
		runJob(bm.importBusMapping(session, file("fibex31.xml"), "FR", BusType.FLEXRAY, prefs("Bus.FlexRay")));
		// After the FIBEX 3.1 reimport the project holds only the two channel packages, so the
		// former RX and TX packages are no longer picked.
		assertEquals(List.of("CH_A", "CH_B"), new ArrayList<>(children(project).keySet()));
		Map<String, Long> channelA = children(path(project, "CH_A", "TX"));
		assertEquals(List.of("FR_CH_A_TX_Brake_Frame", "FR_CH_A_TX_Mux_Pdu"), new ArrayList<>(channelA.keySet()));
		// The Brake_Frame class keeps its element id, now under the channel-specific name and bus
		// id, and it is not deprecated.
		assertEquals(brake, channelA.get("FR_CH_A_TX_Brake_Frame"));
		Map<String, Object> mc = detail("XMELMTMAPPINGCLASS", brake);
		assertEquals("FR_CH_A_TX:Brake_Frame", mc.get("busid"));
		// bustypedetail differs by channel: 0 for this class in CH_A, and 1 for the Flash class in
		// CH_B checked below.
		assertEquals(0, mc.get("bustypedetail"));
		assertEquals(Boolean.FALSE, version(brake).get("isdeprecated"));
		assertEquals(List.of("mFR_CH_A_TX_Mux_Pdu", "mMuxSel", "mTemp"),
				new ArrayList<>(children(channelA.get("FR_CH_A_TX_Mux_Pdu")).keySet()));
		long flash = path(project, "CH_B", "RX", "FR_CH_B_RX_ISO_Flash_3");
		assertEquals(List.of("mFR_CH_B_RX_ISO_Flash_3", "mISO_signal_3", "mSrc", "mTgt"), new ArrayList<>(children(flash).keySet()));
		assertEquals(1, detail("XMELMTMAPPINGCLASS", flash).get("bustypedetail"));
	}

	@Test
	void autosar322ImportDerivesMuxCodesOfSharedStartBits() throws Exception {
		// importAutosar takes a zip of ARXML files and a list of the names selected for import,
		// here only BCAN.
		runJob(bm.importAutosar(session, zip("ar322.arxml"), "A3", List.of("BCAN"), prefs("Bus.AR3")));

		long climate = path(ROOT, "Bus", "AR3", "A3", "TX", "A3_TX_Climate");
		assertEquals("A3_TX:1280", detail("XMELMTMAPPINGCLASS", climate).get("busid"));
		Map<String, Long> vars = children(climate);
		// Two signals that share a start bit become multiplexed variables, numbered __MPX_1 and
		// __MPX_2.
		assertEquals(List.of("mA3_TX_Climate", "mFan", "mTemp_1__MPX_1", "mTemp_2__MPX_2"), new ArrayList<>(vars.keySet()));
		assertEquals("A3_TX:1280__MPX_2@8", detail("XMELMTMAPPINGVARIABLE", vars.get("mTemp_2__MPX_2")).get("busid"));
	}

	@Test
	void autosar322ImportSkipsASignalWhoseMappingHasAnotherName() throws Exception {
		// Renames the SHORT-NAME of Fan that comes directly before a START element, so the mapping
		// no longer matches the signal; afterwards the Fan variable is absent from the class.
		String renamed = resource("ar322.arxml").replace("<SHORT-NAME>Fan</SHORT-NAME><START", "<SHORT-NAME>Fan_Map</SHORT-NAME><START");
		// zip(Map) places the patched text under the original entry name.
		runJob(bm.importAutosar(session, zip(Map.of("ar322.arxml", renamed)), "A6", List.of("BCAN"), prefs("Bus.AR6")));
		assertEquals(List.of("mA6_TX_Climate", "mTemp_1__MPX_1", "mTemp_2__MPX_2"),
				new ArrayList<>(children(path(ROOT, "Bus", "AR6", "A6", "TX", "A6_TX_Climate")).keySet()));
	}

	@Test
	void autosar40ImportMergesExtractsAndPlacesEthernetChannels() throws Exception {
		// Two ARXML extracts in one archive and two selected names, KCAN and Eth; the Ethernet one
		// yields an Eth1 package beside RX and TX.
		runJob(bm.importAutosar(session, zip("ar40a.arxml", "ar40b.arxml"), "A4", List.of("KCAN", "Eth"), prefs("Bus.AR4")));

		long project = path(ROOT, "Bus", "AR4", "A4");
		assertEquals(List.of("Eth1", "RX", "TX"), new ArrayList<>(children(project).keySet()));
		Map<String, Long> can = children(path(project, "TX"));
		assertEquals(List.of("A4_TX_Door", "A4_TX_Speed"), new ArrayList<>(can.keySet()));
		Map<String, Object> speed = detail("XMELMTMAPPINGCLASS", can.get("A4_TX_Speed"));
		assertEquals("A4_TX:256", speed.get("busid"));
		// aruuid stores the AUTOSAR identifier of the frame with the direction suffix, here
		// "ft-speed_TX".
		assertEquals("ft-speed_TX", speed.get("aruuid"));
		// the signals of both extracts
		Map<String, Long> vars = children(can.get("A4_TX_Speed"));
		assertEquals(List.of("mA4_TX_Speed", "mAccel", "mVehSpeed"), new ArrayList<>(vars.keySet()));
		assertEquals("A4_TX:256@16", detail("XMELMTMAPPINGVARIABLE", vars.get("mAccel")).get("busid"));
		// ethernet: a package per channel, the SOME/IP PDU left out
		long status = path(project, "Eth1", "RX", "A4_Eth1_RX_Status_Pdu");
		assertEquals(List.of("A4_Eth1_TX_Status_Pdu"), new ArrayList<>(children(path(project, "Eth1", "TX")).keySet()));
		// Classes under the Ethernet channel carry the Ethernet bus type, and their variable bus
		// ids put the signal name after "@" instead of a number.
		assertEquals(BusType.ETHERNET.getValue(), detail("XMELMTMAPPINGCLASS", status).get("bustype"));
		assertEquals("A4_Eth1_RX:Status_Pdu@Mode", detail("XMELMTMAPPINGVARIABLE", path(status, "mMode")).get("busid"));
	}

	@Test
	void routedMessagesOfTheKMatrix() throws Exception {
		// Imports can1.xml under project R so that the routed flags have classes to be set on.
		runJob(bm.importBusMapping(session, file("can1.xml"), "R", BusType.CAN, prefs("Bus.Routed")));
		long project = path(ROOT, "Bus", "Routed", "R");
		// Builds a K-Matrix workbook in memory with Apache POI: a title row, a header row naming
		// the PDU and gateway columns, then one row per PDU.
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet("Botschaften");
		// Speed has "S*" in the second gateway column and appears twice; Light has no mark;
		// Missing has a mark but no class in the project.
		String[][] rows = { { "K-Matrix KCAN" }, { "", "PDU", "Gateway", "gateway" },
				{ "", "Speed", "", "S*" }, { "", "Speed", "", "" }, { "", "Light", "", "" }, { "", "Missing", "S*", "" } };
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		workbook.close();

		// The last argument is the class prefix: each PDU name is looked up as R_RX_ plus the name
		// and as R_TX_ plus the name, so every name yields two class entries.
		BMSetRoutedResultTO result = (BMSetRoutedResultTO) runJob(
				bm.importSetRoutedMessages(session, IdUtil.asXML(project), file("k.xlsx", bytes.toByteArray()), "R_"));
		// A TreeMap keyed by class name makes the comparison independent of the order of the
		// results.
		Map<String, BMMappingClassRoutedState> actions = new TreeMap<>();
		result.getClasses().forEach(c -> actions.put(c.getClassName(), c.getAction()));
		assertEquals(Map.of("R_RX_Speed", BMMappingClassRoutedState.ROUTED_MARK_ASSIGNED, "R_TX_Speed",
				BMMappingClassRoutedState.ROUTED_MARK_ASSIGNED, "R_RX_Light", BMMappingClassRoutedState.UNCHANGED,
				"R_TX_Light", BMMappingClassRoutedState.UNCHANGED, "R_RX_Missing", BMMappingClassRoutedState.UNDEFINED,
				"R_TX_Missing", BMMappingClassRoutedState.UNDEFINED), actions);
		// Changed counts the two Speed classes and not found counts the two Missing names, so each
		// PDU name counts once per direction.
		assertEquals(2, result.getNumberOfChangedClasses());
		assertEquals(2, result.getNumberOfClassesNotFound());
		assertEquals(Boolean.TRUE, detail("XMELMTMAPPINGCLASS", path(project, "TX", "R_TX_Speed")).get("isrouted"));
		assertEquals(Boolean.FALSE, detail("XMELMTMAPPINGCLASS", path(project, "RX", "R_RX_Light")).get("isrouted"));
	}

	@Test
	void setShortnameReferenceThenReadTheDefaultShortname() throws Exception {
		// Project 1 is shared with other tests; this test is the only one that sets a shortname on
		// mGear under RX.
		long gear = path(shortnameProject(1), "RX", "SN_1_RX_Speed", "mGear");
		String first = createShortname("GearFirst");
		String second = createShortname("GearSecond");
		bm.setShortnameReference(session, IdUtil.asXML(gear), first);
		assertEquals(first, bm.getDefaultShortname(session, IdUtil.asXML(gear)).getId());
		// another shortname replaces it, none removes it
		bm.setShortnameReference(session, IdUtil.asXML(gear), second);
		// Setting a second shortname leaves exactly one relation of kind 17, and it leads to the
		// new shortname.
		assertEquals(List.of(IdUtil.asPO(second)), related(gear, 17));
		assertEquals("GearSecond", bm.getDefaultShortname(session, IdUtil.asXML(gear)).getNameText());
		bm.setShortnameReference(session, IdUtil.asXML(gear), "");
		assertNull(bm.getDefaultShortname(session, IdUtil.asXML(gear)));
	}

	@Test
	void reportShortnameUsage() throws Exception {
		long speed = path(shortnameProject(1), "RX", "SN_1_RX_Speed", "mVehSpeed");
		String shortname = createShortname("SpeedUsage");
		bm.setShortnameReference(session, IdUtil.asXML(speed), shortname);
		// The report lists exactly the one variable that refers to the new shortname, and returns
		// it as a MappingVariableBrowserTO.
		List<BrowserElementTO> usage = bm.reportShortnameUsage(session, shortname);
		assertEquals(List.of(IdUtil.asXML(speed)), ids(usage));
		assertTrue(usage.get(0) instanceof MappingVariableBrowserTO);
	}

	@Test
	void setShortnameTagsThenVerify() throws Exception {
		String shortname = createShortname("SpeedTag");
		// The reference is set in project 1; the tags are then set on the TX package of project 2,
		// and the variable mVehSpeed there, which has the same name, receives the shortname.
		bm.setShortnameReference(session, IdUtil.asXML(path(shortnameProject(1), "TX", "SN_1_TX_Speed", "mVehSpeed")), shortname);
		long tx = path(shortnameProject(2), "TX");
		BMSetShortnameTagsResultTO result = (BMSetShortnameTagsResultTO) runJob(bm.setShortnameTags(session, IdUtil.asXML(tx)));
		// Project 2 has five variables under TX: one gets the shortname and the other four get
		// none.
		assertEquals(5, result.getNumberOfMappingVariables());
		assertEquals(1, result.getShortnamesAssigned());
		assertEquals(4, result.getNoShortNamesAssigned());
		BMMappingVariableTO assigned = result.getAttributes().stream().filter(a -> a.getNameText().equals("mVehSpeed"))
				.findFirst().get();
		assertEquals(BMMappingVariableShortNameState.SHORTNAME_ASSIGNED, assigned.getAction());
		long speed = path(tx, "SN_2_TX_Speed", "mVehSpeed");
		assertEquals(List.of(IdUtil.asPO(shortname)), related(speed, 17));

		// Verifying the tagged package repeats the same counts and reports the assigned shortname
		// by its name.
		BMSetShortnameTagsResultTO verified = (BMSetShortnameTagsResultTO) runJob(bm.verifyShortnameTags(session, IdUtil.asXML(tx)));
		assertEquals(1, verified.getShortnamesAssigned());
		assertEquals(4, verified.getNoShortNamesAssigned());
		assertEquals("SpeedTag", verified.getAttributes().stream().filter(a -> a.getNameText().equals("mVehSpeed"))
				.findFirst().get().getAssignedShortname().get(0).getNameText());
	}

	@Test
	void importAutosarServicesMakesDomainBaselineAndConfiguration() throws Exception {
		// serviceLibrary runs first because it imports the library that the generated method
		// bodies call, and it returns the XML ids of those library elements for the body checks
		// below.
		Map<String, String> library = serviceLibrary();
		CreatePackageTO repoTO = CreateMeta.FACTORY.createCreatePackageTO();
		repoTO.setName(name("ServiceRepo"));
		repoTO.setType(ElementKind.PACKAGE);
		repoTO.setContainerElementId(IdUtil.asXML(ROOT));
		// A new repository package; its UUID is the import's target, and the service domain
		// appears below it at Svc/Climate.
		long repo = IdUtil.asPO(create(session, repoTO));
		// The arguments after the UUID are the configuration group, the configuration name and the
		// baseline suffix T1.
		runJob(bm.importAutosarServices(session, zip("someip.arxml"), uuidOf(repo), "SvcGroup", "SvcConfig", "T1"));

		long domain = path(repo, "Svc", "Climate");
		// DOMAINID equals the element's own id, so Climate is a domain of its own.
		assertEquals(domain, query("SELECT DOMAINID FROM XMELMT WHERE ID = ?", domain).get(0).get("domainid"));
		Map<String, Long> content = children(domain);
		assertTrue(content.keySet().containsAll(List.of("enums", "events", "someip")), content.toString());
		assertEquals(List.of("Low", "Off"), new ArrayList<>(children(path(domain, "enums", "FanLevel")).keySet()));
		assertEquals(List.of("TempChanged", "fanLevelNotifier"),
				new ArrayList<>(children(path(domain, "events", "ClimateEvents")).keySet()));
		long client = path(domain, "someip", "ClimateClient");
		Map<String, Long> operations = children(client);
		assertTrue(operations.keySet().containsAll(List.of("init", "setTemperature", "getFanLevel", "subscribeTempChanged", "deinit")),
				operations.toString());
		// the body of a method call: serialize with the library, call by TCP, deserialize the response
		String body = (String) detail("XMELMTOPERATION", operations.get("setTemperature")).get("implser");
		assertTrue(body.contains("methodID = 3"), body);
		// Bodies refer to other elements by XML id between "@" signs, so each expected call is
		// built from the ids that serviceLibrary returned.
		assertTrue(body.contains("@" + library.get("SomeIpSerializer") + "@.@" + library.get("createMessage") + "@(serviceID, serviceMajor,"
				+ " serviceMinor, methodID, methodFN, @" + library.get("REQUEST") + "@, inputData)"), body);
		assertTrue(body.contains("response = @" + library.get("TcpTransporter") + "@.@" + library.get("callMethod") + "@(@"
				+ IdUtil.asXML(path(client, "aTCPTransporter")) + "@"), body);
		// a field getter registers its notifier's event also on an asynchronous call, which returns early
		String getter = (String) detail("XMELMTOPERATION", operations.get("getFanLevel")).get("implser");
		// The text before the first tab-indented return is the asynchronous branch, and it must
		// already index dEventTransporters.
		String asyncPart = getter.substring(0, getter.indexOf("\treturn"));
		assertTrue(asyncPart.contains("@" + IdUtil.asXML(path(client, "dEventTransporters")) + "@["), getter);
		// a published baseline of the service version, used by the new configuration
		List<Map<String, Object>> baselines = query("SELECT ID, THENAME FROM XMVERSIONPICKER WHERE DOMAINID = ? AND PICKERKIND = 'D'", domain);
		assertEquals(1, baselines.size());
		assertEquals("SIV_1_2_T1", baselines.get(0).get("thename"));
		// The configuration SvcConfig in group SvcGroup must have exactly one line, and that line
		// points to the baseline.
		List<Map<String, Object>> lines = query("SELECT L.PICKERID FROM XMVERSIONCONFIGLINE L JOIN XMVERSIONCONFIG C ON C.ID = L.CONFIGID"
				+ " WHERE C.THENAME = 'SvcConfig' AND C.THEGROUP = 'SvcGroup'");
		assertEquals(List.of(baselines.get(0).get("id")), lines.stream().map(l -> l.get("pickerid")).collect(Collectors.toList()));

		// the same version again: the baseline exists, nothing is imported
		runJob(bm.importAutosarServices(session, zip("someip.arxml"), uuidOf(repo), "SvcGroup", "SvcConfig", "T1"));
		assertEquals(1, query("SELECT ID FROM XMVERSIONPICKER WHERE DOMAINID = ? AND PICKERKIND = 'D'", domain).size());
		// another baseline suffix: the elements of the domain are found again by their service tags
		String changed = resource("someip.arxml").replace("Sets the temperature", "Sets the cabin temperature");
		// The patched text is stored under another entry path, svc/someip.arxml; with suffix T2 a
		// second baseline is made, while the client and its operations keep their element ids.
		runJob(bm.importAutosarServices(session, zip(Map.of("svc/someip.arxml", changed)), uuidOf(repo), "SvcGroup", "SvcConfig", "T2"));
		assertEquals(client, path(domain, "someip", "ClimateClient"));
		assertEquals(operations, children(client));
		assertEquals(List.of("SIV_1_2_T1", "SIV_1_2_T2"), query("SELECT THENAME FROM XMVERSIONPICKER WHERE DOMAINID = ? AND PICKERKIND = 'D'"
				+ " ORDER BY THENAME", domain).stream().map(r -> r.get("thename")).collect(Collectors.toList()));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	void importsRefuseUnusableInput() throws Exception {
		// importBusMapping refuses the bus types NOTAPPLICABLE and ETHERNET; the first fault's
		// message names the bus type.
		ServerFaultException fault = jobFault(bm.importBusMapping(session, file("can1.xml"), "P.9", BusType.NOTAPPLICABLE, prefs("Bus.Bad")));
		assertTrue(fault.getMessage().contains("bus type"), fault.getMessage());
		jobFault(bm.importBusMapping(session, file("can1.xml"), "P.9", BusType.ETHERNET, prefs("Bus.Bad")));
		// a FIBEX version without parser
		byte[] fibex40 = resource("fibex20.xml").replace("VERSION=\"2.0.0\"", "VERSION=\"4.0.0\"").getBytes(StandardCharsets.UTF_8);
		fault = jobFault(bm.importBusMapping(session, file("f.xml", fibex40), "P.9", BusType.FLEXRAY, prefs("Bus.Bad")));
		// The version string from the file shows up in the fault message.
		assertTrue(fault.getMessage().contains("4.0.0"), fault.getMessage());
		// no AUTOSAR schema
		fault = jobFault(bm.importAutosar(session, zip("can1.xml"), "P.9", List.of("KCAN"), prefs("Bus.Bad")));
		assertTrue(fault.getMessage().contains("AUTOSAR"), fault.getMessage());
		// None of the failed imports leaves a Bus.Bad package behind.
		assertNull(find(ROOT, "Bus", "Bad"));
		// a K-Matrix that is no workbook, and one without PDU and gateway columns
		jobFault(bm.importSetRoutedMessages(session, "I10", file("k.xlsx", "no workbook".getBytes(StandardCharsets.UTF_8)), "R_"));
		XSSFWorkbook workbook = new XSSFWorkbook();
		workbook.createSheet("Botschaften").createRow(0).createCell(0).setCellValue("Name");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		workbook.close();
		// A readable workbook whose only cell is "Name" has no PDU or gateway columns; the job
		// then ends normally with no classes instead of a fault.
		BMSetRoutedResultTO empty = (BMSetRoutedResultTO) runJob(bm.importSetRoutedMessages(session, "I10", file("k.xlsx", bytes.toByteArray()), "R_"));
		assertTrue(empty.getClasses().isEmpty());
	}

	@Test
	void autosarReimportFollowsRenamedSignalsByUuid() throws Exception {
		// After VehSpeed is renamed to Velocity, the variable keeps its element id under the new
		// name and is not deprecated, so the reimport matches it by UUID and not by name.
		runJob(bm.importAutosar(session, zip("ar40a.arxml"), "A5", List.of("KCAN"), prefs("Bus.AR5")));
		long speed = path(ROOT, "Bus", "AR5", "A5", "TX", "A5_TX_Speed");
		long var = path(speed, "mVehSpeed");
		// Only occurrences followed directly by "<" are renamed.
		String renamed = resource("ar40a.arxml").replace("VehSpeed<", "Velocity<");
		runJob(bm.importAutosar(session, zip(Map.of("ar40a.arxml", renamed)), "A5", List.of("KCAN"), prefs("Bus.AR5")));
		assertEquals(List.of("mA5_TX_Speed", "mVelocity"), new ArrayList<>(children(speed).keySet()));
		assertEquals(var, path(speed, "mVelocity"));
		assertEquals(Boolean.FALSE, version(var).get("isdeprecated"));
	}

	@Test
	void cancelledServiceImportEndsWithoutResult() throws Exception {
		// The package UUID exists nowhere, and the job is cancelled right after it starts; cancel
		// already reports ABORTED.
		int job = bm.importAutosarServices(session, zip("someip.arxml"), "no-such-package", "G", "C", "X");
		JobTO cancelled = jobs.cancel(session, List.of(job)).get(0);
		assertEquals(JobState.ABORTED, cancelled.getState());
		// the import stops at its first check, without fault and without configuration
		for (int i = 0; i < 100 && jobs.getProgress(session, List.of(job)).get(0).getProgress() < 110; i++) {
			Thread.sleep(100);
		}
		assertEquals(110, jobs.getProgress(session, List.of(job)).get(0).getProgress());
		// The job ends with no result and with no configuration named C.
		assertNull(jobs.getResult(session, job).getJobResult());
		assertEquals(List.of(), query("SELECT ID FROM XMVERSIONCONFIG WHERE THENAME = 'C'"));
	}

	@Test
	void userWithoutImportRightsIsRefused() throws Exception {
		// The refusal comes straight from each facade call, before any job id is returned.
		String user = plainSession("bmplain");
		assertThrows(OperationAuthorizationException.class,
				() -> bm.importBusMapping(user, file("can1.xml"), "P.9", BusType.CAN, prefs("Bus.Refused")));
		assertThrows(OperationAuthorizationException.class, () -> bm.getStereotypesApplicableTo(user, ElementKind.MAPPING_CLASS));
		// Even with a null shortname, the authorization exception is the one expected.
		assertThrows(OperationAuthorizationException.class, () -> bm.setShortnameReference(user, IdUtil.asXML(ROOT), null));
	}

	@Test
	void shortnameReferenceChecksItsElements() throws Exception {
		long speedClass = path(shortnameProject(1), "TX", "SN_1_TX_Speed");
		String shortname = createShortname("Checked");
		// An id that names no element raises NonExistentElementException; a mapping class as the
		// source, or a mapping class passed as the shortname, raises ElementKindMismatchException.
		assertThrows(NonExistentElementException.class, () -> bm.setShortnameReference(session, "I987654321", shortname));
		assertThrows(ElementKindMismatchException.class,
				() -> bm.setShortnameReference(session, IdUtil.asXML(speedClass), shortname));
		long var = path(speedClass, "mGear");
		assertThrows(ElementKindMismatchException.class,
				() -> bm.setShortnameReference(session, IdUtil.asXML(var), IdUtil.asXML(speedClass)));
		// None of the refused calls left a relation of kind 17 on the variable.
		assertEquals(List.of(), related(var, 17));
	}

	// ---------------------------------------------------------------- helpers

	private static final Map<Integer, Long> SHORTNAME_PROJECTS = new HashMap<>();

	/** @return the project package of a CAN import of can1.xml made for the shortname jobs */
	static synchronized long shortnameProject(int number) throws Exception {
		// Imports project SN plus the number once and caches its package id; the method is
		// synchronized, so concurrent callers see a single import per number.
		Long project = SHORTNAME_PROJECTS.get(number);
		if (project == null) {
			// All shortname projects share the target package Bus.Shortnames, and the name "SN.1"
			// nests as SN/1.
			runJob(bm.importBusMapping(session, file("can1.xml"), "SN." + number, BusType.CAN, prefs("Bus.Shortnames")));
			project = path(ROOT, "Bus", "Shortnames", "SN", String.valueOf(number));
			SHORTNAME_PROJECTS.put(number, project);
		}
		return project;
	}

	/**
	 * Brings the service library shipped with the server into the model as the README says: the
	 * model export imported, the group "library_developers" (in a circle) created.
	 *
	 * @return the xml ids of the library elements the generated method bodies call, by name
	 */
	static Map<String, String> serviceLibrary() throws Exception {
		ImportOptionsTO options = ModelMeta.FACTORY.createImportOptionsTO();
		options.setDontAskIfModelDomainMissing(true);
		byte[] library;
		try (InputStream in = BusMappingSessionFacadeTest.class.getResourceAsStream("someip/ServiceLibrary.xmmdl")) {
			library = in.readAllBytes();
		}
		// The import is awaited because the circle, the group and the UUID lookups below come
		// after it.
		awaitJob(session, facade(ModelLocal.class, "ModelSessionFacade").importModel(session, options, file("ServiceLibrary.xmmdl", library)));
		AuthorizationLocal au = facade(AuthorizationLocal.class, "AuthorizationSessionFacade");
		CreateAUUserCircleTO circle = AuthorizationMeta.FACTORY.createCreateAUUserCircleTO();
		circle.setName("library");
		// The group is created in a second call because it needs the id of the circle created by
		// the first.
		String circleId = au.createAUSubjects(session, List.of(circle)).get(0).getId();
		CreateAUUserGroupTO group = AuthorizationMeta.FACTORY.createCreateAUUserGroupTO();
		group.setName("library_developers");
		group.setUserCircle(circleId);
		au.createAUSubjects(session, List.of(group));
		Map<String, String> ids = new HashMap<>();
		// Each pair maps a name used by the tests to the UUID of a library element; the id found
		// by UUID is stored as an XML id, and get(0) fails if no element has that UUID.
		for (String[] element : new String[][] { { "SomeIpSerializer", "3f6cb33e-ccc8-4d2c-8515-29c85ade8c48" },
				{ "createMessage", "dc6e1cc9-d9e5-4c7e-aaa8-11b782f040d8" }, { "TcpTransporter", "8a1dcff4-f2ab-44e0-9107-67df29f0d525" },
				{ "callMethod", "6eb2321a-6945-4e44-a83f-a0fbc14359a2" }, { "REQUEST", "3c195752-3a58-4f42-931f-34782c68b406" } }) {
			ids.put(element[0], IdUtil.asXML((Long) query("SELECT ID FROM XMELMT WHERE UUID = ?", element[1]).get(0).get("id")));
		}
		return ids;
	}

	static String createShortname(String name) throws Exception {
		// Creates the shortname below ROOT and returns its XML id.
		return create(session, IdUtil.asXML(ROOT), ElementKind.SHORT_NAME, name, CreateMeta.FACTORY.createCreateShortnameTO());
	}

	static String createStereotype(String name, ElementKind applicableTo) throws Exception {
		// The stereotype is made applicable to exactly the one given kind.
		CreateStereotypeTO to = CreateMeta.FACTORY.createCreateStereotypeTO();
		to.getApplicableTo().add(applicableTo);
		return create(session, IdUtil.asXML(ROOT), ElementKind.STEREOTYPE, name, to);
	}

	/**
	 * Every optional table is set to an empty file, so each test replaces only the ones its format
	 * needs; the target package is dot-separated, as in Bus.CAN.
	 */
	static BMPreferencesTO prefs(String targetPackage) {
		BMPreferencesTO prefs = BusmappingMeta.FACTORY.createBMPreferencesTO();
		prefs.setTargetPackage(targetPackage);
		prefs.setAttributes(TypesMeta.FACTORY.createFileTO());
		prefs.setSpecialCharacters(TypesMeta.FACTORY.createFileTO());
		prefs.setMessageHeader(TypesMeta.FACTORY.createFileTO());
		prefs.setOpTypes(TypesMeta.FACTORY.createFileTO());
		prefs.setTypeSize(TypesMeta.FACTORY.createFileTO());
		return prefs;
	}

	static FileTO file(String resource) throws IOException {
		// Resources are loaded next to this class; a missing one leaves in null, and readAllBytes
		// then throws a NullPointerException.
		try (InputStream in = BusMappingSessionFacadeTest.class.getResourceAsStream(resource)) {
			return file(resource, in.readAllBytes());
		}
	}

	static String resource(String name) throws IOException {
		// The resource is read as UTF-8 text so that tests can patch it with String.replace.
		try (InputStream in = BusMappingSessionFacadeTest.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** @return a zip archive of the resources */
	static FileTO zip(String... resources) throws IOException {
		// LinkedHashMap keeps the argument order, and each resource name also becomes its entry
		// name.
		Map<String, String> entries = new LinkedHashMap<>();
		for (String resource : resources) {
			entries.put(resource, resource(resource));
		}
		return zip(entries);
	}

	/** @return a zip archive of the entries */
	static FileTO zip(Map<String, String> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream finishes the archive, so the bytes are taken only after the
		// try block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file("import.zip", bytes.toByteArray());
	}

	/** @return the result of the job; a job ending with a fault throws it */
	static EObject runJob(int jobId) throws Exception {
		return awaitJob(session, jobId).getJobResult();
	}

	static ServerFaultException jobFault(int jobId) {
		// assertThrows returns the thrown fault, so callers can check its message.
		return assertThrows(ServerFaultException.class, () -> runJob(jobId));
	}

	/**
	 * Joins each version to its pick row, keeps only pick rows whose ISDELETED is null, and allows
	 * only pickers of kind 'N' or 'W'; it is appended after a select list.
	 */
	private static final String PICKED = " FROM XMELMTVERSION V JOIN XMVERSIONRELPICKER2ELEMENT P ON P.ELEMENTID = V.ELEMENTID"
			+ " AND P.BRANCHID = V.BRANCHID AND P.VERSIONID = V.VERSIONID AND P.ISDELETED IS NULL AND P.PICKERID IN"
			+ " (SELECT ID FROM XMVERSIONPICKER WHERE PICKERKIND IN ('N', 'W'))";

	/** @return the children in the working views (non-versioned part and latest of the domains) by name */
	static Map<String, Long> children(long parent) throws Exception {
		// The TreeMap sorts by name; if two picked children share a name, only the last row read
		// is kept.
		Map<String, Long> result = new TreeMap<>();
		for (Map<String, Object> row : query("SELECT V.THENAME, V.ELEMENTID" + PICKED + " WHERE V.PARENTID = ?", parent)) {
			result.put((String) row.get("thename"), (Long) row.get("elementid"));
		}
		return result;
	}

	/**
	 * Walks the names one level at a time; it returns null at the first name not found, and the
	 * parent itself when no names are given.
	 */
	static Long find(long parent, String... names) throws Exception {
		Long current = parent;
		for (String name : names) {
			current = children(current).get(name);
			if (current == null) {
				return null;
			}
		}
		return current;
	}

	static long path(long parent, String... names) throws Exception {
		Long id = find(parent, names);
		// Fails the test with the dotted path when any step is missing.
		assertNotNull(id, () -> String.join(".", names) + " missing");
		return id;
	}

	static Map<String, Object> version(long element) throws Exception {
		// Takes the first picked version row; an element without one makes get(0) throw
		// IndexOutOfBoundsException.
		return query("SELECT V.*" + PICKED + " WHERE V.ELEMENTID = ?", element).get(0);
	}

	static Map<String, Object> detail(String table, long element) throws Exception {
		// The table name is concatenated into the SQL, and the detail row is matched to a picked
		// version by element, branch and version; get(0) throws if there is none.
		return query("SELECT D.* FROM " + table + " D JOIN XMVERSIONRELPICKER2ELEMENT P ON P.ELEMENTID = D.ELEMENTID"
				+ " AND P.BRANCHID = D.BRANCHID AND P.VERSIONID = D.VERSIONID AND P.PICKERID IN"
				+ " (SELECT ID FROM XMVERSIONPICKER WHERE PICKERKIND IN ('N', 'W')) WHERE D.ELEMENTID = ?", element).get(0);
	}

	/** @return the targets of the relations of that kind from the picked version of the element */
	static List<Long> related(long element, int relationKind) throws Exception {
		List<Long> result = new ArrayList<>();
		// Relations start at a version, so the join ties element, branch and version of the source
		// to the picked one; the result is sorted so comparisons with List.of do not depend on
		// query order.
		for (Map<String, Object> row : query("SELECT R.TOELEMENTID FROM XMRELATION R JOIN XMVERSIONRELPICKER2ELEMENT P"
				+ " ON P.ELEMENTID = R.FROMELEMENTID AND P.BRANCHID = R.FROMBRANCHID AND P.VERSIONID = R.FROMVERSIONID"
				+ " AND P.PICKERID IN (SELECT ID FROM XMVERSIONPICKER WHERE PICKERKIND IN ('N', 'W'))"
				+ " WHERE R.FROMELEMENTID = ? AND R.RELATIONTYPE = ?", element, relationKind)) {
			result.add((Long) row.get("toelementid"));
		}
		Collections.sort(result);
		return result;
	}

}
