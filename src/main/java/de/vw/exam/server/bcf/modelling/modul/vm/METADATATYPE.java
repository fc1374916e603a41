package de.vw.exam.server.bcf.modelling.modul.vm;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for METADATA_TYPE.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="METADATA_TYPE">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="String"/>
 *     &lt;enumeration value="ReferenceList"/>
 *     &lt;enumeration value="Boolean"/>
 *     &lt;enumeration value="RichText"/>
 *     &lt;enumeration value="Enumeration"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "METADATA_TYPE")
@XmlEnum
public enum METADATATYPE {

    /**
     * The XML strings must match the schema enumeration exactly. value() returns this string, not
     * the constant name.
     */
    @XmlEnumValue("String")
    STRING("String"),
    @XmlEnumValue("ReferenceList")
    REFERENCE_LIST("ReferenceList"),
    @XmlEnumValue("Boolean")
    BOOLEAN("Boolean"),
    @XmlEnumValue("RichText")
    RICH_TEXT("RichText"),
    @XmlEnumValue("Enumeration")
    ENUMERATION("Enumeration");
    private final String value;

    METADATATYPE(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "string" does not match STRING. Unknown input and
     * null both end in IllegalArgumentException.
     */
    public static METADATATYPE fromValue(String v) {
        for (METADATATYPE c: METADATATYPE.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
