/*
 * Reads and sets the versioning flag among the schema's name/value parameters. Reading returns the
 * value of the first parameter with the name. Writing changes that parameter in place or appends a
 * new one, so setValue never adds a second parameter of a name already present.
 */
package de.vw.exam.server.data.design.so.schema.devel;

import de.vw.exam.server.data.design.so.NameValueSO;
import de.vw.exam.server.data.design.so.SerializedDataMeta;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;

/**
 * Reads and writes the parameters of a model schema ({@link SchemaParametersSO}), a list of
 * name/value pairs.
 */
public final class SchemaParametersSOUtil {

	/** name of the parameter telling whether versioning is active in the model */
	public static final String VERSIONING_ACTIVE = "versioningActive"; //$NON-NLS-1$

	private SchemaParametersSOUtil() {
	}

	/**
	 * @param so the schema parameters, may be {@code null}
	 * @return whether versioning is active; false without parameters or without the parameter
	 */
	public static boolean getVersioningActiveFlag(SchemaParametersSO so) {
		String value = getValue(so, VERSIONING_ACTIVE);
		// parseBoolean gives false for null and for any text other than "true" (in any case), so a
		// missing parameter reads as inactive.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Marks versioning as active.
	 *
	 * @param so the schema parameters to change
	 */
	public static void setVersioningFlag(SchemaParametersSO so) {
		setValue(so, VERSIONING_ACTIVE, Boolean.TRUE.toString());
	}

	private static String getValue(SchemaParametersSO so, String name) {
		if (so != null) {
			for (NameValueSO parameter : so.getParameters()) {
				if (name.equals(parameter.getName())) {
					return parameter.getValue();
				}
			}
		}
		return null;
	}

	private static void setValue(SchemaParametersSO so, String name, String value) {
		// The schema parameters must not be null here, and only the first parameter with the name
		// is updated.
		for (NameValueSO parameter : so.getParameters()) {
			if (name.equals(parameter.getName())) {
				parameter.setValue(value);
				return;
			}
		}
		NameValueSO parameter = SerializedDataMeta.FACTORY.createNameValueSO();
		parameter.setName(name);
		parameter.setValue(value);
		so.getParameters().add(parameter);
	}
}
