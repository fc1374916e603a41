package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.ImplWithoutDataProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Map;

/**
 * Generates the python body text for an operation.
 */
public abstract class PythonBodyGenerator {

    private static final String PB_REF = "@";
    /**
     * These are already quoted Python literals. Pass them with quote=false, or the quotes end up
     * doubled.
     */
    protected static final String TCP_VAL = "'tcp'";
    protected static final String UDP_VAL = "'udp'";

    private Map<String, String> args;
    private Map<String, Long> attributes;
    private Map<String, Pair<Long, Long>> operations;
    protected OperationProto operationData;

    /**
     * Constructor.
     *
     * @param args A map of argument names to ids
     * @param attributes A map of attributes uuids to ids
     * @param operations A map of operations uuids to class/operation ids
     * @param operationData The operation to for which to generate the python body
     */
    protected PythonBodyGenerator(
            Map<String, String> args,
            Map<String, Long> attributes,
            Map<String, Pair<Long, Long>> operations,
            OperationProto operationData) {
        this.args = args;
        this.attributes = attributes;
        this.operations = operations;
        this.operationData = operationData;
    }

    /**
     * Returns a perlball conform reference for an argument.
     *
     * @param examArgName Name of the argument for which to get the reference.
     *
     * @return The perlball conform reference as @id@
     */
    public String getArgRef(String examArgName) {
        // A name that is missing from args yields "@null@" instead of failing.
        String argId = args.get(examArgName);
        return PB_REF+argId+PB_REF;
    }

    /**
     * Returns a perlball conform reference for an operation.
     *
     * @param opUuid The operation uuid for which to get the reference
     *
     * @return The perlball conform call reference as @class-id@.@operation-id@
     */
    public String getOpCallRef(String opUuid) {
        // An unknown uuid leaves clsAndOp null, so the next line throws NullPointerException.
        Pair<Long, Long> clsAndOp = operations.get(opUuid);
        Long clsId = clsAndOp.getT1();
        Long opId = clsAndOp.getT2();
        return PB_REF + IdUtil.asXML(clsId) + PB_REF + "."
                + PB_REF + IdUtil.asXML(opId) + PB_REF;
    }

    /**
     * Returns a perlball conform reference for an element, i.e. attribute or
     * operation.
     *
     * @param elemUuidOrName The attribute or operation name | uuid for which to
     *        get the reference
     *
     * @return The perlball conform access, i.e. @id@
     */
    public String getElementRef(String elemUuidOrName) {
        Long elemId = attributes.get(elemUuidOrName);
        return PB_REF + IdUtil.asXML(elemId) + PB_REF;
    }

    /**
     * Generates the python body for the operation operationData.
     *
     * @return The python body.
     */
    public abstract String generatePythonBody();

    /**
     * Creates a perlball conform representation of the python body for the
     * operationData.
     *
     * @param args A map of argument names to ids
     * @param attributes A map of attributes uuids to ids
     * @param operations A map of operations uuid to class/operation ids
     * @param operationData The operation to for which to generate the python code
     * @return Instance of the responsible subclass implementation.
     */
    public static PythonBodyGenerator createGenerator(
            Map<String, String> args,
            Map<String, Long> attributes,
            Map<String, Pair<Long, Long>> operations,
            OperationProto operationData) {
        // The implementation type decides first, so a method implementation named
        // getServiceInformation still gets the method generator. Anything unmatched, including a
        // data-less operation with any other name, falls through to the checks below.
        if (operationData.getImplementation() instanceof ImplMethodProto) {
            return new PythonBodyGeneratorMethod(args, attributes, operations, operationData);
        } else if (operationData.getImplementation() instanceof ImplSubscriptionProto) {
            return new PythonBodyGeneratorEventSub(args, attributes, operations, operationData);
        } else if (operationData.getImplementation() instanceof ImplWithoutDataProto) {
            // identify operation by name
            if ("waitUntilEvent".equals(operationData.getName())) {
                // Both names use the same generator and differ only in the flag.
                return new PythonBodyGeneratorWaitGet(args, attributes, operations, operationData, true);
            } else if ("getRecentEvents".equals(operationData.getName())) {
                return new PythonBodyGeneratorWaitGet(args, attributes, operations, operationData, false);
            } else if ("deinit".equals(operationData.getName())) {
                return new PythonBodyGeneratorDeinit(args, attributes, operations, operationData);
            }
        }
        if ("getServiceInformation".equals(operationData.getName())) {
            return new PythonBodyGeneratorInfo(args, attributes, operations, operationData);
        }
        // Every operation not matched above gets the init generator.
        return new PythonBodyGeneratorInit(args, attributes, operations, operationData);
    }

    /**
     * Creates a variable assignment in a string buffer.
     *
     * @param sb string buffer
     * @param varName variable name
     * @param val value to set
     * @param quote if the value should be a string
     */
    protected static void assignVariable(StringBuilder sb, String varName, String val, boolean quote) {
        // val is quoted but not escaped, so it must not contain a single quote. For example, ("x",
        // "tcp", true) gives "x = 'tcp'".
        sb.append(varName).append(" = ");
        if (quote) {
            sb.append("'");
        }
        sb.append(val);
        if (quote) {
            sb.append("'");
        }
        sb.append("\n");
    }

    /**
     * Creates a variable assignment in a string buffer.
     *
     * @param sb string buffer
     * @param varName variable name
     * @param val value to set
     */
    protected static void assignVariable(StringBuilder sb, String varName, int val) {
        sb.append(varName).append(" = ").append(val).append("\n");
    }

    /** Creates a variable assign with taking from a dictionary. If the dictionary
     * key does not exist, the default value will be used.
     *
     * @param sb string buffer
     * @param variable name of the variable
     * @param dict name of the dictionary variable
     * @param dictKey name of the key from the dictionary variable
     * @param defaultVal default value
     */
    protected static void assignVariableFromDictionaryWithDefault(StringBuilder sb,
            String variable, String dict, String dictKey, String defaultVal) {
            // dictKey is inserted verbatim, so a string key must bring its own quotes. For
            // example, ("p", "d", "'port'", "0") gives "p = d['port'] if 'port' in d else 0".
            sb.append(variable).append(" = ").append(dict).append("[").append(dictKey).append("] if ");
            sb.append(dictKey).append(" in ").append(dict)
                .append(" else ").append(defaultVal).append("\n");
    }

    /**
     * Appends a dictionary access expression, i.e. dict[dictKey].
     */
    protected static void accessDictValueByKey(StringBuilder sb, String dict, String dictKey) {
        // No newline is added, so the result can sit inside a larger expression.
        sb.append(dict).append("[").append(dictKey).append("]");
    }

    /**
     * Creates the call of an operation.
     *
     * @param sb string buffer
     * @param opRef perlball reference of operation to call
     * @param outArgs output arguments
     * @param inArgs input arguments
     */
    protected static void createOperationCall(StringBuilder sb, String opRef, String[] outArgs, String[] inArgs) {
        createOperationCall(sb, opRef, outArgs, inArgs, false);
    }

    /**
     * Creates the call of an operation.
     *
     * @param sb string buffer
     * @param opRef perlball reference of operation to call
     * @param outArgs output arguments
     * @param inArgs input arguments
     * @param skipNewLine if <code>true</code> new line is not inserted
     */
    protected static void createOperationCall(StringBuilder sb, String opRef, String[] outArgs,
            String[] inArgs, boolean skipNewLine) {
        // Out args are joined with ", " and the last one is followed by " = ". For example, out
        // {"a","b"} and in {"x"} give "a, b = @op(x)". With no out args only the call is written.
        for (int i = 0; i < outArgs.length; i++) {
            sb.append(outArgs[i]);
            if (i == outArgs.length - 1) {
                sb.append(" = ");
            } else {
                sb.append(", ");
            }
        }
        sb.append(opRef).append("(");
        for (int i = 0; i < inArgs.length; i++) {
            sb.append(inArgs[i]);
            if (i < inArgs.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        // When skipNewLine is true, the caller has to end the line itself.
        if (!skipNewLine) {
            sb.append("\n");
        }
    }
}
