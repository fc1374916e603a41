/*
 * Checks how SchemaParametersSOUtil reads and sets the versioning flag among a schema's name/value
 * parameters. A null parameter object, or one without the flag's entry, reads as false. Setting
 * the flag adds one entry the first time and updates that entry afterwards. A stored FALSE reads
 * as off.
 */
package de.vw.exam.server.data.design.so.schema.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.so.NameValueSO;
import de.vw.exam.server.data.design.so.SerializedDataMeta;
import de.vw.exam.server.data.design.so.schema.SchemaFactory;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;

import org.junit.jupiter.api.Test;

/**
 * The versioning flag of a model schema, which login and the schema administration read.
 */
class SchemaParametersSOUtilTest {

	@Test
	void versioningFlag() {
		// A missing parameter object means versioning is off.
		assertFalse(SchemaParametersSOUtil.getVersioningActiveFlag(null));
		SchemaParametersSO so = SchemaFactory.eINSTANCE.createSchemaParametersSO();
		NameValueSO other = SerializedDataMeta.FACTORY.createNameValueSO();
		other.setName("other");
		other.setValue("true");
		so.getParameters().add(other);
		// Another parameter holding true does not count; only the flag's own entry is read.
		assertFalse(SchemaParametersSOUtil.getVersioningActiveFlag(so));

		SchemaParametersSOUtil.setVersioningFlag(so);
		// Called twice: the second call finds the entry and adds none, so the list holds the other
		// parameter plus one flag entry.
		SchemaParametersSOUtil.setVersioningFlag(so);
		assertTrue(SchemaParametersSOUtil.getVersioningActiveFlag(so));
		assertEquals(2, so.getParameters().size());

		// Index 1 is the flag's entry, appended after the unrelated parameter.
		so.getParameters().get(1).setValue("FALSE");
		assertFalse(SchemaParametersSOUtil.getVersioningActiveFlag(so));
		// The setter overwrites the existing false entry instead of appending a new one.
		SchemaParametersSOUtil.setVersioningFlag(so);
		assertTrue(SchemaParametersSOUtil.getVersioningActiveFlag(so));
		assertEquals(2, so.getParameters().size());
	}
}
