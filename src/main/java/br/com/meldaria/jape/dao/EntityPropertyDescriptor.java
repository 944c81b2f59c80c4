package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Objeto "descritor" de um campo ou ligação não-agregada (<i>refs</i>) de uma
 * entidade em termos de mapeamento para banco de dados (geração de código SQL).
 */
public class EntityPropertyDescriptor {
	/**
	 * Informações associadas a colunas no banco de dados para uma determinada
	 * entidade
	 */
	private DBColumnMetadata columnMetadata;
	/** Campo mapeado */
	private EntityField field;
	/** Nome deste campo nos scripts SQL usados para INS e UPD */
	private String nameOnScripts;
	/** Referencia onde esta propriedade esta mapeada */
	private String groupName;
	/** Determina se este campo é mapeado para uma coluna com auto-numeração */
	private boolean autoNumber;
	/** Determina se este campo é uma chave estrangeira */
	private boolean foreingKey;
	/** Determina se este campo é uma parte da chave primária */
	private boolean primaryKey;
	/**
	 * EntityReference objects linked to this property. getReferences returns a copy of the list.
	 */
	private Collection references;
	/** Posição deste campo dentro do frame de dados */
	private int dataFrameindex;
	private boolean isSqlExpression;

	/**
	 * The script name defaults to "col_" followed by the field name, for example "col_CODPROD".
	 */
	public EntityPropertyDescriptor(EntityField field) {
		this.field = field;
		this.references = new ArrayList();
		this.nameOnScripts = ("col_" + field.getName());
	}

	public void addReference(EntityReference er) {
		this.references.add(er);
	}

	public DBColumnMetadata getColumnMetadata() {
		return this.columnMetadata;
	}

	public int getDataFrameIndex() {
		return this.dataFrameindex;
	}

	public EntityField getField() {
		return this.field;
	}

	public String getNameOnScripts() {
		return this.nameOnScripts;
	}

	/**
	 * A new list is returned each time, so callers cannot change the stored references.
	 */
	public Collection getReferences() {
		return new ArrayList(this.references);
	}

	public boolean isAutoNumber() {
		return this.autoNumber;
	}

	/**
	 * @return Returns the foreingKey.
	 */
	public boolean isForeingKey() {
		return this.foreingKey;
	}

	public boolean isPrimaryKey() {
		return this.primaryKey;
	}

	public void setAutoNumber(boolean b) {
		this.autoNumber = b;
	}

	/**
	 * @param columnMetadata
	 *            The columnMetadata to set.
	 */
	public void setColumnMetadata(DBColumnMetadata columnMetadata) {
		this.columnMetadata = columnMetadata;
	}

	/**
	 * This must match the field's position in EntityDataFrame data and dirty arrays.
	 */
	public void setDataFrameIndex(int index) {
		this.dataFrameindex = index;
	}

	/**
	 * @param foreingKey
	 *            The foreingKey to set.
	 */
	public void setForeingKey(boolean foreingKey) {
		this.foreingKey = foreingKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isSqlExpression() {
		return isSqlExpression;
	}

	public void setSqlExpression(boolean isSqlExpression) {
		this.isSqlExpression = isSqlExpression;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

}
