package br.com.meldaria.jape.dao;

/**
 * Interface que deve ser implementada pelos providers que possuírem
 * recursos de recording para otimização dos resultsets.
 */

public interface RecordableResultSet {
	
	/**
	 * Inicia a gravação  
	 */
	public void startRecording();
	
	/**
	 * Termina a gravação e efetua o "play" para processamento.
	 */
	public void endRecording();

	/**
	 * Desconta os registros lidos a partir do início da última gravação
	 */
	public void discardPastRecording();
	
	/**
	 * Move o cursor para o início da última gravação
	 */
	public void gotoStartRecording();

	/**
	 * Emite uma recompensa ao provider para reservar "n"
	 * registros após o fim da gravação
	 * @param recordsCount quantidade de registros para reserva
	 */
	public void rewardOnRecording(int recordsCount);
}
