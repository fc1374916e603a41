package de.vw.exam.shared.common.bm;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A parser of a bus-description file.
 *
 * @param <T>
 *            the type of the nodes, messages and signals in the parsed file
 */
public interface IBMFileParser<T> {

	/**
	 * Lists the nodes of the file, one row per node.
	 *
	 * @param container
	 *            receives the rows
	 * @return OK, or an error status if the file could not be read
	 */
	IStatus getMetaInformation(List<DataRow> container);
}
