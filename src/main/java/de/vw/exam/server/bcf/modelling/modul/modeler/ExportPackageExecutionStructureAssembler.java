/*
 * Exports the elements of one kind found below a package as a file. The package tree is walked
 * recursively first, mapping each matching element's PO ID to the path of packages leading to it.
 * Readability of all those elements is checked before any content is produced. The map is then
 * handed to PackageExecutionStructureInputStream, whose stream becomes the content of the returned
 * file TO.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.shared.common.util.datatypes.InputStreamDataSource;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

public class ExportPackageExecutionStructureAssembler extends ElementTOAssembler {

	private final IVersionConfigAPI versionConfigAPI;

	public ExportPackageExecutionStructureAssembler(String sessionId, HasModelAPI hasModelAPI, IVersionConfigAPI vcAPI) {
		super(sessionId, hasModelAPI);
		versionConfigAPI = vcAPI;
	}

	/**
	 * Elements are gathered before the readability check, so a package with no matching elements
	 * still yields a file TO, backed by an empty map.
	 */
	public FileTO assemble(Long packageId, ElementKind type) {
		HashMap<Long, String> id2Path = new HashMap<>();
		collect(packageId, "", type, id2Path);

		Set<Long> toCheckReadability = id2Path.keySet();
		AuthModelHolder.getAuthModel().checkReadable(toCheckReadability);

		FileTO result = TypesMeta.FACTORY.createFileTO();
		result.setName("PackageExecutionStructureExport");
		InputStream is = new PackageExecutionStructureInputStream(sessionId, hasModelAPI, versionConfigAPI, id2Path);

		InputStreamDataSource dataSource = new InputStreamDataSource(is);
		DataHandler dh = new DataHandler(dataSource);
		result.setFileContent(dh);
		return result;
	}

	/**
	 * The path is relative to the starting package and ends with a backslash unless it is empty.
	 * For example, below the start a package A holding a package B holding a matching element X
	 * maps X to A\B\, while direct children of the start map to the empty string.
	 */
	private void collect(Long packageId, String path, ElementKind type, Map<Long, String> id2Path) {
		Map<Long, IElement> children = modelAPI.findElementsByParentId(packageId, null, false);
		for (IElement child : children.values()) {
			// Unversioned children are skipped, packages included, so nothing below an unversioned
			// package is searched.
			if (!child.hasVersion()) {
				continue;
			}
			Long id = IdUtilElement.asPO(child);
			ElementKind kind = child.getElementKind();
			if (ElementKindUtil.PACKAGE_VARIANTS.contains(kind)) {
				collect(id, path + child.getName() + "\\", type, id2Path);
			} else if (type.equals(kind)) {
				// Elements of other kinds that are not packages are ignored.
				id2Path.put(id, path);
			}
		}

	}

}
