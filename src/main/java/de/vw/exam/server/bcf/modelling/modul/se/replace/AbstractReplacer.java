package de.vw.exam.server.bcf.modelling.modul.se.replace;

import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceTO;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract super class for Search & Replace actions implementing several helper methods
 */
public abstract class AbstractReplacer {

	/**
	 * old element name or pattern to be replaced
	 */
	protected String oldValue;
	/**
	 * new element name or pattern
	 */
	protected String newValue;
	/**
	 * Only doReplaceString reads this flag. The replacers below also take a case mode, but apply
	 * it through their own Pattern.
	 */
	private boolean isCaseSensitive;

	/**
	 * Constructor
	 * 
	 * @param oldValue
	 *            old value
	 * @param newValue
	 *            new value
	 * @param isCaseSensitive
	 *            is the operation case sensitive?
	 */
	public AbstractReplacer(String oldValue, String newValue, boolean isCaseSensitive) {
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Creates a new status for the given {@link SRImplLocationTO}s and adds them to the status collection.
	 * 
	 * @param implLocTOs
	 *            the {@link SRImplLocationTO}s
	 * @param msg
	 *            the status message
	 * @param severity
	 *            the severity of the status object
	 * @param statusTOs
	 *            collection of status objects
	 */
	protected void addStatus(List<? extends SRImplLocationTO> implLocTOs, String msg, Severity severity,
			List<SRStatusReplaceImplTO> statusTOs) {
		for (SRImplLocationTO implLocTO : implLocTOs) {
			addStatus(implLocTO, msg, severity, statusTOs);
		}
	}

	/**
	 * Creates a new status for the given {@link SRImplLocationTO} and adds it to the status collection.
	 * 
	 * @param implLocTO
	 *            the {@link SRImplLocationTO}
	 * @param msg
	 *            the status message
	 * @param severity
	 *            the severity of the status object
	 * @param statusTOs
	 *            collection of status objects
	 */
	protected void addStatus(SRImplLocationTO implLocTO, String msg, Severity severity,
			List<SRStatusReplaceImplTO> statusTOs) {

		// Every status carries the current oldValue and newValue. For a NameReplacer built from
		// wildcards these are the converted regular expression and replacement, not the user's
		// input.
		SRStatusReplaceImplTO statusTO = SearchReplaceMeta.FACTORY.createSRStatusReplaceImplTO();
		statusTO.setImplLocId(implLocTO.getImplLocId());
		statusTO.setComponent(implLocTO.getElementId());
		statusTO.setOldValue(oldValue);
		statusTO.setNewValue(newValue);
		statusTO.setMessage(msg);
		statusTO.setSeverity(severity);
		statusTOs.add(statusTO);
	}

	/**
	 * Updates the message and severity of the given status collection.
	 * 
	 * @param msg
	 *            the new status message
	 * @param severity
	 *            the new severity
	 * @param statusTOs
	 *            collection of status objects
	 */
	protected void changeStatus(String msg, Severity severity, List<SRStatusReplaceImplTO> statusTOs) {
		// Overwrites message and severity on every entry, including entries that were added with a
		// different severity earlier.
		for (SRStatusReplaceImplTO statusTO : statusTOs) {
			statusTO.setMessage(msg);
			statusTO.setSeverity(severity);
		}
	}

	/**
	 * Sorts the given list of {@link SRImplLocationTO}s. Entries with the highest offset are before the ones with the
	 * lower offsets. In the one location a replacement is performed, locations with lower offsets are not influenced.
	 * Note that the original list is not changed, but a new list is returned!
	 * 
	 * @param implLocTOs
	 *            the list to sort
	 * @return the sorted list
	 */
	protected static List<SRImplLocationTO> sortDesc(List<? extends SRImplLocationTO> implLocTOs) {
		// The copy means the caller's list order is left as it is.
		List<SRImplLocationTO> sortedImplLocTOs = new ArrayList<SRImplLocationTO>(implLocTOs.size());
		sortedImplLocTOs.addAll(implLocTOs);
		// Descending offset order lets replacements run from the end of the text forward. For
		// example, changing the text at offset 10 to a longer string leaves the text at offset 2
		// where it was, so its stored offset stays valid. Equal offsets keep their relative order
		// because Collections.sort is stable.
		Collections.sort(sortedImplLocTOs, new Comparator<SRImplLocationTO>() {
			@Override
			public int compare(SRImplLocationTO o1, SRImplLocationTO o2) {
				int offset1 = o1.getIndex().getOffset();
				int offset2 = o2.getIndex().getOffset();
				if (offset1 < offset2) {
					return 1;
				} else if (offset1 == offset2) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		return sortedImplLocTOs;
	}

	/**
	 * Replaces inside the given String <code>text</code> the <code>oldString</code> at the given offset with the
	 * <code>newString</code>.
	 * 
	 * @param text
	 *            the String inside the replacement should be done
	 * @param offset
	 *            the location to replace
	 * @param oldString
	 *            the old value
	 * @param newString
	 *            the new value
	 * @param statusTO
	 *            the SRStatusReplaceTO to forward status information
	 * @return the updated text
	 */
	protected String doReplaceString(String text, int offset, String oldString, String newString,
			SRStatusReplaceTO statusTO) {
		// The stored location must still fit inside the current text. A negative offset is not
		// checked and makes substring throw.
		if (offset + oldString.length() > text.length()) {
			statusTO.setMessage("Error during replace. Maybe the string has been changed.");
			statusTO.setSeverity(Severity.ERROR);
			// On failure the text is returned unchanged and the error is reported only through
			// statusTO.
			return text;
		}
		// The text at the location must still be the old value. This catches edits made since the
		// search ran.
		String part2 = text.substring(offset, offset + oldString.length());
		boolean found = true;
		if (isCaseSensitive) {
			if (!part2.equals(oldString)) {
				found = false;
			}
		} else {
			if (!part2.equalsIgnoreCase(oldString)) {
				found = false;
			}
		}
		if (!found) {
			statusTO.setMessage("Cannot find substring to replace. Maybe the string has been changed.");
			statusTO.setSeverity(Severity.ERROR);
			return text;
		}
		// Example: text "abcdef", offset 2, old "cd", new "XYZ" gives "ab" + "XYZ" + "ef" =
		// "abXYZef".
		String part1 = text.substring(0, offset);
		String part3 = text.substring(offset + oldString.length(), text.length());
		final StringBuilder sb = new StringBuilder(part1.length() + newString.length() + part3.length());
		sb.append(part1).append(newString).append(part3);
		return sb.toString();
	}
}
