package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.data.design.util.SOConvertionException;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.someip.DataTypeHelper;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.someip.serialization.MethodElemSerial;
import de.vw.exam.shared.common.someip.serialization.MethodSerial;
import de.vw.exam.shared.ws1.basetypes.Mechanism;
import de.vw.exam.shared.ws1.basetypes.PythonType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides utils for processing the arguments of an operation.
 */
public class ArgumentUtil {
    // type system:
    private static Map<String, PythonType> typeMap = new HashMap<>();
    static {
        // Single-letter type keys. getPythonType maps any other key, including null, to ANY.
        typeMap.put("a", PythonType.ANY);
        typeMap.put("d", PythonType.DICT);
        typeMap.put("t", PythonType.TUPLE);
        typeMap.put("i", PythonType.INT);
        typeMap.put("f", PythonType.FLOAT);
        typeMap.put("l", PythonType.LIST);
        typeMap.put("s", PythonType.STRING);
    }

    /**
     * Private constructor.
     */
    private ArgumentUtil() {
    }

    /**
     * Creates operation parameters for the given operation.
     *
     * @param opSO      Operation to process.
     * @param argsProto Initial prototype of arguments.
     * @param nameToTlv list to map the argument name to its tlv value
     */
    protected static void createArguments(OpOperationSO opSO, List<ArgumentProto> argsProto,
            Map<String, Integer> nameToTlv) {
        List<OpArgumentSO> args = opSO.getArgs();
        for (ArgumentProto argProto : argsProto) {
            OpArgumentSO newArgSO = OpMeta.FACTORY.createOpArgumentSO();
            String argName = NameUtil.makePythonConformant(argProto.getTypedName(), true);
            Integer tlv = nameToTlv.get(argName);
            // With a tlv id the local id comes from convertTlvToIDStr, so tlv 5 on an in-argument
            // gives "L5i". Without one, the name is lowercased and stripped to digits and a-z, so
            // "My_Arg2" gives "Lmyarg2". Two names that differ only in dropped characters
            // therefore get the same local id.
            String localId;
            if (tlv != null) {
                localId = convertTlvToIDStr(tlv, argProto);
            } else {
                localId = "L" + argName.toLowerCase().replaceAll("[^0-9a-z]", "");
            }
            newArgSO.setLocalId(localId);
            newArgSO.setName(argName);
            newArgSO.setMechanism(getMechanism(argProto.isInArg()));
            newArgSO.setPyType(getPythonType(argProto.getExamtype()));
            newArgSO.setDefaultValue(getDefaultValue(argProto.getDefaultValue()));
            newArgSO.setDescription(EmptySOFactory.getEmptyDocSO());
            args.add(newArgSO);
        }
    }

    /**
     * Sorts the arguments of the given operation.
     *
     * @param opSO Operation SO to be updated.
     * @param argsProto Arguments of the IDS in correct sequence (!).
     */
    protected static void sortArguments(OpOperationSO opSO, List<ArgumentProto> argsProto) {

        // SOs are keyed by name, so each SO must already carry the conformant name of its proto. A
        // proto with no such SO puts null into the list. SOs that match no proto are dropped, and
        // of two SOs with the same name only the last one is kept.
        Map<String, OpArgumentSO> saveArgs = new HashMap<>();
        for (OpArgumentSO argSO : opSO.getArgs()) {
            saveArgs.put(argSO.getName(), argSO);
        }

        // The list is rebuilt in proto order, so it has to be emptied first.
        opSO.getArgs().clear();

        for (ArgumentProto ap : argsProto) {
            OpArgumentSO nextArg = saveArgs.get(NameUtil.makePythonConformant(ap.getTypedName(), true));
            opSO.getArgs().add(nextArg);
        }
    }

    /**
     * Updates a single argument SO.
     */
    protected static void updateArgumentSO(OpArgumentSO argSO, ArgumentProto argProto) {
        // Each setter is called only when the value actually differs, so an SO that is already up
        // to date receives no set calls.
        String expName = NameUtil.makePythonConformant(argProto.getTypedName(), true);
        if (!expName.equals(argSO.getName())) {
            argSO.setName(expName);
        }
        Mechanism expMech = getMechanism(argProto.isInArg());
        if (expMech != argSO.getMechanism()) {
            argSO.setMechanism(expMech);
        }
        PythonType expType = getPythonType(argProto.getExamtype());
        if (expType != argSO.getPyType()) {
            argSO.setPyType(expType);
        }
        // getDefaultValue never returns null, so calling equals on expDefault cannot throw.
        String expDefault = getDefaultValue(argProto.getDefaultValue());
        if (!expDefault.equals(argSO.getDefaultValue())) {
            argSO.setDefaultValue(expDefault);
        }
    }

    private static Mechanism getMechanism(boolean isInArg) {
        if (isInArg) {
            return Mechanism.IN;
        }
        return Mechanism.OUT;
    }

    /**
     * Maps a type key to its python type; unknown keys yield ANY.
     */
    protected static PythonType getPythonType(String pystr) {
        PythonType dt = typeMap.get(pystr);
        if (dt != null) {
            return dt;
        }
        return PythonType.ANY;
    }

    /**
     * A missing default becomes "", so an argument SO never holds a null default.
     */
    private static String getDefaultValue(String defString) {
        if (defString == null) {
            return "";
        } else {
            return defString;
        }
    }

    /**
     * Determines whether the Op Operation SO serialization changed or not
     */
    protected static boolean argSerializationChanged(String oldSerial, OpOperationSO newSO, IFullNameFetcher fnf) {
        // Any textual difference from the old serial counts as a change, and a null oldSerial
        // always counts as changed. A serialization failure is logged and rethrown as
        // SOConvertionException, so the method never returns false on error.
        final SOConverter soConverter = new SOConverter();
        String newSerial = "";
        try {
            newSerial = soConverter.doSerializeSO(newSO);

        } catch (IOException e) {
            ExamLogger.getLogger(ArgumentUtil.class).error(LogCode.DBG, e,
                    "Unable to serialize the OpOperationSO", new Object[] {  });
            throw new SOConvertionException(fnf, newSO.getClass().getName());
        }
        return !(newSerial.equals(oldSerial));
    }

    /**
     * Collects the local argument ids used in the code elements
     *
     * @param proto operation proto
     *
     * @return map with the tlv ID attached to the argument name
     */
    protected static Map<String, Integer> collectArgIds(OperationProto proto) {
        Map<String, Integer> nameToTlv = new HashMap<>();
        // Only method implementations carry tlv data ids. For any other kind the map stays empty,
        // and callers fall back to name-based local ids.
        if (!(proto.getImplementation() instanceof ImplMethodProto)) {
            return nameToTlv;
        }
        MethodSerial mserial = ((ImplMethodProto) proto.getImplementation()).getMethodSerial();
        // Inputs and outputs share one map keyed by typed name. If an input and an output have the
        // same typed name, the output's id wins because it is put last.
        List<MethodElemSerial> argList = new ArrayList<>(mserial.getInput().size() + mserial.getOutput().size());
        argList.addAll(mserial.getInput());
        argList.addAll(mserial.getOutput());
        for (MethodElemSerial argSerial : argList) {
            String examType = DataTypeHelper.convertToEXAMType(argSerial.getDatatype());
            String argname = NameUtil.getTypedName(argSerial.getName(), examType);
            Integer argtlv = argSerial.getDataId();
            nameToTlv.put(argname, argtlv);
        }
        return nameToTlv;
    }

    /**
     * Builds the correct ID string based on the given parameter. Assumes there
     * are no duplicates in the localId namespace.
     *
     * @param tlv The tlv id
     * @param argProto ArgumentProto to get direction
     * @return ID String.
     */
    protected static String convertTlvToIDStr(Integer tlv, ArgumentProto argProto) {
        // The direction suffix keeps an in-argument and an out-argument with the same tlv apart:
        // tlv 3 gives "L3i" or "L3o".
        if (argProto.isInArg()) {
            return "L"+tlv+'i';
        } else {
            return "L"+tlv+'o';
        }
    }

}
