/*
 * Changes a model's stored schema parameters so that version control is marked active. The single
 * public method loads the model's schema object through the injected model API, reads its
 * parameters object, and writes it back only if the versioning flag is not yet set. It runs under
 * a container write lock in a new transaction of its own, and reports whether anything changed.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.schema.devel.SchemaParametersSOUtil;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.eclipse.jdt.annotation.Checks;

/**
 * As a container-managed singleton, the write lock on setVersioningFlag lets only one call run at
 * a time, and REQUIRES_NEW keeps the change in its own transaction, apart from any caller's.
 */
@Singleton
@LocalBean
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
public class SchemaParametersAccessor {
   
//------------------------------------------------------------------------------------------------
//
//  Attributes
//
//------------------------------------------------------------------------------------------------   
   
   @EJB(lookup="java:global/exam/ModelAPILocal")
   private ModelAPILocal modelAPI;

//------------------------------------------------------------------------------------------------
//
//  Interface methods
//
//------------------------------------------------------------------------------------------------   
   
   @Lock(LockType.WRITE)
   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public boolean setVersioningFlag(final String modelId) {
      XmSchemaPO schemaPO = getSchemaPO(modelId);
      SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
      // Writing only when the flag is off makes repeated calls harmless: a second call finds it
      // set and returns false.
      if (!SchemaParametersSOUtil.getVersioningActiveFlag(so)) {
         SchemaParametersSOUtil.setVersioningFlag(so);
         // The changed parameters must be set back on the schema object; changing the parameters
         // object alone is not written back.
         SOGetterSetter.setSchemaParametersSO(schemaPO, so);
         return true;
      }
      return false;
   }

//------------------------------------------------------------------------------------------------
//
//  Private helper methods
//
//------------------------------------------------------------------------------------------------   

   private XmSchemaPO getSchemaPO(final String modelId) {
      // The schema object comes from the model API call alone; modelId is used only in the error
      // message.
      XmSchemaPO schemaPO = getSchemaPOOrNull();
      if (schemaPO == null) {
         // Thrown as a runtime exception, so SchemaAdministration wraps it for the JMX caller.
         throw new IllegalStateException("Model " + modelId + " contains no XmSchemaPO");
      }
      return schemaPO;
   }

   private XmSchemaPO getSchemaPOOrNull() {
      return Checks.requireNonNull(modelAPI).getSchema();
   }
   
}
