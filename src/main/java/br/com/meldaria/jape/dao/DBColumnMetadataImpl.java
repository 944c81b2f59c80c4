/*
 * Holds one column's database metadata as plain settable fields and builds a BeanShell interpreter
 * on demand from a stored script text. The interpreter is created on the first getBshInterpreter
 * call after setCompiledBshExpression, and the script is evaluated once so its definitions stay
 * available in that interpreter. The default value turns a date-time marker into the current time
 * each time it is read.
 */
package br.com.meldaria.jape.dao;

import bsh.Interpreter;

import java.sql.Timestamp;

public class DBColumnMetadataImpl implements DBColumnMetadata {
    private Interpreter bshInterpreter;
    private Object defaultValue;
    /**
     * Script source evaluated into bshInterpreter; while it is null and no interpreter exists,
     * getBshInterpreter returns null.
     */
    private String compiledBshExpression;
    private boolean isNullable;
    private boolean scripted;
    private boolean identity;
    private int columnSize;
    private int decimalDigits;
    private int japeType;
    private short sqlDataType;

    public Interpreter getBshInterpreter() {
        // The interpreter is built only once, so setting a new expression after the first call
        // does not rebuild it. The field is assigned before eval, so after a failed eval a later
        // call returns that interpreter without evaluating again.
        if ((bshInterpreter == null) && (compiledBshExpression != null)) {
            try {
                bshInterpreter = new Interpreter();
                bshInterpreter.eval(compiledBshExpression);
            } catch (Exception e) {
                // Eval errors surface unchecked, with the BeanShell exception as their cause.
                IllegalArgumentException error = new IllegalArgumentException(
                        "Erro ao avaliar express\u00e3o BSH.");
                error.initCause(e);
                throw error;
            }
        }

        return bshInterpreter;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public String getCompiledBshExpression() {
        return compiledBshExpression;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * <p>Retorna o valor atual do "default" da coluna. O valor
     * "default:currentDateTime" é resolvido para a data e hora atuais.
     * @return o valor default, ou null se não houver
     */
    public Object getDefaultValue() {
    	// Each call that finds the marker returns a fresh Timestamp of the current time, so two
    	// reads of the same column can differ.
    	if ((defaultValue != null) && ("default:currentDateTime".equals(defaultValue)))
    	return new Timestamp(System.currentTimeMillis());
    	
        return defaultValue;
    }

    public int getJapeType() {
        return japeType;
    }

    public short getSqlDataType() {
        return sqlDataType;
    }

    public boolean isNullable() {
        return isNullable;
    }

    /**
     * Set independently of the expression; getBshInterpreter does not check this flag.
     */
    public boolean isScripted() {
        return scripted;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public void setCompiledBshExpression(String compiledBshExpression) {
        this.compiledBshExpression = compiledBshExpression;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setJapeType(int japeType) {
        this.japeType = japeType;
    }

    public void setNullable(boolean isNullable) {
        this.isNullable = isNullable;
    }

    public void setScripted(boolean b) {
        scripted = b;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public void setSqlDataType(short sqlDataType) {
        this.sqlDataType = sqlDataType;
    }
}
