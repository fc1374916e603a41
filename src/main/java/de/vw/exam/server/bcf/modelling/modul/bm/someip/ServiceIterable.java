/*
 * Wraps a single parser iterator built from either a folder or a ZIP transfer object, so the
 * importer can use a for-each loop and also ask for the number of groups for progress sizing.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.shared.common.someip.SomeIPParser;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.File;
import java.util.Iterator;

public class ServiceIterable implements Iterable<SomeIPParser> {
	private Iterator<SomeIPParser> iter;
	
	private ServiceIterable(ServiceIteratorZip zipIterator) {
		this.iter = zipIterator;
	}
	
	public ServiceIterable(ServiceIteratorPath pathIterator) {
		this.iter = pathIterator;
	}

	@Override
	public Iterator<SomeIPParser> iterator() {
		// Returns the same iterator every time, so the iterable can be traversed only once.
		return this.iter;
	}

	/**
	 * The number of folder groups, meaning one parser each; any other iterator type gives 0.
	 */
	public int getIterationCount() {
		int ret = 0;
		if (this.iter instanceof ServiceIteratorPath)
			ret = ((ServiceIteratorPath) iter).getNrOfIterations();
		else if (this.iter instanceof ServiceIteratorZip)
			ret = ((ServiceIteratorZip) iter).getNrOfIterations();
		return ret;
	}

	/**
	 * A File gives a folder walk and a FileTO gives a ZIP scan. Any other value, null included,
	 * gives a folder iterator with no folder, which yields nothing.
	 */
	public static ServiceIterable getServiceIterable(final Object serviceFile) {
		if (serviceFile instanceof File) {
			ServiceIteratorPath p = new ServiceIteratorPath((File) serviceFile);
			return new ServiceIterable(p);
		}
		else if (serviceFile instanceof FileTO) {
			ServiceIteratorZip z = new ServiceIteratorZip((FileTO) serviceFile);
			return new ServiceIterable(z);
		}
		return new ServiceIterable(new ServiceIteratorPath(null));
	}
}
