/*
 * Gives a read-only view of the XMELMT rows that are their own model domain. The Where clause
 * keeps only rows with DOMAINID equal to ID, and Immutable stops Hibernate from writing changes
 * back.
 */
package de.vw.exam.server.data.design.po.structure;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Where;

/**
 * A model domain, read only: the element row (XMELMT) of an element that is its own domain
 * ({@code DOMAINID = ID}). Its versions are those of a package like element kind.
 */
@Entity
@Immutable
@Table(name = "XMELMT")
@Where(clause = "DOMAINID = ID")
public class XmModelDomainPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	@Column(name = "UUID")
	private String uuid;

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "XmModelDomainPO(I" + id + ")";
	}
}
