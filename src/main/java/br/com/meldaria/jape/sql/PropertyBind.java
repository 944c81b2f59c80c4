package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityObject;

/**
 * Gerencia a associação de uma propriedade ao seu respectivo campo no banco de dados
 */
public class PropertyBind {
	EntityField field;
	String column;
	/**
	 * The column is qualified by the table for the main object and by the object name otherwise;
	 * for example a main CAB with table T and column C gives "T.C".
	 */
	String property; // <pai>.<nomeCampoUnico> (ex.: CAB.NUNOTA)
	
	public PropertyBind(EntityField field) {
		EntityObject object = field.getParentObject();
		this.property = object.getName() + "." + field.getName();
		StringBuffer buf = new StringBuffer();
		buf.append(object.isMain() ? object.getTable() : object.getName()).append('.').append(field.getColumn());
		column = buf.toString();
		this.field = field;
	}
	
	/**
	 * @return Returns the column.
	 */
	public String getColumn() {
		return column;
	}
	/**
	 * @return Returns the field.
	 */
	public EntityField getField() {
		return field;
	}
	/**
	 * @return Returns the property.
	 */
	public String getProperty() {
		return property;
	}
	
	@Override
	public String toString() {
		return "[PropertyBind: property=" + this.property + ", column=" + this.column + "]";
	}
}
