package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public final class EntityDAO {

	private static class NotATimestamp implements Serializable {

	}
	
	private BMPInstanceCache bmpInstanceCache; // CACHE DE INSTANCIAS
	private EntityMetaData entity;
	private EventDispatcher eventDispatcher;
	private EventDispatcher dataTransformEventDispatcher;
	private SQLProvider sqlProvider;
	private ScriptEvaluer scriptEvaluer;
	private ThreadLocal circularReferenceVOCache;
	private boolean touchedReferences;
	private boolean useInstanceCache;
	private boolean useLoadOnFind;
	private long lastCacheInvalidateTime;
	

    /**
     * Fills a VO that is not attached to a bmp: scripted values, trimmed blanks and defaults
     * first, then one-to-one and one-to-many references read from the same VO. A null or empty
     * voName means "main".
     */
    public void populateDeattachedValueObject(DynamicVO vo, String voName,
            boolean asNew, boolean populateDefaults, boolean execTransientScripts,
            boolean execPersistentScripts) throws Exception {

        JdbcWrapper jdbcWrapper = null;

        try {
            if (voName == null || voName.length() == 0) {
                voName = "main";
            }

            ValueObjectDescriptor voDescriptor = getValueObjectDescriptor(voName);

            jdbcWrapper = buildJdbcWrapper();

            Map scripedFieldValues = null;

            // Persistent script results start the map and transient results are added on top, so a
            // name present in both keeps the transient value.
            if (execPersistentScripts) {
                scripedFieldValues = scriptEvaluer.evalPersistentFields(vo,
                        voDescriptor, jdbcWrapper, asNew, null);
            } else {
                scripedFieldValues = new HashMap();
            }

            if (execTransientScripts) {
                scripedFieldValues.putAll(scriptEvaluer.evalTransientFields(vo));
            }

            Iterator ite = voDescriptor.getFieldsIterator();

            while (ite.hasNext()) {
                VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
                        .next();
                EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor
                        .getFieldDescritor();

                if (fieldDescriptor != null) {
                    EntityField field = fieldDescriptor.getField();
                    DBColumnMetadata metadata = fieldDescriptor
                            .getColumnMetadata();

                    if (metadata == null) {
                        throw new PersistenceException(
                                "Metadados não carregados para '"
                                        + entity.getName() + "->"
                                        + field.getName());
                    }

                    Object currentValue = vo.getProperty(field.getName());

                    // A scripted field whose scripts were not run keeps its current VO value; if
                    // the scripts ran but gave no value for it, the field becomes null.
                    if (metadata.isScripted()) {

                        if (field.isTransient()) {
                            if (execTransientScripts) {
                                currentValue = scripedFieldValues.get(field
                                        .getName());
                            }
                        } else {
                            if (execPersistentScripts) {
                                currentValue = scripedFieldValues.get(field
                                        .getName());
                            }
                        }
                    }

                    // A blank string in a trimmable field is stored as a single space, so "   "
                    // and "" both become " ".
                    if (field.canTrim() && currentValue instanceof String
                            && ((String) currentValue).trim().length() == 0) {
                        currentValue = " ";
                    }

                    // Defaults fill only null, non-nullable fields, and only when populateDefaults
                    // is set.
                    if (currentValue == null && populateDefaults
                            && !metadata.isNullable()
                            && metadata.getDefaultValue() != null) {
                        currentValue = metadata.getDefaultValue();
                    }

                    vo.setProperty(field.getName(), currentValue);
                }
            }

            // References are read in a second pass so they see every field already set by the
            // first pass.
            ite = voDescriptor.getFieldsIterator();

            while (ite.hasNext()) {
                VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
                        .next();
                EntityReference reference = voFieldDescriptor.getReference();

                if (reference != null) {
                    RelationshipManager relationshipManager = getRelationshipManager(reference
                            .getName());

                    switch (reference.getRelationType()) {
                    case 0: {
                        vo.setProperty(reference.getName(),
                                getOnetoOneReferenceVO(relationshipManager, vo));
                        continue;
                    }
                    case 1: {
                        try {
                            // A one-to-many reference without a relationship manager is left
                            // unset; failures are rethrown with the entity and reference name.
                            if (relationshipManager != null) {
                                vo.setProperty(reference.getName(),
                                        getOneToManyReferenceVO(
                                                relationshipManager, vo));
                            }
                        } catch (Exception e) {
                            PersistenceException error = new PersistenceException(
                                    "Erro ao buscar referência 1 x N '"
                                            + entity.getName() + "->"
                                            + reference.getName() + "'.");
                            error.initCause(e);
                            throw error;
                        }

                        continue;
                    }
                    default:
                        break;
                    }

                }
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }
	
	
	/**
	 * Força a reavaliação das relações desta entidade.
	 */
	public void refreshRelations() {
		// Clearing the flag lets resolveRelations walk the graph again.
		touchedReferences = false;
		resolveRelations();
	}
	
	/**
	 * Remove um bmp do cache de instancias.
	 * @param bmp
	 */
	public void removeBMPFromCache(AbstractBMPEntity bmp) {
		if (useInstanceCache) {
			bmpInstanceCache.remove(bmp.getPrimaryKey());
		}
	}
	
	/**
	 * Remove um VO do cache circular de referencia da thread corrente.
	 * @param voName Nome do VO; quando nulo, "main" é usado.
	 * @param key Chave primária da entidade.
	 */
	public DynamicVO removeFromCircularReferenceCache(String voName, EntityPrimaryKey key) {
		DynamicVO vo = null;
		
		if (voName == null) {
			voName = "main";
		}
		
		// The map for the current thread is assumed to exist; the thread-local entry is removed
		// only when the outer map is empty, not when one VO name's map empties.
		Map m = (Map)circularReferenceVOCache.get();
		Map byVOName = (Map)m.get(voName);
		
		if (byVOName != null) {
			vo = (DynamicVO)byVOName.remove(key);
		}
		
		if (m.isEmpty()) {
			circularReferenceVOCache.remove();
		}
		
		return vo;
	}
	
	public void removeRelationshipContainer(EntityPrimaryKey key) {
	}
	
	/**
	 * Resolve o lazy load de um campo a partir do seu proxy.
	 * @param fieldProxy Proxy do campo a ser resolvido
	 * @return Valor do campo
	 * @throws Exception
	 */
	public Object resolveFieldProxy(FieldProxy fieldProxy) throws Exception {
		EntityField fieldToLoad = fieldProxy.getField();
		EntityPrimaryKey entityKey = fieldProxy.getKey();
		
		FieldLazyLoadDescriptor fieldLazyLoadDescriptor = 
			(FieldLazyLoadDescriptor)sqlProvider.getFieldLazyLoadDescriptors().get(fieldToLoad.getName());
		
		EntityPropertyDescriptor fieldDescriptor = 
			(EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get(fieldToLoad.getName());
		
		PreparedStatement pstm = null;
		
		Object[] linkData =	fieldProxy.getLinkData();
		Object result = null;
		
		if (fieldLazyLoadDescriptor == null) {
			throw new PersistenceError("Descritor de lazy-load não encontrado para o campo '" + fieldToLoad.getName() + "' na entidade '" + entity.getName() + "'.");
		}
		
		JdbcWrapper jdbcWrapper = null;
		
		try {
		    jdbcWrapper = buildJdbcWrapper();
		    jdbcWrapper.openSession();
		    
			pstm = jdbcWrapper.getPreparedStatementForSearch(fieldLazyLoadDescriptor.getFieldLoadSQL());
			
			int parameterIndex = 1;
			
			// Link values bind in order starting at parameter 1; a null link value is an error,
			// not a NULL bind.
			for (int i = 0; i < linkData.length; i++) {
				Object fieldData = linkData[i];
				
				if (fieldData == null) {
					throw new PersistenceError("Campo de ligação de um FieldProxy com valor nulo na entidade " + entity.getName() + ": " + entityKey);
				} else {
					pstm.setObject(parameterIndex++, fieldData);	
				}
			}
			
			ResultSet rset = pstm.executeQuery();
			
			if (!rset.next()) {
				throw new PersistenceError("UID de entidade '" + entity.getName() + "' não encontrado na banco para field-lazy-load: " + entityKey);
			}
			
			// Only the first row is read, from column 1.
			result = getColumnFromResultSet(rset, fieldDescriptor, fieldDescriptor.getField(), 1);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
		    if (jdbcWrapper != null) {
		        jdbcWrapper.closeSession();
		    }
		}
		
		return result;
	}
	
	/**
	 * Método de resolução lazy do relacionamento.
	 */
	public void resolveRelations() {
		if (!touchedReferences) {
			try {
				Map resolvedDaos = new HashMap();
				// Iterative depth-first walk keyed by full entity name, so each DAO is touched
				// once even when references form cycles.
				Stack daosToResolve = new Stack();
				
				//Utilizamos este controle para não causar uma referência retroativa ao mesmo DAO.
				daosToResolve.push(this);
				
				while (!daosToResolve.isEmpty()) {
					EntityDAO curDAO = (EntityDAO) daosToResolve.pop();
					
					String fullEntityName = curDAO.getEntity().getFullName();
					
					if (!resolvedDaos.containsKey(fullEntityName)) {
						curDAO.touchReferences();
						
						Iterator ite = curDAO.entity.getEntityReferences().entrySet().iterator();
						
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry)ite.next();
							daosToResolve.push(curDAO.getReferenceTargetDAO((EntityReference)entry.getValue()));
						}
						
						resolvedDaos.put(fullEntityName, null);
					}
				}
			} catch (Exception e) {
				// Errors are logged and not rethrown, so callers continue with relations partly
				// resolved.
				e.printStackTrace();
				logAnyway("Erro ao resolver referências: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Executa a parte final de uma criação: insere todas as referencias e dispara os eventos pós-create.
	 * @param bmp Instancia criada.
	 * @throws Exception
	 */
	public void runPostCreation(AbstractBMPEntity bmp, EntityVO vo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
		    jdbcWrapper = buildJdbcWrapper();
			// The bmp is registered with the transaction before the references are inserted and
			// event 1 is dispatched.
			TXObserver.getSingleton().addEntityInstance(bmp);
			insertReferences(vo, bmp);
			
			eventDispatcher.dispatchEvent(1, jdbcWrapper, vo);
		} finally {
		    if (jdbcWrapper != null) {
		        jdbcWrapper.closeSession();
		    }
		}
	}

	/**
	 * Time em que o CACHE foi invalidado pela ultima vez
	 * @param lastCacheInvalidateTime
	 */
	public void setLastCacheInvalidateTime(long lastCacheInvalidateTime) {
		this.lastCacheInvalidateTime = lastCacheInvalidateTime;
	}

	/**
	 * Configura explicitamente o uso do cache de instancias.
	 * @param useInstanceCache
	 */
	public void setUseInstanceCache(boolean useInstanceCache) {
		this.useInstanceCache = useInstanceCache;
	}

	/**
	 * Configura neste DAO para permitir o uso de load no momento do find.
	 * @param useLoadOnFind
	 */
	public void setUseLoadOnFind(boolean useLoadOnFind) {
		this.useLoadOnFind = useLoadOnFind;
	}

	public void setValueObject(EntityVO vo, AbstractBMPEntity bmp)
		throws PersistenceException {
		setValueObject(vo, bmp, 9, true);
	}

	
	public void setValueObject(EntityVO vo, AbstractBMPEntity bmp,
		int syncType, boolean dispatchEvents)
		throws PersistenceException {
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();

		try {
			boolean isModified = false;

			TXObserver.getSingleton().addEntityInstance(bmp);
			
			final ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
			EntityDataFrame dataFrame = bmp.getDataFrame(); // Frame de dados do bmp
                                                            // a ser atualizado
			final DynamicVO dynVO = (DynamicVO) vo; // VO para captar os novos
                                                    // dados
			boolean isUpdate = (syncType & 0x10) == 0;
			final boolean isInsert = (syncType & 0x10) > 0;
			
			if (isUpdate && JapeSession.hasCurrentSession()) {
				checkVOVersionOnSession(dynVO);
			}
            
            // References are synchronized only when bit 1 or bit 4 is set; otherwise the reference
            // loop below leaves related entities untouched.
            boolean mustSyncReferences = (syncType & 1) > 0 ||
            	(syncType & 4) > 0;
			
			
			Map modifiedPersistenteFields = new ModifingFields((DynamicVO)vo);
			final Map modifiedOnlyByScriptFields = new HashMap();
			
			if (dispatchEvents) {
			    eventDispatcher.dispatchEvent(7, jdbcWrapper, vo);
			}
			
			
			final Calendar calendar = new GregorianCalendar();
			final AbstractBMPEntity bmp2 = bmp;
			final int syncType2 = syncType;
			
			// The comparison is wrapped in a Runnable so it can be rerun after a listener asks for
			// reevaluation, with the same VO, frame and calendar; it does nothing unless bit 1 or
			// bit 2 of syncType is set.
			final Runnable verifyModifiedFieldsTask = new Runnable() {
			    public void run() {
			        if ((syncType2 & 1) > 0 || (syncType2 & 2) > 0) {
		                try {
		                    Map scriptValues = scriptEvaluer.evalPersistentFields(dynVO, voDescriptor, jdbcWrapper, isInsert, bmp2);

	                        Set modifiedFieldsOnValueObject = (Set)dynVO.getProperty("_$modified_persistente_fields_");
	                        
		                    Iterator ite = voDescriptor.getFieldsIterator();
		                    
		                    while (ite.hasNext()) {
		                        VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor)ite.next();
		                        EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
		                        EntityField field = null;

		                        if (fieldDescriptor != null && !(field = fieldDescriptor.getField()).isTransient()) {
		                            DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
		        
		                            // On insert only fields of the main object are compared, and
		                            // when bit 8 is set fields that are not updateable are
		                            // skipped.
		                            if (
		                                    (isInsert && !field.getParentObject().getName().equals(entity.getMainObject())) ||
		                                    ((syncType2 & 8) != 0 && !field.isUpdateable())) {
		                                continue;
		                            }
		                            
		                            Object oldValue = ((Object[])dataFrame.getData())[fieldDescriptor.getDataFrameIndex()];
		                            Object newValue = dynVO.getProperty(field.getName());
		                            
		                            // With lock strategy 1 and commit type 0 or 3, an update
		                            // ignores fields not listed in the VO's modified-field set by
		                            // treating them as unchanged, so untouched values are not
		                            // written back.
		                            if (isUpdate && EntityContainer.LOCK_STRATEGY == 1
		                                    && (entity.getCommitType() == 0 || entity.getCommitType() == 3)
		                                    && (modifiedFieldsOnValueObject == null || !modifiedFieldsOnValueObject.contains(field.getName()))) {
		                                newValue = oldValue;
		                            }
		                            
		        
		                            // The value before script evaluation is kept so a change made
		                            // only by a script can be told apart from a change made by the
		                            // caller.
		                            Object originalNewValue = newValue;
		                            
		                            if (metadata.isScripted()) {
		                                newValue = scriptValues.get(field.getName());
		                            }
		                         
		                            
		                            // Empty strings become null except on primary key fields, so
		                            // an empty key value still reaches the comparison unchanged.
		                            if (newValue instanceof String && ((String)newValue).length() == 0 && !fieldDescriptor.isPrimaryKey()) {
		                                newValue = null;
		                            }
		                         
		                            if (newValue != null && (newValue instanceof byte[] || newValue instanceof char[]) && Array.getLength(newValue) == 0) {
		                                newValue = null;
		                            }                      
		                         
		                            
		                            // Milliseconds are dropped before comparing, so 10:00:00.750
		                            // and 10:00:00.000 count as equal.
		                            if (newValue instanceof Timestamp) {
		                                calendar.setTimeInMillis(((Timestamp)newValue).getTime());
		                                calendar.clear(Calendar.MILLISECOND);
		                                newValue = new Timestamp(calendar.getTimeInMillis());
		                            }
		                            
		                            // Values that are still lazy or never initialized are not
		                            // compared and are never written.
		                            if (newValue instanceof FieldProxy || newValue instanceof NotInitializedField) {
		                              continue;
		                            }
		        
		                            if (newValue != null) {
		                                checkFieldType(field, newValue);
		                            } else {	   
		                                // On insert a null value takes the column default unless
		                                // the default is a NotATimestamp marker, and the default
		                                // is written back into the VO; the field then skips the
		                                // modification check.
		                                if (!isUpdate) {
		                                    if (!(metadata.getDefaultValue() instanceof NotATimestamp)) {
		                                        newValue = metadata.getDefaultValue();
		                                
		                                        dynVO.setProperty(field.getName(), newValue);
		    
		    	                                modifiedPersistenteFields.
		    		                               put(field.getName(), new Object[]{oldValue, newValue});
		                                    }
		        
		                                    continue;
		                                }
		        
		        		                // On update a null in a non-nullable field without
		        		                // external key generation is an error unless a default
		        		                // exists; a NotATimestamp default leaves the value null.
		        		                if (!(field.isExternalKeyGen() || metadata.isNullable())) {
		        		                    if (metadata.getDefaultValue() == null) {
		        		                    	throw new PersistenceError("Propriedade requerida: '" + entity.getName() + "." + field.getName() + "'.");
		        		                    } else if (!(metadata.getDefaultValue() instanceof NotATimestamp)) {
		        	                            newValue = metadata.getDefaultValue();	// Populando o valor default, se preciso
		        		                    }
		        		                }
		                            }   
		        
		                            
		                            // The old value is resolved through its proxy so the
		                            // comparison sees the stored value, not the lazy placeholder.
		                            if (oldValue instanceof NotInitializedField) {
		                            	oldValue = getFieldProxy(EntityDAO.this, bmp2, field);
		                            }
		                            
		                            if (oldValue instanceof FieldProxy) {
		                                oldValue = ((FieldProxy)oldValue).getValue();
		                            }
		                            
		                            if (isFieldModified(oldValue, newValue, metadata)) {
		                                if (metadata.isScripted() && !isFieldModified(oldValue, originalNewValue, metadata)) {
		                                    modifiedOnlyByScriptFields.put(field.getName(), null);
		                                }
		                                
		                                checkColumnLength(fieldDescriptor, newValue);
		        
		                                modifiedPersistenteFields.
		    	                               put(field.getName(), new Object[]{oldValue, newValue});
		                            }
		                        }
		                    }
		                } catch (Exception e) {
		                    PersistenceError.throwMe(e);
		                }
			        }
			    }
			};
			
			// First pass that fills modifiedPersistenteFields; the dispatch blocks below may clear
			// it and run this again.
			verifyModifiedFieldsTask.run();
			
			isModified = modifiedPersistenteFields.size() > 0 ;
			
			// On update, if every modified field changed only by script, the record counts as
			// unmodified and no write or update events follow.
			if (isModified && isUpdate) {
			    isModified = modifiedOnlyByScriptFields.size() != modifiedPersistenteFields.size();
			}
			
			
			// The transform dispatcher runs before the regular one so listeners of event 4 see the
			// transformed values; after a reevaluation request the map is rebuilt but isModified
			// is not recomputed.
			if (isModified && dataTransformEventDispatcher != null) {
			    dataTransformEventDispatcher.dispatchEvent(4, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
			    
                if (((ModifingFields)modifiedPersistenteFields).isReavaliate()) {
                    modifiedPersistenteFields.clear();
                    
                    verifyModifiedFieldsTask.run();
                }
			}
			
			if (dispatchEvents && isModified) {
			    eventDispatcher.dispatchEvent(4, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
                
                if (((ModifingFields)modifiedPersistenteFields).isReavaliate()) {
                    modifiedPersistenteFields.clear();
                    
                    verifyModifiedFieldsTask.run();
                }
			}
			
			//Atualizando form frame, propagando campos para referencias
			//e atualizando todos os campos

			Iterator ite = voDescriptor.getFieldsIterator();

			while (ite.hasNext()) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
						.next();
				EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor
						.getFieldDescritor();
				EntityReference reference = voFieldDescriptor.getReference();

				/*
				 * Se o campo possuir um EntityPropertyDescriptor este eh tratado
				 * como sendo atualizavel
				 */
				if (fieldDescriptor != null) {
					if (modifiedPersistenteFields.containsKey(fieldDescriptor.
							getField().getName())) {
						//O campo está marcado como modificado e será atualizado
						//no frame de dados.
						int fieldFrameIndex = fieldDescriptor.getDataFrameIndex();
						
                        Object newValue = ((Object[])modifiedPersistenteFields.get(
                                fieldDescriptor.getField().getName()))[1];
                        
                        // Only fields present in the modified map reach the data frame, and each
                        // one is marked dirty so it is part of the update.
                        newValue = adjustFieldValue(newValue);
                        
						((Object[]) dataFrame.getData())[fieldFrameIndex] = newValue;
						((boolean[]) dataFrame.getDirty())[fieldFrameIndex] = true;
					}
                } else {
                	// Cascade bits: 1 removes deleted children, 2 updates existing ones, 4 inserts
                	// new ones; a reference with none of them is skipped.
                	if (reference != null && mustSyncReferences &&
                			(reference.getCascade() & 7) > 0) {
                		// Proxy properties were never loaded into the VO, so there is nothing to
                		// cascade.
                		if (!dynVO.isProxyProperty(reference.getName())) {
                    		Object referenceData = dynVO.getProperty(reference.getName());

		                    if (referenceData != null) {
		                    	RelationshipManager relationshipManager = 
		                    		getRelationshipManager(reference.getName());
		                    	EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
		                    	EntityPrimaryKey referenceKey = null;
		                    	Collection referenceVOs = null;

		                    	switch (reference.getRelationType()) {
		                    	// A one-to-many reference accepts a Collection or the values of a
		                    	// Map; with forced one-to-one cardinality it falls through and is
		                    	// handled like a single object.
		                    	case 1:
		                    	    if (!reference.isForceOneToOneCardinality()) {
		    			    			if (referenceData instanceof Collection) {
		    			    				referenceVOs = (Collection)referenceData;
		    			    			} else if (referenceData instanceof Map) {
		    			    				referenceVOs = ((Map)referenceData).values();
		    			    			} else {
		    			    				throw new PersistenceError("Propriedade '" +
		    			    			    		entity.getName() + "->" + reference.getName() +
		    					    		"' com tipo inválido: " + referenceData.getClass());
		    			    			} 
		    			    			break;  
		                    	    }
		                    	case 0:
		    			    		break;
		    			    		
		    			    	default:
		    			    		throw new PersistenceError("Tipo de referencia não suportado em '" + entity.getName() + "'");
		                    	}
		    			    	
		    			    	// A single related object is wrapped in a one-item list so both
		    			    	// cardinalities share the loop below.
		    			    	if (referenceVOs == null) {
		    			    		referenceVOs = new ArrayList();
		    			    		referenceVOs.add(referenceData);
		    			    	}
		    			    	
		    			    	if (!referenceVOs.isEmpty()) {
			    			    	for (Iterator voItems = referenceVOs.iterator(); voItems.hasNext();) {
			    			    		Object dataRow = voItems.next();
			    			    		
			    			    		if (dataRow instanceof Map) {
			    			    			dataRow = buildVOFromMap(targetDAO, (Map)dataRow); 
			    			    		}
			    			    		
										DynamicVO referenceVO = (DynamicVO)dataRow;
				
										// New related VOs are only inserted, with cascade bit 4;
										// removal and update apply only to VOs already persisted.
										if (targetDAO.isTransient(referenceVO)) {
		                        			if ((reference.getCascade() & 4) > 0) {
		                        				insertReference(relationshipManager, bmp, referenceVO);
		                        			}
										} else {
					                		referenceKey = (EntityPrimaryKey) referenceVO.getPrimaryKey();
					                		
					                		// Sem chave no VO, ela é obtida a partir dos seus valores.
					                		if (referenceKey == null) { 
					                			referenceKey = targetDAO.getPrimaryKeyFromValueObject(referenceVO);
					                		}
											
											if (referenceVO.isDeleted() && ((reference.getCascade() & 1) > 0)) {
				                    			relationshipManager.invokeRemove(
				                    					referenceKey);
				                    		} else {
				                    			if ((reference.getCascade() & 2) > 0) {
				                    				PersistentLocalEntity referenceEntity = 
				                    					relationshipManager.invokeFindByPrimaryKey(referenceKey);
				                    				referenceEntity.setValueObject((EntityVO)referenceVO);
				                    			}
				                    		}
										}
			    			    	}
		    			    	}
		                    }
                		}
                	}
                }
			}

			if (isModified) {
				bmp.setDirty();

				if (entity.isReadOnly()) {
					bmp.invalidateVOCache();
				}
				
				if (isUpdate) {
					checkRelationShipKeysUpdate(modifiedPersistenteFields, bmp);
				}

				/*
				 * Atualiza a entidade.
				 */
				if (isUpdate && updateEntity(bmp)) {
					EntityPrimaryKey key = bmp.
							getPrimaryKey();

					// When the primary key changed, the key is rebuilt from the bmp and set on the
					// VO, and the reload-after-write step is skipped.
					if (bmp.isPkHasChanged()) {
						key = buildPrimaryKeyFromBMP(bmp);
					}
					
					if (JapeSession.hasCurrentSession()) {
						JapeSession.getCurrentSession().registryUpdateForEntity(entity.getFullName(), key);
					}

					//Se estiver indicado para sempre buscar o registro de
					//novo apos a escrita, recarregamos o VO aqui.
					if (bmp.isPkHasChanged() == false) {
						if (!bmp.isObjectWasRemoved() && 
								isReloadAfterWrite()) {
							bmp.fillValueObject(vo);
						} 

						if (bmp.isObjectWasRemoved()) {
							dynVO.setDeleted(true);
						} 
					} else {
						((DynamicVO) vo).setPrimaryKey(key);
					}
				}
				
				if (dispatchEvents) {
			        eventDispatcher.dispatchEvent(5, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
		    jdbcWrapper.closeSession();
		}
	}
	
}
