/*
 * Turns an ExamExchangeDataType tree into an indented XML string with JAXB. One lazily built
 * context is shared, and each call creates a fresh marshaller.
 */
package de.vw.exam.shared.common.executionfile;

import de.vw.exam.shared.common.executionfile.model.ExamExchangeDataType;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes execution files: the execution structure of a test suite or campaign as XML.
 */
public final class ExecutionFileConverter {

	/**
	 * Created once; a JAXB context is thread-safe, marshallers are not.
	 */
	private static JAXBContext context;

	private ExecutionFileConverter() {
		// static methods only
	}

	/**
	 * Synchronized so that concurrent first calls build only one context. The context is built
	 * from the root class alone; JAXB reaches the other model classes through its fields.
	 */
	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(ExamExchangeDataType.class);
		}
		return context;
	}

	/**
	 * @param data the execution structure
	 * @return the indented XML document, declared as UTF-8
	 * @throws JAXBException if the structure cannot be written
	 */
	public static String convertToXML(ExamExchangeDataType data) throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// The result is a String, so this only puts UTF-8 into the XML declaration. Whoever stores
		// the string must encode it as UTF-8 to match.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
		StringWriter writer = new StringWriter();
		marshaller.marshal(data, writer);
		return writer.toString();
	}
}
