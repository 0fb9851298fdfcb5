/*
 * Implements a PostgreSQL-specific connection. After the connection opens, the session's backend
 * process id is kept in sid. It also builds PostgreSQL SQL text for row locking, paging, type
 * casts and catalog lookups. executeIfNoLocks first runs a statement under a one-second
 * lock_timeout. If that times out, it retries while a daemon ThreadForFindLocks looks up the
 * blocking session over a second connection, writes "locked" and the blocking user into the shared
 * alString, and cancels every statement listed in mStatements. getSelectResult registers its
 * statement in mStatements for exactly that reason. Cursor prepares a query, maps its columns to
 * CHAR, NUMBER or DATETIME, and runs it only when the first row is requested.
 */
package LorreRel;

import LuiCollection.LuiString;

import GalvoLin.GalvoLinConnect;

import LanvaVia.ColInfo;
import LanvaVia.GalvoLinCur;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.postgresql.jdbc.PgResultSet;
import org.postgresql.jdbc.PgResultSetMetaData;

/**
 * Класс for "PostgreSQL"
 */

public class GalvoLinConnPG extends GalvoLinConnect {

    /**
     * Static, so it is shared by every instance and makes the parent connect calls run one at a
     * time across the whole process.
     */
    private static final Object PGCONNECTLOCK = new Object();

    //экранирование значения для строкового литерала SQL
    private static String quoteLiteral(String pValue) {
        // Doubles each single quote so the value can sit between quotes the caller writes around
        // it; for example it's becomes it''s, and null stays null.
        return pValue == null ? null : pValue.replace("'", "''");
    }

    @Override
    //Открываем соединение
    public void connect(String pDataBaseURL, String pUsername, String pPassword, String pSchema, boolean pAutocommit, boolean pReadonly) throws SQLException {
        //Устанавливаем поля для соединения
        synchronized (PGCONNECTLOCK) {
            // Only the parent setup runs under the shared lock; the pid and search_path queries
            // below run unlocked on this instance's own connection.
            super.connect(pDataBaseURL, pUsername, pPassword, pSchema, pAutocommit, pReadonly);
        }

        // The backend pid is later used by isTransaction and by the lock finder thread to look up
        // this session in pg_locks and pg_blocking_pids.
        sid = getSelectResult("select pg_backend_pid()");

        //устанавливаем по умолчанию схему
        if ((schema != null) && !schema.equals("")) {
            // The schema is placed unquoted ahead of "$user" and public, so unqualified names
            // resolve there first.
            executeDDL("set session search_path=" + schema + ",\"$user\",public");
            // PostgreSQL rolls back a SET made inside a transaction that is later rolled back, so
            // the commit keeps the search_path in effect.
            if (!pAutocommit) commit();

        }
    }

    @Override
    public String getDbVersion() throws SQLException {
        // The queried text is returned without being stored in dbVersion, so the query runs again
        // on every call while dbVersion is null; the result keeps the leading space left by
        // removing the product name.
        if (dbVersion == null)
            return getSelectResult("select replace(version(),'PostgreSQL','') vers");

        return dbVersion;
    }

    @Override
    public int CursorOpen(String pStmt) throws SQLException {
        // Handles are numbered by incrementing cursorCount, so the first cursor gets cursorCount +
        // 1; a failed open returns no handle and does not advance the counter.
        try {
            Cursor c = new Cursor();
            c.open(pStmt);
            cursorCount++;
            openedCursors.put(cursorCount, c);
            lastActivity = System.currentTimeMillis();
            return (cursorCount);
        } catch (SQLException e) {
            // In PostgreSQL a failed statement leaves the open transaction aborted, so it is
            // rolled back here before the error is passed on.
            if (!conn.getAutoCommit()) conn.rollback();
            throw e;
        }
    }

    @Override
    public ArrayList<String> select4update(String pStmt, ArrayList<ColInfo> uk) throws SQLException {
        // Builds one statement: pStmt with a condition for each unique key column added, followed
        // by FOR UPDATE. The result is returned as a one-element list.
        ArrayList<String> s4u = new ArrayList<String>();
        String forUpd = "";
        String from = "";
        String where = getQueryMainClause(pStmt, "WHERE");
        // The FROM clause is only needed when there is no WHERE clause to attach the key
        // conditions to.
        if (where.isEmpty()) from = getQueryMainClause(pStmt, "FROM");
        for (int i = 0; i < uk.size(); i++) {
            // The first key condition opens a new WHERE only when the query has none; every other
            // condition is joined with AND.
            if (where.isEmpty() && (i == 0)) forUpd = forUpd + " where "; else forUpd = forUpd + " and ";
            if (uk.get(i).tableAlias.isEmpty())
                forUpd = forUpd + LuiString.NVL(uk.get(i).name, uk.get(i).alias);
            else
                forUpd = forUpd + uk.get(i).tableAlias + "." + LuiString.NVL(uk.get(i).name, uk.get(i).alias);
            // The value is appended directly after the column name, so it must carry its own
            // operator, for example "=5" producing t.id=5.
            forUpd = forUpd + uk.get(i).value;
        }
        if (where.isEmpty()) {
            // String.replace changes every occurrence of the FROM text. If the FROM clause is one
            // character or shorter, forUpd stays as the bare conditions.
            if (from.length() > 1) forUpd = pStmt.replace(from, from + forUpd); //добавляем FROM с параметрами
        } else {
            // Keeps the first six characters of the WHERE text and puts the rest in parentheses,
            // so an OR cannot absorb the keys. For example, "where a=1 or b=2" becomes "where (a=1
            // or b=2) and t.id=5".
            forUpd = pStmt.replace(where, where.substring(0, 6) + "(" + where.substring(6) + ")" + forUpd);
        }

        ArrayList<String> ukTables = new ArrayList<String>();
        forUpd = forUpd + " for update";

        //добавляем for update of table1, table2, ...
        int j = 0;
        // Lists each distinct non-empty table alias once, in order of first appearance; for
        // aliases t, t, u this adds " of t, u". If every alias is empty, the lock falls on all
        // tables.
        for (int i = 0; i < uk.size(); i++) {
            boolean addTable = true;
            for (String s : ukTables) {
                if (s.equals(uk.get(i).tableAlias)) {
                    addTable = false;
                    break;
                }
            }
            if (addTable && !(uk.get(i).tableAlias.isEmpty())) {
                if (j == 0) {
                    forUpd = forUpd + " of ";
                    j++;
                } else
                    forUpd = forUpd + ", ";
                forUpd = forUpd + uk.get(i).tableAlias;
                ukTables.add(uk.get(i).tableAlias);
            }
        }
        //добавим в начало для постгреса, иначе ошибка
        if ((ukTables.size() == 1) && (where.length() < 2) && (from.length() < 2))
            forUpd = "select * from " + ukTables.get(0) + " " + forUpd;
        // For a single alias t with no WHERE or FROM, the result is "select * from t  where t.id=5
        // for update of t".
        s4u.add(forUpd);
        return (s4u);
    }

    @Override
    //выполнение запроса, при условии, что он не приведет к блокировкам
    public ArrayList<String> executeIfNoLocks(String pStmt) throws SQLException {

        lastActivity = System.currentTimeMillis();

        int cnt;
        try {
            // Saves the current lock_timeout as a quoted literal of setting plus unit, such as
            // '0ms', so it can be restored later.
            String dflt = getSelectResult("select ''''||setting||unit||'''' from pg_settings where name='lock_timeout'");
            alString.clear();
            // SET LOCAL only lasts until the current transaction ends; 1000 ms caps the first
            // attempt's wait for locks.
            executeDDL("set local lock_timeout = 1000");
            boolean isSP = false;
            try {
                try {
                    savepoint("UI4l");
                    isSP = true;
                } catch (SQLException spex) {
                    // SQLSTATE 25P01 means no transaction block is active, so the statement runs
                    // without a savepoint instead of failing.
                    if (!"25P01".equals(spex.getSQLState())) throw spex;
                }
                // Statements that start with SELECT, ignoring leading spaces and case, are run
                // only for their locks and reported as one row; other statements report
                // executeUpdate's row count.
                if (LuiString.like(LuiString.LTrim(pStmt.toUpperCase()), "SELECT%")) {
                    selectAndIgnore(pStmt);
                    cnt = 1;
                } else {
                    cnt = executeUpdate(pStmt);
                }
                // On success the shared list holds "success" and the row count as a string.
                alString.add("success");
                alString.add(String.valueOf(cnt)); //говорим, что все заебись
                executeDDL("set local lock_timeout=" + dflt);
                return alString;

            } catch (SQLException e) {
                // SQLSTATE 55P03 is the lock timeout. The aborted work is undone to the savepoint
                // and a new savepoint is set. The statement is then retried with the saved timeout
                // while the finder thread watches.
                if (e.getSQLState().equals("55P03")) {
                    if (isSP) {
                        rollbackToSavepoint("UI4l");
                        isSP = false;
                    }
                    try {
                        savepoint("UI4l");
                        isSP = true;
                    } catch (SQLException spex) {
                        if (!"25P01".equals(spex.getSQLState())) throw spex;
                    }
                    executeDDL("set local lock_timeout=" + dflt);
                    ThreadForFindLocks t4l = new ThreadForFindLocks();
                    try {
                        if (LuiString.like(LuiString.LTrim(pStmt.toUpperCase()), "SELECT%")) {
                            selectAndIgnore(pStmt);
                            cnt = 1;
                        } else {
                            cnt = executeUpdate(pStmt);
                        }
                        // Waiting for the finder thread keeps it from writing into alString after
                        // the success result below is written.
                        if (t4l.thrd.isAlive()) t4l.thrd.join();
                        alString.clear();
                        alString.add("success");
                        alString.add(String.valueOf(cnt)); //говорим, что все заебись
                        return alString;
                    } catch (SQLException e1) {
                        // SQLSTATE 57014 is a cancelled query, expected when the finder thread
                        // cancelled this statement; the method then returns whatever the thread
                        // left in alString, normally "locked" and a user name.
                        if (e1.getSQLState().equals("57014")) {
                            //запрос отменён потоком поиска блокировок
                        } else
                            throw e1;
                    } catch (InterruptedException interruptedException) {
                    }
                    // Undoes any partial effect of the cancelled retry before the lock report is
                    // returned.
                    if (isSP) {
                        rollbackToSavepoint("UI4l");
                        isSP = false;
                    }
                    return alString;
                }
                // Any other error undoes the work back to the savepoint, restores the timeout and
                // is rethrown.
                if (isSP) {
                    rollbackToSavepoint("UI4l");
                    isSP = false;
                }
                executeDDL("set local lock_timeout=" + dflt);
                throw e;
            }
        } catch (SQLException e) {
            // Any failure not handled above rolls back the whole transaction when autocommit is
            // off.
            if (!autoCommit) conn.rollback();
            throw e;
        }
    }

    @Override
    public boolean rollbackToSavepoint(String pPointName) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try {
            executeDDL("rollback to savepoint " + pPointName);
        } catch (SQLException e) {
            // SQLSTATE 3B001 means no savepoint of that name exists; this is reported as false,
            // not an error.
            if (e.getSQLState().equals("3B001")) return false;
            throw e;
        }
        return true;
    }

    @Override
    public void setSessionInfo(String pInfo) throws SQLException {
        super.setSessionInfo(pInfo);
        // application_name shows this text in pg_stat_activity; the commit below keeps the SET if
        // the transaction is later rolled back.
        executeDDL("set session application_name='" + quoteLiteral(pInfo) + "'");
        if (!autoCommit) commit();
    }

    @Override
    public String NextVal(String pSequence) throws SQLException {
        // The sequence name is passed as a string literal, which nextval resolves to the sequence;
        // the new value is returned as text.
        return getSelectResult("select nextval('" + quoteLiteral(pSequence) + "')");
    }

    @Override
    public String getOffsetColumn(String alias) {
        // Paging relies on OFFSET alone, so no extra row-number column is needed.
        return "";
    }

    @Override
    public String setOffsetClause(String query, String offsetColAlias, String hint, int rows_fetched) {
        // offsetColAlias and hint are ignored; with rows_fetched 50 the query skips its first 50
        // rows.
        return query + " offset " + String.valueOf(rows_fetched);
    }

    @Override
    public boolean isTransaction() throws SQLException {
        // A session holds a transactionid lock only after its transaction is given an ID, which
        // happens on its first data change, so a transaction that has only read data reports
        // false.
        String r = getSelectResult("select 1 from pg_catalog.pg_locks where transactionid is not null and pid = " + sid + " limit 1");
        if (r == null) return false;
        return r.equals("1");
    }

    @Override
    public String getSelectResult(String pStmt, int pRows) throws SQLException {
        //Получает строки результата запроса в виде колонки со строками.
        //Если задан параметр pRows, то берутся только первые pRows
        //строк результата запроса
        StringBuilder res = null;
        String s=null;
        int i = 0;
        // rowCount is reset on each call and counts every row read, including rows whose value is
        // null.
        rowCount=0;
        lastActivity = System.currentTimeMillis();
        Statement aSt=null;

        try {
            aSt = conn.createStatement();
            // While the query runs, its statement is listed in mStatements, so the lock finder
            // thread can cancel it.
            mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)) {
                while (rs.next()) {
                    rowCount++;
                    if (res==null) res=new StringBuilder();
                    s = rs.getString(1);
                    // First-column values are joined with no separator and nulls are skipped; rows
                    // "a", null, "b" give "ab".
                    if (s != null) res.append(s);
                    i++;
                    // A pRows of zero or less reads every row; a pRows of 2 stops after the second
                    // row.
                    if ((i >= pRows) & (pRows > 0)) break;
                }
            }
            if (res != null) return (res.toString());
        }
        catch (SQLException e) {
            // SQLSTATE 02000 (no data) yields an empty string; any other error rolls back a
            // non-autocommit transaction and is rethrown.
            if (e.getSQLState().equals("02000")) return ("");
            if(!autoCommit) conn.rollback();
            throw e;
        }
        finally {
            if(aSt!=null){
                aSt.close();
                mStatements.remove(aSt);
            }
        }
        // Reached when the query returned no rows, so an empty result is null, not "".
        return null;
    }

    @Override
    public String getColumnSQLClause(String pColumn, String pLuiDataTypeSrc, String pLuiDataTypeTgt, String pLuiFormat) {

        // A null source or target type counts as CHAR. A pair with no case here returns null. A
        // non-empty format is inserted between quotes as given.
        String s=null;

        //выражение приведения колонки из исходного типа в целевой
        switch (LuiString.NVL(pLuiDataTypeSrc, "CHAR")) {

            case "CHAR":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        s = pColumn;
                        break;
                    case "NUMBER":
                        // For example, CHAR to NUMBER with format 999D99 gives to_number(col,
                        // '999D99'); with no format it gives col::numeric.
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_number(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::numeric";
                        break;
                    case "DATE":
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_date(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::date";
                        break;
                    case "DATETIME":
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_timestamp(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::timestamp";
                        break;
                }
                break;
            case "NUMBER":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::text";
                        break;
                    // Numbers are passed through unchanged for NUMBER, DATE and DATETIME targets;
                    // no conversion is generated.
                    case "NUMBER":
                    case "DATE":
                    case "DATETIME":
                        s = pColumn;
                        break;
                }
                break;
            case "DATE":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::text";
                        break;
                    case "NUMBER":
                    case "DATE":
                        s = pColumn;
                        break;
                    // A date widens to a timestamp with a cast; in the DATETIME case below, DATE
                    // narrows by casting to date.
                    case "DATETIME":
                        s = pColumn + "::timestamp";
                        break;
                }
                break;
            case "DATETIME":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        if (LuiString.is_not_null(pLuiFormat))
                            s = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
                        else
                            s = pColumn + "::text";
                        break;
                    case "NUMBER":
                    case "DATETIME":
                        s = pColumn;
                        break;
                    case "DATE":
                        s = pColumn + "::date";
                        break;
                }
                break;
        }
        return (s);
    }

    @Override
    public String getDBvendor(){
        // Short vendor tag that identifies this implementation as PostgreSQL.
        return("PG");
    }

    //Курсор для PostgreSQL
    class Cursor implements GalvoLinCur {
        private ArrayList<ColInfo> colList;
        private PreparedStatement prstmt;
        private PgResultSet resSet;
        private PgResultSetMetaData resSetMetaData;
        private ArrayList<String> row;
        private int cols;
        /**
         * Set by the first nextRow, which runs the query; close clears it so the next read runs
         * the query again.
         */
        private boolean is_executed;

        @Override
        public String getSQLText() {
            return (mSQLText);
        }

        private String mSQLText = null;


        Cursor() {
            colList = new ArrayList<ColInfo>();
            cols = 0;
            row = new ArrayList<String>();
            prstmt = null;
            resSet = null;
            is_executed = false;
        }

        @Override
        public void open(String pStmt) throws SQLException {

            // Closes the previous statement when the cursor is reused. Errors are ignored, since
            // on first use there is nothing to close.
            try {
                if (isOpen()) this.close();
            } catch (Exception ee) {
                //первый раз
            }

            colList.clear();
            row.clear();

            mSQLText = pStmt;

            // Column metadata is read from the prepared statement before it is executed, so
            // opening reads no rows.
            prstmt = conn.prepareStatement(pStmt);
            // The PostgreSQL metadata class provides the base schema, table and column behind each
            // result column.
            resSetMetaData = (PgResultSetMetaData) prstmt.getMetaData();

            cols = resSetMetaData.getColumnCount();

            ColInfo ci;

            colList = new ArrayList<ColInfo>();

            for (int i = 1; i <= cols; i++) {
                ci = new ColInfo(
                        resSetMetaData.getBaseSchemaName(i),
                        resSetMetaData.getBaseTableName(i),
                        "",
                        resSetMetaData.getBaseColumnName(i),
                        resSetMetaData.getColumnLabel(i),
                        resSetMetaData.getColumnClassName(i),
                        resSetMetaData.getColumnTypeName(i),
                        resSetMetaData.getColumnType(i)
                );
                // Types not listed below, such as boolean or uuid, stay CHAR.
                ci.LuiDATATYPE = "CHAR"; //по умолчанию
                switch (ci.columnTypeName) {
                    case "smallint":
                    case "integer":
                    case "bigint":
                    case "decimal":
                    case "numeric":
                    case "real":
                    case "double precision":
                    case "smallserial":
                    case "serial":
                    case "bigserial":
                    case "money":
                    case "int2":
                    case "int4":
                    case "int8":
                    case "float4":
                    case "float8":
                    // interval is grouped with the numeric types.
                    case "interval":
                        ci.LuiDATATYPE = "NUMBER";
                        break;
                    case "varchar":
                    case "character varying":
                    case "character":
                    case "text":
                        ci.LuiDATATYPE = "CHAR";
                        break;
                    // A plain date is treated as DATETIME, not DATE.
                    case "date":
                        ci.LuiDATATYPE = "DATETIME";
                        break;
                    case "timestamp":
                    case "timestamp with time zone":
                    case "timestamp without time zone":
                    case "timestamptz":
                        ci.LuiDATATYPE = "DATETIME";
                        break;
                }
                colList.add(ci);
            }
        }

        @Override
        public void close() throws SQLException {
            if ((resSet != null) && (!resSet.isClosed())) resSet.close();
            if ((prstmt != null) && (!prstmt.isClosed())) prstmt.close();
            // cols is not reset, so isOpen still returns true after close.
            is_executed = false;
        }

        @Override
        public boolean nextRow() throws SQLException {

            if (!is_executed) {
                // The first call runs the query. Later calls only advance the same result set.
                resSet = (PgResultSet) prstmt.executeQuery();
                is_executed = true;
            }

            if (resSet.next()) {
                // The same row list is cleared and refilled with each column as a string, in
                // column order.
                row.clear();
                for (int i = 1; i <= cols; i++)
                    row.add(resSet.getString(i));
                return (true);
            }
            return (false);
        }

        @Override
        public boolean isOpen() {
            // A statement with no result columns, such as DDL, never counts as open.
            return cols > 0;
        }

        @Override
        public int getCols() {
            return cols;
        }

        @Override
        public ArrayList<ColInfo> getColsInfo() {
            return (colList);
        }

        @Override
        public ArrayList<String> getRow() {
            // Returns the live list, which the next nextRow overwrites.
            return (row);
        }
    }

    /**
     * Shared by all instances, so every lock-finder thread gets a distinct number in its name.
     */
    private static final AtomicLong stThreadNumber = new AtomicLong(0L);

    /**
     * Created by executeIfNoLocks just before the retried statement; it reads sid, the login data,
     * alString and mStatements from the enclosing connection.
     */
    class ThreadForFindLocks implements Runnable {
        Thread thrd=new Thread(this);
        Connection conn4l;
        Statement stmt4l;
        ResultSet rs;

        public ThreadForFindLocks() throws SQLException{
            // The thread starts inside the constructor; as a daemon it does not keep the JVM
            // running.
            thrd.setDaemon(true);
            thrd.setName(String.format("PG Lock Finder #%d", stThreadNumber.incrementAndGet()));
            thrd.start();
        }

        @Override
        public void run() {
            try {
                // The half-second pause gives the retried statement time to either finish or start
                // waiting on a lock.
                Thread.sleep(500L);
                try {
                    // A second connection is needed because the main one is busy running the
                    // blocked statement.
                    conn4l = DriverManager.getConnection(dbURL, username, password);
                    stmt4l = conn4l.createStatement();
                    // pg_blocking_pids returns an array such as {123,456}; stripping the braces
                    // leaves 123,456 for the IN list below.
                    rs = stmt4l.executeQuery("select replace(replace(pg_blocking_pids(" +
                            sid +
                            ")::text,'{',''),'}','')");
                    if (rs.next()) {
                        String locking_pid = rs.getString(1);
                        if ((locking_pid != null) && !locking_pid.isEmpty()) {
                            rs.close();
                            rs = stmt4l.executeQuery("select usename from pg_stat_activity where pid in (" +
                                    locking_pid + ")");
                            if (rs.next()) {
                                // Only the first blocking session's user name is reported.
                                String locking_usr = rs.getString(1);
                                alString.clear();
                                alString.add("locked");
                                alString.add(locking_usr);
                                // Cancelling the listed statements makes the waiting statement
                                // fail with SQLSTATE 57014, which executeIfNoLocks treats as a
                                // lock report.
                                for(Statement aSt : mStatements) aSt.cancel();
                                mStatements.clear();
                            }
                        }
                    }
                    stmt4l.close();
                    conn4l.close();
                } catch (SQLException e) {
                    System.err.println(e);
                } finally {
                    // Closes the helper connection even when a query failed; closing an already
                    // closed JDBC connection has no effect.
                    try { if (conn4l != null) conn4l.close(); } catch (SQLException e) {}
                }
            } catch (InterruptedException interruptedException) {}
        }
    }

    @Override
    public String getQuery4Column(String pTable) {
        // Returns schema, name, data type, comment, a Y/N primary-key flag and the first letter of
        // is_nullable for one table's columns. The comment lookup casts the quoted
        // "schema"."table" name to regclass to find the table.
        String q= "select\n" +
                "    cols.table_schema \"SCHEMA\",\n" +
                "    cols.column_name \"NAME\",\n" +
                "    cols.data_type \"DATA_TYPE\",\n" +
                "    (\n" +
                "        SELECT\n" +
                "            pg_catalog.col_description(c.oid, cols.ordinal_position::int)\n" +
                "        FROM\n" +
                "            pg_catalog.pg_class c\n" +
                "        WHERE\n" +
                "            c.oid = (SELECT ('\"' || cols.table_schema || '\".\"' || cols.table_name || '\"')::regclass::oid)\n" +
                "            AND c.relname = cols.table_name\n" +
                "    ) AS \"CMNT\",\n" +
                "    (\n" +
                "select case count(*) when 0 then 'N' else 'Y' end \n" +
                "from pg_constraint c,\n" +
                "     pg_namespace ns,\n" +
                "     pg_class rel,\n" +
                "     pg_attribute a\n" +
                " where c.contype='p' and rel.oid=c.conrelid AND\n" +
                " rel.oid = a.attrelid and a.attnum = any (c.conkey)\n" +
                " and ns.oid = rel.relnamespace\n" +
                " and rel.relname=cols.table_name\n" +
                " and ns.nspname=cols.table_schema\n" +
                " and a.attname=cols.column_name    ) as \"PK\",\n" +
                "     substring(cols.is_nullable,1,1) \"NULLABLE\"\n" +
                "FROM\n" +
                "    information_schema.columns cols\n" +
                "WHERE\n" +
                "    cols.table_catalog    = CURRENT_CATALOG\n" +
                "    AND cols.table_name   = '<table>'\n" +
                "    AND cols.table_schema = '<owner>'\n" +
                "order by 1,2";

        String aOwner="";
        // A dotted name is split into owner and table; for example, "hr.emp e" gives owner hr and
        // table "emp e".
        if(pTable.indexOf(".")>-1){
            aOwner=LuiString.Extract_Word(pTable, 1, ".");
            pTable=LuiString.Extract_Word(pTable, 2, ".");
        }

        if(LuiString.is_null(aOwner)) {
            aOwner = "";
            // With no owner, the quoted placeholder becomes a match against every schema in
            // current_schemas(true), which includes implicit schemas. The owner replacement below
            // then finds nothing to replace.
            q=q.replace("'<owner>'", " any (current_schemas(true))");
        }

        // Keeps only the first word, dropping a trailing alias, so "emp e" becomes "emp".
        if(pTable.indexOf(" ")>-1) pTable=LuiString.Extract_Word(pTable, 1, " ");
        pTable=LuiString.LTrim(pTable);
        pTable=LuiString.RTrim(pTable);
        aOwner=LuiString.LTrim(aOwner);
        aOwner=LuiString.RTrim(aOwner);

        q=q.replace("<owner>", quoteLiteral(aOwner));
        q=q.replace("<table>", quoteLiteral(pTable));
        return (q);
    }

    @Override
    public String getQuery4Table() {
        // Lists tables and views in the current schema of the current database, shows BASE TABLE
        // as TABLE, and reads each table's comment through its regclass OID.
        return "select table_schema \"SCHEMA\",table_name \"TABLE_NAME\",\n" +
                "case table_type when 'BASE TABLE' then 'TABLE' else table_type end \"TABLE_TYPE\",\n" +
                "(select pg_catalog.obj_description(oid)\n" +
                "from pg_catalog.pg_class cla where cla.oid=(('\"' || tb.table_schema || '\".\"' || tb.table_name || '\"')::regclass::oid)) \"COMMENTS\"\n" +
                "from information_schema.tables tb \n" +
                "where tb.table_schema=CURRENT_SCHEMA and\n" +
                "tb.table_catalog=CURRENT_CATALOG";
    }
}
