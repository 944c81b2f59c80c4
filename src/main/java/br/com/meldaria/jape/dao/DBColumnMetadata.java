package br.com.meldaria.jape.dao;

import bsh.Interpreter;

import java.io.Serializable;

public interface DBColumnMetadata extends Serializable {
    public abstract int getColumnSize();

    public abstract int getDecimalDigits();

    public abstract Object getDefaultValue();

    public abstract int getJapeType();

    public abstract short getSqlDataType();

    public abstract boolean isNullable();
    
    /**
     * Indica se a coluna possui definições expressas como scripts do
     * beanshell (bsh).
     */
    public boolean isScripted();
    
    /**
     * Retorna o avaliador do bsh para a expressão da coluna.
     */
    public Interpreter getBshInterpreter();
    
    /**
     * Retorna true se for coluna id da entidade da tabela
     */
    public boolean isIdentity();
}
