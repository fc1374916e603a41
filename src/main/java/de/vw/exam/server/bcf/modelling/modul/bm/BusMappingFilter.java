package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBus;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusMessage;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusNode;

import java.util.regex.Pattern;

/**
 * This class consists of static methods to filter bus data.
 */

public class BusMappingFilter {

    /** Pattern to catch all SomeIP messges */
    private static final Pattern  SOMEIP_PATTERN    = Pattern.compile("^(.*(_Events_|_(RnR)?Methods((G|S)et)?_)).*$");

    /** Names of signals to skip. */
    private static final String   VOID_SIGNAL_NAME  = "SignalVoid";

    /**
     * Utility class should not be instantiated
     */
    private BusMappingFilter() {
        // Utility constructor
    }

    /**
     * Remove void signals from all messages in all nodes of a bus.
     *
     * @param bus The bus.
     */
    public static void removeVoidSignals(CommunicationBus bus) {
        for(CommunicationBusNode node : bus.getCommunicationNodes()) {
            for(CommunicationBusMessage message : node.getCommunicationBusMessages()) {
                // The match is a substring match and case-sensitive, so any name containing
                // "SignalVoid" is removed from the message's own list.
                message.getCommunicationBusSignals()
                    .removeIf(s -> s.getName().contains(VOID_SIGNAL_NAME));
            }
        }
    }

    /**
     * Remove all SomeIP-message (Events, R&R-Get, and R&R-Set) from input.
     *
     * @param bus The bus.
     */
    public static void removeSomeIpMessages(CommunicationBus bus) {
        for(CommunicationBusNode busNode : bus.getCommunicationNodes()) {
            // Matches names containing "_Events_", "_Methods_", "_RnRMethods_" or a Get/Set
            // variant followed by "_". For example "X_Events_Y" matches, while "X_Events" does not
            // because it lacks the trailing underscore.
            busNode.getCommunicationBusMessages()
                .removeIf(m -> SOMEIP_PATTERN.matcher(m.getName())
                    .matches());
        }
    }

}
