package br.com.meldaria.jape.core;

public interface TransactionListener
{
	// valor por thread, compartilhado por todas as implementações
	ThreadLocal txListenerName = new ThreadLocal();
	
	void onStartTx() throws Exception;

	void beforeCommit() throws Exception;
}
