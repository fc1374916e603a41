package de.vw.exam.server.data.design.so.vm.devel;

import de.vw.exam.server.data.design.so.devel.SOReferenceFinder;

/**
 * Collects the elements that a variable mapping ({@code VMVariableMappingSO}) refers to: the
 * mapped classes, the mapped attributes, the short names and the elements linked in the
 * descriptions.
 */
public class VMReferenceFinder extends SOReferenceFinder {
	// the references are marked in the variable mapping model
}
