package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.Map;

/**
 * Generates the python block for the deinitialization.
 * <p>
 * <pre>
 * try:
 *     @class-id@.@operation-id@(@aServiceConfiguration@)
 * finally:
 *     @aSDClient@ = None
 *     @aTCPTransporter@ = None
 *     @aUDPTransporter@ = None
 *     @aServiceConfiguration@ = None
 *     @dEventTransporters@ = None
 *     @tSDTarget@ = None
 *     @tUDPTarget@ = None
 *     @dAdditionalSettings@ = None
 * </pre>
 */
public class PythonBodyGeneratorDeinit extends PythonBodyGenerator {

    /**
     * Every name must be a key in attributes, because getElementRef looks each one up when
     * building the finally block.
     */
    private static final String[] CLS_ATT_NAMES =
        { "aSDClient", "aTCPTransporter", "aUDPTransporter",
          "aServiceConfiguration", "dEventTransporters",
          "tSDTarget", "tUDPTarget", "dAdditionalSettings" };

    /**
     * Ctor.
     *
     * @param args map of arguments
     * @param attributes List of attributes
     * @param operations List of operations
     * @param operationData operation defining the python body
     */
    protected PythonBodyGeneratorDeinit(Map<String, String> args,
            Map<String, Long> attributes, Map<String, Pair<Long, Long>> operations,
            OperationProto operationData) {
        super(args, attributes, operations, operationData);
    }

    @Override
    public String generatePythonBody() {
        StringBuilder sb = new StringBuilder();
        // Resetting in finally clears the attributes even when the call raises.
        sb.append("try:\n");
        // operation call
        sb.append("\t");
        // This uuid must be a key in operations, or getOpCallRef throws.
        createOperationCall(sb, getOpCallRef("12e172a1-41a0-4401-a13c-e19c7acf9fb6"),
                        new String[] {}, new String[] { getElementRef("aServiceConfiguration") });
        sb.append("finally:\n");

        // reset attributes
        for (String attributeName: PythonBodyGeneratorDeinit.CLS_ATT_NAMES) {
            // The tab places each reset inside the finally block.
            sb.append("\t");
            assignVariable(sb, getElementRef(attributeName), "None", false);
        }
        sb.append("\n");
        return sb.toString();
    }
}
