package br.com.meldaria.jape.dao;

/**
 * Pairs the SQL that reads the reference key values with the UID of the entity it applies to.
 */
public class ReferenceKeyDescriptor
{
	private PersistentObjectUID objectUID;
	private String referenceKeySQL;
	
	/**
	 * Construtor para a classe.
	 *
	 * @param referenceKeySQL String contendo o SQL para recuperação do grupo de chaves de refêrencia e seus valores.
	 */	
	public ReferenceKeyDescriptor(String referenceKeySQL, PersistentObjectUID objectUID)
	{
		this.referenceKeySQL = referenceKeySQL;
		this.objectUID = objectUID;
	}

	/**
	 * Retorna a ULI que indentifica a entidade de BD da qual as ligações devem ser montadas.
	 *
	 * @return ULI da entidade citada.
	 */	
	public PersistentObjectUID getObjectUID()
	{
		return objectUID;
	}

	/**
	 * Grupo completo da chave de referência de uma entidade específica e os valores desta entidade que devem ser usados
	 * na montagem da chave de referência.
	 * Exemplo de SQL possível: 'SELECT NUFIN2, PRODUTO FROM TGFVAR WHERE NUNOTA = 22'.
	 *
	 * @return SQL de acesso à entidade onde a chave de referência deve ser montada.
	 */	
	public String getReferenceKeySQL()
	{
		return referenceKeySQL;
	}
}
