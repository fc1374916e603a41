package de.vw.exam.server.data.design.po.types;

/** A detail whose siblings of the same kind are ordered by an ordinal (gaps of 100 between them). */
public interface IOrderedByOrdinal {

	/** @return the position among the siblings of the same kind */
	int getOrdinal();

	/** @param ordinal the position among the siblings of the same kind */
	void setOrdinal(int ordinal);
}
