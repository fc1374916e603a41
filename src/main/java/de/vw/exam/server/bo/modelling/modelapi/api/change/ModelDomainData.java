/*
 * Mutable collector for a new domain. The package is fixed at construction, while rights entries,
 * circle ids and dependency ids accumulate through the add methods or through the returned live
 * collections, and the copy source is optional. The insertion-ordered sets drop repeated ids and
 * keep first-added order, whereas the rights list keeps duplicates.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.server.data.design.po.structure.XmPackagePO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A new model domain: its package and what comes with the domain (rights, user circles,
 * dependencies on other domains).
 */
public class ModelDomainData {

	private final XmPackagePO domainPackage;
	private final List<AssignSubjectData> rightsData = new ArrayList<>();
	/**
	 * Adding the same circle twice leaves one entry at its first position.
	 */
	private final Set<Integer> circleIds = new LinkedHashSet<>();
	private final Set<Long> dependenciesTo = new LinkedHashSet<>();
	private Long copyDependenciesFrom;

	/**
	 * @param domainPackage the (new) package of the domain
	 */
	public ModelDomainData(XmPackagePO domainPackage) {
		this.domainPackage = domainPackage;
	}

	public XmPackagePO getDomainPackage() {
		return domainPackage;
	}

	public void addRightsData(AssignSubjectData data) {
		rightsData.add(data);
	}

	public List<AssignSubjectData> getRightsData() {
		// The live list is returned, so callers can also add or remove rights entries through it.
		return rightsData;
	}

	public void addCircleId(Integer circleId) {
		circleIds.add(circleId);
	}

	/**
	 * @return the user circles the domain is visible for (modifiable)
	 */
	public Set<Integer> getCircleIds() {
		return circleIds;
	}

	/**
	 * @return the domains the new domain uses (modifiable)
	 */
	public Set<Long> getDependenciesTo() {
		return dependenciesTo;
	}

	/**
	 * @return the domain whose dependencies the new domain copies, <code>null</code> if none
	 */
	public Long getCopyDependenciesFrom() {
		return copyDependenciesFrom;
	}

	public void setCopyDependenciesFrom(Long copyDependenciesFrom) {
		this.copyDependenciesFrom = copyDependenciesFrom;
	}
}
