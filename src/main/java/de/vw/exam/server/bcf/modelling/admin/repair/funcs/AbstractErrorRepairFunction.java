/*
 * Base for repair functions that collect errors and warnings while they run and report them at the
 * end. Problems are logged at once through the add methods, and failNow then throws one combined
 * exception if any error was recorded, so that the changes are reverted. warnNow does the same
 * check first and then returns the warnings as a single text. An id-to-name map lets subclasses
 * remember readable names for ids they come across.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.bcf.modelling.admin.repair.AbstractRepairModelFunction;
import de.vw.exam.shared.common.util.ExceptUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * <p>A repair function with logging and error handling methods<br>
 * <b>AbstractErrorRepairFunction</b></p>
 */
public abstract class AbstractErrorRepairFunction extends AbstractRepairModelFunction {

    /**
     * The number at the end of each name gives how many %s arguments the format expects.
     */
    protected static final String NOT_FOUND_3 = "%s %s (%s) not found. Did not do anything.";
    protected static final String NOT_IMPLEMENTED_3 = "%s (%s) not implemented %s. Did not do anything.";
    protected static final String NOT_CALLED_1 = "%s is not called anywhere. Did not do anything.";
    protected static final String BLACKLISTED_3 = "Skipping %s %s %s, as it is on the blacklist.";
    protected static final String TWO_NAMES_4 = "%s (%s) has two names: %s and %s";
    protected static final String IS_EMPTY_3 = "%s is empty: %s %s";
    protected static final String NO_CHANGES_2 = "No changes to %s %s";
    protected static final String ALREADY_CONTAINS_REF_3 = "Already contains a reference to %s: %s %s";
    protected static final String PATCHED_3 = "%s patched: %s %s";
    protected static final String NOT_PATCHED_4 = "%s not patched: %s %s, did not find call of %s";

    /**
     * Labels for element kinds, used as %s arguments in the formats above.
     */
    protected static final String AD = "ActivityDiagram";
    protected static final String CLS = "Class";
    protected static final String IF = "Interface";
    protected static final String OP = "Operation";
    protected static final String PB = "PythonBody";
    protected static final String SC = "SystemConfig";
    protected static final String SD = "SequenceDiagram";

    /**
     * The two lists are only appended to; failNow and warnNow read them, and nothing here clears
     * them.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /**
     * Cache of readable names keyed by id string, filled by subclasses through setName or
     * setNameIfAbsent.
     */
    private final Map<String, String> id2Name = CollectionUtil.newMap(0);

    public AbstractErrorRepairFunction(String modelId, EntityManager em) {
        super(modelId, em);
    }
    
    public AbstractErrorRepairFunction(String modelId, Connection connection) {
        super(modelId, connection);
    }

    protected boolean hasErrors() {
        return !errors.isEmpty();
    }

    protected boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    protected void addError(String message) {
        errors.add(message);
    }

    protected void addWarning(String message) {
        warnings.add(message);
    }

    /**
     * Joins problems into comma-separated lines that start with prefix and records each line as an
     * error. The length check runs before each append, so a line can pass charLength by one
     * problem. Example with charLength 3 and prefix "P: " for a, b, c: "P: a" has length 4, so it
     * is flushed before b, and the result is three errors: "P: a", "P: b" and "P: c".
     */
    protected void logAndFailLater(List<String> problems, int charLength, String prefix) {
        if (problems.isEmpty())
            return;

        // Capacity is only a sizing hint; the builder grows if a problem is longer.
        StringBuilder sb = new StringBuilder(prefix.length() + 100 + charLength);
        String currentPrefix = prefix;
        for (String problem : problems) {
            if (sb.length() > charLength) {
                logAndFailLater(sb.toString());
                sb.setLength(0);
                currentPrefix = prefix;
            }
            sb.append(currentPrefix).append(problem);
            currentPrefix = ", ";
        }
        if (sb.length() > 0) {
            logAndFailLater(sb.toString());
        }
    }

    /**
     * Formats with java.util.Formatter and closes it in finally; when e is given, ": " and its
     * message are appended.
     */
    protected static String formatMessage(Throwable e, String format, Object... args) {
    	StringBuilder sb = new StringBuilder();
    	Formatter formatter = new Formatter(sb);
    	try {
    		formatter.format(format, args);
    	} finally {
    		formatter.close();
    	}
  
        if (e != null) {
            sb.append(": ").append(e.getMessage());
        }
        final String message = sb.toString();
        return message;
    }

    /**
     * Records an error without throwing; the run goes on until failNow is called.
     */
    protected void failLater(String format, Object... args) {
        String message = formatMessage(null, format, args);
        logAndFailLater(message);
    }
    
    protected void warnLater(String format, Object... args) {
        String message = formatMessage(null, format, args);
        logAndWarnLater(message);
    }

    protected void logAndFailLater(String message) {
        // The empty argument array keeps the logger from formatting the already formatted message
        // a second time.
        LOGGER.error(LOGCODE, (Throwable)null, message, new Object[] {});
        errors.add(message);
    }
    
    protected void logAndWarnLater(String message) {
        LOGGER.warn(LOGCODE, (Throwable)null, message, new Object[] {});
        warnings.add(message);
    }
    
    /**
     * Logs and returns the exception but does not throw it; callers have to write "throw
     * fail(...)".
     */
    protected static RuntimeException fail(Throwable e, String format, Object... args) {
        String message = formatMessage(e, format, args);
        LOGGER.error(LOGCODE, e, message, new Object[] {});
        return ExceptUtil.newRuntimeException(message, e);
    }

    /**
     * Does nothing when no error was recorded. Otherwise it joins the errors one per line and
     * stops adding them once the text passes 500 characters, appending a pointer to the log
     * instead, so the exception message stays short.
     */
    protected void failNow() {
        if (!this.hasErrors()) return;

        StringBuilder sb = new StringBuilder(1000);
        String prefix = "Reverting changes due to Errors: ";
        for (String error : errors) {
            sb.append(prefix).append(error);
            prefix = "\n";
            if (sb.length() > 500) {
                sb.append(prefix).append("and more (see log file)...");
                break;
            }
        }
        throw ExceptUtil.newRuntimeException(sb.toString());
    }
    
    /**
     * Errors take precedence, and failNow throws before any warning is reported. Returns null when
     * there are no warnings; otherwise message heads the first line and the same 500-character cut
     * applies.
     */
    protected String warnNow(String message) {
        if (this.hasErrors()) {
            this.failNow();
        }
        if (!this.hasWarnings()) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder(1000);
        String prefix = message + ": ";
        for (String warning : warnings) {
            sb.append(prefix).append(warning);
            prefix = "\n";
            if (sb.length() > 500) {
                sb.append(prefix).append("and more (see log file)...");
                break;
            }
        } 
        return sb.toString();
    }

    protected String id2Name(String id) {
        return this.id2Name.get(id);
    }

    /**
     * Overwrites any earlier name and returns the previous one, or null.
     */
    protected String setName(String id, String newName) {
        return this.id2Name.put(id, newName);
    }

    /**
     * Keeps the first name recorded for an id; a later different name is not stored, and the
     * existing name is returned.
     */
    protected String setNameIfAbsent(String id, String newName) {
        return this.id2Name.putIfAbsent(id, newName);
    }

}
