package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.RichTextConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

/**
 * This class collects log entries and writes them into the history of a DocSO.
 *
 */
public class HistoryLog {

	/**
	 * Entries keep their insertion order. They are never cleared, so a second updateDocSO writes
	 * the same entries again.
	 */
	private List<String> logEntries = new ArrayList<>();
	
	/**
	 * Adds history log entry for later use
	 * @param entry Log entry which shall be saved for later use
	 */
	public void addEntry(String entry) {
		logEntries.add(entry);
	}
	
	/**
	 * Checks if no log entries have been added
	 * @return True if no entries have been added, otherwise False 
	 */
	public boolean isEmpty() {
		return logEntries.isEmpty();
	}
	
	/**
	 * Adds an entry to the HistoryLog of a DocSO
	 * @param xmElementPO ElementPO which holds the DocSO
	 * @param fullNameFetcher
	 */
	public void updateDocSO(IElementVersionPO xmElementPO, IFullNameFetcher fullNameFetcher) {
		RichTextConverter richTextConverter = new RichTextConverter();
		DocSO docSO = SOGetterSetter.getDocSO(fullNameFetcher, xmElementPO);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd ',' HH:mm:ss ");
		Date currentTime = new Date();
		
		String oldHistory = docSO.getHistory();
		try {
			// The history is edited as plain text and converted back to rich text. If it cannot be
			// converted, the stored text is kept as it is and the entry is appended to it.
			oldHistory = richTextConverter.getPlainText(oldHistory);
		} catch (BadLocationException e) {
			// Keep the history as it is
		}
		
		// With no entries, the parentheses stay empty.
		String entry = "\nUpdated by BusImportTool " + formatter.format(currentTime) + " (" + createLogString() + ")\n" ;
		String newHistory = richTextConverter.getRichText(oldHistory + entry);
		docSO.setHistory(newHistory);

		SOGetterSetter.setDocSO(fullNameFetcher, xmElementPO, docSO);
	}

	private String createLogString() {
		return logEntries.stream().collect(Collectors.joining(", "));
	}
	
}
