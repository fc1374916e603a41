/*
 * Builds a FileTO named pCode.zip whose content is a zip of code-meta records for the given
 * version configurations or pickers. ConfigCodeManager first turns the input into a map from a
 * last-change timestamp to config or picker ids. Two queries, one named JPQL query and one native
 * SQL query, look up code-meta ids for each timestamp. The union of their results goes to a
 * CodeDataSource wrapped in a DataHandler, so the zip bytes are read from that data source when
 * the handler is consumed. Both queries use the session's current entity manager, so assemble must
 * run where that entity manager is available for sessionId.
 */
package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.Queries;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.devel.ENativeGeneratorQueries;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.persistence.EntityManager;
import javax.persistence.Query;

public class FileTOAssembler {

    private final String sessionId;
    private final IModelAPI streamingModelAPI;
    private final IVersionConfigAPI versionConfigAPI;

    public FileTOAssembler(String sessionId, IModelAPI streamingModelAPI, IVersionConfigAPI vcAPI) {
        this.sessionId = sessionId;
        this.streamingModelAPI = streamingModelAPI;
        this.versionConfigAPI = vcAPI;
    }

    /**
     *
     * erstellt eine pCode-Zip-Datei aus den übergebenen Konfigurations-IDs
     *
     * @param configsOrPickers Konfigurations- oder Pickeridentifikatoren
     * @return fileTO als Zip mit dem minimalen Umfang für die pCode-Berechnung
     */
    public FileTO assemble(final Collection<GCCodeConfigTO> configsOrPickers) {
        // A set, so an id returned by both queries or by several partitions is streamed only once.
        Collection<Long> codeMetaIds = new HashSet<>();
        final ConfigCodeManager ccm = new ConfigCodeManager(configsOrPickers, sessionId, versionConfigAPI);
        // Each key is bound as the query parameter lastChangeDate, and its list holds the ids
        // checked against that date.
        Map<Long, List<Long>> timestampToPickerMap = ccm.getConfigAndPickerIds();

        /*
         * pickerIds, konfigIds und letzte berechnungszeit
         */
        codeMetaIds.addAll(getCodeMetasForPicker(timestampToPickerMap));
        codeMetaIds.addAll(getCodeMetasForElements(timestampToPickerMap));

        boolean writeToFile = false;
        if (writeToFile) {
            try (FileOutputStream fos = new FileOutputStream("c:\\temp\\test.zip")) {
                try (InputStream is = new CodeInputStream(sessionId, streamingModelAPI, codeMetaIds)) {
                    byte[] b = new byte[4096];
                    int count;
                    while ((count = is.read(b)) >= 0) {
                        fos.write(b, 0, count);
                    }
                }
            } catch (IOException ex) {
                ExamLogger.getLogger(FileTOAssembler.class).error(LogCode.ERR_MODUL_GENERATOR, ex,
                    "Error writing pCode Zip File.");
            }
        }
        // The file content is not copied into the TO; the DataHandler only keeps the data source.
        FileTO fileTO = TypesMeta.FACTORY.createFileTO();
        // The "byTime" argument is passed through to CodeDataSource unchanged.
        DataSource ds = new CodeDataSource(sessionId, streamingModelAPI, codeMetaIds, "byTime");
        DataHandler dataHandler = new DataHandler(ds);
        fileTO.setFileContent(dataHandler);
        fileTO.setName(CODE_ZIP_FILE_NAME);
        return fileTO;
    }

    /**
     * Name der pCode-Zip-Datei
     */
    public static final String CODE_ZIP_FILE_NAME = "pCode.zip";

    /**
     * Liefert die Menge aller auszuwählenden XmCodeMetaPOs, deren colConfigPOs (also deren Versionkonfigurationen) der Menge der übergebenen
     * colConfigPOIds (also Versionskonfigurationen) entsprechen
     *
     * @param configOrPickerIds
     * @return Liefert Schlüssel vom Datentyp XmCodeMeta der kompakten Datensicht.
     */
    private Collection<Long> getCodeMetasForPicker(Map<Long, List<Long>> configOrPickerIds) {
        Collection<Long> result = new HashSet<>();
        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        EntityManager em = provider.getCurrentEntityManager();
        // The query is created once and reused: its parameters are rebound for every timestamp and
        // id chunk before each execution.
        Query query = em.createNamedQuery("XmCodeMetaPO.id.byConfigOrPickerId");
        for (Map.Entry<Long, ? extends Collection<Long>> entry : configOrPickerIds.entrySet()) {
            // The ids for one timestamp are split by QueryUtil.partition with the size 1000. Each
            // chunk is executed as its own query against the same lastChangeDate.
            for (List<Long> partition : QueryUtil.partition(entry.getValue(), 1000)) {
                // Before binding, each chunk goes through QueryUtil.enlarge with the steps 30,
                // 100, 300 and 1000.
                Collection<Long> part = QueryUtil.enlarge(partition, new int[]{30, 100, 300, 1000});
                query.setParameter("configOrPickerId", part);
                query.setParameter("lastChangeDate", entry.getKey());
                List<Number> list = query.getResultList();
                // Results arrive as Number, because the numeric type depends on the provider.
                // asLong normalises them so the set compares Long values only.
                list.forEach(number -> result.add(QueryUtil.asLong(number)));
            }
        }
        return result;
    }

    /**
     * Liefert die Menge aller auszuwählenden XmCodeMetaPOs, deren colConfigPOs (also deren Versionkonfigurationen) der Menge der übergebenen
     * colConfigPOIds (also Versionskonfigurationen) entsprechen
     *
     * @param configOrPickerIds
     * @return Liefert Schlüssel vom Datentyp XmCodeMeta der kompakten Datensicht.
     */
    private Collection<Long> getCodeMetasForElements(Map<Long, List<Long>> configOrPickerIds) {
        Collection<Long> result = new HashSet<>();
        // The database kind is taken from the model name in the session id, and selects the SQL
        // dialect of the native query below.
        DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId.getModelName(sessionId));
        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        EntityManager em = provider.getCurrentEntityManager();
        ENativeGeneratorQueries dbSql = ENativeGeneratorQueries.XMGENCODEMETA_ID_ELEMENT_BY_PICKERID;
        // Same loop as getCodeMetasForPicker, but the id list is bound under the parameter name
        // pickerId.
        Query query = Queries.createNativeQuery(em, dbKind, dbSql);
        for (Map.Entry<Long, ? extends Collection<Long>> entry : configOrPickerIds.entrySet()) {
            for (List<Long> partition : QueryUtil.partition(entry.getValue(), 1000)) {
                Collection<Long> part = QueryUtil.enlarge(partition, new int[]{30, 100, 300, 1000});
                query.setParameter("pickerId", part);
                query.setParameter("lastChangeDate", entry.getKey());
                List<Number> list = query.getResultList();
                list.forEach(number -> result.add(QueryUtil.asLong(number)));
            }
        }
        return result;
    }

}
