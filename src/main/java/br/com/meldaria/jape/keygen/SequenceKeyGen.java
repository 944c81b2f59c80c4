/*
 * Generates the next value of a numeric primary-key column by reading the column's current maximum
 * from the table and adding one. The constructor builds the SELECT once. When the key has several
 * columns, it also builds a WHERE clause with one placeholder for each of the other key columns.
 * generateKey binds those placeholders from the event's value object, runs the query and records
 * the elapsed time in DatabaseStats. The prepared statement can be kept in a per-connection cache,
 * keyed by entity name, between calls.
 */
package br.com.meldaria.jape.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SequenceKeyGen implements KeyGenerator {

    /**
     * SELECT text built once in the constructor and reused for every generateKey call.
     */
    private String sqlCommand;
    private EntityPropertyDescriptor sequenceDescriptor;
    /**
     * All primary-key descriptors, in the order used both to build the WHERE clause and to bind
     * its parameters.
     */
    private EntityPropertyDescriptor[ ] descriptors;
    /**
     * Set only when the key has more than one column; it tells generateKey whether there are
     * parameters to bind.
     */
    private boolean isCompositeKey;
    private String tableName;

    public SequenceKeyGen(final PersistentObjectUID pkObjectUID,
                          final EntityPropertyDescriptor sequenceDescriptor) {
        this.descriptors = pkObjectUID.getFieldDescriptors();
        this.sequenceDescriptor = sequenceDescriptor;

        // Builds "SELECT MAX(col) FROM table". For a key (ID, SEQ) on table T with sequence SEQ,
        // the finished text is "SELECT MAX(SEQ) FROM T WHERE ID = ?", so the maximum is taken
        // within each ID.
        final StringBuffer buf = new StringBuffer("SELECT MAX(");
        final EntityField sequenceField = sequenceDescriptor.getField();
        buf.append(sequenceField.getColumn());
        buf.append(')');
        buf.append(" FROM ");
        this.tableName = sequenceField.getParentObject().getTable();
        buf.append(this.tableName);

        if (descriptors.length > 1) {
            isCompositeKey = true;
            buf.append(" WHERE ");
            boolean firstField = true;

            for (int i = 0; i < descriptors.length; i++) {
                final EntityField field = descriptors[i].getField();
                // The sequence column itself is skipped, so it never appears in the WHERE clause.
                // The match is by field name, the same test generateKey uses.
                if (field.getName().equals(sequenceField.getName())) {
                    continue;
                }

                // firstField stops " AND " from being placed before the first condition. It works
                // even when the sequence column is the first descriptor.
                if (!firstField) {
                    buf.append(" AND ");
                }
                buf.append(field.getColumn());
                buf.append(" = ?");
                firstField = false;
            }
        }

        sqlCommand = buf.toString();
    }

    @Override
    public Object generateKey(final KeyGenerateEvent event) throws PersistenceException {
        Object result = null;

        try {
            final long start = System.currentTimeMillis();
            // Cache key made from the entity name. Every SequenceKeyGen serving the same entity on
            // one ReusableConnection shares one cached statement.
            final String cacheKey = event.getEntity().getName() + ".generateKey";
            final boolean useSessionStatementCache = event.getJdbcWrapper().getConnection() instanceof ReusableConnection;

            PreparedStatement pstm = null;

            if (useSessionStatementCache) {
                pstm = (PreparedStatement) ((ReusableConnection) event.getJdbcWrapper().getConnection()).getStatementFromCache(cacheKey);
            }

            // On a cache miss, or when the connection is not a ReusableConnection, a new statement
            // is prepared. It is stored only when it can be reused.
            if (pstm == null) {
                pstm = event.getJdbcWrapper().getPreparedStatementForSearch(sqlCommand);

                if (useSessionStatementCache) {
                    ((ReusableConnection) event.getJdbcWrapper().getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement) pstm);
                }
            }

            final EntityField sequenceField = sequenceDescriptor.getField();
            final EntityMetaData targetEntity = sequenceField.getParentObject().getParentObject();

            if (isCompositeKey) {
                final DynamicVO vo = (DynamicVO) event.getVo();
                int keyValueIndex = 0;

                // Walks the descriptors in the same order and with the same skip as the
                // constructor. keyValueIndex therefore lines up each value with its "?". Changing
                // either loop alone would bind values to the wrong columns.
                for (int i = 0; i < descriptors.length; i++) {
                    final EntityField field = descriptors[i].getField();
                    if (field.getName().equals(sequenceField.getName())) {
                        continue;
                    }

                    final Object keyMemberValue = vo.getProperty(field.getName());
                    // Each key column other than the sequence must already be set on the value
                    // object. Otherwise the MAX would not be scoped, so generation stops with an
                    // error naming the column.
                    if (keyMemberValue == null) {
                        throw new PersistenceError("Erro ao gerar sequência para '" + targetEntity.getName() + "', membro de PK nulo: " + field.getName());
                    }

                    // JDBC parameter indexes are 1-based, so the counter is incremented before it
                    // is used.
                    keyValueIndex++;
                    pstm.setObject(keyValueIndex, keyMemberValue);
                }
            }

            final ResultSet rset = pstm.executeQuery();
            if (rset.next()) {
                // The result is the MAX plus one, so a MAX of 41 yields 42. A null MAX is first
                // passed through BigDecimalUtil.getValueOrZero.
                result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)).add(BigDecimal.ONE);
            } else {
                throw new PersistenceError("ResultSet vazio ao gerar sequência para '" + targetEntity.getName() + "'");
            }

            rset.close();

            // A cached statement is reused by the next call, so its bindings and warnings are
            // cleared here.
            if (useSessionStatementCache) {
                pstm.clearParameters();
                pstm.clearWarnings();
            }

            DatabaseStats.get().regKeyGenCall(this.tableName,  System.currentTimeMillis() - start);
        } catch (final Exception e) {
            // Every Exception raised in the block is handed to PersistenceException.throwMe. Its
            // return is not reached when it throws.
            PersistenceException.throwMe(e);
        }

        return result;
    }
}
