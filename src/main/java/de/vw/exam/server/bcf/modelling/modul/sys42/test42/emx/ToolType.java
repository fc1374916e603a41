/*
 * Binds the tool element with two required children, Name then Version, read and written straight
 * through the fields.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Tool_Type complex type.
 * <p>
 * The tool that created a document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tool_Type", propOrder = { "name", "version" })
public class ToolType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	// Kept as plain text; no version format is checked.
	@XmlElement(name = "Version", required = true)
	protected String version;

}
