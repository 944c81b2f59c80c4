/*
 * Describes one mapped field of an entity object: its column, type, size and grouping function,
 * plus flags that control loading, caching, updating and zero handling. Integer codes for types
 * and grouping functions are defined here. Description, order, structure visibility and user data
 * can be changed after creation.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface EntityField extends Serializable
{
    /**
     * Indexed by the GROUPING_* codes, so GROUPING_MAX (1) gives "MAX". GROUPING_NONE (0) maps to
     * an empty string, which means no function.
     */
    String[ ] GROUP_FUNCS = { "", "MAX", "MIN", "SUM", "AVG" };
    /**
     * Indexed by the type codes TIMESTAMP (0) through CLOB (4), so NUMBER (2) gives "Number". It
     * has five entries, indexes 0 to 4, so DATE (5) has no name here.
     */
    String[ ] TYPE_NAMES = { "Timestamp", "String", "Number", "Blob", "Clob" };

    int BLOB = 3;
    int CLOB = 4;
    int GROUPING_AVG = 4;
    int GROUPING_MAX = 1;
    int GROUPING_MIN = 2;
    int GROUPING_NONE = 0;
    int GROUPING_SUM = 3;
    int NUMBER = 2;
    int STRING = 1;
    int TIMESTAMP = 0;
    int DATE = 5;

    String getColumn();

    String getDescription();

    String getExpression();

    int getGroupingFunction();

    String getName();

    int getOrder();

    EntityObject getParentObject();

    int getSize();

    int getSqlType();

    int getType();

    Object getUserObject();

    String getUserType();

    boolean isCacheable();

    boolean isLazyLoad();

    boolean isShowInStructure();

    boolean isTransient();

    boolean isUpdateable();

    boolean isUnixTimestamp();

    boolean isZeroRestricted();

    void setDescription(String description);

    void setOrder(int order);

    void setShowInStructure(boolean showInStructure);

    void setUserObject(Object userObject);

    void setUserType(String userType);

    boolean isExternalKeyGen();

    boolean canTrim();

    boolean isNullWhenZero();

    boolean isDateOnly();
}
