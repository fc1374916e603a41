/*
 * Scans a ZIP transfer object once and groups the names of arxml entries by their parent directory
 * path. The groups are returned in ascending key order; each next() reopens the ZIP content and
 * passes the stream and one group's entry names to a new parser. A read failure in next() is
 * logged and gives null, which the importer counts as a finished group. One logger is shared by
 * all parsers created here.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.modul.bm.parser.ServerParserLogger;
import de.vw.exam.shared.common.someip.SomeIPParser;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ServiceIteratorZip implements Iterator<SomeIPParser> {
	private FileTO zipFile;
	private Map<String, Set<String>> zippedFolders;
	private Iterator<Set<String>> zipEntryIter;
	private ServerParserLogger logger = new ServerParserLogger(SomeIPParser.class);
	
	public ServiceIteratorZip(FileTO zipped) {
		this.zipFile = zipped;
		buildMap();
		zipEntryIter = getSortedIterator();
	}
	
	@Override
	public boolean hasNext() {
		return this.zipEntryIter.hasNext();
	}

	@Override
	public SomeIPParser next() {
		Set<String> zipEntries = zipEntryIter.next();
		try (ZipInputStream zipStream = new ZipInputStream(this.zipFile.getFileContent().getInputStream())) {
			return new SomeIPParser(zipStream, zipEntries, this.logger);
		} catch (IOException e) {
			this.logger.error("Unable to read the zipped FileTO", e);
			return null;
		}
	}

	public int getNrOfIterations() {
		if (this.zipFile == null)
			return 0;
		// One per directory that holds at least one arxml entry.
		return this.zippedFolders.size();
	}

	/**
	 * The stream is consumed here, which is why next() opens a new one for each group. On an
	 * IOException the entries grouped up to that point are kept.
	 */
	private void buildMap() {
		zippedFolders = new HashMap<String, Set<String>>();
		try (ZipInputStream zipStream = new ZipInputStream(this.zipFile.getFileContent().getInputStream())) {
			for (ZipEntry zentry = zipStream.getNextEntry(); zentry != null; zentry = zipStream.getNextEntry()) {
				handelZipEntry(zentry);
			}
		} catch (IOException e) {
			this.logger.error("Unable to read the zipped FileTO", e);
		}
	}

	private void handelZipEntry(ZipEntry zentry) {
		if (zentry.isDirectory())
			return;
		String relPath = zentry.getName();
		if (!(relPath.endsWith("arxml") || relPath.endsWith("ARXML")))
			return;
		String[] pathComponents = relPath.split("/");
		// For "a/b/c.arxml" the parts are "a", "b" and "c.arxml", giving the key "a/b"; a
		// top-level "c.arxml" gives the key "".
		String parentDir = String.join("/", Arrays.copyOfRange(pathComponents, 0, pathComponents.length-1));
		Set<String> files = this.zippedFolders.get(parentDir);
		if (files == null) {
			// A HashSet, so the entries inside one group have no defined order, unlike the sorted
			// files of the folder iterator.
			files = new HashSet<String>();
			this.zippedFolders.put(parentDir, files);
		}
		files.add(relPath);
	}

	private Iterator<Set<String>> getSortedIterator() {
		List<String> sortedKeys = new ArrayList<String>(this.zippedFolders.keySet());
		// Only the directory keys are sorted, in plain string order; the entry sets stay
		// unordered.
		sortedKeys.sort((p1,p2) -> p1.compareTo(p2));
		List<Set<String>> sortedEntries = new ArrayList<Set<String>>(this.zippedFolders.size());
		for (String key : sortedKeys) {
			sortedEntries.add(this.zippedFolders.get(key));
		}
		return sortedEntries.iterator();
	}

}
