/*
 * Scans the bodies of operations stored with implas 10 in working pickers for placeholders of the
 * form @class@.@operation@. It checks each placeholder against the element tables and appends a
 * line to PythonBodyAnalysis.txt for every operation that is neither owned by the named class nor
 * reached from its owner through class inheritance relations. repair runs the outer query and
 * hands each body, together with one shared FileWriter, to analyzePythonBody. That method reports
 * through reportError and builds the qualified name of the scanned operation with getFullname,
 * which resolves a fixed UUID through getElementId. checkPreconditions asks only for a connection
 * through checkHasConnection.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.bcf.modelling.admin.repair.AbstractRepairModelFunction;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.base.Sql4Db;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

/**
 * Repair function that only writes a report file and issues only select statements against the
 * model tables.
 */
public class RepairModelPBLinks extends AbstractRepairModelFunction {
   
   public RepairModelPBLinks(EntityManager em, String modelId) {
      super(modelId, em);
   }

	public String getFunctionName() {
      return "RepairModelPBLinks";
	}
	
	@Override
	public void checkPreconditions() {
	   checkHasConnection();
	}

	@Override
	public String repair() {
	   // The target directory comes from a system property, read on every call; a missing property
	   // gives back a message instead of an exception.
	   String filePath = System.getProperty("de.vw.exam.server.modelling.modelimport");
	   if (filePath == null) {
	      return "The default directory for ModelImport is not configured!";
	   }
	   try {
	      
	      // select the implementations (implas 10) of the operations in the working pickers
	      try (PreparedStatement pStmt = prepStmt("select o.elementid,o.branchid,o.implser,r.pickerid from "+
	         "XMVERSIONPICKER p join XMVERSIONRELPICKER2ELEMENT r on p.id=r.pickerid "+ 
	         "join XMELMTOPERATION o on o.elementid=r.elementid and o.branchid=r.branchid and o.versionid=r.versionid "+
	         "where o.implas=10 and p.pickerkind='W'")) {
	         try (ResultSet rs = pStmt.executeQuery()) {
	            // The file is opened in append mode, so repeated runs add to earlier results; the
	            // single writer stays open for the whole result set and is passed down to every
	            // analysis call.
	            try(FileWriter fw = new FileWriter(filePath + File.separator + "PythonBodyAnalysis.txt",true)) {
                  while (rs.next()) {
                     String implser = rs.getString("implser");
                     long elementId = rs.getLong("elementid");
                     long pickerId = rs.getLong("pickerid");
                     int branchId = rs.getInt("branchid");
                     // Null or empty bodies cannot hold a placeholder and are skipped.
                     if (implser != null && !implser.isEmpty()) {
                        analyzePythonBody(implser, elementId, pickerId, branchId, fw);
                     }
                  }
               }
	         }
	      }
	   } catch (SQLException | IOException e) {
	      // SQL and I/O failures are rethrown unchecked; lines written before the failure stay in
	      // the file, because closing the writer flushes them.
	      throw new RuntimeException(e.getMessage(),e);
	   }
	   // Null signals a finished run, unlike the message returned when the directory is missing.
	   return null;
   }

   /**
    * Analyze python body
    * @param pythonBody text
    * @param elementId as internal number
    * @param pickerId as internal number
    * @param branchId as internal number
    * @param fw for logging
    * @throws SQLException in case of db errors
    * @throws IOException in case of io errors
    */
   private void analyzePythonBody(String pythonBody, long elementId, long pickerId, int branchId, FileWriter fw) throws SQLException, IOException {
      // a place holder has the form @classId@.@opId@
      Pattern p = Pattern.compile("@([^@]+)@\\.@([^@]+)@");
      // Each match yields two non-empty segments without @; for example "@abc@.@def@" gives group
      // 1 "abc" and group 2 "def".
      Matcher m = p.matcher(pythonBody);
      // check, if above pair is part of a class operation or part of the class
      try (PreparedStatement pStmtGetElementKind = prepStmt("select elementkind from XMELMT where id=?");
         PreparedStatement pStmtGetElementParent = prepStmt("select v.parentid,v.thename from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT r on "+ 
            "v.elementid=r.elementid and v.branchid=r.branchid and v.versionid=r.versionid join XMVERSIONPICKER p on r.pickerid=p.id "+
            "where v.elementid=? and p.pickerkind='W'");
         PreparedStatement pStmtIsElementInherited = prepStmt(new DbSql("is element inherited",
            new Sql4Db("select 1 from dual where ? in (select fromelementid from XMRELATION start with toelementid=? "+ 
            "connect by nocycle prior fromelementid=toelementid and relationtype in (" + QueryUtil.toValuesString(RelationKindUtil.RELATION_CLASS_INHERITANCE) + "))", DatabaseKind.ORACLE),
            new Sql4Db("select 1 where ? in (with recursive h(id) as (select fromelementid from XMRELATION where toelementid=? "+
            "union select r.fromelementid from XMRELATION r join h on r.toelementid=h.id and r.relationtype in (" + QueryUtil.toValuesString(RelationKindUtil.RELATION_CLASS_INHERITANCE) + ")) select id from h)", DatabaseKind.POSTGRESQL)))) {
         // Cached per body: it is computed at most once and only on the first mismatch. It names
         // the operation that owns the body, not the referenced operation.
         String opFullname = null;
         while (m.find()) {
            long classId = IdUtil.asVAL(m.group(1));
            long opId = IdUtil.asVAL(m.group(2));
            // The same statement checks the class id here and the operation id below, so its
            // parameter must be set again before each execution.
            pStmtGetElementKind.setLong(1, classId);
            // check, if classId is a class
            try (ResultSet rsKind = pStmtGetElementKind.executeQuery()) {
               // Ids with no element row are skipped silently and never reported.
               if (!rsKind.next()) {
                  continue;
               }
               int elementKind = rsKind.getInt("elementkind");
               if (!ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS.contains(ElementKind.get(elementKind))) {
                  continue;
               }
            }
            // classId is a class
            pStmtGetElementKind.setLong(1, opId);
            try (ResultSet rsOp = pStmtGetElementKind.executeQuery()) {
               if (!rsOp.next()) {
                  continue;
               }
               int elementKind = rsOp.getInt("elementkind");
               if (!ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION.contains(ElementKind.get(elementKind))) {
                  // opId is not an operation
                  continue;
               }
            }
            // opId is an operation
            pStmtGetElementParent.setLong(1, opId);
            try (ResultSet rsParent = pStmtGetElementParent.executeQuery()) {
               while (rsParent.next()) {
                  long parentId = rsParent.getLong("parentid");
                  String opName = rsParent.getString("thename");
                  // classId is parent of opId. OK
                  if (parentId == classId) {
                     continue;
                  }
                  // check, if classId is super class of parent
                  pStmtIsElementInherited.setLong(1, classId);
                  pStmtIsElementInherited.setLong(2, parentId);
                  boolean isElementInherited = false;
                  try (ResultSet rsInherited = pStmtIsElementInherited.executeQuery()) {
                     if (rsInherited.next()) {
                        isElementInherited = true;
                     }
                  }
                  if (isElementInherited) {
                     // classId and the parent of opId are related by inheritance. OK
                     continue;
                  }
                  // The name lookup runs lazily, so bodies without mismatches cost no extra query.
                  if (opFullname == null) {
                     opFullname = getFullname(elementId, pickerId);
                  }
                  reportError(fw, opFullname, classId, opId, opName, branchId);
               }
            }
         }
      }
   }

   /**
    * The elementId and elementName parameters receive the referenced operation's id and name. Each
    * line has the form "timestamp; model: message" and ends with \n, whatever the platform
    * separator is.
    */
   private static void reportError(FileWriter fw, String opFullname, long classId, long elementId, String elementName, int branchId) throws IOException {
      Date date=new Date(); 
      Timestamp ts = new Timestamp(date.getTime());
      String errMsg = String.format("%s; %s: OperationCall link mismatch in %s (Branch %s). Method %s (%s) is not visible in Class %s\n", 
         ts.toString(), CallerContext.getCurrentModelName(), opFullname, String.valueOf(branchId), elementName, IdUtil.asXML(elementId), IdUtil.asXML(classId));
      fw.write(errMsg);
   }

   /**
    * Get a full qualified name of the given element id
    * @param elementId as internal number
    * @param pickerId as internal number
    * @return the dot separated name without the hidden root package
    * @throws SQLException in case of db errors
    */
   private String getFullname(long elementId, long pickerId) throws SQLException {
      // Names are prepended one row at a time, so the row read last ends up leftmost.
      String fullname = "";
      String constOpenSourceVersion = "defa1174-d1c4-3700-0000-000000000000";
      // The element id of this fixed UUID is used as a second picker id, so versions picked there
      // also count. getElementId throws if the UUID is absent, and the lookup is repeated on every
      // call.
      long nonVersionedPickerId = getElementId(constOpenSourceVersion);
      // Shared join used twice in the PostgreSQL query; k holds the two picker ids.
      String pickedVersions = " join XMVERSIONRELPICKER2ELEMENT p on v.elementid=p.elementid and v.branchid=p.branchid and v.versionid=p.versionid join k on p.pickerid=k.id";
      // Both variants bind pickerId first and elementId second. The PostgreSQL one numbers the
      // element as level 1 and its ancestors upward and sorts by that level. For example, rows
      // "op", "Cls", "pkg", "Hidden_Root_Package" become ".Hidden_Root_Package.pkg.Cls.op".
      try (PreparedStatement pStmt = prepStmt(new DbSql("full name", new Sql4Db("select /*+ INDEX(v IUQELMTVERSION1PK) */ v.thename from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT p on "+
         "v.elementid=p.elementid and v.branchid=p.branchid and v.versionid=p.versionid "+
         "and p.pickerid in (?,"+ nonVersionedPickerId +") "+
         "start with v.elementid=? connect by prior v.parentid=v.elementid", DatabaseKind.ORACLE),
         new Sql4Db("with recursive k(id) as (values(?::int8),(" + nonVersionedPickerId + ")), h(parentid,thename,lvl) as ("+
         "select v.parentid,v.thename,1 from XMELMTVERSION v" + pickedVersions + " where v.elementid=? "+
         "union all select v.parentid,v.thename,h.lvl+1 from h join XMELMTVERSION v on v.elementid=h.parentid" + pickedVersions + ") "+
         "select thename from h order by lvl", DatabaseKind.POSTGRESQL)))) {
         pStmt.setLong(1, pickerId);
         pStmt.setLong(2, elementId);
         try (ResultSet rs = pStmt.executeQuery()) {         
            while (rs.next()) {
               fullname = "." + rs.getString("thename") + fullname;
            }
         }
         // Only a leading root segment is stripped, so the example becomes "pkg.Cls.op". If the
         // first segment differs, the leading dot stays; with no rows the result is empty.
         fullname = fullname.replaceFirst("^\\.Hidden_Root_Package\\.","");
      }
      return fullname;
   }
   
   /**
    * Get the element id of the given UUID
    * @param uuid as string
    * @return the internal element id
    * @throws SQLException in case of db errors
    */
   private long getElementId(String uuid) throws SQLException  {
      // The value 0 is never returned, because a missing row throws below.
      long id = 0;
      try (PreparedStatement pStmtFetchElementId = prepStmt("select id from XMELMT where uuid=?")) {
         pStmtFetchElementId.setString(1, uuid);
         try (ResultSet rs = pStmtFetchElementId.executeQuery()) {
            if (rs.next()) {
               id = rs.getLong("id");
            } else {
               throw new RuntimeException("Element "+uuid+" not found!");
            }
         }
      }
      return id;
   }

}
