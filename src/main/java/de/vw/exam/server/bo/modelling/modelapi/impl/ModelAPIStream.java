package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * The model API for streaming readers (generated code, exports): it joins a transaction if the
 * caller has one and reads without one otherwise, so a reader may clear its entity manager between
 * the parts it streams.
 */
@Stateless(name = "ModelAPIStream")
@Local(ModelAPILocal.class)
@EJB(name = "java:global/exam/ModelAPILocalStream", beanInterface = ModelAPILocal.class, beanName = "ModelAPIStream")
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class ModelAPIStream extends ModelAPI {
	// the reading methods are those of ModelAPI
}
