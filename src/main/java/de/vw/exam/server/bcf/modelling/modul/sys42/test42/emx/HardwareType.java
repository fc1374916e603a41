/*
 * Carries hardware version strings as five optional XML attributes on a Hardware element, with no
 * child elements. Each getter returns null when its attribute was absent, and the setters only
 * store values.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * No propOrder is given, since the type maps only attributes and attribute order has no meaning in
 * XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Hardware_Type")
public class HardwareType {

    /**
     * The hyphenated XML attribute names are not valid Java identifiers, so each field is mapped
     * to its attribute by an explicit name.
     */
    @XmlAttribute(name = "HW-Version")
    protected String hwVersion;
    /**
     * The suffixes after HW-Version are taken as written. Each attribute is a separate String,
     * independent of the plain HW-Version value.
     */
    @XmlAttribute(name = "HW-Version_1A9B")
    protected String hwVersion1A9B;
    @XmlAttribute(name = "HW-Version_1A86")
    protected String hwVersion1A86;
    @XmlAttribute(name = "HW-Version_MWB_80")
    protected String hwVersionMWB80;
    @XmlAttribute(name = "HW-Version_VDS_Dienst")
    protected String hwVersionVDSDienst;

    public String getHWVersion() {
        return hwVersion;
    }

    public void setHWVersion(final String value) {
        this.hwVersion = value;
    }

    public String getHWVersion1A9B() {
        return hwVersion1A9B;
    }

    public void setHWVersion1A9B(final String value) {
        this.hwVersion1A9B = value;
    }

    public String getHWVersion1A86() {
        return hwVersion1A86;
    }

    public void setHWVersion1A86(final String value) {
        this.hwVersion1A86 = value;
    }

    public String getHWVersionMWB80() {
        return hwVersionMWB80;
    }

    public void setHWVersionMWB80(final String value) {
        this.hwVersionMWB80 = value;
    }

    public String getHWVersionVDSDienst() {
        return hwVersionVDSDienst;
    }

    public void setHWVersionVDSDienst(final String value) {
        this.hwVersionVDSDienst = value;
    }

}
