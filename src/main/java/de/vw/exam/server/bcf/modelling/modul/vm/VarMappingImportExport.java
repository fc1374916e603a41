/*
 * Finds the variable-mapping XSD on the classpath and validates an in-memory VariableMapping tree
 * against it; the export assembler uses both steps.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Utility class for import / export of variable mappings
 */
public class VarMappingImportExport {
	
	public static final String XSD_NAME = "VariableMappingSchema.xsd";

	/**
	 * Tries four lookups in turn: the class loader and then the class with the leading-slash name,
	 * followed by the class loader and then the class with the bare name. Returns the first stream
	 * found, or null if none is found. The caller owns the stream and must close it.
	 */
	public InputStream getSchema() {
		String name = "/" + XSD_NAME;
		InputStream is = getClass().getClassLoader().getResourceAsStream(name);
		if (null == is) {
			is = getClass().getResourceAsStream(name);
		}
		if (null == is) {
			is = getClass().getClassLoader().getResourceAsStream(XSD_NAME);
		}
		if (null == is) {
			is = getClass().getResourceAsStream(XSD_NAME);
		}
		return is;
	}

	/**
	 * Validates the object tree directly through a JAXBSource without writing it to text first.
	 * Schema violations surface as SAXException.
	 */
	public static void validate(VariableMapping vm, InputStream xsd) throws JAXBException, SAXException, IOException {
		JAXBContext jc = JAXBContext.newInstance(VariableMapping.class);
		
		JAXBSource source = new JAXBSource(jc, vm);
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = sf.newSchema(new StreamSource(xsd));
		Validator validator = schema.newValidator();
		validator.validate(source);
	}
}
