/*
 * Exposes per-model schema administration over JMX as a dynamic MBean, which a startup singleton
 * registers under "Schema" after construction and unregisters before destruction. The static
 * BEAN_INFO advertises one read-only attribute and six operations, and getAttribute and invoke
 * match incoming names against the same string constants before forwarding each request to the
 * injected SchemaAdministration bean. Every SchemaStatus that comes back is turned into
 * CompositeDataSupport of the four-string CompositeType built in the constructor, so JMX clients
 * need no application classes to read results. No attribute can be written and no notifications
 * are emitted.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import de.vw.exam.server.bcf.modelling.admin.mbean.impl.SchemaAdministration;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.log.ExamLogger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.eclipse.jdt.annotation.Checks;

@SuppressWarnings("OverlyCoupledClass")
@Singleton
@Startup
@LocalBean
public class SchemaMBean implements DynamicMBean {

    /**
     * Shared description of the defaultTableSpaces parameter, used by the two-argument
     * updateSchema entry and by initializeSchema. It asks for a comma-separated list of tablespace
     * names whose count depends on the database type. Names may repeat, and the tablespaces must
     * already exist and allow the model's database user to create tables there.
     */
    private static final String DESCR_DEFAULTTABLESPACES =
            "DAT_TAB, DAT_IDX, LOB_OBJ?, DAT_TMP, TEMP?. Die Tablespaces, in denen die Tabellen und Indexe angelegt"
                    + " werden, als Komma-separierte Liste von genau f\u00fcnf Namen (bei Oracle, oder drei bei Postgre):"
                    + " 1. Tablespace f\u00fcr die Daten-Tabellen, z.B. \"EXAM_DAT_TAB\"."
                    + " 2. Tablespace f\u00fcr die Indexe der Daten-Tabellen, z.B. \"EXAM_DAT_IDX\"."
                    + " 3. Tablespace f\u00fcr die LOBs und Lob-Segmente, z.B. \"EXAM_LOB_OBJ\". (Nicht bei Postgre)."
                    + " 4. Tablespace f\u00fcr Daten und Indexe, die st\u00fcndlich/t\u00e4glich drastisch wachsen, aber"
                    + " wieder leer werden. Die Statistiken f\u00fcr diese Tabellen sind wohl nie sinnvoll ermittelbar."
                    + " Z.B. \"EXAM_DAT_TMP\""
                    + " 5. Tablespace f\u00fcr tempor\u00e4re Daten, die beim Commit gel\u00f6scht werden, z.B."
                    + " \"EXAM_TEMPORARY\". (Nicht bei Postgre)."
                    + " Namen d\u00fcrfen auch wiederholt werden. Die Tablespaces mit diesen Namen m\u00fcssen existieren"
                    + " und der Datenbankanwender des Modells muss dort Tabellen und Daten anlegen d\u00fcrfen.";

    /**
     * Instance logger, used only for the registration and unregistration messages.
     */
    protected ExamLogger logger = ExamLogger.getLogger(SchemaMBean.class);
    /**
     * Type names as MBeanParameterInfo and MBeanAttributeInfo expect them, from Class.getName,
     * e.g. "java.lang.String" and "[Ljava.lang.String;" for the array.
     */
    private static final String STRING = String.class.getName();
    private static final String STRING_ARRAY = String[].class.getName();
    /**
     * Name of the single attribute; getAttribute and ATTR_INFO stay in step only through this
     * shared constant.
     */
    private static final String SCHEMA_STATUS_FOR_ALL_MODELS = "SchemaStatusForAllModels";
    private static final String SCHEMA_STATUS = SchemaStatus.class.getName();
    private static final String SCHEMA_STATUS_ARRAY = SchemaStatus[].class.getName();
    /**
     * Item names of the CompositeType, in the same order in which convert passes the values; the
     * numeric prefixes make the names sort as model, version, database, details.
     */
    private static final String[] SCHEMA_STATUS_FIELD_NAMES = new String[] { "_1_modelId", "_2_version", "_3_database",
            "_4_details" };
    /**
     * Operation names, each of which must equal both a case in invoke and the name in OPER_INFO;
     * otherwise a client sees the description, but the call falls to the default case and returns
     * null.
     */
    private static final String GET_SCHEMA_STATUS_FOR_MODEL = "getSchemaStatusForModel";
    private static final String GET_SCHEMA_STATUS_FOR_MODELS = "getSchemaStatusForModels";
    private static final String UPDATE_SCHEMA = "updateSchema";
    private static final String INITIALIZE_SCHEMA = "initializeSchema";
    private static final String ACTIVATE_VERSION_CONTROL = "activateVersionControl";

    /**
     * Built once in the constructor and reused for every converted SchemaStatus.
     */
    private final CompositeType type;

    /**
     * Handed to MBeanUtil on both registration and unregistration, so the two always use the same
     * name.
     */
    private static final String MBEAN_NAME = "Schema";

    @EJB
    private SchemaAdministration schemaAdmin;

    /**
     * Every access to the injected bean goes through here, so a missing injection fails at the
     * first JMX call instead of passing a null reference on.
     */
    private SchemaAdministration schemaAdmin() {
        return Checks.requireNonNull(this.schemaAdmin);
    }

    /**
     * Runs after injection, so the bean only becomes reachable over JMX once schemaAdmin is set.
     */
    @PostConstruct
    public void registerInJMX() {
        this.logger.info(LogCode.INFO_SERVER_ADMINISTRATION_REGISTER,
                "Registering %s at MBeanServer for JMX access.", new Object[] { getClass().getSimpleName() });
        MBeanUtil.registerMBean(this, MBEAN_NAME);
    }

    /**
     * Removes the registration before the container destroys the singleton, so no JMX call reaches
     * a discarded instance.
     */
    @PreDestroy
    public void unregisterFromJMX() {
        this.logger.info(LogCode.INFO_SERVER_ADMINISTRATION_UNREGISTER,
                "Unregistering %s at MBeanServer from JMX access.", new Object[] { getClass().getSimpleName() });
        MBeanUtil.unregisterMBean(MBEAN_NAME);
    }

    /**
     * Builds the CompositeType with four string items and their descriptions, and names the type
     * after the SchemaStatus class.
     */
    public SchemaMBean() {
        try {
            this.type = new CompositeType(SCHEMA_STATUS, "Value-Klasse f\u00fcr den R\u00fcckgabewert der MBean-"
                    + "Funktionen", SCHEMA_STATUS_FIELD_NAMES, new String[] { "Das Modell.",
                            "Die Zusammenfassung des Zustands des Schemas des Modells.",
                            "Der Typ der Datenbank, bei der das Schema liegt.",
                            "Die Details zum Zustand des Schemas des Modells, falls ermittelt." },
                    new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING });
        } catch (OpenDataException ode) {
            // All arguments are constants, so an OpenDataException can only come from these
            // literals; it is rethrown unchecked rather than declared.
            throw new IllegalStateException("Bug in EXAM!", ode);
        }
    }

    @Override
    public Object getAttribute(final String attribute) throws AttributeNotFoundException {

        // Only the all-models attribute exists, and each read asks the administration bean afresh
        // with nothing cached.
        if (SCHEMA_STATUS_FOR_ALL_MODELS.equals(attribute)) {
            SchemaStatus[] states = schemaAdmin().getSchemaStatusForAllModels();
            return convert(states);
        } 
        
        // Any other name, including null, ends here.
        throw new AttributeNotFoundException("Wrong attribute name given");
    }

    /**
     * Converts element by element, keeping order and length; an empty array gives an empty result.
     */
    private CompositeDataSupport[] convert(SchemaStatus[] states) {
        CompositeDataSupport[] csd = new CompositeDataSupport[states.length];
        for (int i = 0; i < states.length; i++) {
            csd[i] = convert(states[i]);
        }
        return csd;
    }
    
    private CompositeDataSupport convert(SchemaStatus status) {
        try {
            // Values must follow the order of SCHEMA_STATUS_FIELD_NAMES, and each must be a String
            // to match the SimpleType.STRING items.
            return new CompositeDataSupport(this.type, SCHEMA_STATUS_FIELD_NAMES, new Object[] {
                    status.getModelId(), status.getVersion(), status.getDatabase(), status.getDetails() });
        } catch (OpenDataException ode) {
            // Reached only if the values no longer fit the type, e.g. when the field names and the
            // value array fall out of step.
            throw new IllegalStateException("Bug in EXAM!", ode);
        }
    }

    @Override
    public AttributeList getAttributes(final String[] attributes) {
        final AttributeList list = new AttributeList();
        list.asList();
        // Each requested name is read through getAttribute, and names that are unknown or whose
        // read throws are skipped. The returned list may therefore be shorter than the request,
        // e.g. asking for "SchemaStatusForAllModels" and "Foo" returns one entry.
        for (final String element : attributes) {
            try {
                list.add(new Attribute(element, getAttribute(element)));
            } catch (final Exception ex) {
                ex.getClass(); // Keine Exception Ausgabe
            }
        }
        return list;
    }

    /**
     * Always throws, because the only attribute is read-only.
     */
    @Override
    public void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException {

        throw new AttributeNotFoundException("setAttribute() not supported");
    }

    /**
     * An empty list reports, under the DynamicMBean contract, that no attribute was set.
     */
    @Override
    public AttributeList setAttributes(final AttributeList attributes) {
        return new AttributeList();
    }

    /**
     * Dispatches on actionName alone, plus the argument count for the updateSchema overloads; the
     * signature array is not consulted. Each result is converted to composite data. A null first
     * argument, a null tablespace list for initializeSchema or an unknown action name returns null
     * without calling the administration bean.
     */
    @Override
    public Object invoke(final String actionName, final Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        SchemaAdministration sa = schemaAdmin();
        Object result = null;
        // params must hold at least one element, since every operation takes a model id or an
        // array of model ids first.
        Object firstParam = params[0];
        if (firstParam == null) {
            return null;
        }
        
        // The case labels are the same constants used as names in OPER_INFO.
        switch (actionName) {

        case GET_SCHEMA_STATUS_FOR_MODELS:
            result = convert(sa.getSchemaStatusForModels((String[]) firstParam));
            break;
            
        case GET_SCHEMA_STATUS_FOR_MODEL:
            result = convert(sa.getSchemaStatusForModel((String) firstParam));
            break;
            
        case UPDATE_SCHEMA:
            // Per the operation descriptions, one argument uses the default database account, two
            // add the tablespace list, and three or more pass user and password. For example,
            // {"M1", "u", "p"} takes the last branch, and any elements past the third are ignored.
            if (params.length == 1) {
                result = convert(sa.updateSchema((String) firstParam));
            } else if (params.length == 2) {
                result = convert(sa.updateSchema((String) firstParam, (String) params[1]));
            } else {
                result = convert(sa.updateSchema((String) firstParam, (String) params[1], (String) params[2]));
            }
            break;
            
        case INITIALIZE_SCHEMA:
            // A second argument is required here; a null list returns null before the schema is
            // touched.
            String defaultTableSpaces = (String) params[1];
            if (defaultTableSpaces == null) {
                return null;
            }
            result = convert(sa.initializeSchema((String) firstParam, defaultTableSpaces));
            break;
            
        case ACTIVATE_VERSION_CONTROL:
            result = convert(sa.activateVersionControl((String) firstParam));
            break;
            
        // Unknown names fall through with result still null.
        default:
            break;
            
        }
        return result;
    }

    /**
     * Must stay declared above INIT_INFO and BEAN_INFO, because static fields initialize in
     * textual order; placed below them it would still be null while they are built, and class
     * loading would fail.
     */
    private static final Class<SchemaMBean> CLS = SchemaMBean.class;

    /**
     * Advertises the attribute as readable, not writable and not an is-getter, which matches
     * getAttribute and setAttribute.
     */
    private static final MBeanAttributeInfo[] ATTR_INFO = {
            new MBeanAttributeInfo(
                    SCHEMA_STATUS_FOR_ALL_MODELS,
                    SCHEMA_STATUS_ARRAY,
                    "einfacher SchemaStatus f\u00fcr alle Modelle.", true, false, false) };
    /**
     * One public constructor; the null signature is taken as no parameters.
     */
    private static final MBeanConstructorInfo[] INIT_INFO = {
            new MBeanConstructorInfo(CLS.getCanonicalName(), "Public constructor of the MBean", null) };

    /**
     * Three entries share the name updateSchema and differ only in parameter count, mirroring the
     * branches in invoke. Their descriptions state that a valid schema must be in maintenance and
     * which database account is used.
     */
    private static final MBeanOperationInfo[] OPER_INFO = {
            new MBeanOperationInfo(
                    GET_SCHEMA_STATUS_FOR_MODELS,
                    "einfacher SchemaStatus f\u00fcr die angegebenen Modelle.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelIds", STRING_ARRAY,
                            "Modellnamen, f\u00fcr die der einfache Schema-Status ermittelt werden soll.") },
                    SCHEMA_STATUS_ARRAY, MBeanOperationInfo.INFO),
            new MBeanOperationInfo(
                    GET_SCHEMA_STATUS_FOR_MODEL,
                    "einfacher SchemaStatus f\u00fcr das angegebene Modell.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das der einfache Schema-Status ermittelt werden soll.") },
                    SCHEMA_STATUS, MBeanOperationInfo.INFO),
            new MBeanOperationInfo(
                    UPDATE_SCHEMA,
                    "Egal in welchem Zustand das Schema ist, aktualisiert es auf den aktuellen Stand.\n"
                            + "Wenn das Schema g\u00fcltig ist muss es im Zustand \"Maintenance\" sein,"
                            + " sonst wird die Aktion abgelehnt.\n"
                            + "Die Aktion wird mit Hilfe des default-EXAM Datenbank-Benutzerkontos durchgef\u00fchrt.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das das Schema aktualisiert werden soll.") },
                    SCHEMA_STATUS, MBeanOperationInfo.ACTION_INFO),
            new MBeanOperationInfo(
                    UPDATE_SCHEMA,
                    "Egal in welchem Zustand das Schema ist, aktualisiert es auf den aktuellen Stand.\n"
                            + "Wenn das Schema g\u00fcltig ist muss es im Zustand \"Maintenance\" sein,"
                            + " sonst wird die Aktion abgelehnt.\n"
                            + "Die Aktion wird mit Hilfe des default-EXAM Datenbank-Benutzerkontos durchgef\u00fchrt.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das das Schema aktualisiert werden soll."),
                            new MBeanParameterInfo("defaultTableSpaces", STRING,
                                    DESCR_DEFAULTTABLESPACES) },
                    SCHEMA_STATUS, MBeanOperationInfo.ACTION_INFO),
            new MBeanOperationInfo(
                    UPDATE_SCHEMA,
                    "Egal in welchem Zustand das Schema ist, aktualisiert es auf den aktuellen Stand.\n"
                            + "Wenn das Schema g\u00fcltig ist muss es im Zustand \"Maintenance\" sein,"
                            + " sonst wird die Aktion abgelehnt.\n"
                            + "Die Aktion wird mit Hilfe des angegebenen Datenbank-Benutzerkontos durchgef\u00fchrt.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das das Schema aktualisiert werden soll."),
                            new MBeanParameterInfo(
                                    "dbUser", STRING,
                                    "Name des Datenbank-Benutzerkontos."),
                            new MBeanParameterInfo(
                                    "dbPassword", STRING,
                                    "Passwort des Datenbank-Benutzerkontos.") },
                    SCHEMA_STATUS, MBeanOperationInfo.ACTION_INFO),
            new MBeanOperationInfo(
                    INITIALIZE_SCHEMA,
                    "Wenn das Schema keine Tabellen enth\u00e4lt, werden die aktuellen EXAM Tabellen in den"
                            + " angegebenen tableSpaces angelegt und mit minimalen Daten gef\u00fcllt."
                            + " Die Aktion wird mit Hilfe des default-EXAM Datenbank-Benutzerkontos"
                            + " durchgef\u00fchrt.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das das Schema erstmalig gef\u00fcllt werden soll."),
                            new MBeanParameterInfo("defaultTableSpaces", STRING,
                                    DESCR_DEFAULTTABLESPACES) },
                    SCHEMA_STATUS, MBeanOperationInfo.ACTION_INFO),
            new MBeanOperationInfo(
                    ACTIVATE_VERSION_CONTROL,
                    "aktiviert EXAM Version Control f\u00fcr das angegebene Modell.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo(
                            "modelId", STRING,
                            "Modell, f\u00fcr das EXAM Version Control aktiviert werden soll.") },
                    SCHEMA_STATUS, MBeanOperationInfo.INFO) 
    };
    /**
     * Empty, since the bean emits no notifications.
     */
    private static final MBeanNotificationInfo[] NOTIF_INFO = {};
    /**
     * Built once at class loading from the arrays above, so it must stay after them; getMBeanInfo
     * returns this same instance on every call.
     */
    private static final MBeanInfo BEAN_INFO = new MBeanInfo(CLS.getName(),
            "Dient zur Pflege von EXAM Schemas und Datenbankinhalten",
            ATTR_INFO, INIT_INFO, OPER_INFO, NOTIF_INFO);

    @Override
    public MBeanInfo getMBeanInfo() {
        return BEAN_INFO;
    }
    
}
