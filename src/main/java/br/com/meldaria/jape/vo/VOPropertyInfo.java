/*
 * Describes one value-object property: its slot index in the value array, and an array type code
 * that stays zero until setArrayType sets one.
 */
package br.com.meldaria.jape.vo;

import java.io.Serializable;

public class VOPropertyInfo implements Serializable {

    public static final int CHAR_ARRAY = 1;
    public static final int BYTE_ARRAY = 2;
    private Integer index;
    private int arrayType;


    public VOPropertyInfo(Integer index) {
        this.index = index;
    }

    public int getArrayType() {
        return this.arrayType;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setArrayType(int type) {
        this.arrayType = type;
    }
}
