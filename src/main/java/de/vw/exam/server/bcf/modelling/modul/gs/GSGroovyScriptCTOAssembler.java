package de.vw.exam.server.bcf.modelling.modul.gs;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.shared.modelapi.util.AttachmentDownloadUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.groovy.GSGroovyScriptCTO;
import de.vw.exam.shared.ws1.groovy.GroovyMeta;
import de.vw.exam.shared.ws1.types.FullnameTO;

/**
 * Assembler for a {@link GSGroovyScriptCTO}.
 */
public class GSGroovyScriptCTOAssembler {

	/**
	 * Placeholders in DEFAULT_SCRIPT_CONTENT. They must match the template text exactly, or the
	 * token is left as is in the generated script.
	 */
	public static final String PACKAGE_PLACEHOLDER = "%{package}";  //$NON-NLS-1$
	
	public static final String USER_PLACEHOLDER = "%{userName}";  //$NON-NLS-1$
	
	public static final String CLASS_PLACEHOLDER = "%{className}";  //$NON-NLS-1$
	
	/**
	 * Template for scripts whose attachment has no stored content yet. Lines end with \r\n. The
	 * class placeholder appears three times (class declaration and both println calls), and all
	 * three are substituted.
	 */
	public static final String DEFAULT_SCRIPT_CONTENT = 
			"package %{package}"+ //$NON-NLS-1$
			"\r\n" + //$NON-NLS-1$
			"\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.basetypes.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.ad.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.anyeditor.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.base.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.composition.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.create.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.evtmapping.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.model.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.parameter.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.properties.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.pythonbody.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.rd.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.scripting.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.sd.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.sysconfig.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.testcampaign.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.testgroup.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.types.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.shared.ws1.varmapping.*\r\n" + //$NON-NLS-1$
			"import de.vw.exam.client.scripting.api.*\r\n" + //$NON-NLS-1$
			"import org.eclipse.emf.ecore.EClass\r\n" + //$NON-NLS-1$
			"import org.eclipse.core.resources.IProject\r\n" + //$NON-NLS-1$
			"\r\n" + //$NON-NLS-1$
			"\r\n" + //$NON-NLS-1$
			"/**\r\n" + //$NON-NLS-1$
			" * @author %{userName}\r\n" + //$NON-NLS-1$
			" */\r\n" + //$NON-NLS-1$
			" public class %{className} {\r\n" + //$NON-NLS-1$
			"    \r\n" + //$NON-NLS-1$
			"    /**\r\n" + //$NON-NLS-1$
			"     * This method is called when the script is started.\r\n" + //$NON-NLS-1$
			"     * Default run method.\r\n"+ //$NON-NLS-1$
			"     *\r\n" + //$NON-NLS-1$
			"     * @param api \r\n" + //$NON-NLS-1$
			"     *         Instance of the API that provides methods that can be used in scripts\r\n" + //$NON-NLS-1$
			"     */\r\n" + //$NON-NLS-1$
			"    public static void run(ScriptingAPI api) {\r\n" + //$NON-NLS-1$
			"        println \"Script \'%{className}.groovy\' called \"\r\n" + //$NON-NLS-1$
			"    }\r\n" + //$NON-NLS-1$
			"    \r\n" + //$NON-NLS-1$
			"    \r\n" + //$NON-NLS-1$
			"    /**\r\n" + //$NON-NLS-1$
			"     * This method is called from the \"Run applicable scripts\" context menu for \r\n" + //$NON-NLS-1$
			"     * a selected ModelElementTO.\r\n" + //$NON-NLS-1$
			"     * \r\n" + //$NON-NLS-1$
			"     * Add those ModelElementTO types this script is applicable to in the property\r\n" + //$NON-NLS-1$
			"     * page \'Groovy Script\' of this script\r\n" + //$NON-NLS-1$
			"     * \r\n" + //$NON-NLS-1$
			"     * @param api \r\n" + //$NON-NLS-1$
			"     *         Instance of the API that provides methods that can be used in scripts\r\n" + //$NON-NLS-1$
			"     * @param elementId\r\n" + //$NON-NLS-1$
			"     *         The ID of the element that was selected when the script was executed\r\n" + //$NON-NLS-1$
			"     */\r\n" + //$NON-NLS-1$
			"    public static void run(ScriptingAPI api, String elementId) {\r\n"+ //$NON-NLS-1$
			"        println \"Script \'%{className}.groovy\' called for \" + elementId\r\n" + //$NON-NLS-1$
			"    }\r\n" + //$NON-NLS-1$
			"}\r\n"; //$NON-NLS-1$

	private final String sessionId;
	private final HasModelAPI hasModelAPI;

	/**
	 * Constructor
	 *
	 * @param newSessionId
	 * @param newHasModelAPI
	 */
	public GSGroovyScriptCTOAssembler(final String newSessionId, final HasModelAPI newHasModelAPI) {
		this.hasModelAPI = newHasModelAPI;
		this.sessionId = newSessionId;
	}

	/**
	 * Assembles a {@link GSGroovyScriptCTO} from the {@link XmAttachmentPO} identified by it's the id
	 *
	 * @param scriptId            the id of the {@link XmAttachmentPO}
	 * @param skipNoVersion       set to true if the {@link GSGroovyScriptCTO} is skipped if it has no version.
	 * @return the assembled {@link GSGroovyScriptCTO}
	 */
	public GSGroovyScriptCTO assemble(final String scriptId, final boolean skipNoVersion) {
		// Turns the string id into its persistence id and delegates to the Long overload, so the
		// version check applies the same way.
		return assemble(de.vw.exam.shared.ws1.basetypes.devel.IdUtil.asPO(scriptId), skipNoVersion);
	}

	/**
	 * Assembles a {@link GSGroovyScriptCTO} from the {@link IElement} containing a
	 * {@link XmAttachmentPO} with version.
	 *
	 * @param script
	 *            the {@link IElement} containing {@link XmAttachmentPO} with version
	 * @return the assembled {@link GSGroovyScriptCTO}
	 */
	public GSGroovyScriptCTO assemble(final IElement script) {
		IModelAPI modelAPI = hasModelAPI.modelAPI();
		LockedObjectTOAssembler assembler = new LockedObjectTOAssembler(sessionId, hasModelAPI);

		// The parent package's full display name becomes the package declaration of a generated
		// template. It is looked up even when stored content is used, because the package full
		// name is also set on the result.
		IElement parent = modelAPI.getElementById(script.getParentId(), ElementKindUtil.PACKAGE_VARIANTS, false);
		FullnameTO packageFullname = assembler.getFullNameTO(parent);
		String parentFullname = packageFullname.getDisplayText();
		String scriptName = script.getName();
		
		
		// Assumes the detail of a SCRIPT element is an XmAttachmentPO; any other detail fails with
		// ClassCastException.
		XmAttachmentPO scriptPO =(XmAttachmentPO) script.getDetail();
		XmSharedReadonlyBlobPO blob = scriptPO.getContent();
		String content = null;
		// A null blob means no content was uploaded yet, so the body is generated from the
		// template rather than downloaded. The generated body is not stored by this method.
		if (blob == null) {
			// no stored content yet: fill the default template
			content = DEFAULT_SCRIPT_CONTENT;
			// Each replace returns a new string and substitutes every occurrence. A null package
			// name, script name or user name throws NullPointerException. A replacement value that
			// contains a later placeholder is itself replaced by the following step.
			content = content.replace(PACKAGE_PLACEHOLDER, parentFullname);
			content = content.replace(CLASS_PLACEHOLDER, scriptName);
			String username = AuthModelHolder.getAuthAccess().getCurrentUserFullName();
			content = content.replace(USER_PLACEHOLDER, username);
		} else {
			
		  // Stored content is returned unchanged; placeholders in it are not substituted.
		  content = new AttachmentDownloadUtil(hasModelAPI.modelAPI()).downloadAsString(scriptPO);
		}

		final GSGroovyScriptCTO scriptTO = GroovyMeta.FACTORY.createGSGroovyScriptCTO();
		
		// Common locked-object fields are filled with kind SCRIPT. The facade may later lower the
		// writable flag set here.
		assembler.fillLockedObjectTOOnLoad(scriptTO, ElementKind.SCRIPT, script, true);
		
		scriptTO.setBody(content);
		scriptTO.setFileType(scriptPO.getFileType());
		scriptTO.setPackageFullname(packageFullname);
		return scriptTO;
	}

	/**
	 * Assembles a {@link GSGroovyScriptCTO} from the {@link XmAttachmentPO} identified by it's the id
	 *
	 * @param scriptId            the id of the {@link XmAttachmentPO}
	 * @param skipNoVersion       set to true if the {@link GSGroovyScriptCTO} should be skipped if it has no version.
	 * @return the assembled {@link GSGroovyScriptCTO}
	 */
	public GSGroovyScriptCTO assemble(final Long scriptId, final boolean skipNoVersion) {
		// With skipNoVersion set, an element without a version yields null and callers must check
		// for it. Otherwise it is assembled like any other script.
		IElement script = hasModelAPI.modelAPI().getElementById(scriptId, ElementKind.SCRIPT, true);
		if (skipNoVersion && !script.hasVersion()) {
			return null;
		}
		return assemble(script);
	}
}
