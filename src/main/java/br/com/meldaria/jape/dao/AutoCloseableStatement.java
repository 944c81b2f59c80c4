package br.com.meldaria.jape.dao;

public interface AutoCloseableStatement {

	/**
	 * Fecha o statement na implementação de mais alto nível.
	 */
	void closeOnTopMost();
}
