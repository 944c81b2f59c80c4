package br.com.meldaria.jape.dao;

/**
 * Descrição para leitura sob-demanda (lazy loading) do valor de um certo campo
 * para um objeto persistente.
 */
public class FieldLazyLoadDescriptor
{
  private PersistentObjectUID objectUID;
  private String loadFieldSQL;
  
  /**
   * Construtor completo
   * 
   * @param loadSQL
   *          SQL para leitura do valor do campo
   * @param objectUID
   *          identificador do objeto persistente
   */
  public FieldLazyLoadDescriptor(String loadSQL, PersistentObjectUID objectUID)
  {
    // Both values are kept exactly as given and are not checked.
    this.loadFieldSQL = loadSQL;
    this.objectUID = objectUID;
  }
  
  
  /**
   * Recupera uma string contendo um SQL para localizar o valor para o campo
   * desejado.
   */
  public String getFieldLoadSQL()
  {
    return this.loadFieldSQL;
  }
  
  
  /**
   * Recupera um "UID" (identificador em banco de dados) para a entidade deste
   * campo
   */
  public PersistentObjectUID getObjectUID()
  {
    return this.objectUID;
  }
}
