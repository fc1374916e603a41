package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.modul.bm.parser.BusmappingParserFactory;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBus;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusMessage;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusNode;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusSignal;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.IAutosarXmlParser;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.types.FileTO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class AutosarBusMappingImportAssembler handles the import of bus mappings from AUTOSAR files.
 */
public class AutosarBusMappingImportAssembler
    extends BusMappingImportAssembler {

    /**
     * Instantiates a new autosar bus mapping import assembler
     *
     * @param sessionId
     * @param hasRefactorModelAPI
     */
    public AutosarBusMappingImportAssembler(String sessionId,HasRefactorModelAPI hasRefactorModelAPI) {
        super(sessionId,hasRefactorModelAPI);
    }

    /**
     * Parses the AUTOSAR file and persists the selected busses.
     */
    public SaveContext importAutosar(FileTO file, String vehicleProjectID, List<String> selectedBusses,
            BMPreferencesTO preferences, IJobProgressMonitor monitor) {
        // find correct parser
        IAutosarXmlParser parser = BusmappingParserFactory.createAutosarParser(file, preferences);
        // Cancellation is checked before the parse, which may be long, and again right after it.
        monitor.checkCancel();

        Set<CommunicationBus> busses = null;
        // Any parser failure is rethrown as ImportNotPossibleException, keeping the cause.
        try {
            // call the parser
            busses = parser.createBusses(vehicleProjectID, new HashSet<>(selectedBusses));
        } catch(Exception e) {
            String reason = "AUTOSAR-File cannot be parsed.";
            throw new ImportNotPossibleException(reason,e);
        }
        monitor.checkCancel();
        // Example: two busses with three nodes each give 2*4 + 6*5 = 38 units, so the monitor
        // starts with 38 + 1 + 3 = 42.
        int work = calculateWork(busses);
        // Reserve an extra 10% on top of the estimated work.
        monitor.start(work + 1 + (work / 10));

        for(CommunicationBus bus : busses) {
            // Filters run on the parsed model before persisting. SomeIP messages are dropped
            // first, then void signals from the messages that remain.
            BusMappingFilter.removeSomeIpMessages(bus);
            BusMappingFilter.removeVoidSignals(bus);
            // The field must be set before persisting, because createMappingClassesForNodes reads
            // it for this bus.
            sBusType = bus.getBusType();
            persistCommunicationBus(bus, createVehicleProjectId(bus), preferences,
                monitor);
        }

        return saveContext;
    }

    /**
     * Calculates the amount of work required to persist the communication busses and all
     * of its children.
     *
     * @param communicationBusses
     *            The busses for which to calculate the required work.
     * @return an integer representing the amount of work to perform.
     */
    private static int calculateWork(Set<CommunicationBus> communicationBusses) {
        int work = 0;

        for(CommunicationBus cb : communicationBusses) {
            // Five units per node match the five worked(1) calls per node in
            // createMappingClassesForNodes.
            work += 4;
            work += cb.getCommunicationNodes().size() * 5;
        }

        return work;
    }

    private static String createVehicleProjectId(CommunicationBus communicationBus) {
        StringBuilder newID = new StringBuilder();
        String vehicleProject = communicationBus.getVehicleProject();
        // Appending a null vehicle project yields the text "null".
        newID.append(vehicleProject);

        return newID.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createMappingClassesForNodes(List<CommunicationBusNode> nodes, Long parentPackageId, IJobProgressMonitor monitor) {
        // CAN and LIN keep the inherited layout; the other bus types get a channel package holding
        // RX and TX packages.
        if ("CAN".equals(sBusType) || "LIN".equals(sBusType)) {
            super.createMappingClassesForNodes(nodes, parentPackageId, monitor);
            return;
        }

        // Create channel, RX and TX packages if needed
        for(CommunicationBusNode node : nodes) {
            monitor.checkCancel();
            String channel = null;

            if ("FLEXRAY".equals(sBusType)) {
                if (node.getName()
                    .endsWith("Kanal A")) {
                    // The busTypeDetail field records the FlexRay channel for the code that runs
                    // after this.
                    busTypeDetail = BusTypeDetail.FLEXRAY_CHANNEL_A;
                    channel = "CH_A";
                } else if (node.getName()
                    .endsWith("Kanal B")) {
                    busTypeDetail = BusTypeDetail.FLEXRAY_CHANNEL_B;
                    channel = "CH_B";
                } else {
                    // This should never occur
                    throw new ImportNotPossibleException("Should not be reached",null);
                }
            } else if ("ETHERNET".equals(sBusType)) {
                channel = node.getName();
            }

            // An existing channel package is reused; a missing one is created and registered as a
            // new element.
            IElementVersionPO channelPackage = getPackage(parentPackageId, channel);

            if (channelPackage == null) {
                channelPackage = createPackagePO(channel, parentPackageId);
                saveContext.addNewElement(channelPackage);
            }

            Long channePackageId = IdUtilPO.asPO(channelPackage);
            monitor.checkCancel();
            monitor.beginTask("Create RX package");
            IElementVersionPO loadedRxPackage = getPackage(channePackageId, "RX");
            IElementVersionPO rxPackage = null;

            if (loadedRxPackage == null) {
                rxPackage = createPackagePO("RX", channePackageId);
                saveContext.addNewElement(rxPackage);
            } else {
                rxPackage = loadedRxPackage;
            }
            monitor.worked(1);
            monitor.checkCancel();
            monitor.beginTask("Create TX package");
            IElementVersionPO loadedTxPackage = getPackage(channePackageId, "TX");
            IElementVersionPO txPackage = null;

            if (loadedTxPackage == null) {
                txPackage = createPackagePO("TX", channePackageId);
                saveContext.addNewElement(txPackage);
            } else {
                txPackage = loadedTxPackage;
            }
            monitor.worked(1);

            monitor.checkCancel();
            monitor.beginTask("Prepare data structures");

            // Classes in the loaded RX/TX packages are put on the deprecated list before
            // regeneration. A loaded package is null when it was just created above.
            putAllClassesToDeprecatedList(loadedRxPackage);
            putAllClassesToDeprecatedList(loadedTxPackage);
            monitor.worked(1);

            // Prepare class names for this node
            String base = channel + "_";

            // Create or update message class for every message
            monitor.checkCancel();
            monitor.beginTask("Create/update RX messages for channel " + channel);
            generateMessageClasses(rxPackage, node, base, "RX", sBusType);
            monitor.worked(1);
            monitor.checkCancel();
            monitor.beginTask("Create/update TX messages for channel " + channel);
            generateMessageClasses(txPackage, node, base, "TX", sBusType);
            monitor.worked(1);
        }

    }

    /**
     * create a message identifier for this message
     * @param message the message
     * @param direction the direction
     * @return the unique identifier
     */
    @Override
    protected String createMessageIdentifier(CommunicationBusMessage message, String direction) {
        // Example: project title "P", direction "RX" and message id 17 give "P_RX:17".
        return projectTitle + "_" + direction + ":" + message.getID();
    }

    /**
     * create a unique signal identifier for the signal and its message
     *
     * @param signal the signal
     * @param messageID the message identifier
     * @return the unique identifier
     */
    @Override
    protected String createSignalIdentifier(CommunicationBusSignal signal, String messageID) {
        String id = messageID;

        // Both attribute values are used with isEmpty() and never null-checked here.
        String muxCode = signal.getAttributeValue("MUX_code");

        if (!muxCode.isEmpty()) {
            id = id + "__MPX_" + muxCode;
        }

        String signalID = signal.getAttributeValue("ID");

        // A non-empty ID attribute takes precedence over the signal position.
        if (!signalID.isEmpty()) {
            return id + "@" + signalID;
        }

        int pos = signal.getID();

        // Example: "P_RX:17" with MUX_code "3" and position 5 gives "P_RX:17__MPX_3@5". A negative
        // position appends "msg" with no separator.
        if (pos >= 0) {
            id = id + "@" + pos;
        } else {
            id = id + "msg";
        }

        return id;
    }
}
