/*
 * Imports a zipped model export: parses its model entry as XML, maps every exported id to a UUID
 * and then to this model's id, and creates missing model domains before any element is read,
 * because an element whose domain cannot be mapped aborts the import. Elements are then created or
 * updated in file order into one SaveContext. Their relations are rebuilt in a second pass, and
 * contained elements the file lacks may be deleted. Everything is saved in one call, and only
 * afterwards are the versions the configuration did not show picked. The maps uuids, ids and
 * laterPicks are filled in that order and never cleared, so they carry over if importFile runs
 * twice on one instance.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.GetBlobResult;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelWriter;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.design.po.LoadElementVersion;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a model export file (see {@link ModelTransferFormat}) into the current model: elements are
 * matched by UUID; known elements get the imported attributes (in a new version where versioning
 * needs one), unknown ones are created below their parent. Missing model domains are created
 * through the version configuration API. Relations of imported elements become those of the file.
 * An export of version pickers also gives baselines and a model configuration (see
 * {@link PickerImport}).
 */
public class ModelImporter {

	private final String sessionId;
	private final IModelAPI modelAPI;
	private final IVersionConfigAPI versionConfigAPI;
	private final ImportOptions options;
	private final IJobProgressMonitor monitor;
	private final ModelElement me;
	/**
	 * Built on the same session and model API; used for the single save, the later picks and the
	 * user name handed to PickerImport.
	 */
	private final ModelWriter writer;

	/** Exported id to UUID, of all elements the file names. */
	private final Map<Long, String> uuids = new HashMap<>();
	/** Exported id to the id in this model. */
	private final Map<Long, Long> ids = new HashMap<>();
	/** Versions of elements the configuration did not show (new, or deleted ones written over), with their domains. */
	private final Map<IdObjBranchVersion, Long> laterPicks = new LinkedHashMap<>();

	/**
	 * @param sessionId session id with model
	 * @param modelAPI reading access
	 * @param versionConfigAPI creates missing model domains
	 * @param options what the import may do
	 * @param monitor progress
	 */
	public ModelImporter(String sessionId, IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI,
			ImportOptions options, IJobProgressMonitor monitor) {
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
		this.versionConfigAPI = versionConfigAPI;
		this.options = options;
		this.monitor = monitor;
		this.me = new ModelElement(sessionId);
		this.writer = new ModelWriter(sessionId, modelAPI);
	}

	/**
	 * Imports the file.
	 */
	public void importFile(File file) {
		// The total is only known after parsing, so monitor.start is called later in
		// importDocument.
		monitor.beginTask("Read import file"); //$NON-NLS-1$
		// The zip stays open until importDocument returns, because blob fields are read from its
		// entries while elements are imported.
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(ModelTransferFormat.MODEL_ENTRY);
			if (entry == null) {
				throw new ImportNotPossibleException("The file is no model export: " + ModelTransferFormat.MODEL_ENTRY //$NON-NLS-1$
						+ " is missing", null); //$NON-NLS-1$
			}
			Document doc;
			try (InputStream in = zip.getInputStream(entry)) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Any DOCTYPE makes parse throw a SAXException, which is reported below as an
				// unreadable file; a parser without this feature throws
				// ParserConfigurationException, reported the same way.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				factory.setExpandEntityReferences(false);
				doc = factory.newDocumentBuilder().parse(in);
			}
			importDocument(doc, zip);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			// Only I/O and parser errors are wrapped here; ImportNotPossibleException and other
			// runtime exceptions thrown during the import pass through unchanged.
			throw new ImportNotPossibleException("Cannot read the import file: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Looks only at direct children, never deeper descendants, keeps document order, and returns
	 * an empty list when nothing matches.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && name.equals(n.getNodeName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/**
	 * Takes the first match; any later children of the same name are ignored.
	 */
	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Long longAttr(Element e, String name) {
		String value = e.getAttribute(name);
		// DOM gives an empty string for a missing attribute, so missing and empty both yield null;
		// non-numeric text throws NumberFormatException, which importFile does not wrap.
		return value == null || value.isEmpty() ? null : Long.valueOf(value);
	}

	private void importDocument(Document doc, ZipFile zip) throws IOException {
		Element root = doc.getDocumentElement();
		if (!ModelTransferFormat.ROOT.equals(root.getNodeName())) {
			throw new ImportNotPossibleException("The file is no model export", null); //$NON-NLS-1$
		}
		// Reference entries only supply UUIDs for ids that the file mentions without exporting
		// them, so relations and parents can still be resolved; an element with the same id later
		// overwrites the entry.
		for (Element ref : children(root, ModelTransferFormat.REF)) {
			uuids.put(longAttr(ref, "id"), ref.getAttribute("uuid")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<Element> elements = children(root, ModelTransferFormat.ELEMENT);
		// Keeps file order; a duplicated id keeps its first position but the last element.
		Map<Long, Element> byExportId = new LinkedHashMap<>();
		for (Element e : elements) {
			Long id = longAttr(e, "id"); //$NON-NLS-1$
			uuids.put(id, e.getAttribute("uuid")); //$NON-NLS-1$
			byExportId.put(id, e);
		}
		// One unit per element and one for the save-and-pick phase at the end.
		monitor.start(elements.size() + 1);
		// ids of this model for everything the file names
		for (Map.Entry<Long, String> e : uuids.entrySet()) {
			// A UUID without a match gets no ids entry; later that means a new element, or a
			// parent or relation target outside this model.
			Long id = modelAPI.findElementIdByUUID(e.getValue());
			if (id != null) {
				ids.put(e.getKey(), id);
			}
		}
		createMissingDomains(byExportId);
		PickerImport pickers = null;
		List<Element> pickerElements = children(root, ModelTransferFormat.PICKER);
		if (!pickerElements.isEmpty()) {
			// an export of version pickers: baselines of them and a configuration using them
			pickers = new PickerImport(sessionId, versionConfigAPI, options, writer.currentUserName());
			for (Element p : pickerElements) {
				XmVersionPickerPO read = new XmVersionPickerPO();
				// No zip is passed, so blob fields of a picker stay null.
				readFields(p, read, null);
				pickers.add(p.getAttribute("uuid"), ids.get(longAttr(p, "domainId")), read); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		SaveContext ctx = new SaveContext();
		ctx.setIgnoreVersioning();
		Map<Long, IElementVersionPO> imported = new LinkedHashMap<>();
		Set<Long> roots = new HashSet<>();
		for (Element e : elements) {
			monitor.checkCancel();
			// A skipped element is counted but neither imported nor given relations; it stays in
			// byExportId, so it still counts as a parent for root detection and as kept for
			// deletion.
			if (pickers != null && pickers.skips(ids.get(longAttr(e, "domainId")))) { //$NON-NLS-1$
				monitor.worked(1);
				continue;
			}
			Long exportId = longAttr(e, "id"); //$NON-NLS-1$
			Long parentExportId = longAttr(e, "parentId"); //$NON-NLS-1$
			// Example: A has parent 7, which the file lacks, and B has parent A; only A becomes a
			// root, and deletion later walks below A's model element.
			if (parentExportId == null || !byExportId.containsKey(parentExportId)) {
				roots.add(exportId);
			}
			// importElement records the model id of each new element in ids, so relations in the
			// second pass can target elements created anywhere in this import.
			IElementVersionPO po = importElement(e, zip, ctx);
			if (po != null) {
				imported.put(exportId, po);
			}
			monitor.worked(1);
		}
		// Relations come after all elements because a target may appear later in the file than its
		// source.
		for (Element e : elements) {
			IElementVersionPO po = imported.get(longAttr(e, "id")); //$NON-NLS-1$
			if (po != null) {
				importRelations(e, po, ctx);
			}
		}
		if (options.isMayDelete()) {
			deleteMissing(roots, byExportId.keySet(), ctx);
		}
		// All creations, modifications, relation changes and deletions go into this one save.
		writer.save(ctx, false);
		// Picks run after the save, which writes the picked versions; the value is the domain id,
		// null for an element outside model domains.
		for (Map.Entry<IdObjBranchVersion, Long> pick : laterPicks.entrySet()) {
			writer.pick(CallerContext.getVersionPickerForDomain(pick.getValue()).getId(), pick.getKey());
		}
		if (pickers != null) {
			// An absent configPrefix attribute is passed as an empty string.
			pickers.finish(imported.values(), root.getAttribute("configPrefix")); //$NON-NLS-1$
		}
		monitor.worked(1);
	}

	/**
	 * Creates the model domains of the file that the model does not have.
	 */
	private void createMissingDomains(Map<Long, Element> byExportId) throws IOException {
		List<ModelDomainData> missing = new ArrayList<>();
		List<Long> missingExportIds = new ArrayList<>();
		// An element is a domain root when its domainId equals its own export id; it is missing
		// when its UUID had no match.
		for (Map.Entry<Long, Element> e : byExportId.entrySet()) {
			Long exportId = e.getKey();
			if (!exportId.equals(longAttr(e.getValue(), "domainId")) || ids.containsKey(exportId)) { //$NON-NLS-1$
				continue;
			}
			// The name comes from the VERSION child's "name" field, or null without one, and is
			// used only in messages.
			String name = fieldValue(child(e.getValue(), ModelTransferFormat.VERSION), "name"); //$NON-NLS-1$
			// With dontAsk the domain is created silently; unattended runs abort before anything
			// is written; otherwise the user is asked through the monitor.
			if (!options.isDontAskIfModelDomainMissing()) {
				if (options.isUnattended()) {
					throw new ImportNotPossibleException("The model domain '" + name + "' does not exist", null); //$NON-NLS-1$ //$NON-NLS-2$
				}
				monitor.askUser(EnquiryIds.MODEL_DOMAIN_MISSING, name);
			}
			missing.add(new ModelDomainData(newDomainPackage(e.getValue())));
			missingExportIds.add(exportId);
		}
		if (missing.isEmpty()) {
			return;
		}
		versionConfigAPI.saveModelDomainsOnImport(sessionId, missing, new ParentHierarchy());
		for (int i = 0; i < missing.size(); i++) {
			// missing and missingExportIds are parallel by index; the id read back is the one
			// newDomainPackage assigned.
			ids.put(missingExportIds.get(i), Long.valueOf(missing.get(i).getDomainPackage().getElement().getId()));
		}
		// the pickers of the new domains come with the reloaded configuration
		Long configId = CallerContext.getCurrentModelConfigurationId();
		// The configuration is only reloaded when one is current; without one nothing is reloaded.
		if (configId != null) {
			CallerContextExtended.setCurrentModelConfigurationByID(configId, versionConfigAPI, modelAPI);
		}
	}

	private XmPackagePO newDomainPackage(Element e) throws IOException {
		// A parent that is absent or unmatched puts the domain under the root package.
		Long parentId = ids.get(longAttr(e, "parentId")); //$NON-NLS-1$
		if (parentId == null) {
			parentId = me.findRootPackageId();
		}
		long newId = IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class);
		XmElementPO element = new XmElementPO();
		element.setId(newId);
		element.setUuid(e.getAttribute("uuid")); //$NON-NLS-1$
		// A domain element is its own domain, matching the domainId == id rule the export uses to
		// mark domain roots.
		element.setDomainId(Long.valueOf(newId));
		ElementKind kind = ElementKind.getByName(e.getAttribute("kind")); //$NON-NLS-1$
		element.setElementKind(kind);
		XmElementVersionPO version = new XmElementVersionPO();
		// Only the element gets an id here; no zip is passed, so blob fields stay null.
		readFields(child(e, ModelTransferFormat.VERSION), version, null);
		version.setElement(element);
		version.setParentId(parentId);
		version.setElementKind(kind);
		XmPackagePO pkg = new XmPackagePO();
		Element detail = child(e, ModelTransferFormat.DETAIL);
		// The DETAIL child is optional; without it the package keeps default field values.
		if (detail != null) {
			readFields(detail, pkg, null);
		}
		pkg.setElementVersion(version);
		return pkg;
	}

	/**
	 * Creates or updates one element.
	 *
	 * @return its PO in this model
	 */
	private IElementVersionPO importElement(Element e, ZipFile zip, SaveContext ctx) throws IOException {
		Long exportId = longAttr(e, "id"); //$NON-NLS-1$
		ElementKind kind = ElementKind.getByName(e.getAttribute("kind")); //$NON-NLS-1$
		Long parentId = ids.get(longAttr(e, "parentId")); //$NON-NLS-1$
		if (parentId == null && longAttr(e, "parentId") != null) { //$NON-NLS-1$
			// the parent is not part of this model: the root package takes the element
			parentId = me.findRootPackageId();
		}
		Long id = ids.get(exportId);
		Long domainExportId = longAttr(e, "domainId"); //$NON-NLS-1$
		Long domainId = domainExportId == null ? null : ids.get(domainExportId);
		// Reached when the domain id is neither a matched UUID nor a domain created above.
		if (domainExportId != null && domainId == null) {
			throw new ImportNotPossibleException("The model domain of '" //$NON-NLS-1$
					+ fieldValue(child(e, ModelTransferFormat.VERSION), "name") + "' does not exist", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A version the configuration shows is updated in place; otherwise a deleted version of
		// the element is looked up.
		XmElementVersionPO visible = id == null ? null : me.findVersion(id);
		XmElementVersionPO deleted = visible != null || id == null ? null
				: me.findVersionsByElementId(Collections.singleton(id), true).get(id);
		if (deleted != null && deleted.getElement().getDomainId() == null) {
			// outside model domains an element has one version: the deleted one is written over
			// and picked again (a deleted element of a domain comes back in a new version)
			visible = deleted;
			laterPicks.put(deleted.getId(), null);
		}
		// Update path: the detail, if any, becomes the PO to modify, and its version's fields and
		// parent are overwritten from the file.
		if (visible != null) {
			XmElementDetailPO detail = me.loadDetail(visible);
			IElementVersionPO po = detail != null ? detail : visible;
			PreparePOModification.prepare(sessionId, po);
			XmElementVersionPO version = po instanceof XmElementDetailPO ? ((XmElementDetailPO) po).getElementVersion()
					: (XmElementVersionPO) po;
			readFields(child(e, ModelTransferFormat.VERSION), version, zip);
			version.setParentId(parentId);
			// Detail fields are read only when both the model and the file have a detail;
			// otherwise the existing detail is left as it is.
			if (detail != null && child(e, ModelTransferFormat.DETAIL) != null) {
				readFields(child(e, ModelTransferFormat.DETAIL), detail, zip);
			}
			ctx.addModifyElement(po);
			return po;
		}
		// exists means the element is known but has no visible version, such as a deleted domain
		// element or one the configuration does not pick.
		boolean exists = id != null;
		long newId = exists ? id.longValue() : IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class);
		// Recorded before relations and later elements run, so they can map this export id.
		ids.put(exportId, Long.valueOf(newId));
		XmElementPO element = exists ? me.em().find(XmElementPO.class, id) : new XmElementPO();
		if (!exists) {
			element.setId(newId);
			element.setUuid(e.getAttribute("uuid")); //$NON-NLS-1$
			element.setDomainId(domainId);
			element.setElementKind(kind);
		}
		// A known element gets the next version in its own domain; a new one gets a first version
		// id in the domain read from the file.
		IdObjBranchVersion versionId = exists ? me.nextVersionId(newId, element.getDomainId())
				: LoadElementVersion.get().createNewId(newId, domainId);
		XmElementVersionPO version = new XmElementVersionPO();
		readFields(child(e, ModelTransferFormat.VERSION), version, zip);
		version.setId(versionId);
		version.setElement(element);
		version.setParentId(parentId);
		version.setElementKind(kind);
		version.setLockv((short) 0);
		version.setInvalidSha1(true);
		IElementVersionPO po = version;
		// The attribute names the detail class, which is instantiated reflectively; an empty value
		// means no detail.
		String detailClass = e.getAttribute("detail"); //$NON-NLS-1$
		if (detailClass != null && !detailClass.isEmpty()) {
			XmElementDetailPO detail = newDetail(detailClass);
			readFields(child(e, ModelTransferFormat.DETAIL), detail, zip);
			detail.setId(versionId);
			detail.setElementVersion(version);
			detail.setLockv2((short) 0);
			detail.setInvalidSha1(true);
			po = detail;
		}
		// A new version of a known element is saved as a modification and picked after the save; a
		// new element needs no later pick.
		if (exists) {
			// an element of the model that the configuration does not show: a new version of it
			ctx.addModifyElement(po);
			laterPicks.put(versionId, element.getDomainId());
		} else {
			ctx.addNewElement(po);
		}
		return po;
	}

	private static XmElementDetailPO newDetail(String className) {
		try {
			// Class.forName loads and initializes the named class before the check; only
			// subclasses of XmElementDetailPO with a no-argument constructor are instantiated.
			Class<?> type = Class.forName(className);
			if (!XmElementDetailPO.class.isAssignableFrom(type)) {
				throw new ImportNotPossibleException("Unknown detail " + className, null); //$NON-NLS-1$
			}
			return (XmElementDetailPO) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ImportNotPossibleException("Unknown detail " + className, e); //$NON-NLS-1$
		}
	}

	private static String fieldValue(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		// Returns the text of the first field whose n attribute matches, or null when none does.
		for (Element f : children(parent, ModelTransferFormat.FIELD)) {
			if (name.equals(f.getAttribute("n"))) { //$NON-NLS-1$
				return f.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Sets the fields of the PO from the file; serialized texts get the ids of this model.
	 */
	private void readFields(Element parent, Object po, ZipFile zip) throws IOException {
		if (parent == null) {
			return;
		}
		// Field names the PO class does not have are skipped, so unknown fields in the file are
		// ignored.
		Map<String, Field> fields = ModelTransferFormat.fields(po.getClass());
		for (Element f : children(parent, ModelTransferFormat.FIELD)) {
			Field field = fields.get(f.getAttribute("n")); //$NON-NLS-1$
			if (field == null) {
				continue;
			}
			String text = f.getTextContent();
			Object value;
			// Blob fields become null when no zip is given or the referenced entry is absent.
			if (field.getType() == XmSharedReadonlyBlobPO.class) {
				value = blob(text, zip);
			} else {
				value = ModelTransferFormat.fromText(field.getType(), text);
				// Only String fields whose name ends in "Serialized" get their embedded ids
				// remapped.
				if (value instanceof String && field.getName().endsWith("Serialized")) { //$NON-NLS-1$
					value = replaceIds((String) value);
				}
			}
			try {
				field.set(po, value);
			} catch (IllegalAccessException e) {
				// A field that cannot be set aborts the import with an unchecked exception.
				throw new IllegalStateException("Cannot set " + field, e); //$NON-NLS-1$
			}
		}
	}

	private XmSharedReadonlyBlobPO blob(String ref, ZipFile zip) throws IOException {
		// Text that is no blob reference yields null, so the field is cleared rather than kept.
		if (ref == null || !ref.startsWith(ModelTransferFormat.BLOB_REF) || zip == null) {
			return null;
		}
		String sha1 = ref.substring(ModelTransferFormat.BLOB_REF.length());
		ZipEntry entry = zip.getEntry(ModelTransferFormat.BLOB_PREFIX + sha1);
		if (entry == null) {
			return null;
		}
		byte[] content;
		try (InputStream in = zip.getInputStream(entry)) {
			// The whole entry is read into memory before it is handed to the model API.
			content = in.readAllBytes();
		}
		GetBlobResult result = modelAPI.findOrCreateXmSharedReadonlyBlobPO(new ByteArrayInputStream(content),
				new FullNameStringFetcher(sha1));
		// Only a newly created blob is persisted; an existing one is reused as it is.
		if (result.isNewBlob()) {
			me.em().persist(result.getSharedReadOnlyBlob());
		}
		return result.getSharedReadOnlyBlob();
	}

	/**
	 * @return the text with the ids of the exporting model replaced by those of this model
	 */
	private String replaceIds(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A digit run is a candidate only at the start or after a character that is no letter
			// or digit; in "a12 34,5" only 34 and 5 qualify.
			if (Character.isDigit(c) && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))) {
				int end = i;
				while (end < text.length() && Character.isDigit(text.charAt(end))) {
					end++;
				}
				// It must also end at the text end or before a non-alphanumeric character, so
				// "12ab" is copied unchanged.
				boolean alone = end >= text.length() || !Character.isLetterOrDigit(text.charAt(end));
				String number = text.substring(i, end);
				// Runs of 19 or more digits are never parsed, since 18 digits always fit a long.
				// Example: export id 42 mapped to 1001 turns "ref=42;" into "ref=" plus
				// IdUtil.asXML(1001) plus ";".
				Long mapped = alone && number.length() < 19 ? mapId(Long.valueOf(number)) : null;
				sb.append(mapped != null ? IdUtil.asXML(mapped) : number);
				i = end;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private Long mapId(Long exportId) {
		// Only ids the file names are replaced; an unmatched or unchanged id returns null and the
		// number stays as written.
		if (!uuids.containsKey(exportId)) {
			return null;
		}
		Long id = ids.get(exportId);
		return id != null && !id.equals(exportId) ? id : null;
	}

	private void importRelations(Element e, IElementVersionPO po, SaveContext ctx) {
		IdObjBranchVersion from = po.getId();
		Long elementId = Long.valueOf(from.getElementId());
		// All current relations of the element are queued for deletion, so after the save it has
		// exactly the file's relations that could be resolved.
		ctx.addRelationsToDelete(modelAPI.findRelation(elementId, (Long) null, null));
		for (Element r : children(e, ModelTransferFormat.RELATION)) {
			Long to = ids.get(longAttr(r, "toId")); //$NON-NLS-1$
			// The relation is dropped and not queued.
			if (to == null) {
				// the target is not part of this model
				continue;
			}
			RelationKind kind = RelationKind.getByName(r.getAttribute("kind")); //$NON-NLS-1$
			ctx.addNewRelation(new XmElementRelationPO(new IdRelation(from.getElementId(), from.getBranchId(),
					from.getVersionId(), to.longValue(), kind)));
		}
	}

	/**
	 * Deletes the elements below the imported roots that the file does not hold.
	 */
	private void deleteMissing(Set<Long> rootExportIds, Set<Long> exportIds, SaveContext ctx) {
		// Kept ids include skipped elements and the ones created in this import, so none of them
		// is deleted.
		Set<Long> kept = new HashSet<>();
		for (Long exportId : exportIds) {
			Long id = ids.get(exportId);
			if (id != null) {
				kept.add(id);
			}
		}
		// Roots without a model id are left out, so nothing below them is deleted.
		List<Long> roots = new ArrayList<>();
		for (Long exportId : rootExportIds) {
			Long id = ids.get(exportId);
			if (id != null) {
				roots.add(id);
			}
		}
		// Every contained element not held by the file is queued for deletion by element id.
		for (IdObjBranchVersion contained : me.findContained(roots)) {
			Long id = Long.valueOf(contained.getElementId());
			if (!kept.contains(id)) {
				ctx.addVersionToDelete(id);
			}
		}
	}
}
