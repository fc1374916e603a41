/*
 * Prepares a migration model's initial LatestConfig. It finds the LatestConfigByMigration element
 * by a fixed UUID, and the one other model configuration. For every domain that the other
 * configuration covers with a MODEL_DOMAIN_BASELINE picker, it deletes the migration config's
 * LATEST config line for that domain. It then persists a relation from the migration config to the
 * other configuration. getDomain2ConfigLineMap reduces both configurations to domain-to-line maps
 * by joining config lines to their pickers. Maintenance mode is required; repair returns a success
 * text when either configuration is missing, and null after making changes.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.bcf.modelling.admin.repair.AbstractRepairModelFunction;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjRelation;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * This repair function prepares the initial versioned LatestConfig that is
 * delivered with a migrations model:
 * 
 * The config lines of the LatestConfigByMigration whose domains are covered by
 * a domain baseline picker of the other model configuration are removed, and
 * a relation from the LatestConfigByMigration to that model configuration is
 * added.
 */
public class PrepareInitialLatestConfig extends AbstractRepairModelFunction {

    public PrepareInitialLatestConfig(EntityManager em, String modelId) {
        super(modelId, em);
    }

    public String getFunctionName() {
        return "PrepareInitialLatestConfig";
    }

    @Override
    public void checkPreconditions() {
        checkIsInMaintenanceMode();
    }

    @Override
    public String repair() {
        // Either early return leaves the model unchanged, and finding more than one other model
        // configuration makes getLibConfigId throw before any line is removed.
        Long migrationConfigId = getMigrationConfigId();
        if (migrationConfigId == null) {
            return "Success: LatestConfigByMigration is not known in this model";
        }
        Long libConfigId = getLibConfigId(migrationConfigId);
        if (libConfigId == null) {
            return "Success: No other ModelConfig found besides LatestConfigByMigration";
        }
        // Line removals and the new relation go through the same EntityManager; the relation id
        // puts the migration config first and the other configuration second.
        updateConfigLines(migrationConfigId, libConfigId);
        XmVersionConfigRelationPO rel = new XmVersionConfigRelationPO();
        rel.setId(new IdObjRelation(migrationConfigId, libConfigId));
        em.persist(rel);
        return null;
    }

    private void updateConfigLines(final Long migrationConfigId, final Long libConfigId) {
        final Map<Long, XmVersionConfigLinePO> dom2MigConfigMap = getDomain2ConfigLineMap(migrationConfigId,
                VersionPickerKind.LATEST);
        final Map<Long, XmVersionConfigLinePO> dom2LibConfigMap = getDomain2ConfigLineMap(libConfigId,
                VersionPickerKind.MODEL_DOMAIN_BASELINE);
        // The loop is driven by the other configuration's baseline domains. With baselines for
        // domains 10 and 20 and migration LATEST lines for 20 and 30, only the line for domain 20
        // is removed, and the line for 30 stays.
        for (Map.Entry<Long, XmVersionConfigLinePO> entry : dom2LibConfigMap.entrySet()) {
            Long domainId = entry.getKey();
            XmVersionConfigLinePO entity = dom2MigConfigMap.get(domainId);
            if (entity != null) {
                // Do not update the ConfigLine, simply delete it
                em.remove(entity);
            }
        }
    }

    /**
     * Maps each picker id to its config line, then keeps only the lines whose picker has the given
     * kind, re-keyed by the picker's domain id. If two matching pickers share a domain, the one
     * later in the query result overwrites the earlier one.
     */
    private Map<Long, XmVersionConfigLinePO> getDomain2ConfigLineMap(final Long configId,
            final VersionPickerKind pickerKind) {
        List<XmVersionConfigLinePO> configLines = getConfigLines(configId);
        List<Long> pickerIds = new ArrayList<Long>();
        Map<Long, XmVersionConfigLinePO> picker2ConfigLineMap = new HashMap<Long, XmVersionConfigLinePO>(
                configLines.size());
        for (XmVersionConfigLinePO migrationConfigLine : configLines) {
            Long pickerId = IdUtil.asPO(migrationConfigLine.getPickerId());
            pickerIds.add(pickerId);
            picker2ConfigLineMap.put(pickerId, migrationConfigLine);
        }
        Query query = em
                .createQuery(
                        "SELECT VP FROM XmVersionPickerPO VP WHERE VP.id in (:pickerIds) and VP.pickerKindImpl = (:pickerKind)",
                        XmVersionPickerPO.class);
        query.setParameter("pickerIds", pickerIds);
        // pickerKindImpl is compared with the first character of the kind's literal, not with the
        // whole literal.
        query.setParameter("pickerKind", pickerKind.getLiteral().charAt(0));
        List<XmVersionPickerPO> pickers = query.getResultList();
        Map<Long, XmVersionConfigLinePO> domain2ConfigLineMap = new HashMap<Long, XmVersionConfigLinePO>(
                pickers.size());
        for (XmVersionPickerPO picker : pickers) {
            // asPO converts the picker id into the same form used for the keys of
            // picker2ConfigLineMap, so the lookup can match.
            XmVersionConfigLinePO configLine = picker2ConfigLineMap.get(IdUtil.asPO(picker.getId()));
            if (configLine != null) {
                domain2ConfigLineMap.put(picker.getDomainId(), configLine);
            }
        }
        return domain2ConfigLineMap;
    }

    private List<XmVersionConfigLinePO> getConfigLines(final Long configId) {
        Query query = em.createQuery("SELECT VC FROM XmVersionConfigLinePO VC WHERE VC.id.configId=?1",
                XmVersionConfigLinePO.class);
        query.setParameter(1, configId);
        return query.getResultList();
    }

    private Long getMigrationConfigId() {
        Query query = em.createQuery("SELECT id FROM XmElementPO WHERE uuid=?1", Long.class);
        // If several elements share this UUID, only the first id returned is used; an empty result
        // means the migration config is absent.
        query.setParameter(1, "12141a70-c02f-1900-0000-000000000000");
        List<Long> resultList = query.getResultList();
        if (resultList.size() == 0) {
            return null;
        }
        return resultList.get(0);
    }

    private Long getLibConfigId(final Long migrationConfigId) {
        // the single model configuration other than the migration config
        Query query = em.createQuery("SELECT id FROM XmVersionConfigPO WHERE id!=?1 AND configKind = 'M'", Long.class);
        query.setParameter(1, migrationConfigId);
        List<Long> resultList = query.getResultList();
        if (resultList.size() == 0) {
            return null;
        }
        // More than one other model configuration is treated as an error instead of picking one,
        // so repair aborts with a RuntimeException.
        if (resultList.size() > 1) {
            throw new RuntimeException("Found more than the two initial ModelConfigurations");
        }
        return resultList.get(0);
    }
}
