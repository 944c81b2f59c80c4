package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.JapeSessionContext;

import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

/**
 * Contexto de variáveis e comandos do BSH. 
 * Utilizado para scripts dinamicamente interpretados.
 * 
 *
 */
public class BshContext {
    private EasySQL easySQL;
    private Interpreter bsh = new Interpreter();
    private JdbcWrapper conn;
    private boolean ready;

    /**
     * The JDBC wrapper is opened here and released only by clean().
     */
    private BshContext(EntityDAO dao) {
        conn = dao.buildJdbcWrapper();
    }

    /**
     * Constrói um contexto BSH para o DAO informado, expondo comandos de data,
     * as propriedades da sessão e o acesso SQL.
     * @throws Exception 
     */
    public static BshContext build(EntityDAO dao) throws Exception {
        BshContext bshCtx = new BshContext(dao);
        bshCtx.init();
        return bshCtx;
    }

    /**
     * Resets the SQL helper and closes the wrapper session; any failure is swallowed so cleanup
     * never throws.
     */
    public void clean() {
        try {
            if (easySQL != null) {
                easySQL.reset();
            }
            if (conn != null) {
                conn.closeSession();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @return Returns the bsh.
     */
    public Interpreter getInterpreter() {
        return bsh;
    }

    /**
     * Atualiza o contexto em função da JapeSession  
     * @throws Exception
     */
    public void rewindContext() throws Exception {
        // Session properties are re-exposed as "ctx_" plus key variables; keys removed from the
        // session keep their old values.
        Iterator ite = JapeSessionContext.getProperties().entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry)ite.next();

            bsh.set("ctx_" + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Order: date commands first, then session variables, then the "sql" variable bound to this
     * context's connection.
     */
    private void init() throws Exception {
        injectDateTimeCommands();

        Iterator ite = JapeSessionContext.getProperties().entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry)ite.next();

            bsh.set("ctx_" + entry.getKey(), entry.getValue());
        }

        easySQL = new EasySQL(conn);
        bsh.set("sql", easySQL);
    }

    private void injectDateTimeCommands() throws Exception {
        bsh.eval("import com.meldaria.util.*");
        bsh.eval("import java.sql.*");
        // Declares script functions in the interpreter, so scripts can call getDate(),
        // getDateTime(), toDate(s) and addDay(t, n).
        bsh.eval("getDate(){ return new Timestamp(TimeUtils.getToday());}");
        bsh.eval("getDateTime(){ return new Timestamp(System.currentTimeMillis());}");
        bsh.eval("toDate(String s){ return new Timestamp(TimeUtils.toDate(s));}");
        bsh.eval("addDay(Timestamp t, int q){ return new Timestamp(TimeUtils.add(t.getTime(),q,Calendar.DAY_OF_MONTH));}");
    }
}
