package de.vw.exam.server.shared.tagger.compiler;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.shared.common.tagger.EvaluationException;

/**
 * A compiled tag expression (selection statement, classification constraint, tag search): a
 * boolean expression over classification values and dimensions an element is tagged with.
 */
public interface ITaggerCompiler {

	/**
	 * @param element
	 *            an element version
	 * @return whether the element's classification satisfies the expression
	 * @throws EvaluationException
	 *             if the element's classification cannot be read
	 */
	boolean select(IElementVersionPO element) throws EvaluationException;
}
