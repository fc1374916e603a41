/*
 * Walks a folder tree depth-first with an explicit stack and groups the arxml files by the folder
 * that directly contains them. The map is built and sorted once in the constructor. Each next()
 * then returns a new parser over one folder's files, taking folders in ascending path order and
 * files in ascending absolute-path order.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.modul.bm.parser.ServerParserLogger;
import de.vw.exam.shared.common.someip.SomeIPParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ServiceIteratorPath implements Iterator<SomeIPParser> {
	private File folder;
	private Map<String, List<File>> serviceFolders;
	private Iterator<List<File>> fileIter;
	
	public ServiceIteratorPath(File folder) {
		this.folder = folder;
		buildMap();
		fileIter = getSortedIterator();
	}
	
	@Override
	public boolean hasNext() {
		return this.fileIter.hasNext();
	}

	@Override
	public SomeIPParser next() {
		List<File> filesToParse = fileIter.next();
		return new SomeIPParser(filesToParse, new ServerParserLogger(SomeIPParser.class));
	}

	public int getNrOfIterations() {
		if (this.serviceFolders == null)
			return 0;
		return this.serviceFolders.size();
	}

	/**
	 * A null folder leaves the map empty. A folder whose listFiles returns null is skipped, and a
	 * folder with no arxml files gets no entry, so each map entry has at least one file.
	 */
	private void buildMap() {
		serviceFolders = new HashMap<String, List<File>>();
		if (folder == null)
			return;
		Stack<File> folders = new Stack<File>();  
		folders.push(this.folder);
		while (folders.size() > 0) {
			File curFolder = folders.pop();
			File[] children = curFolder.listFiles();
			if (children == null)
				continue;
			List<File> arxmlChildren = new LinkedList<File>();
			for (File child : children) {
				processChild(child, folders, arxmlChildren);
			}
			if (arxmlChildren.size() > 0)
				serviceFolders.put(curFolder.getPath(), arxmlChildren);
		}
	}

	/**
	 * The match is only on names ending in "arxml" or "ARXML" with that exact case, so "a.Arxml"
	 * is skipped and a name such as "xarxml" without a dot is accepted. Directories are pushed to
	 * be visited later.
	 */
	private static void processChild(File child, Stack<File> folders, List<File> arxmlChildren) {
		if (child.isFile()) {
			String filename = child.getName();
			if (filename.endsWith("arxml") || filename.endsWith("ARXML"))
				arxmlChildren.add(child);
		}
		else if (child.isDirectory())
			folders.push(child);
	}

	/**
	 * Plain string order on the paths, so "a/b" comes before "a/b2" and before "a/c". The file
	 * lists in the map are sorted in place.
	 */
	private Iterator<List<File>> getSortedIterator() {
		List<String> sortedFolders = new ArrayList<String>(serviceFolders.keySet());
		sortedFolders.sort((p1,p2) -> p1.compareTo(p2));
		List<List<File>> sortedFileGroups = new ArrayList<List<File>>(serviceFolders.size());
		for (String key : sortedFolders) {
			List<File> sortedFiles = serviceFolders.get(key);
			sortedFiles.sort((f1, f2) -> f1.getAbsolutePath().compareTo(f2.getAbsolutePath()));
			sortedFileGroups.add(sortedFiles);
		}
		return sortedFileGroups.iterator();
	}

}
