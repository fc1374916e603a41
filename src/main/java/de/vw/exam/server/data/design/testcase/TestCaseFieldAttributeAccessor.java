/*
 * Defines a fixed list of accessors. Each one pairs an attribute name and type with the element
 * kinds that have the attribute and with a function that reads the value from the flow or its
 * documentation. The doc helper builds rich-text accessors that read the documentation, and
 * testCase builds string accessors limited to test cases. getValue loads the documentation only
 * for rich-text accessors and then passes flow and documentation to the reader.
 */
package de.vw.exam.server.data.design.testcase;

import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The attributes of test cases and admin cases that are fields of the flow or of its
 * documentation (description, beschreibung, history, duration; for test cases also version,
 * implementation priority, risk evaluation and test case id).
 */
public final class TestCaseFieldAttributeAccessor implements ITestCaseAttributeAccessor {

	private static final Set<ElementKind> ALL_FLOWS = EnumSet.of(ElementKind.TEST_CASE, ElementKind.LEGACY_TEST_CASE,
			ElementKind.ADMIN_CASE, ElementKind.LEGACY_ADMIN_CASE);

	private static final Set<ElementKind> TEST_CASES = EnumSet.of(ElementKind.TEST_CASE, ElementKind.LEGACY_TEST_CASE);

	/**
	 * The list order is the order callers get from getAllFieldAttributeAccessors; the wrapper
	 * makes the shared static list unmodifiable.
	 */
	private static final List<TestCaseFieldAttributeAccessor> ALL = Collections.unmodifiableList(Arrays.asList(
			doc("description", DocSO::getDescription), doc("beschreibung", DocSO::getBeschreibung),
			doc("history", DocSO::getHistory),
			new TestCaseFieldAttributeAccessor("duration", TagDefType.STRING, ALL_FLOWS,
					(flow, doc) -> flow.getDuration()),
			testCase("version", XmAbstractTestCasePO::getVersion),
			testCase("implementation_priority", XmAbstractTestCasePO::getImplementationPriority),
			testCase("risk_evaluation", XmAbstractTestCasePO::getRiskEvaluation),
			testCase("testCaseId", XmAbstractTestCasePO::getTestCaseId)));

	private final String name;

	private final TagDefType type;

	/**
	 * The element kinds whose flows have the attribute, as answered by isValidFor.
	 */
	private final Set<ElementKind> kinds;

	/** Reads the value from the flow or its documentation. */
	private final BiFunction<XmAbstractMainFlowPO, DocSO, String> reader;

	private TestCaseFieldAttributeAccessor(final String name, final TagDefType type, final Set<ElementKind> kinds,
			final BiFunction<XmAbstractMainFlowPO, DocSO, String> reader) {
		this.name = name;
		this.type = type;
		this.kinds = kinds;
		this.reader = reader;
	}

	private static TestCaseFieldAttributeAccessor doc(final String name, final Function<DocSO, String> text) {
		// Documentation attributes ignore the flow and read only the documentation, which getValue
		// loads for them because their type is rich text.
		return new TestCaseFieldAttributeAccessor(name, TagDefType.RICH_TEXT, ALL_FLOWS, (flow, doc) -> text.apply(doc));
	}

	private static TestCaseFieldAttributeAccessor testCase(final String name,
			final Function<XmAbstractTestCasePO, String> field) {
		return new TestCaseFieldAttributeAccessor(name, TagDefType.STRING, TEST_CASES,
				(flow, doc) -> flow instanceof XmAbstractTestCasePO ? field.apply((XmAbstractTestCasePO) flow) : null);
	}

	/** @return the accessors of all field attributes */
	public static List<TestCaseFieldAttributeAccessor> getAllFieldAttributeAccessors() {
		return ALL;
	}

	/** @return whether flows of the kind have the attribute */
	public boolean isValidFor(final ElementKind kind) {
		return kinds.contains(kind);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TagDefType getType() {
		return type;
	}

	@Override
	public String getValue(final IFullNameFetcher fullName, final XmAbstractMainFlowPO flow,
			final TagAssignmentsSO tagAssignments) {
		// Only rich-text accessors get the documentation. The others receive null, and their
		// readers use only the flow, so the lookup is skipped for them.
		DocSO doc = type == TagDefType.RICH_TEXT ? SOGetterSetter.getDocSO(fullName, flow) : null;
		String value = reader.apply(flow, doc);
		// A missing value becomes an empty string, so callers never receive null.
		return value == null ? "" : value;
	}
}
