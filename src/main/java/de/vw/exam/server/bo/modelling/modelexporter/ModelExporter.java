/*
 * Exports element versions as a zip that holds one XML model entry plus one entry per shared blob.
 * The export method gathers versions from start points (with everything they contain) and from
 * version pickers. It orders them so parents come before children, drops those the caller may not
 * see, then builds the DOM and streams it. Two fields carry state between these steps: pickers is
 * filled while reading picker ids and later written as picker nodes, and blobs is filled by
 * writeFields while the document is built. Neither map is ever cleared, so a second export on the
 * same instance keeps earlier pickers and blobs and rejects any picker domain already seen.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.bo.modelling.modelapi.vc.ElementVersions;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes elements with everything they contain into a model export file (see
 * {@link ModelTransferFormat}): the subtrees of start points as the caller's configuration shows
 * them, or everything version pickers pick. Elements the caller may not see are left out with
 * their contents.
 */
public class ModelExporter {

	private final AuthAccess authAccess;
	private final ParentHierarchy parentHierarchy;
	private final IJobProgressMonitor monitor;

	private final ModelElement me = new ModelElement();
	/**
	 * Blobs met while writing fields, keyed by getContentSha1 so that equal contents give one zip
	 * entry; insertion order fixes the order of the blob entries.
	 */
	private final Map<String, XmSharedReadonlyBlobPO> blobs = new LinkedHashMap<>();
	/** the exported pickers by model domain */
	private final Map<Long, XmVersionPickerPO> pickers = new LinkedHashMap<>();

	/**
	 * @param modelAPI reading access of the caller (the exporter reads through the current entity
	 *            manager of the caller's session)
	 * @param authAccess rights of the caller
	 * @param parentHierarchy names and parents of the elements (for the caller's rights)
	 * @param monitor progress
	 */
	public ModelExporter(IModelAPI modelAPI, AuthAccess authAccess, ParentHierarchy parentHierarchy,
			IJobProgressMonitor monitor) {
		this.authAccess = authAccess;
		this.parentHierarchy = parentHierarchy;
		this.monitor = monitor;
	}

	/**
	 * @param exportOptions the options of the export (they hold no setting that changes the
	 *            export)
	 * @return this exporter
	 */
	public ModelExporter setOptions(ExportOptionsTO exportOptions) {
		return this;
	}

	/**
	 * Writes the export file.
	 *
	 * @param startPoints xml ids of the elements to export with their contents
	 * @param pickerIds xml ids of version pickers whose picked elements are exported, at most one
	 *            per model domain (an import makes them the lines of one configuration)
	 * @param tmpModelConfigPrefix name prefix of the configuration an import of picker contents
	 *            creates
	 * @return the file (a temporary file)
	 */
	public File export(List<String> startPoints, List<String> pickerIds, String tmpModelConfigPrefix) {
		monitor.beginTask("Collect elements"); //$NON-NLS-1$
		// Start point versions are added before picker versions, and parentsFirst keeps the first
		// version per element, so an element reached both ways is exported in the version from the
		// start points.
		List<XmElementVersionPO> versions = new ArrayList<>();
		if (startPoints != null && !startPoints.isEmpty()) {
			versions.addAll(collectStartPoints(IdUtil.xmlAsPOList0(startPoints)));
		}
		if (pickerIds != null) {
			for (String pickerId : pickerIds) {
				XmVersionPickerPO picker = me.em().find(XmVersionPickerPO.class, IdUtil.asPO(pickerId));
				if (picker == null) {
					throw new NonExistentElementException(pickerId, ElementKind.VERSION_PICKER);
				}
				// put returns the picker already stored for that domain, so a second picker of one
				// domain is rejected before its contents are collected.
				if (pickers.put(picker.getDomainId(), picker) != null) {
					throw new IllegalParameterException(RejectedOperation.EXPORT_MODEL,
							"Only one version picker per model domain can be exported", picker.getName()); //$NON-NLS-1$
				}
				versions.addAll(collectPicker(Long.valueOf(picker.getId())));
			}
		}
		// Sorting must come first: visibleOnly hides the contents of a hidden element only by
		// looking at parents it has already seen.
		versions = visibleOnly(parentsFirst(versions));
		// The total matches the worked(1) calls in document, one per exported version.
		monitor.start(versions.size());
		try {
			File file = TempFileUtil.getTempFile();
			// The resources close in reverse order, so the zip is finished before the file stream
			// closes and before the file is returned.
			try (OutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry(ModelTransferFormat.MODEL_ENTRY));
				write(document(versions, tmpModelConfigPrefix), zip);
				zip.closeEntry();
				// Blob entries are written after the model entry because writeFields fills blobs
				// only while document runs.
				for (Map.Entry<String, XmSharedReadonlyBlobPO> blob : blobs.entrySet()) {
					zip.putNextEntry(new ZipEntry(ModelTransferFormat.BLOB_PREFIX + blob.getKey()));
					Blob content = blob.getValue().getContent();
					if (content != null) {
						// JDBC blob positions start at 1; a null content still gives an empty
						// entry under the name the model refers to.
						zip.write(content.getBytes(1, (int) content.length()));
					}
					zip.closeEntry();
				}
			}
			return file;
		} catch (IOException | SQLException | ParserConfigurationException | TransformerException e) {
			throw new ServerInternalErrorException("Model export failed: " + e.getMessage(), null, e); //$NON-NLS-1$
		}
	}

	/**
	 * The start points are listed before their contained elements; ids for which no version is
	 * found are dropped without error.
	 */
	private List<XmElementVersionPO> collectStartPoints(List<Long> ids) {
		List<Long> all = new ArrayList<>(ids);
		for (IdObjBranchVersion contained : me.findContained(ids)) {
			all.add(Long.valueOf(contained.getElementId()));
		}
		Map<Long, XmElementVersionPO> found = me.findVersionsByElementId(all, false);
		List<XmElementVersionPO> result = new ArrayList<>();
		for (Long id : all) {
			if (found.containsKey(id)) {
				result.add(found.get(id));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<XmElementVersionPO> collectPicker(Long pickerId) {
		EntityManager em = me.em();
		// Joins the picker's rows to the versions on element, branch and version id, leaving out
		// rows whose ISDELETED is set.
		return em.createNativeQuery("select v.* from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT p" //$NON-NLS-1$
				+ " on p.ELEMENTID=v.ELEMENTID and p.BRANCHID=v.BRANCHID and p.VERSIONID=v.VERSIONID" //$NON-NLS-1$
				+ " where p.PICKERID=:pickerId and p.ISDELETED is null", XmElementVersionPO.class) //$NON-NLS-1$
				.setParameter("pickerId", pickerId).getResultList(); //$NON-NLS-1$
	}

	/**
	 * @return the versions (one per element) ordered so that each parent in the list comes before
	 *         its children
	 */
	private static List<XmElementVersionPO> parentsFirst(Collection<XmElementVersionPO> versions) {
		Map<Long, XmElementVersionPO> byId = new LinkedHashMap<>();
		for (XmElementVersionPO v : versions) {
			// putIfAbsent keeps only the first version met for each element id.
			byId.putIfAbsent(Long.valueOf(v.getId().getElementId()), v);
		}
		List<XmElementVersionPO> result = new ArrayList<>(byId.size());
		Set<Long> placed = new HashSet<>();
		for (Long id : byId.keySet()) {
			// placed is shared across all roots, while the path set is fresh for each walk up a
			// parent chain.
			place(id, byId, placed, result, new HashSet<Long>());
		}
		return result;
	}

	private static void place(Long id, Map<Long, XmElementVersionPO> byId, Set<Long> placed,
			List<XmElementVersionPO> result, Set<Long> path) {
		// The path set stops parent cycles: with A the parent of B and B the parent of A, placing
		// A recurses to B, B's walk back to A returns at once, so the result is B then A.
		if (placed.contains(id) || !path.add(id)) {
			return;
		}
		XmElementVersionPO v = byId.get(id);
		Long parent = v.getParentId();
		// A parent outside the exported set is ignored, so the element is placed as if it had
		// none.
		if (parent != null && byId.containsKey(parent)) {
			place(parent, byId, placed, result, path);
		}
		placed.add(id);
		result.add(v);
	}

	/**
	 * @return the versions without those the caller may not see and without their contents
	 */
	private List<XmElementVersionPO> visibleOnly(List<XmElementVersionPO> versions) {
		// Without rights, nothing is filtered and the parent hierarchy is not fed.
		if (authAccess == null) {
			return versions;
		}
		Set<Long> ids = new LinkedHashSet<>();
		for (XmElementVersionPO v : versions) {
			ids.add(Long.valueOf(v.getId().getElementId()));
		}
		// The ids returned by isVisible are treated as the hidden ones; the copy is needed because
		// the set grows below.
		Set<Long> hidden = new HashSet<>(authAccess.isVisible(ids));
		List<XmElementVersionPO> result = new ArrayList<>();
		for (XmElementVersionPO v : versions) {
			Long id = Long.valueOf(v.getId().getElementId());
			// Parents come first, so hiding spreads down a chain: with A hidden, child B is hidden
			// via A and added, then B's child C is hidden via B.
			if (hidden.contains(id) || (v.getParentId() != null && hidden.contains(v.getParentId()))) {
				// contents of a hidden element are hidden as well
				hidden.add(id);
				continue;
			}
			if (parentHierarchy != null) {
				// The hierarchy receives only visible versions, in parent-first order.
				parentHierarchy.addElement(v);
			}
			result.add(v);
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------

	private Document document(List<XmElementVersionPO> versions, String configPrefix)
			throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(ModelTransferFormat.ROOT);
		root.setAttribute("formatVersion", ModelTransferFormat.FORMAT_VERSION); //$NON-NLS-1$
		if (configPrefix != null) {
			root.setAttribute("configPrefix", configPrefix); //$NON-NLS-1$
		}
		doc.appendChild(root);
		// Ids that exported nodes point to (domains, parents, relation targets, picker domains);
		// those not exported themselves are loaded below so that each still gets a ref node.
		Set<Long> referred = new LinkedHashSet<>();
		Map<Long, XmElementPO> elements = new HashMap<>();
		for (XmElementVersionPO v : versions) {
			// Cancellation is checked once per element, before its node is built.
			monitor.checkCancel();
			XmElementPO element = v.getElement();
			elements.put(Long.valueOf(element.getId()), element);
			Element e = doc.createElement(ModelTransferFormat.ELEMENT);
			e.setAttribute("id", Long.toString(element.getId())); //$NON-NLS-1$
			e.setAttribute("uuid", element.getUuid()); //$NON-NLS-1$
			e.setAttribute("kind", v.getElementKind().getName()); //$NON-NLS-1$
			if (element.getDomainId() != null) {
				e.setAttribute("domainId", element.getDomainId().toString()); //$NON-NLS-1$
				referred.add(element.getDomainId());
			}
			if (v.getParentId() != null) {
				e.setAttribute("parentId", v.getParentId().toString()); //$NON-NLS-1$
				referred.add(v.getParentId());
			}
			Element version = doc.createElement(ModelTransferFormat.VERSION);
			writeFields(doc, version, v);
			e.appendChild(version);
			// The detail class name is stored as an attribute so the type of the detail fields is
			// known from the file.
			XmElementDetailPO detail = me.loadDetail(v);
			if (detail != null) {
				e.setAttribute("detail", detail.getClass().getName()); //$NON-NLS-1$
				Element d = doc.createElement(ModelTransferFormat.DETAIL);
				writeFields(doc, d, detail);
				e.appendChild(d);
			}
			// the relations of the exported version (those of a version a picker shows may differ
			// from those of the version the caller's configuration shows)
			for (XmElementRelationPO relation : ElementVersions.relationsFrom(me.em(), v.getId(), null)) {
				Element r = doc.createElement(ModelTransferFormat.RELATION);
				r.setAttribute("kind", relation.getId().getRelationType().getName()); //$NON-NLS-1$
				r.setAttribute("toId", Long.toString(relation.getId().getToElementId())); //$NON-NLS-1$
				referred.add(Long.valueOf(relation.getId().getToElementId()));
				e.appendChild(r);
			}
			root.appendChild(e);
			monitor.worked(1);
		}
		for (XmVersionPickerPO picker : pickers.values()) {
			Element p = doc.createElement(ModelTransferFormat.PICKER);
			p.setAttribute("id", Long.toString(picker.getId())); //$NON-NLS-1$
			p.setAttribute("uuid", picker.getUuid()); //$NON-NLS-1$
			if (picker.getDomainId() != null) {
				p.setAttribute("domainId", picker.getDomainId().toString()); //$NON-NLS-1$
				referred.add(picker.getDomainId());
			}
			writeFields(doc, p, picker);
			root.appendChild(p);
		}
		// Exported elements are already in the map, so only the other referred ids are loaded.
		referred.removeAll(elements.keySet());
		for (XmElementPO element : me.findElementPOs(referred).values()) {
			elements.put(Long.valueOf(element.getId()), element);
		}
		// Ref nodes cover both exported and merely referred elements; elements is a HashMap, so
		// their order in the file is not fixed.
		for (XmElementPO element : elements.values()) {
			Element ref = doc.createElement(ModelTransferFormat.REF);
			ref.setAttribute("id", Long.toString(element.getId())); //$NON-NLS-1$
			ref.setAttribute("uuid", element.getUuid()); //$NON-NLS-1$
			ref.setAttribute("kind", element.getElementKind().getName()); //$NON-NLS-1$
			root.appendChild(ref);
		}
		return doc;
	}

	private void writeFields(Document doc, Element parent, Object po) {
		// Each field named by the format for the object's class is read by reflection; a read
		// failure becomes an unchecked exception that ends the export.
		for (Field f : ModelTransferFormat.fields(po.getClass()).values()) {
			Object value;
			try {
				value = f.get(po);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read " + f, e); //$NON-NLS-1$
			}
			// A blob field is written as BLOB_REF plus the hash, and the blob is kept for its own
			// zip entry; equal hashes collapse into one entry.
			if (value instanceof XmSharedReadonlyBlobPO) {
				XmSharedReadonlyBlobPO blob = (XmSharedReadonlyBlobPO) value;
				blobs.put(blob.getContentSha1(), blob);
				value = ModelTransferFormat.BLOB_REF + blob.getContentSha1();
			}
			String text = ModelTransferFormat.toText(value);
			// Values that toText turns into null give no field node at all.
			if (text != null) {
				Element field = doc.createElement(ModelTransferFormat.FIELD);
				field.setAttribute("n", f.getName()); //$NON-NLS-1$
				field.setTextContent(text);
				parent.appendChild(field);
			}
		}
	}

	private static void write(Document doc, OutputStream out) throws TransformerException {
		// An identity transform serialises the DOM as indented UTF-8 straight into the open zip
		// entry.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}
}
