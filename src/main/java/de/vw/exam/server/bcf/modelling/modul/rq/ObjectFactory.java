package de.vw.exam.server.bcf.modelling.modul.rq;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface
 * and Java element interface in the de.vw.exam.server.bcf.modelling.modul.rq
 * package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces
 * and classes representing the binding of schema type definitions, element
 * declarations and model groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This QName must equal the namespace and name in the XmlElementDecl below, or the root
     * element will not be recognised.
     */
    private final static QName _SynchronizationConfiguration_QNAME =
        new QName("http://sync.config.example",
            "SynchronizationConfiguration");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * de.vw.exam.server.bcf.modelling.modul.rq
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SynchronizationConfiguration }
     * 
     */
    public SynchronizationConfiguration createSynchronizationConfiguration() {
        // Returns an empty instance. No defaults are filled in.
        return new SynchronizationConfiguration();
    }

    /**
     * Create an instance of {@link TagValue }
     * 
     */
    public TagValue createTagValue() {
        // A JAXB context built for this package only knows the types that have a factory method
        // here.
        return new TagValue();
    }

    /**
     * Create an instance of {@link Stereotype }
     * 
     */
    public Stereotype createStereotype() {
        return new Stereotype();
    }

    /**
     * Create an instance of {@link MappedAttribute }
     * 
     */
    public MappedAttribute createMappedAttribute() {
        return new MappedAttribute();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link SynchronizationConfiguration }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://sync.config.example",
        name = "SynchronizationConfiguration")
    public JAXBElement<SynchronizationConfiguration> createSynchronizationConfiguration(
        SynchronizationConfiguration value) {
        // Wrapping gives the value the root element name SynchronizationConfiguration. A null
        // scope makes it a global element.
        return new JAXBElement<SynchronizationConfiguration>(
            _SynchronizationConfiguration_QNAME,
            SynchronizationConfiguration.class, null, value);
    }

}
