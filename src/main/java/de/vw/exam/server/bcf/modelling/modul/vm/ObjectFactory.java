package de.vw.exam.server.bcf.modelling.modul.vm;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface in the de.vw.exam.server.bcf.modelling.modul.vm package.
 *
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _VariableMappingMetadataValue_QNAME = new QName("", "value");

    /**
     * Create a new VariableMapping object.
     *
     * @return  new instance of {@link VariableMapping}
     */
    public VariableMapping createVariableMapping() {
        return new VariableMapping();
    }

    /**
     * Create a new Metadata object.
     *
     * @return  new instance of {@link VariableMapping.Metadata}
     */
    public VariableMapping.Metadata createVariableMappingMetadata() {
        return new VariableMapping.Metadata();
    }

    /**
     * Create a new Mapping object.
     *
     * @return  new instance of {@link VariableMapping.Mapping}
     */
    public VariableMapping.Mapping createVariableMappingMapping() {
        return new VariableMapping.Mapping();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}.
     */
    @XmlElementDecl(namespace = "", name = "value", scope = VariableMapping.Metadata.class)
    public JAXBElement<String> createVariableMappingMetadataValue(String value) {
        // Wraps the string so JAXB can write it as a value element. The scope limits that element
        // to Metadata content only.
        return new JAXBElement<>(_VariableMappingMetadataValue_QNAME, String.class, VariableMapping.Metadata.class, value);
    }

}
