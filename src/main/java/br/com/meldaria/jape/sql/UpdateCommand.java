package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.PersistentObjectUID;

/**
 * Encapsulamento das informações necessárias para uma atualizamento em uma tabela
 */
public class UpdateCommand {
	private PersistentObjectUID objectUID;
	private String objectName;
	private String sqlCommand;
	private String whereFragment;
	
	/**
	 * 
	 * @param objectName Nome do objeto do metadado.
	 * @param command UPDATE generico. A sintaxe utilizada eh { UPDATE <objectName> SET <field>} de modo que deve ser trocado <objectName> pelo nome da tabela (pelo menos o mesmo utilizado no metadado) 
	 */
	public UpdateCommand(String objectName, String command, PersistentObjectUID objectUID, String whereFragment) {
		// Only stores the values given; the command text is held as-is, with no check or
		// substitution, and any table-name replacement happens elsewhere.
		this.objectName = objectName;
		this.sqlCommand = command;
		this.objectUID = objectUID;
		this.whereFragment = whereFragment;
	}
	/**
	 * @return Returns the objectName.
	 */
	public String getObjectName() {
		return objectName;
	}
	
	/**
	 * @return Returns the objectUID.
	 */
	public PersistentObjectUID getObjectUID() {
		return objectUID;
	}
	/**
	 * @return Returns the sqlCommand.
	 */
	public String getSqlCommand() {
		return sqlCommand;
	}
	
	public String getWhereFragment() {
		return whereFragment;
	}
}
