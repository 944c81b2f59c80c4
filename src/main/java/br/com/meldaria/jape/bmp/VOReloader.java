/*
 * Declares a one-method callback that receives a DynamicVO and may throw any checked exception.
 */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.DynamicVO;

public interface VOReloader {
	/**
	 * Callers must catch or rethrow Exception.
	 */
	void reload(DynamicVO vo) throws Exception;
}
