/*
 * Fixed string ids for server-to-client enquiries, kept in a holder that cannot be instantiated so
 * that server code refers to shared constants. Only the string value is sent, so changing a value
 * breaks the client's matching, while renaming a Java constant does not. Each constant's comment
 * states when the enquiry is raised and which parameter it carries. A new enquiry needs both an id
 * here and a matching question on the client.
 */
package de.vw.exam.shared.common.constants;

/**
 * Ids of the enquiries a server job sends to the client, which shows the matching question and
 * returns the user's answer. The client knows each id; the parameters of an enquiry are listed
 * per id.
 */
public final class EnquiryIds {

	/**
	 * The Latest version holds unpublished changes that the operation would affect. No parameter.
	 */
	public static final String LATEST_NOT_EMPTY = "LatestNotEmpty";

	/**
	 * Discarding would drop the unpublished changes of the Latest version. No parameter.
	 */
	public static final String LATEST_NOT_EMPTY_DISCARD = "LatestNotEmptyDiscard";

	/**
	 * The Latest Published version is older than the Latest version. Parameter: the domain name.
	 */
	public static final String LATEST_PUBLISHED_NOT_UP_TO_DATE = "LatestPublishedNotUpToDate";

	/**
	 * Elements were never published. Parameter: their names.
	 */
	public static final String LATEST_CONTAINS_NEVER_PUBLISHED_ELEMS = "LatestContainsNeverPublishedElems";

	/**
	 * The test cases of a release configuration refer to different external baselines. No
	 * parameter.
	 */
	public static final String TESTCASES_HAVE_DIFFERENT_EXTERNAL_BASELINE_IDS = "TestCasesHaveDifferentExternalBaselineIds";

	/**
	 * A model import contains a model domain the model does not have; going on creates it.
	 * Parameter: the domain name.
	 */
	public static final String MODEL_DOMAIN_MISSING = "ModelDomainMissing";

	private EnquiryIds() {
		// constants only
	}
}
