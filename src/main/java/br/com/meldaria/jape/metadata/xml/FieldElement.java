/*
 * Holds one column mapping read from a <field> element of an entity descriptor and exposes it
 * through EntityField. handleElement does all the parsing. It checks that the parent is an
 * <object>, reads flags and options, and maps the textual type to a numeric code. It then sets the
 * JDBC type from that code or from an explicit sql-type name. The enclosing object and its entity
 * decide whether the field is updateable by default. Setters let later code replace the
 * description, order, display flag and user type, and attach a user object after parsing.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.Utilities;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.lang.reflect.Field;
import java.sql.Types;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FieldElement extends AbstractXMLElement implements EntityField
{
	/**
	 * Arbitrary value attached by callers through setUserObject; parsing never sets it.
	 */
	private Object userObject;
	private String column;
	private String description;
	private String expression;
	private String name;
	private String userType;
	private boolean cacheable;
	private boolean isLazyLoad;
	private boolean isTransient;
	private boolean isUpdateable;
	private boolean showInStructure;
	/**
	 * Stays 0 unless the grouping attribute matches one of the four tokens handled in
	 * buildGroupingFunction.
	 */
	private int groupingFunction;
	private int order;
	private int size;
	/**
	 * A java.sql.Types constant, taken from the sql-type attribute or derived from type.
	 */
	private int sqlType;
	/**
	 * Numeric code for the type attribute: timestamp 0, string 1, number 2, blob 3, clob 4;
	 * buildSqlType reads it to pick the default JDBC type.
	 */
	private int type;
	private boolean isExternalKeyGen;
	private boolean canTrim;

	public String getColumn()
	{
		return this.column;
	}

	public String getDescription()
	{
		// Falls back to the field name when no non-empty description attribute was given and
		// setDescription has not set one.
		return this.description == null ? this.name : this.description;
	}

	public String getExpression()
	{
		return this.expression;
	}

	public int getGroupingFunction()
	{
		return this.groupingFunction;
	}

	public String getIdentifier()
	{
		return this.name;
	}

	public String getName()
	{
		return this.name;
	}

	public int getOrder()
	{
		return this.order;
	}

	public EntityObject getParentObject()
	{
		// Throws ClassCastException if the parent element is not an EntityObject.
		return (EntityObject) getParent();
	}

	public int getSize()
	{
		return this.size;
	}

	public int getSqlType()
	{
		return this.sqlType;
	}

	public int getType()
	{
		return this.type;
	}

	public Object getUserObject()
	{
		return this.userObject;
	}

	public String getUserType()
	{
		return this.userType;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof ObjectElement))
			throw new SAXException("Estrutura de descritor inválida. <field> deve ser filho direto de <object>.");
		XMLAttributeValidator.validate(atts, "field", "name,column,type");

		final ObjectElement obj = (ObjectElement) parent;
		// The object's own parent is cast to EntityMetaData, so the <object> must already be
		// attached to its entity when its fields are parsed; a null parent fails on the next line.
		final EntityMetaData entity = (EntityMetaData) obj.getParent();
		// Compares the entity's main object name with the enclosing object's name; the result is
		// used only for the updateable default below.
		final boolean isMainObject = entity.getMainObject().equals(obj.getName());

		this.name = atts.getValue("name");
		this.column = atts.getValue("column");
		this.userType = atts.getValue("userType");
		// new Boolean(String) is true only for "true" in any letter case, so a missing lazy-load
		// attribute gives false.
		this.isLazyLoad = new Boolean(atts.getValue("lazy-load")).booleanValue();
		this.isTransient = Utilities.getBooleanAttribute(atts.getValue("transient"), false);
		this.cacheable = Utilities.getBooleanAttribute(atts.getValue("cacheable"), true);
		this.showInStructure = Utilities.getBooleanAttribute(atts.getValue("mostrarNaEstruturaEntidade"), true);
		this.isExternalKeyGen = Utilities.getBooleanAttribute(atts.getValue("external-keygen"), false);
		this.canTrim = Utilities.getBooleanAttribute(atts.getValue("cantrim"), true);

		// Somente campos lazy-load podem ser @cacheable = false
		if (!this.cacheable && !this.isLazyLoad)
			throw new SAXException("Somente campos lazy-load podem ter o atributo cacheable=false");

		// Por padrao, campos nao transientes do objeto principal sao @updateable
		this.isUpdateable = Utilities.getBooleanAttribute(atts.getValue("updateable"), isMainObject && !this.isTransient);

		// Options
		this.expression = StringUtils.getEmptyAsNull(atts.getValue("expression"));
		this.description = StringUtils.getEmptyAsNull(atts.getValue("description"));
		final String strOrder = StringUtils.getEmptyAsNull(atts.getValue("order"));
		if (strOrder != null)
			try
			{
				this.order = Integer.parseInt(strOrder);
			}
			catch (final Exception e)
			{
			}
		buildGroupingFunction(StringUtils.getEmptyAsNull(atts.getValue("grouping")));
		buildSize(StringUtils.getEmptyAsNull(atts.getValue("size")));
		// type is dereferenced without a null check; it is one of the names passed to the
		// validator above.
		final String strType = atts.getValue("type");
		// Matching is exact and case-sensitive. For example, type="number" sets 2, which
		// buildSqlType turns into Types.NUMERIC when no sql-type is given.
		if (strType.equals("string"))
			this.type = 1;
		else if (strType.equals("timestamp"))
			this.type = 0;
		else if (strType.equals("number"))
			this.type = 2;
		else if (strType.equals("blob"))
			this.type = 3;
		else if (strType.equals("clob"))
			this.type = 4;
		else
			throw new SAXException("Elemento 'field' com atributo 'type' inválido (string|timestamp|number|blob|clob) :" + strType);
		// Must run after type is set, because the default JDBC type is chosen from it.
		buildSqlType(StringUtils.getEmptyAsNull(atts.getValue("sql-type")));
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public boolean isLazyLoad()
	{
		return this.isLazyLoad;
	}

	public boolean isShowInStructure()
	{
		return this.showInStructure;
	}

	public boolean isTransient()
	{
		return this.isTransient;
	}

	public boolean isUpdateable()
	{
		return this.isUpdateable;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public void setOrder(int i)
	{
		this.order = i;
	}

	@Override
	public void setShowInStructure(boolean showInStructure)
	{
		this.showInStructure = showInStructure;
	}

	@Override
	public void setUserObject(Object object)
	{
		this.userObject = object;
	}

	@Override
	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	@Override
	public String toString()
	{
		return "[EntityField-> name=" + this.name + ",column=" + this.column + ",isTransient=" + this.isTransient + ",updateable=" + this.isUpdateable
						+ ",type=" + this.type + "]";
	}

	private void buildGroupingFunction(String value)
	{
		if (value == null)
			return;
		// tokens and funcs are parallel arrays, so the matching index picks the code: "avg" gives
		// 4 and "sum" gives 3. Matching is case-sensitive, and an unknown value leaves the field
		// unchanged.
		final String[] tokens = new String[] { "max", "min", "avg", "sum" };
		final int[] funcs = new int[] { 1, 2, 4, 3 };
		for (int i = 0; i < tokens.length; i++)
			if (tokens[i].equals(value))
			{
				this.groupingFunction = funcs[i];
				break;
			}
	}

	private void buildSize(String size) throws SAXException
	{
		if (size == null)
			return;
		try
		{
			// A non-numeric size such as "10a" is rethrown as a SAXException with the parse error
			// as its cause.
			this.size = Integer.parseInt(size);
		}
		catch (final Exception e)
		{
			final SAXException ex = new SAXException("Atributo size inválido: " + size);
			ex.initCause(e);
			throw ex;
		}
	}

	private void buildSqlType(String sqlType) throws SAXException
	{
		try
		{
			if (sqlType == null)
				switch (this.type)
				{
					case 2 :
						this.sqlType = java.sql.Types.NUMERIC;
						break;
					case 1 :
						this.sqlType = java.sql.Types.VARCHAR;
						break;
					case 0 :
						this.sqlType = java.sql.Types.TIMESTAMP;
						break;
					case 3 :
						this.sqlType = java.sql.Types.BLOB;
						break;
					case 4 :
						this.sqlType = java.sql.Types.CLOB;
						break;
				}
			else
			{
				// Looks up a static field of java.sql.Types by its exact name, so
				// sql-type="INTEGER" yields Types.INTEGER. An unknown name raises
				// NoSuchFieldException, which the catch below wraps.
				final Field sqlTypeField = java.sql.Types.class.getDeclaredField(sqlType);
				this.sqlType = sqlTypeField.getInt(null);
			}
		}
		catch (final Exception e)
		{
			// Any failure becomes a SAXException carrying the original message and cause, so
			// parsing of the descriptor stops.
			final SAXException ex = new SAXException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	public boolean isExternalKeyGen()
	{
		return isExternalKeyGen;
	}

	public boolean canTrim()
	{
		return canTrim;
	}

	@Override
	public boolean isUnixTimestamp()
	{
		// These four variants cannot be configured from a <field> element and always report false.
		return false;
	}

	@Override
	public boolean isDateOnly()
	{
		return false;
	}

	@Override
	public boolean isZeroRestricted()
	{
		return false;
	}

	@Override
	public boolean isNullWhenZero()
	{
		return false;
	}

}
