/*
 * Builds a SQL condition string and its positional parameter list together. Each token is wrapped
 * in parentheses and joined to the existing text by AND or OR in call order, and its values are
 * appended to the parameter list in the same order. For example, addTokenAnd("a = ?", 1) followed
 * by addTokenOr("b IN (?, ?)", new int[] {2, 3}) gives (a = ?) OR (b IN (?, ?)) with parameters 1,
 * 2, 3.
 */
package br.com.meldaria.jape.sql;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

public class Criteria
    implements Serializable
{
    private Collection params;
    private StringBuffer buf;

    public Criteria()
    {
        buf = new StringBuffer();
        params = new ArrayList();
    }

    public void addTokenAnd(String token, Object param)
    {
        addToken(token, param, " AND ");
    }

    public void addTokenAnd(String token)
    {
        addToken(token, null, " AND ");
    }

    public void addTokenOr(String token, Object param)
    {
        addToken(token, param, " OR ");
    }

    public void addTokenOr(String token)
    {
        addToken(token, null, " OR ");
    }

    public Collection getParams()
    {
        return params;
    }

    /**
     * This is the length of the condition text in characters, not the parameter count; it is zero
     * only before any token is added.
     */
    public int size()
    {
        return buf.length();
    }

    public String toString()
    {
        return buf.toString();
    }

    private void addToken(String token, Object param, String operator)
    {
        if(buf.length() > 0)
        {
            buf.append(operator);
        }
        buf.append('(').append(token).append(')');
        
        if(param != null)
        {
        	// Arrays, including primitive arrays read through reflection as wrapper objects, and
        	// Collections are flattened into one parameter per element; a null param adds nothing.
        	if (param.getClass().isArray()) {
        		int size = Array.getLength(param);
                for (int i = 0; i < size; i++) {
                	params.add(Array.get(param, i));
                }
        	} else if (param instanceof Collection) {
                params.addAll((Collection) param);
            } else {
                params.add(param);
            }
        }
    }
}
