package de.vw.exam.server.bcf.modelling.modul.se.replace;

import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

/**
 * Replaces text and expressions at implementation locations.
 */
public class TextReplacer extends AbstractReplacer {

    private final RichTextConverter rtfConverter = new RichTextConverter();
    /**
     * Decides how getDatabaseText encodes the old and new values for expressions and for rich text
     * that can contain references.
     */
    private final boolean isReference;

    /**
     * Creates a text replacer with the specified values.
     * @param oldValue the value to replace.
     * @param newValue the value to replace with.
     * @param isCaseSensitive flag indicating whether the replacing should be case sensitive.
     */
    public TextReplacer(final String oldValue, final String newValue, final boolean isCaseSensitive) {
        this(oldValue, newValue, isCaseSensitive, false);
    }
    /**
     * Creates a text replacer with the specified values.
     * @param oldValue the value to replace.
     * @param newValue the value to replace with.
     * @param isCaseSensitive flag indicating whether the replacing should be case sensitive.
     * @param isReference flag indicating whether the values are references.
     */
    public TextReplacer(final String oldValue, final String newValue, final boolean isCaseSensitive,
        final boolean isReference) {
        super(oldValue, newValue, isCaseSensitive);
        this.isReference = isReference;
    }

    /**
     * Replaces all implementation location defined by implLocTOs within the given text with text given by the
     * <code>oldValue</code> and <code>newValue</code> defined in the constructor.
     * @param text the text containing the implementation locations.
     * @param implLocTOs the transfer objects holding the implementation location information.
     * @param statusTOs a modifiable collection the status TOs of this replacement are added to.
     * @param canContainReferences flag whether the text can contain references.
     * @return the text after replacing all implementation locations.
     */
    public String replaceRichText(final String text, final List<? extends SRImplLocationTO> implLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs, final boolean canContainReferences) {
        String tempOldValue = this.oldValue;
        String tempNewValue = this.newValue;
        if (canContainReferences) {
            // Only text that can contain references is searched in database form; otherwise the
            // raw values are used.
            tempOldValue = getDatabaseText(this.oldValue);
            tempNewValue = getDatabaseText(this.newValue);
        }
        // Start replacing at the end, otherwise the indecies of the implLocTOs would be invalid.
        final List<SRImplLocationTO> sortedImplLocTOs = sortDesc(implLocTOs);
        final List<SRStatusReplaceImplTO> newStatusTOs = new ArrayList<SRStatusReplaceImplTO>();
        String newText = text;
        // Example: replacing "ab" with "xyz" at offsets 2 and 8. Doing 8 first leaves offset 2
        // valid, while doing 2 first would move the second match to offset 9.
        for (final SRImplLocationTO implLocTO : sortedImplLocTOs) {
            final SRStatusReplaceImplTO statusTO = SearchReplaceMeta.FACTORY.createSRStatusReplaceImplTO();
            statusTO.setImplLocId(implLocTO.getImplLocId());
            statusTO.setComponent(implLocTO.getElementId());
            // The status reports the values as entered, not their database form.
            statusTO.setOldValue(this.oldValue);
            statusTO.setNewValue(this.newValue);
            // Starts as INFO, and validateRichText counts only INFO statuses as replacements that
            // were made.
            statusTO.setSeverity(Severity.INFO);
            newText = doReplaceString(newText, implLocTO.getIndex().getOffset(), tempOldValue, tempNewValue, statusTO);
            newStatusTOs.add(statusTO);
        }
        // Validate whether the replacement preserved the rich text encoding.
        boolean isValidRichText =
            validateRichText(text, newText, tempOldValue, tempNewValue, newStatusTOs);
        if (!isValidRichText) {
            // If it did not its maybe the case that the rich text had old_value in upper case such as
            // <SPAN>OLD_VALUE</SPAN>.
            // Try it a second time with everything turned to lower case.
            isValidRichText =
                validateRichText(text.toLowerCase(), newText.toLowerCase(), tempOldValue.toLowerCase(), tempNewValue.toLowerCase(),
                    newStatusTOs);
        }
        if (!isValidRichText) {
            changeStatus("New text has invalid rich text format.", Severity.ERROR, newStatusTOs);
        }
        // Merge the status of this replacement with the external list holding the total status.
        statusTOs.addAll(newStatusTOs);
        // When the rich text is invalid, the original text is returned, but the statuses were
        // still added above with the error set by changeStatus.
        if (isValidRichText) {
            return newText;
        } else {
            return text;
        }
    }

    /**
     * Convert a rich text to plain text and validates by counting replaced expressions and its occurrence.
     * @param text old text.
     * @param newText replaced text.
     * @param oldString expression to replace.
     * @param newString replace with expression.
     * @param statusTOs status of replacing.
     * @return <code>true</code> if text is a valid rich text otherwise <code>false</code>.
     */
    private boolean validateRichText(final String text, final String newText, final String oldString,
        final String newString, final List<SRStatusReplaceImplTO> statusTOs) {
        // Only the statuses of the current call are passed in, so the count covers this text
        // alone.
        int replaceCount = 0;
        for (final SRStatusReplaceImplTO statusTO : statusTOs) {
            if (statusTO.getSeverity() == Severity.INFO) {
                replaceCount++;
            }
        }
        // Check if the rich text still has the same format in regard of
        // the length.
        try {
            // Example: a plain text of 20 characters with "ab" replaced by "xyz" twice is expected
            // to have 20 + (3 - 2) * 2 = 22 characters.
            final String oldPlainText = this.rtfConverter.getPlainText(text);
            final String newPlainText = this.rtfConverter.getPlainText(newText);
            // Expected length of plain text with replaceCount replacements.
            final int expectedNewLength =
                oldPlainText.length() + (newString.length() - oldString.length()) * replaceCount;
            // The oldString must now occur replaceCount times less than before; occurrences of oldString
            // within newString are not counted.
            final int expectedOccurenceCount = (getOccurenceCount(oldPlainText, oldString) - replaceCount);
            final int actualOccurenceCount = getOccurenceCount(newPlainText, oldString)
                - getOccurenceCount(newString, oldString) * replaceCount;

            if (expectedNewLength != newPlainText.length() || expectedOccurenceCount != actualOccurenceCount) {
                return false;
            }
            return true;
        } catch (final BadLocationException e) {
            // Text the converter cannot read counts as invalid, so the caller keeps the original.
            return false;
        }
    }

    /**
     * Count occurrences of substring within the text.
     * @param text to count the substring into.
     * @param substring to be counted.
     * @return number of occurrences.
     */
    private static int getOccurenceCount(final String text, final String substring) {
        // An empty substring is found at every index without advancing, so without this check the
        // loop would never end.
        if (substring.isEmpty()) {
            return 1;
        }
        int fromIndex = 0;
        int count = 0;
        // Matches do not overlap, so searching "aa" in "aaa" counts 1.
        while (fromIndex >= 0) {
            fromIndex = text.indexOf(substring, fromIndex);
            if (fromIndex != -1) {
                fromIndex += substring.length();
                ++count;
            }
        }
        return count;
    }

    /**
     * Replaces all implementation location defined by implLocTOs within the given expression with text given by
     * the <code>oldValue</code> and <code>newValue</code> defined in the constructor.
     * @param text the text containing the implementation locations.
     * @param implLocTOs the transfer objects holding the implementation location information.
     * @param statusTOs a modifiable collection the status TOs of this replacement are added to.
     * @return the text after replacing all implementation locations.
     */
    public String replaceExamExpression(final String text, final List<? extends SRImplLocationTO> implLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs) {
        // Start replacing at the end, otherwise the indecies of the implLocTOs would be invalid.
        final List<SRImplLocationTO> sortedImplLocTOs = sortDesc(implLocTOs);
        // Handel '@' of the oldValue and newValue for the database
        final String escapedOldValue = getDatabaseText(this.oldValue);
        final String escapedNewValue = getDatabaseText(this.newValue);
        // Unlike replaceRichText, the result is not validated, and each status goes straight into
        // the caller's list.
        String newText = text;
        for (final SRImplLocationTO implLocTO : sortedImplLocTOs) {
            SRStatusReplaceImplTO statusTO = SearchReplaceMeta.FACTORY.createSRStatusReplaceImplTO();
            statusTO.setImplLocId(implLocTO.getImplLocId());
            statusTO.setComponent(implLocTO.getElementId());
            statusTO.setOldValue(this.oldValue);
            statusTO.setNewValue(this.newValue);
            newText = doReplaceString(newText, implLocTO.getIndex().getOffset(), escapedOldValue, escapedNewValue, statusTO);
            statusTOs.add(statusTO);
        }
        return newText;
    }

    /**
     * Returns the value in its database form: wrapped in '@' for references, otherwise with '@' escaped as '@@'.
     * @param value the value to convert.
     * @return the database text.
     */
    private String getDatabaseText(final String value) {
        // Example: the reference "X" becomes "@X@", and a plain "a@b" becomes "a@@b".
        if (this.isReference) {
            return "@" + value + "@";
        }
        return value.replace("@", "@@");
    }
}
