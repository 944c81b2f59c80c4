/*
 * Bean-style contract for a value object with one field of each basic kind (bytes, chars,
 * BigDecimal, String, Timestamp), a collection of items and a nested DataI, so objects of this
 * type can be chained into trees.
 */
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

interface DataI extends EntityVO {
    public byte[] getCampoByte();

    public char[] getCampoChar();

    public BigDecimal getCampoNumerico();

    public String getCampoString();

    public Timestamp getCampoTimestamp();

    public Collection getItens();

    public DataI getOutroVO();

    public void setCampoByte(byte[] campoByte);

    public void setCampoChar(char[] campoChar);

    public void setCampoNumerico(BigDecimal campoNumerico);

    public void setCampoString(String campoString);

    public void setCampoTimestamp(Timestamp campoTimestamp);

    public void setItens(Collection itens);

    public void setOutroVO(DataI outroVO);
}
