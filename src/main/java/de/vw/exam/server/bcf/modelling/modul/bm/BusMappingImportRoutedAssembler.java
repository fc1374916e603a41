package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CANXMLParser;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.busmapping.BMMappingClassRoutedState;
import de.vw.exam.shared.ws1.busmapping.BMMappingClassTO;
import de.vw.exam.shared.ws1.busmapping.BMSetRoutedResultTO;
import de.vw.exam.shared.ws1.busmapping.BusmappingMeta;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Assembles Routed messages.
 */
public class BusMappingImportRoutedAssembler extends ElementTOAssembler {

	/**
	 * Per-import state shared by the helper methods. Each public call resets it, so two imports
	 * running at once on one instance would overwrite each other's columns, counters and results.
	 */
	private List<Integer> gateWayColumn;
	private int pduColumn;
	private int pduRow;
	private int countRouted;
	private int countNotFound;
	private Map<String, BMMappingClassRoutedState> classNameToRoutedStateMap = new HashMap<>();

	private static final String GATEWAY_STRING = "gateway";
	private static final String PDU_STRING = "PDU";

	/**
	 * Default constructor.
	 * 
	 * @param sessionId
	 *            session-id.
	 * @param hasModelAPI
	 *            client model api.
	 */
	public BusMappingImportRoutedAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * Assembles the routed messages of a k-Matrix sheet.
	 * 
	 * @param parentPackageId
	 *            base package id.
	 * @param kMatrix
	 *            the k matrix.
	 * @param classPrefix
	 *            the prefix for search names of classes in the model.
	 * @param saveContext
	 *            save context.
	 * @param monitor
	 *            the progress monitor.
	 * @return the routed classes.
	 * @throws IOException
	 *             if the k matrix cannot be read.
	 * @throws InvalidFormatException
	 *             if the k matrix is no valid workbook.
	 */
	public BMSetRoutedResultTO importSetRoutedMessages(String parentPackageId, FileTO kMatrix, String classPrefix,
			SaveContext saveContext, IJobProgressMonitor monitor) throws IOException, InvalidFormatException {
		BMSetRoutedResultTO result = BusmappingMeta.FACTORY.createBMSetRoutedResultTO();

		// Reset so that a reused instance does not carry states or counts over from an earlier
		// import.
		classNameToRoutedStateMap.clear();
		countNotFound = 0;
		countRouted = 0;

		monitor.beginTask("Reading K-Matrix");
		InputStream inputStrem = kMatrix.getFileContent().getInputStream();
		Workbook workbook = WorkbookFactory.create(inputStrem);
		int numberOfSheets = workbook.getNumberOfSheets();
		Sheet sheet = null;
		gateWayColumn = new ArrayList<>();
		pduColumn = -1;
		this.pduRow = 0;
		int lastRow = 0;

		// Stops at the first sheet whose header row names either column. A sheet with only a
		// gateway header still ends the search, and the PDU check below then fails.
		for (int i = 0; i < numberOfSheets; i++) {
			sheet = workbook.getSheetAt(i);
			lastRow = sheet.getLastRowNum();
			boolean found = findAndSetPDUAndGatewayColumnIndex(lastRow, sheet);
			if (found) {
				break;
			}
		}

		// The sheet is null only for a workbook without sheets.
		if ((sheet == null) || (pduColumn == -1) || (gateWayColumn.isEmpty())) {
			ExamLogger.getLogger(CANXMLParser.class).warn(LogCode.BASE_MODUL_BM,
					"Either the PDU or the Gateway column was not found in the selected Excel file.", new Object[0]);
			return result;
		}

		monitor.checkCancel();

		monitor.beginTask("Locating target packages");
		Long parentPOId = IdUtil.asPO(parentPackageId);
		// The RX and TX packages must sit directly below the parent package. If either is missing
		// or has no version, an empty result is returned without a warning.
		IElement rxPackage = modelAPI.findElementByParentIdAndName(parentPOId, "RX", ElementKindUtil.PACKAGE_VARIANTS,
				false);
		IElement txPackage = modelAPI.findElementByParentIdAndName(parentPOId, "TX", ElementKindUtil.PACKAGE_VARIANTS,
				false);
		if ((txPackage == null) || (rxPackage == null) || (!txPackage.hasVersion()) || (!rxPackage.hasVersion())) {
			return result;
		}
		// The order matters: the private overload reads index 0 as RX and index 1 as TX.
		importSetRoutedMessages(classPrefix, saveContext, sheet, lastRow,
				new XmElementVersionPO[] { rxPackage.getVersion(), txPackage.getVersion() }, monitor);

		monitor.checkCancel();

		monitor.beginTask("Assembling result");
		result.getClasses().addAll(getMappingClasses());
		result.setNumberOfChangedClasses(countRouted);
		result.setNumberOfClassesNotFound(countNotFound);
		return result;
	}

	/**
	 * Assembles the routed classes of the given sheet in the given package.
	 * 
	 * @param classPrefix
	 *            the class prefix.
	 * @param saveContext
	 *            a save context.
	 * @param sheet
	 *            the sheet to evaluate.
	 * @param lastRow
	 *            index of the last row.
	 * @param rxAndTxPackages
	 *            rx and tx packages.
	 * @param monitor
	 *            monitor.
	 */
	private void importSetRoutedMessages(String classPrefix, SaveContext saveContext, Sheet sheet, int lastRow,
			XmElementVersionPO[] rxAndTxPackages, IJobProgressMonitor monitor) {
		XmElementVersionPO rxPackage = rxAndTxPackages[0];
		XmElementVersionPO txPackage = rxAndTxPackages[1];
		Long rxPackageId = IdUtilPO.asPO(rxPackage);
		Long txPackageId = IdUtilPO.asPO(txPackage);
		Row row = null;
		String oldValue = "";
		XmMappingClassPO c1 = null;
		XmMappingClassPO c2 = null;
		String name1 = "";
		String name2 = "";
		boolean isRoutedMsg = false;

		// Starts after the header row; lastRow is the index of the last row, so it is read too.
		for (int i = this.pduRow + 1; i <= lastRow; i++) {
			monitor.checkCancel();
			monitor.beginTask("Processing row " + i + " of " + lastRow);
			row = sheet.getRow(i);
			if (row != null) {
				Cell pduCell = row.getCell(this.pduColumn);
				if ((pduCell != null) && (pduCell.getCellType() == Cell.CELL_TYPE_STRING)) {
					String cellValue = pduCell.getStringCellValue();
					if ((cellValue == null) || cellValue.isEmpty()) {
						continue;
					}
					// Consecutive rows with the same PDU value form one group. Classes are looked
					// up once per group, and isRoutedMsg is reset only when a new group starts, so
					// one "S*" row marks every later row of the group as routed.
					if (!cellValue.equals(oldValue)) {
						oldValue = cellValue;
						// Example: prefix "X_", package "RX" and PDU "Msg1" give "X_RX_Msg1".
						name1 = classPrefix + rxPackage.getName() + "_" + cellValue;
						name2 = classPrefix + txPackage.getName() + "_" + cellValue;
						c1 = null;
						c2 = null;
						List<Long> filterVisibility = new ArrayList<>();
						IElement elementWithName = modelAPI.findElementByParentIdAndName(rxPackageId, name1,
								ElementKind.MAPPING_CLASS.getSingleton(), true);
						if ((elementWithName != null) && (elementWithName.hasVersion())) {
							c1 = (XmMappingClassPO) elementWithName.getDetail();
							filterVisibility.add(IdUtilElement.asPO(elementWithName));
						}
						elementWithName = modelAPI.findElementByParentIdAndName(txPackageId, name2,
								ElementKind.MAPPING_CLASS.getSingleton(), true);
						if ((elementWithName != null) && (elementWithName.hasVersion())) {
							c2 = (XmMappingClassPO) elementWithName.getDetail();
							filterVisibility.add(IdUtilElement.asPO(elementWithName));
						}
						// A non-empty result from the visibility check skips this row.
						if (!AuthModelHolder.getAuthModel().isVisible(filterVisibility).isEmpty()) {
							oldValue = "";
							continue;
						}
						isRoutedMsg = false;
					}
					// A missing or non-bus class is recorded as UNDEFINED and counted as not
					// found. The class is cleared so the rest of the group skips it, and the pair
					// is changed only when both classes exist.
					if ((c1 == null) || (!c1.isBus())) {
						addNewRoutedClassEntry(name1, BMMappingClassRoutedState.UNDEFINED);
						c1 = null;
					}
					if ((c2 == null) || (!c2.isBus())) {
						addNewRoutedClassEntry(name2, BMMappingClassRoutedState.UNDEFINED);
						c2 = null;
					}
					if ((c1 == null) || (c2 == null)) {
						continue;
					}
					for (int gateWayColumnIndex : gateWayColumn) {
						Cell gateWayCell = row.getCell(gateWayColumnIndex);
						if ((gateWayCell != null) && (gateWayCell.getCellType() == Cell.CELL_TYPE_STRING)) {
							String gateWayValue = gateWayCell.getStringCellValue();
							if ((gateWayValue != null) && (!gateWayValue.isEmpty())) {
								// The value must equal "S*" exactly: case-sensitive and not
								// trimmed.
								if ("S*".equals(gateWayValue)) {
									isRoutedMsg = true;
								}
							}
						}
					}
					if (isRoutedMsg) {
						isRouteMsg(saveContext, c1, c2, name1, name2);
					} else {
						isNotRoutedMsg(saveContext, c1, c2, name1, name2);
					}
				}
			}
		}
	}

	/**
	 * Tags the given classes as not routed.
	 * 
	 * @param saveContext
	 *            save context.
	 * @param c1
	 *            the first class.
	 * @param c2
	 *            the second class.
	 * @param name1
	 *            name of the first class.
	 * @param name2
	 *            name of the second class.
	 */
	private void isNotRoutedMsg(SaveContext saveContext, XmMappingClassPO c1, XmMappingClassPO c2, String name1,
			String name2) {
		// The object is prepared before it is modified and is then registered with the save
		// context. A class whose flag already matches is only reported as UNCHANGED.
		if (c1.isRouted()) {
			PreparePOModification.prepare(sessionId, c1);
			c1.setRouted(false);
			saveContext.addModifyElement(c1);
			addNewRoutedClassEntry(name1, BMMappingClassRoutedState.ROUTED_MARK_REMOVED);
		} else {
			addNewRoutedClassEntry(name1, BMMappingClassRoutedState.UNCHANGED);
		}
		if (c2.isRouted()) {
			PreparePOModification.prepare(sessionId, c2);
			c2.setRouted(false);
			saveContext.addModifyElement(c2);
			addNewRoutedClassEntry(name2, BMMappingClassRoutedState.ROUTED_MARK_REMOVED);
		} else {
			addNewRoutedClassEntry(name2, BMMappingClassRoutedState.UNCHANGED);
		}
	}

	/**
	 * Tags the given classes as routed.
	 * 
	 * @param saveContext
	 *            save context.
	 * @param c1
	 *            the first class.
	 * @param c2
	 *            the second class.
	 * @param name1
	 *            name of the first class.
	 * @param name2
	 *            name of the second class.
	 */
	private void isRouteMsg(SaveContext saveContext, XmMappingClassPO c1, XmMappingClassPO c2, String name1,
			String name2) {
		// Same pattern as the not-routed case, in the opposite direction.
		if (!c1.isRouted()) {
			PreparePOModification.prepare(sessionId, c1);
			c1.setRouted(true);
			saveContext.addModifyElement(c1);
			addNewRoutedClassEntry(name1, BMMappingClassRoutedState.ROUTED_MARK_ASSIGNED);
		} else {
			addNewRoutedClassEntry(name1, BMMappingClassRoutedState.UNCHANGED);
		}
		if (!c2.isRouted()) {
			PreparePOModification.prepare(sessionId, c2);
			c2.setRouted(true);
			saveContext.addModifyElement(c2);
			addNewRoutedClassEntry(name2, BMMappingClassRoutedState.ROUTED_MARK_ASSIGNED);
		} else {
			addNewRoutedClassEntry(name2, BMMappingClassRoutedState.UNCHANGED);
		}
	}

	/**
	 * Searches and stores the PDU and Gateway information of the given excel
	 * sheet.
	 * 
	 * @param lastRow
	 *            last row in the sheet.
	 * @param sheet
	 *            the sheet.
	 * @return <code>true</code> if the pdu or a gateway column could be found,
	 *         <code>false</code> otherwise.
	 */
	private boolean findAndSetPDUAndGatewayColumnIndex(int lastRow, Sheet sheet) {
		boolean found = false;
		Row row = null;
		// The scan ends after the first row that holds any header match, so the PDU and gateway
		// headers must share that row. Matching is trimmed and case-insensitive. Several gateway
		// columns are collected, and for repeated PDU headers the last one wins.
		for (int i = 0; ((!found) && (i < lastRow)); i++) {
			row = sheet.getRow(i);
			if (row != null) {
				for (int j = 0; j < row.getLastCellNum(); j++) {
					Cell cell = row.getCell(j);
					if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
						String cellValue = cell.getStringCellValue().trim();
						if (cellValue.equalsIgnoreCase(GATEWAY_STRING)) {
							gateWayColumn.add(j);
							found = true;
						}
						if (cellValue.equalsIgnoreCase(PDU_STRING)) {
							this.pduColumn = j;
							this.pduRow = i;
							found = true;
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Adds a class entry to the list of classes that were checked during
	 * import.
	 * 
	 * @param className
	 *            the class name
	 * @param state
	 *            the class state.
	 */
	private void addNewRoutedClassEntry(String className, BMMappingClassRoutedState state) {
		// The first state recorded for a name wins, and later entries for that name are neither
		// stored nor counted. The counters therefore count distinct class names: a routed pair
		// newly marked gives countRouted 2.
		if (!classNameToRoutedStateMap.containsKey(className)) {
			classNameToRoutedStateMap.put(className, state);
			switch (state) {
			case ROUTED_MARK_ASSIGNED:
			case ROUTED_MARK_REMOVED:
				countRouted++;
				break;
			case UNDEFINED:
				countNotFound++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Transfer objects from the module's map of changed classes.
	 * 
	 * @return List of mapping class transfer objects.
	 */
	private List<BMMappingClassTO> getMappingClasses() {
		List<BMMappingClassTO> result = new ArrayList<>();
		for (Map.Entry<String, BMMappingClassRoutedState> entry : classNameToRoutedStateMap.entrySet()) {
			BMMappingClassTO classTO = BusmappingMeta.FACTORY.createBMMappingClassTO();
			classTO.setClassName(entry.getKey());
			classTO.setAction(entry.getValue());
			result.add(classTO);
		}
		// sort by class name
		Comparator<BMMappingClassTO> coparator = new Comparator<BMMappingClassTO>() {
			@Override
			public int compare(BMMappingClassTO o1, BMMappingClassTO o2) {
				return o1.getClassName().compareTo(o2.getClassName());
			}
		};
		Collections.sort(result, coparator);
		return result;
	}
}
