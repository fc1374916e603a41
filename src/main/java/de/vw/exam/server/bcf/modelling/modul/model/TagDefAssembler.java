/*
 * Gathers the tag definitions of the test case stereotype into one UserTagDefinitionsCTO. It looks
 * up the stereotype id and returns an empty CTO if there is none. Otherwise it loads the related
 * tag definition elements, collects their visibilities and builds a StereoTO placed first in the
 * contained elements pool. Each versioned, visible tag definition then becomes a TagDefTO that
 * points to that StereoTO and is added both to the tagDefs list and to the pool.
 */
package de.vw.exam.server.bcf.modelling.modul.model;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.PropertiesTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.StereoTO;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.properties.UserTagDefinitionsCTO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Special assembler to assemble the tag definitons of the test case stereotype.
 */
public class TagDefAssembler extends ElementTOAssembler {

    /**
     * @param sessionId the sessionId to use
     * @param hasModelAPI the api to use
     */
    public TagDefAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Assembles all tag definitons for the stereotype testcase.
     *
     * @return CTO
     */
    public UserTagDefinitionsCTO assembleTestCaseTagDefinitions() {
        UserTagDefinitionsCTO result = PropertiesMeta.FACTORY.createUserTagDefinitionsCTO();

        // 1. lookup stereotype testcase, abort if not found
        Long testCaseStereotypeId = SpecialElementIdGetter.getTestCaseStereotypeId(modelAPI);
        // A missing test case stereotype yields the empty CTO created above instead of an error.
        if (IdUtil.isNull(testCaseStereotypeId)) {
            return result;
        }

        // 2. lookup tagdefinitions (filter for the visible ones, only)
        Map<Long, IElement> tagDefinitions =
                this.modelAPI.findElementsRelatedTo(Collections.singletonList(testCaseStereotypeId),
                        RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(),
                        ElementKind.TAG_DEFINITION.getSingleton(), true);
        // Visibilities for all found tag definition ids are collected here, before the loop below
        // calls isVisible on those same ids.
        AuthModelHolder.getAuthModel().collectVisibilities(tagDefinitions.keySet(), tagDefinitions);

        // 3. assemble the other stuff
        IElement stereotypePO = this.modelAPI.getElementById(testCaseStereotypeId,
                ElementKind.STEREOTYPE, false);

        // The stereotype TO is filled from the stereotype element and given its full name. Every
        // tag definition TO built below references this single instance.
        StereoTO stereoTO = PropertiesMeta.FACTORY.createStereoTO();
        this.fillElementTO(stereoTO, ElementKind.STEREOTYPE, stereotypePO);
        stereoTO.setFullname(super.getFullNameTO(stereotypePO));

        List<ModelElementTO> pool = result.getContainedElementsPool();
        pool.add(stereoTO);

        // 4. transform the tag definitions
        for (Map.Entry<Long, IElement> entry : tagDefinitions.entrySet()) {
            Long id = entry.getKey();
            // check for version
            if (entry.getValue().hasVersion() && this.isVisible(id)) {
                // create the tag definition TO
                XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) entry.getValue().getDetail();

                TagDefTO tagDefTO = PropertiesTOAssembler.getTagDefTO(tagDefPO);
                this.fillElementTO(tagDefTO, ElementKind.TAG_DEFINITION, entry.getValue());
                tagDefTO.setStereotype(stereoTO);

                result.getTagDefs().add(tagDefTO);

                // Each tag definition is therefore held twice: in tagDefs and in the contained
                // elements pool, after the stereotype.
                pool.add(tagDefTO);
            }
        }

        return result;
    }
}
