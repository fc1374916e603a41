/*
 * Matches incoming ArgumentProto entries against an operation's existing OpArgumentSO arguments
 * and sorts them into three groups: new protos, matched proto/argument pairs, and existing
 * arguments left unmatched. addArguments first indexes the existing arguments by local id and by
 * name. It then resolves each proto through its tlv id or, failing that, its python-conformant
 * typed name. The getters read the outcome of these calls.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArgumentUpdateCollection {
    /**
     * Existing arguments keyed by local id. A later argument with the same id replaces the earlier
     * one, and only the values kept here count towards getDelArgs.
     */
    private Map<String, OpArgumentSO> localIdToArg;
    private Map<String, OpArgumentSO> nameToArg;
    private List<ArgumentProto> newProto;
    private Map<ArgumentProto, OpArgumentSO> mappedProto;

    public ArgumentUpdateCollection() {
        localIdToArg = new HashMap<>();
        nameToArg = new HashMap<>();
        newProto = new LinkedList<>();
        mappedProto = new HashMap<>();
    }

    /**
     * All arguments are indexed before any proto is looked up, so a proto can match regardless of
     * list order. The tlv map is keyed by the python-conformant typed name. A missing entry yields
     * null, which switches that proto to name matching.
     */
    public void addArguments(Collection<OpArgumentSO> argSOs, Collection<ArgumentProto> argProtos,
            Map<String, Integer> nameToTlv) {
        for (OpArgumentSO argSO : argSOs) {
            addArgSO(argSO);
        }
        for (ArgumentProto aProto : argProtos) {
            addArgProto(aProto, nameToTlv.get(NameUtil.makePythonConformant(aProto.getTypedName(), true)));
        }
    }

    private void addArgSO(OpArgumentSO argSO) {
        localIdToArg.put(argSO.getLocalId(), argSO);
        nameToArg.put(argSO.getName(), argSO);
    }

    /**
     * With a tlv id, matching goes by local id; for example, tlv 5 on an input argument gives key
     * "L5i". Without one, it goes by python-conformant name. A miss marks the proto as new.
     */
    private void addArgProto(ArgumentProto argProto, Integer tlvID) {
        OpArgumentSO argSO = null;
        if (tlvID != null) {
            String key = ArgumentUtil.convertTlvToIDStr(tlvID, argProto);
            argSO = localIdToArg.get(key);
        } else {
            String curname = NameUtil.makePythonConformant(argProto.getTypedName(), true);
            argSO = nameToArg.get(curname);
        }
        if (argSO == null) {
            newProto.add(argProto);
        } else {
            mappedProto.put(argProto, argSO);
        }
    }

    public List<ArgumentProto> getNewArgs() {
        return newProto;
    }

    /**
     * Builds a fresh set on each call. For example, existing L1i and L2o with only L1i matched
     * yields {L2o}.
     */
    public Set<OpArgumentSO> getDelArgs() {
        Set<OpArgumentSO> argSet = new HashSet<>(localIdToArg.values());
        argSet.removeAll(mappedProto.values());
        return argSet;
    }

    public Set<Map.Entry<ArgumentProto, OpArgumentSO>> getMatchedArgs() {
        return mappedProto.entrySet();
    }
}
