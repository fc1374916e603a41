/*
 * Plain holder for an attribute search: one pattern per searched text, a case flag, a user pattern
 * and a window on the time of last change, on top of the kinds and packages of the base class. It
 * does no checks: every setter accepts any value, null included, and the values are kept exactly
 * as given.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

import java.util.Date;

/**
 * Search for elements by name, last writer, time of last change and the texts of their
 * descriptions and history. Patterns may hold the wildcards <code>*</code> and <code>?</code>;
 * a <code>null</code> or empty pattern matches everything.
 */
public class ExamSearchCriteria extends BaseSearchCriteria {

	private String namePattern;
	/**
	 * Defaults to false until set.
	 */
	private boolean caseSensitive;
	/**
	 * Pattern matched against the last writer of an element.
	 */
	private String userPattern;
	/**
	 * Kept apart from descriptionPattern, so the German and English texts can be searched with
	 * different patterns.
	 */
	private String beschreibungPattern;
	private String descriptionPattern;
	/**
	 * Pattern for the history text, under the same wildcard rules as the other patterns.
	 */
	private String historyPattern;
	/**
	 * Together with endDate this bounds the time of last change; null leaves that side open, and
	 * both null means no time restriction.
	 */
	private Date startDate;
	/**
	 * The Date objects are stored as passed, not copied, so changing one afterwards changes these
	 * criteria.
	 */
	private Date endDate;

	public String getNamePattern() {
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public String getUserPattern() {
		return userPattern;
	}

	public void setUserPattern(String userPattern) {
		this.userPattern = userPattern;
	}

	/**
	 * @return pattern for the German description text
	 */
	public String getBeschreibungPattern() {
		return beschreibungPattern;
	}

	public void setBeschreibungPattern(String beschreibungPattern) {
		this.beschreibungPattern = beschreibungPattern;
	}

	/**
	 * @return pattern for the English description text
	 */
	public String getDescriptionPattern() {
		return descriptionPattern;
	}

	public void setDescriptionPattern(String descriptionPattern) {
		this.descriptionPattern = descriptionPattern;
	}

	public String getHistoryPattern() {
		return historyPattern;
	}

	public void setHistoryPattern(String historyPattern) {
		this.historyPattern = historyPattern;
	}

	/**
	 * @return earliest time of the last change, <code>null</code> for no limit
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return latest time of the last change, <code>null</code> for no limit
	 */
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
