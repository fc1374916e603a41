package de.vw.exam.server.bcf.modelling.admin.repair.movedomains;

import java.util.ArrayList;
import java.util.List;

/**
 * @statefull
 *
 * @generated NOT
 * */
public class MoveAcrossDomainsCommand {

    /**
     * The UUID of the new parent element.
     */
    String newParentUUID = "";

    /**
     * The UUIDs of the elements to move.
     */
    final List<String> childUUIDs = new ArrayList<>();

    /**
     * If set to true, do every thing except the modification of the elements.
     */
    boolean dryRun = true;

    /**
     * If set to true, elements may be removed from the model domain baseline.
     */
    boolean mayDeleteFromModelDomainBaseline = false;

    /**
     * The names of the data owner who have authorized this move.
     *
     * There may be comma(,)-separated more than one names.
     */
    String dataOwnerSignedBy = "";

    /**
     * The names of the fkf who have authorized this move.
     *
     * There may be comma(,)-separated more than one names.
     */
    String fkfSignedBy = "";

}
