/*
 * Holds one parameter variant together with a map of parameter value objects keyed by string,
 * which callers fill through the live map returned by getValueTOs. toString lists each stored
 * value with its parameter id, local id, own and inherited display text and inherited table name,
 * in the map's unsorted iteration order.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.shared.ws1.parameter.PTParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the variant's info: variant object, parameter values
 */
public class ParameterTableVariantInfo {
	private final String name;
	private final PTParameterVariantTO variantTO;
	private final Map<String, PTParameterValueTO> values = new HashMap<>();

	public ParameterTableVariantInfo(PTParameterVariantTO variantTO) {
		// The name is read once at construction and kept as given.
		this.name = variantTO.getName(); // TODO: check lower case
		this.variantTO = variantTO;
	}

	public String getName() {
		return name;
	}

	public PTParameterVariantTO getVariantTO() {
		return variantTO;
	}
	
	public Map<String, PTParameterValueTO> getValueTOs() {
		return values;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(555);
		sb.append("ParameterTableVariantInfo [name=")
		.append(name)
		.append(", values=")
		.append(values.size());
		// Prefix and postfix change after the first value. An empty map gives "...values=0]" on
		// one line, while a non-empty one puts each value on its own indented line and the closing
		// bracket on a new line.
		String prefix = " (not sorted!):\n  "; // TODO Eigentlich muessten die values noch sortiert abgelegt werden
		String postfix = "]";
		for (PTParameterValueTO value : values.values()) {
			sb.append(prefix).append(value.getParameter().getId()).append(": LocalId=")
			.append(value.getLocalId()).append(" value=")
			.append(value.getValue() == null ? null : value.getValue().getDisplayText()).append(" inhVal=")
			.append(value.getInheritedValue() == null ? null : value.getInheritedValue().getDisplayText())
			.append(" inhFSN=").append(value.getInheritedParameterTableFSN());
			prefix = "\n  ";
			postfix = "\n]";
		}
		sb.append(postfix);
		return sb.toString();
	}
}
