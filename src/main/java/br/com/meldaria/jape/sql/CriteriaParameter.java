/*
 * Holds one parameter of an entity criteria. The constructor sets the related expression and the
 * EntityField, and setters fill in the type code, literal and data type later; each of these can
 * be replaced at any time.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.metadata.EntityField;

import java.io.Serializable;

/**
 * CriteriaParameter contém todas as informações sobre
 * os parâmetros declarados dentro do <code>criteria</code>
 * de uma entidade.
 */
public class CriteriaParameter
    implements Serializable
{
    public static final int SIMPLE_PARAM = 0;
    public static final int CONTEXT_PARAM = 1;
    public static final int IN_COLLECTION_PARAM = 2;
    public static final int DATE_LITERAL_PARAM = 3;
    public static final int BSH_SCRIPT_PARAM = 4;

    private EntityField field;
    private String literal;
    private String relatedExpression;
    /**
     * Meant to hold one of the five codes above; it stays 0, SIMPLE_PARAM, until setType is
     * called, and literal and dataType stay null until they are set.
     */
    private int type;
    private String dataType;

    public CriteriaParameter(String relatedExpression, EntityField field)
    {
        this.relatedExpression = relatedExpression;
        this.field = field;
    }

    public EntityField getField()
    {
        return field;
    }

    public void setField(EntityField field)
    {
        this.field = field;
    }

    public String getLiteral()
    {
        return literal;
    }

    public String getRelatedExpression()
    {
        return relatedExpression;
    }
    
    public void setRelatedExpression(String re)
    {
    	relatedExpression = re;
    }

    public int getType()
    {
        return type;
    }
    public void setLiteral(String literal)
    {
        this.literal = literal;
    }

    public void setType(int type)
    {
        this.type = type;
    }

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
