/*
 * Lists the element detail tables and derives the columns that a row copy or export writes, by
 * reflection over each table's JPA entity class. getColumnNames reads the mapping once per table
 * and caches it. readColumns walks the class hierarchy, and addColumns takes the insertable column
 * and join column mappings and descends into embedded keys. Signature columns, BRANCHID and
 * VERSIONID are removed at the end.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The element detail tables (<code>XMELMT&lt;kind&gt;</code>) as they are exported and copied row by
 * row: each with the columns a copy of a row takes over, as the table's persistent class maps them.
 * The signature columns of {@link SignatureColumnMeta} are not among them (a copy recomputes or
 * adds them explicitly).
 */
public enum ExportFile {
	/** XMELMTADMINCASE */
	ADMINCASE("XMELMTADMINCASE"), //$NON-NLS-1$
	/** XMELMTATTACHMENT */
	ATTACHMENT("XMELMTATTACHMENT"), //$NON-NLS-1$
	/** XMELMTATTRIBUTE */
	ATTRIBUTE("XMELMTATTRIBUTE"), //$NON-NLS-1$
	/** XMELMTCOMPOSITION */
	COMPOSITION("XMELMTCOMPOSITION"), //$NON-NLS-1$
	/** XMELMTENUM */
	ENUM("XMELMTENUM"), //$NON-NLS-1$
	/** XMELMTEVENTMAPPING */
	EVENTMAPPING("XMELMTEVENTMAPPING"), //$NON-NLS-1$
	/** XMELMTEVENTSTATUSVAR */
	EVENTSTATUSVAR("XMELMTEVENTSTATUSVAR"), //$NON-NLS-1$
	/** XMELMTINTERFACE */
	INTERFACE("XMELMTINTERFACE"), //$NON-NLS-1$
	/** XMELMTLEGACYAC */
	LEGACYAC("XMELMTLEGACYAC"), //$NON-NLS-1$
	/** XMELMTLEGACYTC */
	LEGACYTC("XMELMTLEGACYTC"), //$NON-NLS-1$
	/** XMELMTLITERAL */
	LITERAL("XMELMTLITERAL"), //$NON-NLS-1$
	/** XMELMTMAPPINGCLASS */
	MAPPINGCLASS("XMELMTMAPPINGCLASS"), //$NON-NLS-1$
	/** XMELMTMAPPINGVARIABLE */
	MAPPINGVARIABLE("XMELMTMAPPINGVARIABLE"), //$NON-NLS-1$
	/** XMELMTOPDECL */
	OPDECL("XMELMTOPDECL"), //$NON-NLS-1$
	/** XMELMTOPERATION */
	OPERATION("XMELMTOPERATION"), //$NON-NLS-1$
	/** XMELMTPACKAGE */
	PACKAGE("XMELMTPACKAGE"), //$NON-NLS-1$
	/** XMELMTPARAMETER */
	PARAMETER("XMELMTPARAMETER"), //$NON-NLS-1$
	/** XMELMTPARAMETERSET */
	PARAMETERSET("XMELMTPARAMETERSET"), //$NON-NLS-1$
	/** XMELMTPARAMETERTABLE */
	PARAMETERTABLE("XMELMTPARAMETERTABLE"), //$NON-NLS-1$
	/** XMELMTPLACEHOLDER */
	PLACEHOLDER("XMELMTPLACEHOLDER"), //$NON-NLS-1$
	/** XMELMTRELATIONDIAGRAM */
	RELATIONDIAGRAM("XMELMTRELATIONDIAGRAM"), //$NON-NLS-1$
	/** XMELMTSTEREO */
	STEREO("XMELMTSTEREO"), //$NON-NLS-1$
	/** XMELMTSYNCCONFIG */
	SYNCCONFIG("XMELMTSYNCCONFIG"), //$NON-NLS-1$
	/** XMELMTSYSCONFIG */
	SYSTEMCONFIGURATION("XMELMTSYSCONFIG"), //$NON-NLS-1$
	/** XMELMTTAGDEF */
	TAGDEF("XMELMTTAGDEF"), //$NON-NLS-1$
	/** XMELMTTESTACTIVITY */
	TESTACTIVITY("XMELMTTESTACTIVITY"), //$NON-NLS-1$
	/** XMELMTTESTCAMPAIGN */
	TESTCAMPAIGN("XMELMTTESTCAMPAIGN"), //$NON-NLS-1$
	/** XMELMTTESTCASE */
	TESTCASE("XMELMTTESTCASE"), //$NON-NLS-1$
	/** XMELMTTESTCOMPOSITION */
	TESTCOMPOSITION("XMELMTTESTCOMPOSITION"), //$NON-NLS-1$
	/** XMELMTTESTGROUP */
	TESTGROUP("XMELMTTESTGROUP"), //$NON-NLS-1$
	/** XMELMTTESTSEQUENCE */
	TESTSEQUENCE("XMELMTTESTSEQUENCE"), //$NON-NLS-1$
	/** XMELMTTESTSPECTOOL */
	TESTSPECTOOL("XMELMTTESTSPECTOOL"), //$NON-NLS-1$
	/** XMELMTTESTSUITE */
	TESTSUITE("XMELMTTESTSUITE"), //$NON-NLS-1$
	/** XMELMTVARIABLEMAPPING */
	VARIABLEMAPPING("XMELMTVARIABLEMAPPING"); //$NON-NLS-1$

	/** table name -> columns */
	private static final Map<String, String[]> COLUMNS = new ConcurrentHashMap<>();

	/**
	 * The table name is kept apart from the constant's name, which need not match it
	 * (SYSTEMCONFIGURATION maps to XMELMTSYSCONFIG), so code must use getTable rather than name().
	 */
	private final String table;

	ExportFile(final String aTable) {
		this.table = aTable;
	}

	/**
	 * @return the table
	 */
	public String getTable() {
		return this.table;
	}

	/**
	 * @return the columns of the table (upper case, ELEMENTID first), without the signature columns
	 *         of {@link SignatureColumnMeta} and without BRANCHID and VERSIONID: a row is exported
	 *         or copied for a version, which gives those two
	 */
	public String[] getColumnNames() {
		// The map is shared by all constants and filled lazily; the clone keeps callers from
		// altering the cached array. If reading fails, nothing is cached and the next call tries
		// again.
		return COLUMNS.computeIfAbsent(this.table, ExportFile::readColumns).clone();
	}

	private static String[] readColumns(final String table) {
		final Set<String> signColumns = new LinkedHashSet<>();
		for (final SignatureColumnMeta meta : SignatureColumnMeta.getAll()) {
			if (meta.getTableName().equals(table)) {
				// Upper-cased like the mapped column names, so the removal below matches whatever
				// case either source uses.
				signColumns.add(meta.getSignColName().toUpperCase(Locale.ROOT));
			}
		}
		final Set<String> result = new LinkedHashSet<>();
		final List<Class<?>> hierarchy = new ArrayList<>();
		// Each superclass is put in front, so inherited fields come before the entity's own fields
		// in the ordered set.
		for (Class<?> c = entityClass(table); c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (final Class<?> c : hierarchy) {
			for (final Field field : c.getDeclaredFields()) {
				addColumns(field, result);
			}
		}
		// Removed after collecting, so a signature column is dropped even when it is mapped in a
		// superclass or an embedded key.
		result.removeAll(signColumns);
		result.remove("BRANCHID"); //$NON-NLS-1$
		result.remove("VERSIONID"); //$NON-NLS-1$
		return result.toArray(new String[result.size()]);
	}

	private static void addColumns(final Field field, final Set<String> result) {
		// Static and transient fields, whether marked by modifier or by @Transient, map no column.
		if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
				|| field.isAnnotationPresent(Transient.class)) {
			return;
		}
		final Column column = field.getAnnotation(Column.class);
		// A column mapped with insertable false is left out, since an insert of a copy could not
		// set it.
		if (column != null && column.insertable()) {
			result.add(column.name().toUpperCase(Locale.ROOT));
		} else if (field.isAnnotationPresent(EmbeddedId.class) || (column == null && field.isAnnotationPresent(Id.class))) {
			for (final Field keyField : field.getType().getDeclaredFields()) {
				addColumns(keyField, result);
			}
		}
		final JoinColumn join = field.getAnnotation(JoinColumn.class);
		if (join != null && join.insertable()) {
			result.add(join.name().toUpperCase(Locale.ROOT));
		}
		// Fields mapped with several join columns add each insertable one; the set ignores names
		// that were already added.
		final JoinColumns joins = field.getAnnotation(JoinColumns.class);
		if (joins != null) {
			for (final JoinColumn j : joins.value()) {
				if (j.insertable()) {
					result.add(j.name().toUpperCase(Locale.ROOT));
				}
			}
		}
	}

	private static Class<?> entityClass(final String table) {
		for (final Class<?> c : ExamEntityManagerProvider.getEntityClasses()) {
			final Table annotation = c.getAnnotation(Table.class);
			// Compared ignoring case, since the table names here are upper case while the
			// annotation's name may not be.
			if (annotation != null && annotation.name().equalsIgnoreCase(table)) {
				return c;
			}
		}
		// Thrown from the first getColumnNames call for a table that no entity class maps.
		throw new IllegalStateException("No persistent class for table " + table); //$NON-NLS-1$
	}
}
