/*
 * Base for repair functions that rewrite the stored implementation text of element versions and
 * keep the change log in step. patchImplementation(ElementVersion) first records the version's
 * pickers in the change-log pool. It then reads every implementation row for the version and
 * checks each row's checksum. The abstract per-row patchImplementation supplies the new text, and
 * changed text gets a new checksum and a batched write. Write statements, batch counters and the
 * relation-insert counter are instance state shared across calls, so executeFinalBatches must run
 * at the end to flush what is still queued. addToSystemConfig merges interface-to-implementation
 * assignments into a serialized system configuration and queues the matching relations.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.common.cle.ChangeLogEntryData;
import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.Sql4Db;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.so.sc.SCAssignmentSO;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.so.sc.ScMeta;
import de.vw.exam.server.data.design.so.sc.devel.SCAssignmentSOComparator;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.shared.common.util.ExceptUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.jdt.annotation.Checks;

/** base for repair functions that patch stored implementations */
public abstract class AbstractPatchImplFunction extends AbstractSqlRepairFunction
{
   /**
    * The five bound values form a one-row derived table that is left-joined to XmRelation on all
    * five columns, so the row is inserted only when no identical relation exists. Oracle needs
    * "from dual" and PostgreSQL selects without a table. Bind order is from element, branch,
    * version, relation type, to element.
    */
   private static final DbSql ADD_RELATION_IF_NOT_EXISTS = new DbSql("add missing relation",
      new Sql4Db("insert into XmRelation(fromElementId,fromBranchId,fromVersionId,relationType,toElementId)"
         + "select n.* from(select ? a,? b,? c,? d,? e from dual)n"
         + " left join XmRelation r on r.fromElementId=n.a and r.fromBranchId=n.b and r.fromVersionId=n.c and r.relationType=n.d and r.toElementId=n.e"
         + " where r.fromElementId is null", DatabaseKind.ORACLE),
      new Sql4Db("insert into XmRelation(fromElementId,fromBranchId,fromVersionId,relationType,toElementId)"
         + "select n.* from(select ? a,? b,? c,? d,? e)n"
         + " left join XmRelation r on r.fromElementId=n.a and r.fromBranchId=n.b and r.fromVersionId=n.c and r.relationType=n.d and r.toElementId=n.e"
         + " where r.fromElementId is null", DatabaseKind.POSTGRESQL));

   /**
    * Bound in the order element id, branch id, version id by findPickers.
    */
   private static final String SELECT_PICKERID_FOR_VERSION = "select pickerid from XMVERSIONRELPICKER2ELEMENT where elementid=? and branchid=? and versionid=?";

   /** maximum batched number of relation updates */
   protected int maxBatchRel = 100;
   /** maximum batched number of implementation updates */
   protected int maxBatchImpl = 30;

   /** {@link PreparedStatement} for writing the implementation, per {@link ImplRow}. */
   private PreparedStatement[] writePStmt = new PreparedStatement[ImplRow.MAX];
   /** batched number per {@link ImplRow} corresponding to {@link #writePStmt} */
   private int[] writeBatched = new int[ImplRow.MAX];
   /** batched number for insertion of relations */
   private int addRelationBatched = 0;

   /** {@link SOConverter}, used for (de)serializing the stored objects */
   protected SOConverter soConverter = new SOConverter();

   /** constructor using an {@link EntityManager} */
   public AbstractPatchImplFunction(String modelId, EntityManager em)
   {
      super(modelId, em);
   }

   /** constructor using a JDBC {@link Connection} */
   public AbstractPatchImplFunction(String modelId, Connection connection)
   {
      super(modelId, connection);
   }

   /** patch implementation of callingV if possible
    * @return number of patched implementations */
   protected int patchImplementation(final ElementVersion callingV) throws SQLException
   {
      IdObjBranchVersion id = callingV.getId();

      ElementKind elementKind = callingV.getElementKind();
      // Element kinds without an ImplRow fail here with an exception, before pickers are recorded
      // or any implementation is read.
      ImplRow implRow = Checks.requireNonNull(ImplRow.get(elementKind)); // never null
      SignatureColumnMeta colMeta = implRow.getColMeta();
      // Picker ids for this version go into the change-log pool before any row is patched.
      clePool().addPickerElementInfo(id, findPickers(id));
      int count = 0;
      try (ResultSet rs = findImplementation(elementKind, id))
      {
         while (rs.next())
         {
            // Column 1 is the implAs value handed to the subclass, column 2 the stored text and
            // column 3 its stored checksum, which is checked against the old text before patching.
            int implAs = rs.getInt(1);
            String impl = rs.getString(2);
            String sha1 = rs.getString(3);
            validateChecksum(impl, sha1, id, colMeta.getTableName(), colMeta.getDataColName());

            String newImpl = patchImplementation(callingV, implRow, implAs, impl);

            // Objects.equals also treats two nulls as equal; unchanged rows are neither written
            // nor counted.
            if (Objects.equals(impl, newImpl))
            {
               LOGGER.warn(LOGCODE, "No changes to %s %s", elementKind, id);
               continue;
            }

            String newSha1 = calculateChecksum(newImpl);
            // The write is only queued; it reaches the database once its batch fills or when
            // executeFinalBatches runs.
            ChangeLogEntryData cled = updateImplementation(elementKind, id, newImpl, newSha1, maxBatchImpl);
            // A pooled entry without a uuid is filled from the remembered element and the calling
            // version as a MODIFY entry; entries that already have a uuid keep their values.
            if (cled.getUuid().isEmpty())
            {
               XmElementPO element = findRememberedElement(IdUtilPO.asPO(id), true);
               cled.setUuid(Checks.requireNonNull(element).getUuid());
               cled.setElementKind(elementKind);
               cled.setChangeKind(XmChangeKind.MODIFY);
               cled.setOldName(callingV.getName());
               cled.setParentId(IdUtil.asXML(callingV.getParentId()));
            }
            count++;
         }
      }

      // Counts only rows whose text changed: three rows with one unchanged give 2.
      return count;
   }

   /** Patch one implementation of callingV
    * @return String with patched implementation */
   protected abstract String patchImplementation(ElementVersion callingV, ImplRow implRow, int implAs, String impl)
      throws SQLException;

   @Override
   protected void executeFinalBatches() throws SQLException
   {
      // Each ImplRow write statement is flushed in ordinal order, with its SQL passed to recentSQL
      // first, and the relation inserts are flushed last.
      for (int i = 0; i < writePStmt.length; i++)
      {
         recentSQL(ImplRow.VALUES.get(i).getSqlWrite());
         PreparedStatement pStmt = writePStmt[i];
         executeFinalBatch(pStmt);
      }
      executeFinalBatch(getStmt(ADD_RELATION_IF_NOT_EXISTS));
   }

   /** find pickers for id, add their XML ids to result */
   protected Set<String> findPickers(IdObjBranchVersion id) throws SQLException
   {
      PreparedStatement pStmt = prepStmt(SELECT_PICKERID_FOR_VERSION);
      pStmt.setLong(1, id.getElementId());
      pStmt.setInt(2, id.getBranchId());
      pStmt.setInt(3, id.getVersionId());

      // Stays empty when the version has no pickers; numeric ids are stored in XML form.
      Set<String> pickers = CollectionUtil.newSet(0);
      try (ResultSet rs = pStmt.executeQuery())
      {
         while (rs.next())
         {
            long pickerId = rs.getLong(1);
            pickers.add(IdUtil.asXML(pickerId));
         }
      }
      return pickers;
   }

   /** find and return ResultSet on the implementation */
   protected ResultSet findImplementation(ElementKind elementKind, IdObjBranchVersion id) throws SQLException
   {
      // Unlike patchImplementation, an unsupported kind here throws a runtime exception naming the
      // kind.
      ImplRow implRow = ImplRow.get(elementKind);
      if (null == implRow)
         throw ExceptUtil.newRuntimeException("Cannot read implementation of ElementKind " + elementKind);

      PreparedStatement pStmt = prepStmt(implRow.getSqlRead());

      pStmt.setLong(1, id.getElementId());
      pStmt.setInt(2, id.getBranchId());
      pStmt.setInt(3, id.getVersionId());

      // The caller must close the returned ResultSet; patchImplementation does so with
      // try-with-resources.
      return pStmt.executeQuery();
   }

   /** write implementation, maybe batched */
   protected ChangeLogEntryData updateImplementation(ElementKind elementKind, IdObjBranchVersion id, String impl,
      String sha1, int maxBatch) throws SQLException
   {
      ImplRow implRow = ImplRow.get(elementKind);
      if (null == implRow)
         throw ExceptUtil.newRuntimeException("Cannot write implementation of ElementKind " + elementKind);

      // The ordinal indexes both writePStmt and writeBatched, giving one statement and one batch
      // counter per ImplRow.
      int index = implRow.ordinal();
      PreparedStatement pStmt = writePStmt[index];
      // The statement is prepared on first use and reused afterwards; on reuse prepStmt is
      // skipped, so the write SQL is passed to recentSQL directly.
      if (null == pStmt)
      {
         pStmt = prepStmt(implRow.getSqlWrite());
         writePStmt[index] = pStmt;
      }
      else
      {
         recentSQL(ImplRow.VALUES.get(index).getSqlWrite());
      }
      // New text and checksum come first, then the id triple for the row to update.
      pStmt.setString(1, impl);
      pStmt.setString(2, sha1);
      pStmt.setLong(3, id.getElementId());
      pStmt.setInt(4, id.getBranchId());
      pStmt.setInt(5, id.getVersionId());

      // The counter before the call and the limit go in, and the returned count is stored so the
      // next call for the same ImplRow continues from it.
      int batched = Batcher.addBatchAndExecute(writeBatched[index], maxBatch, pStmt);
      writeBatched[index] = batched;

      // The implementation feature id is added as a detail of the pooled change-log entry for this
      // id.
      ChangeLogEntryData cled = clePool().getChangeLogEntryData(id);
      cled.addDetailFeatureId(implRow.getImplFeatureId());
      return cled;
   }

   /** add relation to relations table if not already existent */
   protected void addRelationIfNotExists(IdObjBranchVersion fromId, RelationKind relationKind, final String toId,
      int maxBatch) throws SQLException
   {
      PreparedStatement pStmt = prepStmt(ADD_RELATION_IF_NOT_EXISTS);

      pStmt.setLong(1, fromId.getElementId());
      pStmt.setInt(2, fromId.getBranchId());
      pStmt.setInt(3, fromId.getVersionId());
      pStmt.setInt(4, relationKind.getValue());
      // The target arrives as an XML id and is converted to its numeric value for the toElementId
      // column.
      pStmt.setLong(5, IdUtil.asVAL(toId));
      // One counter covers all relation inserts, whatever their relation kind.
      addRelationBatched = Batcher.addBatchAndExecute(addRelationBatched, maxBatch, pStmt);

      // The relation is added to the change-log entry even when the insert finds an existing row.
      ChangeLogEntryData cled = clePool().getChangeLogEntryData(fromId);
      cled.addRelationTo(relationKind, toId);
   }

   /** from impl (which should contain a String with a {@link SCSystemConfigSO}) add the assignmentsToAdd to it.
    * @param impl to analyze, contains String with a {@link SCSystemConfigSO}
    * @param assignmentsToAdd Map with key=Interface, value=Implementation to add
    * @return String with #impl with added assignmentsToAdd; if no assignments are possible to be added return unchanged
    *         string */
   protected String addToSystemConfig(ElementVersion patchedV, String impl, Map<String, String> assignmentsToAdd)
      throws SQLException
   {
      IdObjBranchVersion patchedVId = patchedV.getId();
      SCSystemConfigSO scSO = (SCSystemConfigSO) soConverter.deserializeSO(impl, XmSystemConfigurationPO.class,
         patchedVId.getElementId(), SCSystemConfigSO.class);
      // A configuration that cannot be read or has no assignments is returned unchanged.
      if (scSO == null || scSO.getAssignments().isEmpty())
      {
         LOGGER.warn(LOGCODE, "%s is empty: %s %s", "Assignments", patchedV.getElementKind(), patchedVId);
         return impl;
      }
      // Works on a copy so the caller's map is untouched. Each existing assignment removes its
      // interface from the copy, whatever implementation it names. For example, toAdd {A=X, B=Y}
      // with an existing A assignment leaves only B=Y. When the copy empties after a removal, the
      // original text is returned.
      Map<String, String> toAdd = CollectionUtil.newMap(assignmentsToAdd);
      List<SCAssignmentSO> assignments = scSO.getAssignments();
      for (SCAssignmentSO assignment : assignments)
      {
         String interfaceId = assignment.getInterface();
         String classId = toAdd.remove(interfaceId);
         if (classId == null)
            continue;

         String interfaceName = id2Name(interfaceId);
         LOGGER.warn(LOGCODE, "Already contains a reference to %s: %s %s", interfaceName, patchedV.getElementKind(),
            patchedVId);
         if (toAdd.isEmpty())
            return impl;
      }

      // An initially empty assignmentsToAdd reaches this point, adds nothing and still re-sorts
      // and reserializes the configuration.
      LOGGER.warn(LOGCODE, "Adding assignment(s) for Interface(s) %s to %s %s", toAdd.keySet(), patchedV.getElementKind(),
         patchedVId);
      // Each added pair queues two relations, one to the interface and one to the implementation,
      // batched by maxBatchRel.
      RelationKind relToInterface = RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE;
      RelationKind relToClass = RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION;
      for (Map.Entry<String, String> entry : toAdd.entrySet())
      {
         String ifId = entry.getKey();
         String clsId = entry.getValue();
         addAssignment(assignments, ifId, clsId);

         addRelationIfNotExists(patchedVId, relToInterface, ifId, maxBatchRel);
         addRelationIfNotExists(patchedVId, relToClass, clsId, maxBatchRel);
      }

      try
      {
         // Sorting with SCAssignmentSOComparator fixes the serialized order of old and new
         // assignments; if serialization throws IOException, the original text is returned.
         ECollections.sort(scSO.getAssignments(), SCAssignmentSOComparator.INSTANCE);
         return soConverter.doSerializeSO(scSO);
      }
      catch (IOException e)
      {
         e.getClass();
      }
      return impl; // should not occur
   }

   @SuppressWarnings("restriction")
   private static void addAssignment(List<SCAssignmentSO> assignments, String interfaceId, String classId)
   {
      // The new assignment is appended to the live assignment list of the deserialized
      // configuration, so the later serialization includes it.
      SCAssignmentSO assign = ScMeta.FACTORY.createSCAssignmentSO();
      assign.setInterface(interfaceId);
      assign.setImplementation(classId);
      assignments.add(assign);
   }
}
