/*
 * Wraps a JDBC ResultSet in a dynamic proxy that can record the rows it reads and replay them, so
 * a caller can step back over rows it has already consumed. build reads the column metadata once,
 * mapping each label to its index and marking numeric and date columns, then makes
 * ScrollableResultSetImpl the proxy's handler. Live reads go through next() to the delegate and,
 * while recording is on, copy each row into dataRows. gotoStartRecording and rewardOnRecording put
 * an iterator over those rows, and while it runs the column getters answer from the copied row
 * instead of the delegate.
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <P>
 * Esta classe implementa um wrapper para a interface {@link ResultSet} agregando a funcionalidade da interface
 *         {@link RecordableResultSet}.
 * </P>
 */
public class RecordableResultSetBuilder
{
    /**
     * Método principal para a construção de um ResultSet.
     */
    public static ResultSet build(ResultSet baseRset) throws Exception
    {
        ScrollableResultSetImpl rset = new ScrollableResultSetImpl(baseRset);
        ResultSetMetaData baseMetadata = rset.delegateResultSet.getMetaData();

        int colCount = baseMetadata.getColumnCount();

        for (int i = 1; i <= colCount; i++)
        {
            // Labels map to 1-based indexes; with duplicate labels the later column wins, so a
            // lookup by name reaches the last one.
            rset.columnIndexByLabel.put(baseMetadata.getColumnLabel(i), new Integer(i));
            // Class.forName throws if the driver reports a class name that cannot be loaded, and
            // build passes that exception out.
            Class type = Class.forName(baseMetadata.getColumnClassName(i));

            // numericColumns and timestampColumns are used as sets, so only their keys matter; a
            // column in neither is copied with getObject.
            if (Number.class.isAssignableFrom(type))
                rset.numericColumns.put(new Integer(i), null);
            else if (Date.class.isAssignableFrom(type))
                rset.timestampColumns.put(new Integer(i), null);
        }

        rset.metadata = baseMetadata;

        // The proxy implements both RecordableResultSet and ResultSet, so callers can cast the
        // returned ResultSet to RecordableResultSet to control recording.
        return (ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{RecordableResultSet.class, ResultSet.class}, rset);
    }

    /**
     * Acts as the invocation handler behind the proxy and also implements the recording operations
     * that invoke routes to it.
     */
    private static class ScrollableResultSetImpl implements java.lang.reflect.InvocationHandler, RecordableResultSet
    {
        /**
         * Non-null only while replaying; next() sets it back to null when the recorded rows run
         * out and then resumes reading the delegate.
         */
        Iterator recordingIterator;
        List dataRows;
        Map columnIndexByLabel = new HashMap();
        Map numericColumns;
        Map timestampColumns;
        ResultSet delegateResultSet;
        ResultSetMetaData metadata;
        /**
         * Row served by the column getters. It is set only during replay and is null otherwise,
         * which makes invoke forward the getters to the delegate.
         */
        Object[] currentRow;
        Object[] lastReadenRecord;
        boolean recording;

        public ScrollableResultSetImpl(ResultSet delegateResultSet)
        {
            this.dataRows = new ArrayList();
            this.numericColumns = new HashMap();
            this.timestampColumns = new HashMap();
            this.delegateResultSet = delegateResultSet;
        }

        public void discardPastRecording()
        {
            // Discarding is only allowed once replay has reached the last recorded row or is not
            // running at all.
            if (recordingIterator != null && recordingIterator.hasNext())
                throw new IllegalStateException("ScrollableResultSet: para descartar a gravação anterior é necessário estar na ultima linha da gravação.");

            // Keeps only the last row and moves a new iterator past it, so the following next()
            // finds nothing left and returns to reading the delegate; with zero or one row nothing
            // changes.
            if (dataRows.size() > 1)
            {
                Object lastRow = dataRows.get(dataRows.size() - 1);
                dataRows.clear();
                dataRows.add(lastRow);

                recordingIterator = dataRows.iterator();
                recordingIterator.next();
            }
        }

        public void endRecording()
        {
            this.recording = false;
        }

        public BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException
        {
            // Returns the value as next() copied it, so numeric columns come back as BigDecimal
            // and date columns as Timestamp.
            return (BigDecimal) currentRow[columnIndex - 1];
        }

        public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException
        {
            // Date columns were stored as Timestamp, so the value is cast and converted through
            // its millisecond time to a java.sql.Date.
            Timestamp t = (Timestamp) currentRow[columnIndex - 1];
            return (t == null ? null : new java.sql.Date(t.getTime()));
        }

        public double getDouble(int columnIndex) throws java.sql.SQLException
        {
            // A SQL null gives 0, as JDBC does; otherwise the stored value is cast to BigDecimal,
            // which only succeeds for columns marked numeric in build.
            return (currentRow[columnIndex - 1] == null ? 0 : ((BigDecimal) currentRow[columnIndex - 1]).doubleValue());
        }

        public long getLong(int columnIndex) throws java.sql.SQLException
        {
            return (currentRow[columnIndex - 1] == null ? 0 : ((BigDecimal) currentRow[columnIndex - 1]).longValue());
        }

        public int getInt(int columnIndex) throws java.sql.SQLException
        {
            return (currentRow[columnIndex - 1] == null ? 0 : ((BigDecimal) currentRow[columnIndex - 1]).intValue());
        }

        public Object getObject(int columnIndex) throws java.sql.SQLException
        {
            return currentRow[columnIndex - 1];
        }

        public String getString(int columnIndex) throws java.sql.SQLException
        {
            return (currentRow[columnIndex - 1] == null ? null : currentRow[columnIndex - 1].toString());
        }

        public Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException
        {
            return (Timestamp) currentRow[columnIndex - 1];
        }

        public Clob getClob(int columnIndex) throws java.sql.SQLException {
            return (Clob) currentRow[columnIndex - 1];
        }

        /**
         * Replays from the first recorded row; with no rows recorded, next() falls through to the
         * delegate at once.
         */
        public void gotoStartRecording()
        {
            recordingIterator = dataRows.iterator();
            next();
        }

        public void rewardOnRecording(int recordsToReward)
        {
            List source = null;

            // When recording is on but no row has been copied yet, the last row read from the
            // delegate is offered as a one-row recording so it can still be read again.
            if (dataRows.isEmpty() && recording && lastReadenRecord != null)
            {
                source = new ArrayList();
                source.add(lastReadenRecord);
            }
            else
                source = dataRows;

            if (recordsToReward > source.size())
                throw new IllegalStateException("Qtd. de registros gravados (" + source.size() + ") é menor que a qtd. de registros a retroceder (" + recordsToReward + ").");

            // The iterator starts recordsToReward rows before the end, and next() makes that row
            // current: with 5 rows and recordsToReward 2, the fourth row becomes current and the
            // fifth comes on the following next().
            recordingIterator = source.listIterator(source.size() - recordsToReward);
            next();
        }

        public Object invoke(Object proxy, final java.lang.reflect.Method method, Object[] args) throws Throwable
        {
            Object result = null;

            // Calls declared by RecordableResultSet go to this handler, and ResultSet calls are
            // intercepted or forwarded. Object methods act on the proxy's identity, with this
            // handler standing in for it. Any other interface is rejected.
            if (method.getDeclaringClass().equals(RecordableResultSet.class))
                result = method.invoke(this, args);
            else if (method.getDeclaringClass().equals(Object.class))
                result = method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
            else if (method.getDeclaringClass().equals(ResultSet.class))
            {
                if (method.getName().equals("next"))
                    result = next();
                else if (("getObject-getDate-getBigDecimal-getString-getTimestamp-getDouble-getInt-getLong-getClob").indexOf(method.getName()) > -1)
                {
                    // The name test is a substring match on the list, so getTime also passes
                    // because it is part of getTimestamp. With no current row, these getters are
                    // forwarded to the delegate unchanged.
                    if (currentRow != null)
                    {
                        int colIndex = -1;

                        // A column can be given by 1-based Integer index or by label; an unknown
                        // label makes getColumnIndex throw IllegalArgumentException.
                        if (args[0] instanceof Integer)
                            colIndex = ((Integer) args[0]).intValue();
                        else
                            colIndex = getColumnIndex(args[0].toString());

                        // Each test checks whether the called name is contained in a single name,
                        // and primitive results are boxed to be returned through the proxy;
                        // getTime is built from the stored Timestamp's millisecond value.
                        if (("getInt").indexOf(method.getName()) > -1)
                            result = new Integer(getInt(colIndex));
                        else if (("getDouble").indexOf(method.getName()) > -1)
                            result = new Double(getDouble(colIndex));
                        else if (("getLong").indexOf(method.getName()) > -1)
                            result = new Long(getLong(colIndex));
                        else if (("getBigDecimal").indexOf(method.getName()) > -1)
                            result = getBigDecimal(colIndex);
                        else if (("getString").indexOf(method.getName()) > -1)
                            result = getString(colIndex);
                        else if (method.getName().equals("getTime"))
                            result = getTimestamp(colIndex) == null ? null : new Time(getTimestamp(colIndex).getTime());
                        else if (("getTimestamp").indexOf(method.getName()) > -1)
                            result = getTimestamp(colIndex);
                        else if (("getDate").indexOf(method.getName()) > -1)
                            result = getDate(colIndex);
                        else if (("getObject").indexOf(method.getName()) > -1)
                            result = getObject(colIndex);
                        else if (("getClob").indexOf(method.getName()) > -1)
                            result = getClob(colIndex);
                    }
                    else
                        result = method.invoke(delegateResultSet, args);
                }
                else
                    try
                    {
                        // All other ResultSet methods go straight to the delegate, and the
                        // reflection wrapper is removed so the caller sees the delegate's own
                        // exception.
                        result = method.invoke(delegateResultSet, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        System.out.println("Erro ao chamar método '" + method.getName() + "'.");
                        throw e.getTargetException();
                    }
            }
            else
            {
                throw new Exception("Interface não suportada para RecordableResultSet: " + method.getDeclaringClass().getName());
            }

            return result;
        }

        /**
         * Without a replay iterator, next() advances the delegate and copies every column into a
         * new array, using BigDecimal for numeric columns and Timestamp for date columns. It
         * records that array while recording is on and leaves currentRow untouched.
         */
        public boolean next()
        {
            boolean result = false;

            try
            {
                if (recordingIterator == null)
                {
                    result = delegateResultSet.next();

                    if (result)
                    {
                        int colCount = metadata.getColumnCount();
                        Object[] rowData = new Object[colCount];

                        for (int i = 1; i <= colCount; i++)
                        {
                            if (numericColumns.containsKey(new Integer(i)))
                                rowData[i - 1] = delegateResultSet.getBigDecimal(i);
                            else if (timestampColumns.containsKey(new Integer(i)))
                                rowData[i - 1] = delegateResultSet.getTimestamp(i);
                            else
                                rowData[i - 1] = delegateResultSet.getObject(i);
                        }

                        if (recording)
                            dataRows.add(rowData);

                        lastReadenRecord = rowData;
                    }
                }
                else
                {
                    // When the recording is used up, replay ends and the call recurses once into
                    // the live branch, so the caller goes on with the delegate's next row without
                    // a gap.
                    result = recordingIterator.hasNext();

                    if (result)
                        currentRow = (Object[]) recordingIterator.next();
                    else
                    {
                        currentRow = null;
                        recordingIterator = null;
                        result = next();
                    }
                }

                return result;
            }
            catch (Exception e)
            {
                // Checked exceptions from the delegate are wrapped in an unchecked
                // IllegalStateException, which lets gotoStartRecording and rewardOnRecording,
                // declaring no checked exceptions, call next().
                IllegalStateException error = new IllegalStateException(e);
                throw error;
            }
        }

        public void startRecording()
        {
            this.recording = true;
        }

        private int getColumnIndex(String label)
        {
            Integer index = (Integer) columnIndexByLabel.get(label);

            if (index == null)
                throw new IllegalArgumentException("'" + label + "' não existe no conjunto de colunas deste ResultSet.");
            else
                return index.intValue();
        }
    }
}
