package br.com.meldaria.jape.bsh;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>Interface que define o metodo que será gerado dinamicamente
 * pela engine BSH para torná-la intermediária entre o JAPE e as
 * regras de negócio 
 */
public interface BSHMethod extends Serializable
{
	/**
	 * <P>Executa o método gerado dinamicamente com o retorno tipado do BSH.
	 * @param _var
	 * @return
	 */
	public Object execute(Map _var);

	
	/**
	 * <P>Executa o método gerado dinamicamente sem recuperar um retorno do BSH.
	 * @param _var
	 */
	public void executeVoid(Map _var);
}
