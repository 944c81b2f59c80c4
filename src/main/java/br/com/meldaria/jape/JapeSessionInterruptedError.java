package br.com.meldaria.jape;

/**
 * Erro que indica a interrupção de uma sessão do Jape.
 */
public class JapeSessionInterruptedError extends PersistenceError {
    /**
     * O tipo de interrupção a ser feita.
     */
    private int interruptionType = 1;

    /**
     * Cria uma instância da classe JapeSessionInterruptedError com a mensagem inicial vazia.
     */
    public JapeSessionInterruptedError() {
        // Every constructor only delegates to PersistenceError. The interruption type always
        // starts at 1, whichever constructor is used, until it is set explicitly.
        super();
    } // Fim do método JapeSessionInterruptedError()

    /**
     * Cria uma instância da classe JapeSessionInterruptedError com a mensagem informada.
     *
     * @param initialMessage Mensagem do erro.
     */
    public JapeSessionInterruptedError(String initialMessage) {
        super(initialMessage);
    } // Fim do método JapeSessionInterruptedError(String)

    /**
     * Cria uma instância da classe JapeSessionInterruptedError com a mensagem inicial vazia e adicionando
     * a pilha como a causa primária da exceção.
     *
     * @param stack A pilha de execução que ocasionou a exceção.
     */
    public JapeSessionInterruptedError(Throwable stack) {
        super(stack);
    } // Fim do método JapeSessionInterruptedError(Throwable)

    /**
     * Cria uma instância da classe JapeSessionInterruptedError com a mensagem inicial informada e adicionando
     * a pilha como a causa primária da exceção.
     *
     * @param initialMessage Mensagem do erro.
     * @param stack          A pilha de execução que ocasionou a exceção.
     */
    public JapeSessionInterruptedError(String initialMessage, Throwable stack) {
        super(initialMessage, stack);
    } // Fim do método JapeSessionInterruptedError(String, Throwable)

    /**
     * Obtém o tipo de interrupção. O valor padrão é 1.
     *
     * @return int Um valor numérico com o tipo de interrupção.
     */
    public int getInterruptionType() {
        // The type starts at 1 and changes only through setInterruptionType. No range is enforced
        // on it.
        return interruptionType;
    } // Fim do método getInterruptionType()

    /**
     * Define o tipo de interrupção que será efetuado
     *
     * @param interruptionType O tipo de interrupção encontrado.
     * @see #getInterruptionType()
     */
    public void setInterruptionType(int interruptionType) {
        // Any int is accepted as it is. Handlers that read getInterruptionType decide what each
        // value means.
        this.interruptionType = interruptionType;
    } // Fim do método setInterruptionType(int)
}
