/*
 * Exposes administrative operations on the database schemas of models: reading each model's schema
 * and database version, updating or initializing a schema, and switching on version control. Every
 * operation opens its own JDBC connection from the model's JNDI data source and reads the database
 * kind and schema name from its metadata before building an ExamDatabaseSchema over it. Status and
 * update operations catch SQL, naming and runtime failures, log them, and report them in the
 * returned SchemaStatus details instead of throwing. Activating version control first reads the
 * status, then delegates the flag change to SchemaParametersAccessor, and does throw on failure.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean;
import de.vw.exam.server.bcf.modelling.admin.mbean.SchemaStatus;
import de.vw.exam.server.bcf.modelling.admin.repair.RepairModelFunctionCreator;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.sql.ReadDatabaseMetaData;
import de.vw.exam.server.data.design.migration.ExamDatabaseSchema;
import de.vw.exam.server.data.design.po.schema.repair.BasicRepairModelFunctionCreator;
import de.vw.exam.server.data.design.so.PackageInitializer;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.eclipse.jdt.annotation.Checks;

/**
 * Methods related the database schemas of EXAM models
 *
 */
@Stateless
@LocalBean
@RunAs("AxisWS")
@TransactionManagement(TransactionManagementType.BEAN)
public class SchemaAdministration implements SchemaAdministrationMXBean {

//------------------------------------------------------------------------------------------------
//
//  Static initialization
//
//------------------------------------------------------------------------------------------------

   static {
      // Runs once when the class is loaded, so the package is set up before any bean method builds
      // schema objects.
      PackageInitializer.init(); // Initialize package de.vw.exam.server.data.design.so
   }

//------------------------------------------------------------------------------------------------
//
//  Attributes
//
//------------------------------------------------------------------------------------------------

   protected ExamLogger logger = ExamLogger.getLogger(SchemaAdministration.class);

   /**
    * Resolved by a global JNDI name; this bean supplies the list of all model IDs.
    */
   @EJB(lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
   private EntityManagerFactoryInitializerLocal emfInitializer;

   @EJB
   private Maintenance maint;

   @EJB
   private SchemaParametersAccessor schemaAccessor;

//------------------------------------------------------------------------------------------------
//
//  Protected and private helper methods
//
//------------------------------------------------------------------------------------------------

   private SchemaParametersAccessor schemaSOAccessor() {
      // The accessors fail at once if container injection left the field null, rather than letting
      // a null reach a later call.
      return Checks.requireNonNull(schemaAccessor);
   }

   private Maintenance maint() {
      return Checks.requireNonNull(maint);
   }

   private EntityManagerFactoryInitializerLocal emfInitializer() {
      return Checks.requireNonNull(emfInitializer);
   }

//------------------------------------------------------------------------------------------------
//
//  Interface methods
//
//------------------------------------------------------------------------------------------------

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#getSchemaStatusForAllModels()
    */
   @Override
   public SchemaStatus[] getSchemaStatusForAllModels() {
      // A null result means listing the models failed; the failure is already logged under the
      // code passed in.
      final Collection<String> allModelIDs = getAllModelIDs(LogCode.ERR_SCHEMA_ADMINISTRATION_GET_SCHEMA_STATUS);
      if (allModelIDs == null) {
         // On that failure a single placeholder status with model ID "Error" is returned, so
         // callers still get a non-empty array.
         return new SchemaStatus[] { new SchemaStatus("Error", "", "", "Error obtaining the names of all models") };
      }

      final SchemaStatus[] schemaStatusArray = getSchemaStatusForModels(allModelIDs
            .toArray(new String[allModelIDs.size()]));
      return schemaStatusArray;
   }

   /**
    * Turns a RuntimeException from the model listing into a null return, so the caller can report
    * the problem instead of propagating it.
    */
   private Collection<String> getAllModelIDs(final LogCode code) {
      final Collection<String> allModelIDs;
      try {
         allModelIDs = emfInitializer().getAllModelIDs();
      } catch (final RuntimeException e) {
         this.logger.error(code, e, "Failed to obtain list of model names");
         return null;
      }
      return allModelIDs;
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#getSchemaStatusForModels(java.lang.String[])
    */
   @Override
   public SchemaStatus[] getSchemaStatusForModels(final String[] modelIds) {
      // modelIds must not be null. Results keep the input order, and one model's failure does not
      // stop the others because each status call catches its own errors.
      final List<SchemaStatus> result = new ArrayList<>(modelIds.length);
      for (final String modelId : modelIds) {
         SchemaStatus status = getSchemaStatusForModel(modelId);
         result.add(status);
      }
      return result.toArray(new SchemaStatus[result.size()]);
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#getSchemaStatusForModel(java.lang.String)
    */
   @Override
   public SchemaStatus getSchemaStatusForModel(final String modelId) {
      return internalGetSchemaStatus(modelId, null, null);
   }

   /**
    * version and database stay empty if the failure occurs before they are read; details stays
    * empty on success. Passing a null dbUser uses the data source's default credentials.
    */
   private SchemaStatus internalGetSchemaStatus(final String modelId, final String dbUser, final String dbPass) {
      String version = "";
      String database = "";
      final StringBuilder details = new StringBuilder(1000);
      try {
         try (Connection conn = createJDBCConnection(modelId, dbUser, dbPass)) {
            ReadDatabaseMetaData readMeta = new ReadDatabaseMetaData(conn);
            final DatabaseKind dbKind = readMeta.determineDbKind();
            final String schemaName = readMeta.getSchemaName();
            final BasicRepairModelFunctionCreator creator = new BasicRepairModelFunctionCreator(schemaName, modelId, 
               conn);
            // The schema is opened with no table spaces and false as its last argument, unlike the
            // update path, which passes true. It is closed before the enclosing connection.
            try (final ExamDatabaseSchema schema = new ExamDatabaseSchema(dbKind, creator, null, false)) {
               database = readMeta.databaseVersion();
               version = schema.schemaVersion();
            }
         }
      } catch (SQLException | NamingException | RuntimeException e) {
         final LogCode status = LogCode.ERR_SCHEMA_ADMINISTRATION_GET_SCHEMA_STATUS;
         final String msg = String.format("Tried retrieving schema status for model %s", modelId);
         this.logger.error(status, e, msg);
         details.append(msg + ": " + e.getMessage());
      }
      return new SchemaStatus(modelId, version, database, details.toString());
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#updateSchema(java.lang.String)
    */
   @Override
   public SchemaStatus updateSchema(final String modelId) {
      return internalUpdateSchema(modelId, null, null, null);
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#updateSchema(java.lang.String, java.lang.String)
    */
   @Override
   public SchemaStatus updateSchema(final String modelId, final String defaultTableSpaces) {
      // Splits on commas without trimming, so "DATA,INDEX" gives ["DATA", "INDEX"] but "DATA,
      // INDEX" gives ["DATA", " INDEX"]. A null argument throws here, outside the update's error
      // handling.
      final String[] defaultTableSpaceArray = defaultTableSpaces.split(",");
      return internalUpdateSchema(modelId, null, null, defaultTableSpaceArray);
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#updateSchema(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public SchemaStatus updateSchema(final String modelId, final String dbUser, final String dbPassword) {
      // The given credentials replace the data source defaults when the connection is opened.
      return internalUpdateSchema(modelId, dbUser, dbPassword, null);
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#initializeSchema(java.lang.String, java.lang.String)
    */
   @Override
   public SchemaStatus initializeSchema(final String modelId, final String defaultTableSpaces) {
      // Follows the same path as updateSchema with table spaces.
      final String[] defaultTableSpaceArray = defaultTableSpaces.split(",");
      return internalUpdateSchema(modelId, null, null, defaultTableSpaceArray);
   }

   /**
    * @see de.vw.exam.server.bcf.modelling.admin.mbean.SchemaAdministrationMXBean#activateVersionControl(java.lang.String)
    */
   @Override
   public SchemaStatus activateVersionControl(final String modelId) {
      // Read before the flag changes, so the returned version and database reflect the state at
      // entry; this call reports its own errors in the status instead of throwing.
      final SchemaStatus status = getSchemaStatusForModel(modelId);
      String detail = "ERROR: Activation of EXAM Version Control failed";
      try {
         // True means the flag was newly written; false means it was already set.
         boolean flagWritten = schemaSOAccessor().setVersioningFlag(modelId);
         if (flagWritten) {
            detail = "Activation of EXAM Version Control was successful";
         } else {
            detail = "Nothing changed. EXAM Version Control is already active";
         }
      } catch (final RuntimeException e) {
         // Unlike the status and update methods, a failure here reaches the JMX caller as an
         // exception, logged under an inline log code.
         throw MBeanUtil.logAndCreateJMXRuntimeException(new ILogCode() {
            @Override
            public String code() {
               return "VersioningActivation";
            }
         }, getClass(), e, "Could not activate versioning");
      }
      final SchemaStatus newStatus = new SchemaStatus(status.getModelId(), status.getVersion(), status.getDatabase(),
            detail);
      return newStatus;
   }

   @SuppressWarnings("null")
   private SchemaStatus internalUpdateSchema(final String modelId, final String dbUser, final String dbPass,
         final String[] tblSpc) {
      String version = "";
      String database = "";
      final StringBuilder details = new StringBuilder(1000);
      try {
         try (Connection c = createJDBCConnection(modelId, dbUser, dbPass)) {
            ReadDatabaseMetaData readMeta = new ReadDatabaseMetaData(c);
            final DatabaseKind dbKind = readMeta.determineDbKind();
            final String name = readMeta.getSchemaName();
            final String regex = "[a-zA-Z_][a-zA-Z0-9_]*";
            // The schema name must start with a letter or underscore and contain only letters,
            // digits and underscores: "EXAM_01" passes, while "1abc" and "my-schema" do not and
            // are reported in the version field without touching the schema.
            if (name.matches(regex)) {
               EntityManager em = ExamEntityManagerProvider.getInstance(modelId).createEntityManager(); // NOSONAR
               final RepairModelFunctionCreator creator = new RepairModelFunctionCreator(modelId, 
                  em, null, name);
               // Opened with the caller's table spaces, which are null for the plain update and
               // the credential variant, and true as its last argument.
               try (final ExamDatabaseSchema schema = new ExamDatabaseSchema(dbKind, creator, tblSpc, true)) {
                  database = readMeta.databaseVersion();
                  version = schema.schemaVersion();
                  // add callback
                  schema.getDatabaseSchemaAccess().addCallback("MoveLibrary44MethodsAcrossDomains",
                        new MoveGetAttachmentPathRunnable(modelId, maint()));
                  // The callback is registered first so it is in place while the update runs.
                  schema.updateSchema();
                  // Re-read after the update; if updateSchema throws, the returned status keeps
                  // the values read before the update, plus the error text.
                  database = readMeta.databaseVersion();
                  version = schema.schemaVersion();
               }
            } else {
               version = "Schema name does not match " + regex;
            }
         }
      } catch (SQLException | NamingException | RuntimeException e) {
         final String msg = String.format("Tried updating schema for model %s", modelId);
         this.logger.error(LogCode.ERR_SCHEMA_ADMINISTRATION_UPDATE, e, msg);
         details.append(msg + ": " + e.getMessage());
      }
      return new SchemaStatus(modelId, version, database, details.toString());
   }

   /**
    * Looks up the data source under "jdbc/" followed by the model name derived from the ID. The
    * caller owns the returned connection and closes it through try-with-resources.
    */
   private static Connection createJDBCConnection(final String modelId, final String dbUser, final String dbPass)
         throws NamingException, SQLException {
      final String modelName = ModelAndSessionId.getModelName(modelId);
      final InitialContext ic = new InitialContext();
      final DataSource ds = (DataSource) ic.lookup("jdbc/" + modelName);
      final Connection conn;
      // Only a non-null user selects explicit credentials; the password is passed as given.
      if (dbUser != null) {
         conn = ds.getConnection(dbUser, dbPass);
      } else {
         conn = ds.getConnection();
      }
      return conn;
   }
}
