/*
 * Creates attachment elements on the server and stores text content for them. Both public methods
 * build the content for each input TO and pass it to persistAttachmentWithContent. That method
 * creates one element through CreateElementManager, saves the SaveContext, loads the new
 * attachment back and uploads the content with any link references found in it. Classification
 * expressions use their expression text as content. Groovy scripts get a script template filled
 * with package, class name and author. Returned ids follow the input order.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateClassificationExpressionTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateScriptTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Service to create modeldocuments with content on the server side.
 */
public class AttachmentWithContentCreator {

    /**
     * The session id and API are shared by the create manager and the attachment util built in the
     * constructor.
     */
    private final String sessionId;
    private final HasChangeModelAPI hasChangeModelAPI;
    private final CreateElementManager createManager;
    private final AttachmentUtil attachmentUtil;

    /**
     * @param sessionId the session id to use
     * @param hasChangeModelAPI the api to use
     */
    public AttachmentWithContentCreator(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
        super();
        this.sessionId = sessionId;
        this.hasChangeModelAPI = hasChangeModelAPI;
        // The manager creates elements against the read model API; saving goes separately through
        // changeModelAPI.
        this.createManager = new CreateElementManager(sessionId, this.hasChangeModelAPI.modelAPI());
        this.attachmentUtil = new AttachmentUtil(hasChangeModelAPI);
    }

    /**
     * Creates and persists pDocuments of kind CLASSIFICATION_EXPRESSION with content.
     *
     * @param expressionTOs the expressions to persist
     * @return list of created id's
     */
    public List<String> persistClassificationExpressions(List<CreateClassificationExpressionTO> expressionTOs) {
        List<String> newIds = new ArrayList<String>();

        // Each expression is created and saved on its own, in list order, so the returned ids line
        // up with the input list.
        for (CreateClassificationExpressionTO expressionTO : expressionTOs) {
            newIds.add(persistAttachmentWithContent(expressionTO, expressionTO.getExpression()));
        }

        return newIds;
    }

    /**
     * Creates and persists pDocuments of kind GROOVY_SCRIPT with content.
     *
     * @param scriptTOs the scripts to persist
     * @return list of created id's
     */
    public List<String> persistGroovyScripts(List<CreateScriptTO> scriptTOs) {
        // The name assembler and the author name are resolved once and reused for every script in
        // the list.
        NameAssembler nameAssembler = new NameAssembler(sessionId, hasChangeModelAPI.modelAPI());

        String username = AuthModelHolder.getAuthAccess().getCurrentUserFullName();
        List<String> newIds = new ArrayList<String>();

        for (CreateScriptTO scriptTO : scriptTOs) {
            // The template has the placeholders %{package}, %{className} and %{userName}, and its
            // lines end with CRLF. %{className} occurs several times: in the class declaration and
            // in both println texts.
            String content = "package %{package}\r\n\r\nimport de.vw.exam.shared.ws1.basetypes.*\r\nimport de.vw.exam.shared.ws1.ad.*\r\nimport de.vw.exam.shared.ws1.anyeditor.*\r\nimport de.vw.exam.shared.ws1.base.*\r\nimport de.vw.exam.shared.ws1.composition.*\r\nimport de.vw.exam.shared.ws1.create.*\r\nimport de.vw.exam.shared.ws1.evtmapping.*\r\nimport de.vw.exam.shared.ws1.model.*\r\nimport de.vw.exam.shared.ws1.parameter.*\r\nimport de.vw.exam.shared.ws1.properties.*\r\nimport de.vw.exam.shared.ws1.pythonbody.*\r\nimport de.vw.exam.shared.ws1.rd.*\r\nimport de.vw.exam.shared.ws1.scripting.*\r\nimport de.vw.exam.shared.ws1.sd.*\r\nimport de.vw.exam.shared.ws1.sysconfig.*\r\nimport de.vw.exam.shared.ws1.testcampaign.*\r\nimport de.vw.exam.shared.ws1.testgroup.*\r\nimport de.vw.exam.shared.ws1.types.*\r\nimport de.vw.exam.shared.ws1.varmapping.*\r\nimport de.vw.exam.client.scripting.api.*\r\nimport org.eclipse.emf.ecore.EClass\r\nimport org.eclipse.core.resources.IProject\r\n\r\n\r\n/**\r\n * @author %{userName}\r\n */\r\n public class %{className} {\r\n    \r\n    /**\r\n     * This method is called when the script is started.\r\n     * Default run method.\r\n     *\r\n     * @param api \r\n     *         Instance of the API that provides methods that can be used in scripts\r\n     */\r\n    public static void run(ScriptingAPI api) {\r\n        println \"Script '%{className}.groovy' called \"\r\n    }\r\n    \r\n    \r\n    /**\r\n     * This method is called from the \"Run applicable scripts\" context menu for \r\n     * a selected ModelElementTO.\r\n     * \r\n     * Add those ModelElementTO types this script is applicable to in the property\r\n     * page 'Groovy Script' of this script\r\n     * \r\n     * @param api \r\n     *         Instance of the API that provides methods that can be used in scripts\r\n     * @param elementId\r\n     *         The ID of the element that was selected when the script was executed\r\n     */\r\n    public static void run(ScriptingAPI api, String elementId) {\r\n        println \"Script '%{className}.groovy' called for \" + elementId\r\n    }\r\n}\r\n";

            //  Fill the package path and the name of the class
            String parentFullname = nameAssembler.getFullName(scriptTO.getContainerElementId());

            // The package line receives the full name of the script's container element.
            // String.replace substitutes every occurrence, so a script named MyScript becomes
            // class MyScript in all three places.
            content = content.replace("%{package}", parentFullname);
            String scriptName = scriptTO.getName().getDisplayText();
            content = content.replace("%{className}", scriptName);

            // fill author
            content = content.replace("%{userName}", username);

            // The filled template becomes the attachment content; the new id is collected in input
            // order.
            newIds.add(this.persistAttachmentWithContent(scriptTO, content));
        }

        return newIds;
    }

    /**
     * @param createElement the element to use
     * @param content the content of the attachment pdoc
     * @return the created id
     */
    private String persistAttachmentWithContent(CreateElementTO createElement, String content) {
        // create the element
        SaveContext ctx = this.createManager.createElements(Arrays.asList(createElement));
        // Only one element is passed in, so the first new id in the context is the attachment's
        // id; it is read before the save.
        String attachmentId = (String) ctx.getUnmodifiableNewIds().get(0);

        // The element is saved before it is loaded back by id below.
        this.hasChangeModelAPI.changeModelAPI().save(this.sessionId, ctx);

        // load the created attachment
        IElement element = this.hasChangeModelAPI.modelAPI().getElementById(IdUtil.asPO(attachmentId),
                ElementKindUtil.ATTACHMENTS_CREATED_WITH_CONTENT, true);

        // The cast relies on the ATTACHMENTS_CREATED_WITH_CONTENT kinds carrying an
        // XmAttachmentPO. References are extracted from the content only when the attachment says
        // its content may contain them; otherwise null is handed to the upload.
        XmAttachmentPO attachment = (XmAttachmentPO) element.getDetail();

        // fetch the references
        Set<Long> referenceIds =
                attachment.isContentMayContainReferences() ? TextWithLinksUtil.fetchReferences(content) : null;

        // upload the attachment
        this.attachmentUtil.uploadAttachment(attachment, content, referenceIds);

        // The returned id is the string read from the SaveContext, not one derived from the
        // reloaded element.
        return attachmentId;
    }
}
