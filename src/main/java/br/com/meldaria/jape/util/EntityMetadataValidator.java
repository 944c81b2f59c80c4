/*
 * Checks an entity's metadata in one pass and throws EntityMetaDataException at the first broken
 * rule. Objects are checked first, and walking their fields fills a map of field names that the
 * final reference check depends on, so that order must stay. The key members are then checked
 * against the main object's fields. Each reference link without a literal value must name a field
 * collected earlier.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetaDataException;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ObjectLink;
import br.com.meldaria.jape.metadata.ReferenceLink;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EntityMetadataValidator implements Serializable{
	public static void validate (EntityMetaData entity) throws EntityMetaDataException {
		// Holds field names from every object of the entity, so a name may appear only once in the
		// whole entity, not just once per object.
		Map fieldsMap = new HashMap();
		Map objects = entity.getEntityObjects();

		if(objects.size() ==0){
			throw new EntityMetaDataException("Nenhum objeto foi definido para a entidade '"+entity.getName()+"'.");
		}

		// Checked before the loop so that later lookups of the main object, including the
		// key-member check, always find it.
		if (entity.getEntityObject(entity.getMainObject())==null){
			throw new EntityMetaDataException("Objeto principal da entidade '"+entity.getName()+"' não declarado.");
		}

		//Valida os objetos
		Iterator objItr = objects.entrySet().iterator();
		while(objItr.hasNext()){
			EntityObject eObj = (EntityObject)((Map.Entry) objItr.next()).getValue();

			if(!isValidObjectName(eObj.getName())){
				throw new EntityMetaDataException("Nome inválido de objeto: '"+entity.getName()+"->"+eObj.getName()+"'");
			}
			boolean isMO = entity.getMainObject().equals(eObj.getName());
			ObjectLink link = entity.getObjectLink(eObj.getName());

			// Only the main object may lack an object link, so past this point link is non-null
			// whenever isMO is false, which the LEFT_JOIN test below relies on.
			if( !isMO && link == null){
				throw new EntityMetaDataException("Objetos não locais à entidade devem ter um object-link relativo : '"+entity.getName()+"->"+eObj.getName()+"'");
			}

			if(eObj.getFields().isEmpty()){
				throw new EntityMetaDataException("Objeto sem declaração de propriedades: '"+entity.getName()+"->"+eObj.getName()+"'");
			}

			//Valida os campos
			Iterator fieldsItr = eObj.getFields().entrySet().iterator();
			while(fieldsItr.hasNext()){
				EntityField field =  (EntityField)((Map.Entry) fieldsItr.next()).getValue();

				// A field named CODE declared in two objects fails on whichever object the map
				// iteration reaches second.
				if(fieldsMap.get(field.getName())!=null){
					throw new EntityMetaDataException("Field '"+field.getName()+"' redefinido em '"+entity.getName()+"->"+eObj.getName()+"'.");
				}

				// tipo 1: ligação LEFT_JOIN
				if (!isMO && field.isUpdateable() && link.getType() == 1){
					throw new EntityMetaDataException("Objetos não locais com ligação tipo LEFT_JOIN devem ser read-only: '"+entity.getName()+"->"+eObj.getName()+"."+field.getName()+"'");
				}

				fieldsMap.put(field.getName(),field);
			}
		}

		//Valida a chave primária.
		EntityKey key = entity.getEntityKey();

		if(key == null){
			throw new EntityMetaDataException("Entidade sem declaração de primary-key: "+entity.getName());
		}
		Collection members = key.getMembers();
		if(members.isEmpty()){
			throw new EntityMetaDataException("Entidade '"+entity.getName()+"' com entity-key sem membros de chave.");
		}
		Iterator membersItr = members.iterator();

		while(membersItr.hasNext()){
			EntityKeyMember keyMember = (EntityKeyMember)membersItr.next();
			if (entity.getEntityObject(entity.getMainObject()).getField(keyMember.getFieldName())==null){
				throw new EntityMetaDataException("Membro de chave na entidade '"+entity.getName()+"' com campo não declarado no objeto principal: "+keyMember.getFieldName());
			}
		}

		Map map = entity.getEntityReferences();
		Iterator itr = map.entrySet().iterator();
		while(itr.hasNext()){
			EntityReference eR = (EntityReference)((Map.Entry) itr.next()).getValue();
			Collection coll = eR.getMembers();
			Iterator it = coll.iterator();
			while(it.hasNext()){
				ReferenceLink link = (ReferenceLink)it.next();
				// A link with a literal local value needs no local field; otherwise its local
				// field must be one collected from any object above.
				if(link.getLiteralLocalValue() == null && fieldsMap.get(link.getLocalField())==null){
					throw new EntityMetaDataException("local-field na referência de entidade '"+entity.getName()+"->"+eR.getName()+"' aponta para uma campo não declarado: "+link.getLocalField());
				}
			}
		}
	}

	/**
	 * Accepts a name when every character may appear in a Java identifier; the first character is
	 * not held to the start rule, so a name like 1x passes, and so does an empty name.
	 */
	private static boolean isValidObjectName(String name){
		for(int i=0;i<name.length();i++){
			if(!Character.isJavaIdentifierPart(name.charAt(i))){
				return false;
			}
		}
		return true;
	}
}
