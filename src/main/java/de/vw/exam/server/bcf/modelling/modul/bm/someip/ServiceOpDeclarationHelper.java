/*
 * Builds and refreshes an operation declaration element from an OperationProto. createNewElement
 * asks the creator for a declaration with a name and a rich-text description. It then adds
 * arguments, stereotype tags and an ordinal through the inherited helpers, and stores the result
 * with setElement. updateElement works on the element already set and checks its name, description
 * and serialized argument list. The description is built as plain text in a fixed section order
 * (name, Description, method or event id, Parameters, Details, Example) and is converted to rich
 * text only at the end.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceOpDeclarationHelper extends ServiceOpElementHelper<XmOperationDeclarationPO> {

	/**
	 * These labels head the sections of every generated description, so changing one changes the
	 * text produced for all declarations.
	 */
	private static final String DESC = "Description:";
	private static final String ARGS = "Parameters:";
	private static final String DETAILS = "Details:";
	private static final String EXAMPLES = "Example:";

	public ServiceOpDeclarationHelper(ServiceXmPOManager creator, OperationProto proto) {
		super(creator, proto, ElementKind.OPERATION_DECLARATION, XmOperationDeclarationPO.class);
	}

	@Override
	public void createNewElement(long parentId) {
		// Arguments, stereotype and ordinal are written after creation because each helper reads
		// and writes the structured data of this PO through a full-name fetcher for it.
		XmOperationDeclarationPO declPO = creator.createDeclaration(getName(), parentId, getDescription());

		addArguments(declPO);
		addStereotype(declPO);
		addOrdinal(declPO);

		setElement(declPO);
	}

	@Override
	public boolean updateElement() {
		boolean updatedNameDesc = updateNameAndDescription(getName(), getDescription());
		// The name and description result is passed on so that updateArguments skips prepareModify
		// when that step already reported a change. The old argument serialization is read before
		// updateArguments alters anything.
		boolean updatedArgs = updateArguments(updatedNameDesc, getElement().getArgumentListSerialized());

		// Both steps have already run into locals, so neither is skipped by short-circuiting; the
		// result is true if either changed something.
		return updatedNameDesc || updatedArgs;
	}

	private String getDescription() {
		StringBuilder sb = new StringBuilder();
		addDescriptionGeneral(sb);
		// Only method and subscription implementations add an id line; other kinds get just the
		// separating newline below.
		if (proto.getImplementation() instanceof ImplMethodProto) {
			ImplMethodProto impl = (ImplMethodProto) proto.getImplementation();
			addMethodIdToDescription(sb, impl);
		} else if (proto.getImplementation() instanceof ImplSubscriptionProto) {
			ImplSubscriptionProto impl = (ImplSubscriptionProto) proto.getImplementation();
			addEventIdToDescription(sb, impl);
		}
		// For method id 5 the text so far ends with "Method ID: 5\n\n" and gains one more "\n"
		// here before the Parameters section.
		sb.append("\n");
		addDescriptionArguments(sb);
		addDescriptionDetailsAndExamples(sb);
		RichTextConverter rc = new RichTextConverter();
		return rc.getRichText(sb.toString());
	}

	private void addDescriptionGeneral(StringBuilder sb) {
		sb.append(getName()).append("\n\n");
		sb.append(DESC).append("\n");
		String description = proto.getDeclaration().getDescription();
		// An empty description is shown as "---", the same placeholder used for an empty argument
		// list.
		if (description.isEmpty()) {
			description = "---";
		}
		sb.append(description).append("\n");
	}

	private void addDescriptionArguments(StringBuilder sb) {
		List<ArgumentProto> args = proto.getArguments();
		sb.append(ARGS).append("\n");

		if (args.isEmpty()) {
			sb.append("---\n\n");
			return;
		}

		for (ArgumentProto arg : args) {
			// Each argument becomes one tab-separated line, for example an input argument of exam
			// type int gives "<typedName>\t(in, int)\t<description>\n".
			sb.append(arg.getTypedName()).append("\t").append("(");
			if (arg.isInArg()) {
				sb.append("in");
			} else {
				sb.append("out");
			}
			sb.append(", ").append(arg.getExamtype()).append(")\t");
			sb.append(arg.getDescription()).append("\n");
		}

		sb.append("\n");
	}

	private void addDescriptionDetailsAndExamples(StringBuilder sb) {
		sb.append(DETAILS).append("\n");
		// Details and examples are appended as given, with no "---" placeholder when they are
		// empty.
		sb.append(proto.getDeclaration().getDescriptionDetails()).append("\n\n");

		sb.append(EXAMPLES).append("\n");
		sb.append(proto.getDeclaration().getDescriptionExamples()).append("\n");
	}

	@Override
	public Map<Long, RelationKind> getExpectedRelations() {
		// Declarations expect no relations to other elements.
		return Collections.EMPTY_MAP;
	}
}
