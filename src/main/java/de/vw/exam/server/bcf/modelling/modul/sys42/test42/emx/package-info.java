/**
 * Places this package's JAXB types in one XML namespace, with namespace-qualified local elements.
 */
@XmlSchema(namespace = "http://test42.sys42.vwg/emx", elementFormDefault = XmlNsForm.QUALIFIED)
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
