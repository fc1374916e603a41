/*
 * Maps a Boolean attribute to a column holding "1" or SQL NULL: only Boolean.TRUE is written as
 * "1", while false and null both store NULL.
 */
package de.vw.exam.server.data.design.po.structure;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a flag as "1" when set and as SQL NULL when not set (never "0"), as the flag ISDELETED
 * of XMVERSIONRELPICKER2ELEMENT is stored. Any stored value other than "1" reads as not set.
 */
@Converter
public class OneOrNullConverter implements AttributeConverter<Boolean, String> {

	@Override
	public String convertToDatabaseColumn(final Boolean attribute) {
		return Boolean.TRUE.equals(attribute) ? "1" : null;
	}

	@Override
	public Boolean convertToEntityAttribute(final String dbData) {
		// Reads null, never Boolean.FALSE, for anything other than "1", including a stored NULL.
		return "1".equals(dbData) ? Boolean.TRUE : null;
	}
}
