package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface para que as classes que realizam "scripts" como os evaluates e os
 * triggers possam ser executadas de maneira padrão.
 *
 */
public interface BSHScriptedMethod extends Serializable {
	public Object execute(Map ctVars);
	
	public void executeVoid(Map ctVars);
}
