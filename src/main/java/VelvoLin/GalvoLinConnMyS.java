/*
 * MySQL-specific connection layer: it finishes a connection by recording the server thread id,
 * keeps numbered cursors, runs statements with a short lock timeout and a probe for blocking
 * sessions, manages savepoints, and builds SQL text for type conversion, paging and catalog
 * queries. It shares state held by GalvoLinConnect: conn, sid, dbVersion, autoCommit,
 * lastActivity, the result list alString and the statement registry mStatements. connect must run
 * before the lock probe or isTransaction, because both read sid and dbVersion. Statements
 * registered in mStatements by getSelectResult can be cancelled from the probe thread.
 */
package VelvoLin;

import LuiCollection.LuiString;

import GalvoLin.GalvoLinConnect;

import LanvaVia.ColInfo;
import LanvaVia.GalvoLinCur;

import com.mysql.cj.jdbc.exceptions.MySQLQueryInterruptedException;
import com.mysql.cj.jdbc.exceptions.MySQLStatementCancelledException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class GalvoLinConnMyS extends GalvoLinConnect {

// <editor-fold defaultstate="collapsed" desc=" Реализация абстрактных методов ">    
    @Override
    public void connect(String pDataBaseURL, String pUsername, String pPassword,
            String pSchema, boolean pAutocommit, boolean pReadonly) throws SQLException {
        // The superclass opens the connection first; connection_id() then gives the server thread
        // id kept in sid, which isTransaction and ThreadForFindLocks use to find this session in
        // the InnoDB views.
        super.connect(pDataBaseURL, pUsername, pPassword, pSchema, pAutocommit, pReadonly);
        sid = getSelectResult("select connection_id()");
        // The first character of dbVersion is read as the major version, as ThreadForFindLocks
        // also does; for example "8.0.34" gives 8.
        System.out.println(Integer.parseInt(dbVersion.substring(0, 1)));
    }

    @Override
    public String getDbVersion() throws SQLException {
        // With no stored version, the server is asked on each call and the answer is returned
        // without being assigned to dbVersion.
        if (dbVersion == null) {
            return getSelectResult("select version() vers");
        } else {
            return dbVersion;
        }
    }

    @Override
    public int CursorOpen(String pStmt) throws SQLException {
        // A cursor is registered only after open succeeds, so a failed open leaves cursorCount
        // unchanged; the returned number is the key in openedCursors. On failure, a transaction is
        // rolled back when the live connection is not in autocommit mode.
        try {
            Cursor c = new Cursor();
            c.open(pStmt);
            cursorCount++;
            openedCursors.put(cursorCount, c);
            lastActivity = System.currentTimeMillis();
            return cursorCount;
        } catch (SQLException e) {
            if (!conn.getAutoCommit())
                conn.rollback();
            throw e;
        }
    }

    @Override
    public ArrayList<String> select4update(String pStmt, ArrayList<ColInfo> uk)
            throws SQLException {

        // Key columns in uk are grouped by table name. A column is added to the first entry for
        // its table that lacks that column name; if every entry for that table already has it, a
        // new entry for the same table is made. Example: (T,a),(T,b),(T,a) gives entries T[a,b]
        // and T[a], so two statements.
        boolean isCol = false, isNeedTab = true;

        // Local holder for one table name and the key columns collected for it.
        class tableEntry {

            String tableName;
            ArrayList<ColInfo> keyCols;
        }
        ArrayList<tableEntry> tabs = new ArrayList<>();
        ArrayList<String> s4u = new ArrayList<>();
        for (int i = 0; i < uk.size(); i++) {
            isNeedTab = true;
            for (int j = 0; j < tabs.size(); j++) {
                if (tabs.get(j).tableName.equals(uk.get(i).tableName)) {
                    isCol = false;
                    for (int k = 0; k < tabs.get(j).keyCols.size(); k++) {
                        if (uk.get(i).name.equals(tabs.get(j).keyCols.get(k).name)) {
                            isCol = true;
                            break;
                        }
                    }
                    if (!isCol) {
                        tabs.get(j).keyCols.add(uk.get(i));
                        isNeedTab = false;
                        break;
                    }
                }
            }
            if (isNeedTab) {
                tableEntry te = new tableEntry();
                te.tableName = uk.get(i).tableName;
                te.keyCols = new ArrayList<>();
                te.keyCols.add(uk.get(i));
                tabs.add(te);
            }
        }

        for (int t = 0; t < tabs.size(); t++) {
            // One "select null from <table> where ... for update" is built per entry, with
            // conditions joined by " and ". Each condition is the column name directly followed by
            // its value text, with nothing inserted, so name "id" and value " = 5" give "id = 5".
            // The statements are only returned here, not executed.
            String forUpd = "select null from "
                    + tabs.get(t).tableName
                    + " where ";
            for (int j = 0; j < tabs.get(t).keyCols.size(); j++) {
                if (j > 0) {
                    forUpd += " and ";
                }
                forUpd += tabs.get(t).keyCols.get(j).name;
                forUpd += tabs.get(t).keyCols.get(j).value;
            }
            forUpd += " for update";
            s4u.add(forUpd);
        }
        return s4u;
    }

    @Override
    public ArrayList<String> executeIfNoLocks(String pStmt) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try {
            // The session's current lock wait timeout is read first so it can be restored on the
            // success path, the retry path and the unknown-error path.
            String dflt = getSelectResult("select @@session.innodb_lock_wait_timeout");
            String waitTimeout = "1";
            int cnt;
            // alString is also written by the probe thread, so it is cleared to hold only this
            // call's result pair.
            alString.clear();
            // The wait is cut to 1 second, so a statement blocked by another session's lock fails
            // fast instead of waiting out the default timeout.
            executeDDL("set local innodb_lock_wait_timeout = " + waitTimeout);
            try {
                // The savepoint lets a failed attempt be undone without losing earlier work in the
                // same transaction.
                savepoint("UI4l");
                // The text is upper-cased and left-trimmed before the pattern test, so "  select *
                // from t" runs through selectAndIgnore and counts as one row; anything else
                // reports the update count.
                if (LuiString.like(LuiString.LTrim(pStmt.toUpperCase()), "SELECT%")) {
                    selectAndIgnore(pStmt);
                    cnt = 1;
                } else {
                    cnt = executeUpdate(pStmt);
                }
                alString.add("success");
                alString.add(String.valueOf(cnt));
                executeDDL("set local innodb_lock_wait_timeout=" + dflt);
                return alString;
            } catch (SQLException e) {
                // SQLState 40001 is taken as a lock conflict: the attempt is undone, the savepoint
                // set again, the normal timeout restored, and the statement retried while a probe
                // thread looks for the blocking session.
                if (e.getSQLState().equals("40001")) {
                    rollbackToSavepoint("UI4l");
                    savepoint("UI4l");
                    executeDDL("set local innodb_lock_wait_timeout=" + dflt);
                    // The probe thread starts in its constructor and waits 500 ms before looking,
                    // so a retry that finishes quickly only has to join it.
                    ThreadForFindLocks t4l = new ThreadForFindLocks();
                    try {
                        if (LuiString.like(LuiString.LTrim(pStmt.toUpperCase()), "SELECT%")) {
                            selectAndIgnore(pStmt);
                            cnt = 1;
                        } else {
                            cnt = executeUpdate(pStmt);
                        }
                        // Joining before clearing alString makes sure the probe has finished
                        // writing, so the result returned here is the success pair and not a
                        // "locked" pair.
                        if (t4l.thrd.isAlive()) {
                            t4l.thrd.join();
                        }
                        alString.clear();
                        alString.add("success"); //  здесь возможно появился локер, но не устраивает.
                        alString.add(String.valueOf(cnt));
                        return alString;
                    } catch (MySQLStatementCancelledException | MySQLQueryInterruptedException mce) {
                        //  нашёлся локер, преходим дальше
                    } catch (SQLException e2) {
                        throw e2;
                    } catch (InterruptedException e1) {
                    }
                    // After a cancellation, the retried statement's partial effects are undone;
                    // alString then holds whatever the probe wrote, normally "locked" and the
                    // blocking user, and is returned below.
                    rollbackToSavepoint("UI4l");

                } else {
                    rollbackToSavepoint("UI4l");
                    executeDDL("set local innodb_lock_wait_timeout=" + dflt);
                    throw e; // не известная ошибка - поднимаем
                }
            }
            return alString;
        } catch (SQLException e) {
            // This uses the autoCommit field, unlike CursorOpen, which asks the connection.
            if (!autoCommit)
                conn.rollback();
            throw e;
        }
    }

    @Override
    public boolean rollbackToSavepoint(String pPointName) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try {
            // SQLState 42000 from the rollback is reported as false; any other error is rethrown.
            executeDDL("rollback to savepoint " + pPointName);
        } catch (SQLException e) {
            if (e.getSQLState().equals("42000")) {
                return false;
            } else {
                throw e;
            }
        }
        return true;
    }

    @Override
    public void setSessionInfo(String pInfo) throws SQLException {
        super.setSessionInfo(pInfo);
    }

    @Override
    public String NextVal(String pSequence) throws SQLException {
        // The sequence name is placed into nextval(...) as given, and the call returns what
        // getSelectResult gives for that query.
        return getSelectResult("select nextval(" + pSequence + ")");
    }

    @Override
    public String setOffsetClause(String query, String offsetColAlias, String hint, int rows_fetched) {
        // Only rows_fetched is used. MySQL accepts OFFSET only after a LIMIT, so the large fixed
        // limit allows skipping rows: rows_fetched 50 gives "... limit 999999999 offset 50".
        return query + " limit 999999999 offset " + String.valueOf(rows_fetched);
    }

    @Override
    public boolean isTransaction() throws SQLException {
        // The query yields "1" only when this session's thread has a RUNNING InnoDB transaction;
        // no row gives null and so false.
        String r = getSelectResult("select 1 from information_schema.innodb_trx"
                + " where trx_mysql_thread_id = " + sid
                + " and trx_state = 'RUNNING'");
        if (r == null) {
            return false;
        } else {
            return r.equals("1");
        }
    }

    @Override
    public String getSelectResult(String pStmt, int pRows) throws SQLException {
        // Column 1 of each row is appended with no separator, and SQL nulls are skipped. Rows "a",
        // null and "c" give "ac" with pRows 0 and "a" with pRows 1. No rows give null, not an
        // empty string; rowCount records how many rows were read.
        StringBuilder res = null;
        String s = null;
        int i = 0;
        rowCount = 0;
        lastActivity = System.currentTimeMillis();
        Statement aSt = null;
        try {
            aSt = conn.createStatement();
            // While the query runs, its statement is registered so ThreadForFindLocks can cancel
            // it; finally closes and unregisters it.
            mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)) {
                while (rs.next()) {
                    rowCount++;
                    if (res == null) {
                        res = new StringBuilder();
                    }
                    s = rs.getString(1);
                    if (s != null) {
                        res.append(s);
                    }
                    // The non-short-circuit & makes ++i run on every row, and pRows of zero or
                    // below means no limit.
                    if (((++i >= pRows) & (pRows > 0))) {
                        break;
                    }
                }
                if (res != null) {
                    return res.toString();
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            // SQLState S1009 is answered with an empty string; other errors roll back a
            // transaction when autoCommit is off, then are rethrown.
            if (e.getSQLState().equals("S1009")) {
                return ""; //  Empty resulset - нужно ли ругаться на ошибку, возвращаем пустую строку
            } else {
                if (!autoCommit)
                    conn.rollback();
                throw e;
            }
        } finally {
            if (aSt != null) {
                aSt.close();
                mStatements.remove(aSt);
            }
        }
    }

    @Override
    public String getColumnSQLClause(String pColumn, String pLuiDataTypeSrc, String pLuiDataTypeTgt, String pLuiFormat) {
        // This returns an SQL expression that converts pColumn from the source type to the target
        // type; a null type counts as CHAR, and any pair not listed leaves the result null.
        // Example: DATE to CHAR with format '%d.%m.%Y' gives "date_format(col, '%d.%m.%Y')";
        // NUMBER to CHAR with a format also passes the locale field to format().
        String s = null;
        switch (LuiString.NVL(pLuiDataTypeSrc, "CHAR")) {
            case "CHAR":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        s = pColumn;
                        break;
                    case "NUMBER":
                        s = "convert(" + pColumn + ", DECIMAL(65,30))";
                        break;
                    case "DATE":
                    case "DATETIME":
                        if (LuiString.is_not_null(pLuiFormat)) {
                            s = "str_to_date(" + pColumn + ", '" + pLuiFormat + "')";
                        } else {
                            s = "convert(" + pColumn + ", DATETIME)";
                        }
                        break;
                }
                break;
            case "NUMBER":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        if (LuiString.is_not_null(pLuiFormat)) {
                            s = "format(" + pColumn + ", '" + pLuiFormat + "', '" + locale + "')";
                        } else {
                            s = "convert(" + pColumn + ", CHAR)";
                        }
                        break;
                    case "NUMBER":
                    case "DATE":
                    case "DATETIME":
                        s = pColumn;
                        break;
                }
                break;
            case "DATE":
            case "DATETIME":
                switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
                    case "CHAR":
                        if (LuiString.is_not_null(pLuiFormat)) {
                            s = "date_format(" + pColumn + ", '" + pLuiFormat + "')";
                        } else {
                            s = "convert(" + pColumn + ", CHAR)";
                        }
                        break;
                    case "NUMBER":
                    case "DATE":
                    case "DATETIME":
                        s = pColumn;
                        break;
                }
                break;
        }
        return s;
    }

    @Override
    public String getDBvendor() {
        return "MyS";
    }

    @Override
    public String getOffsetColumn(String alias) {
        // No extra offset column is needed, since paging is done by the LIMIT/OFFSET clause in
        // setOffsetClause.
        return "";
    }

    @Override
    public String getQuery4Column(String pTable) {
        // This template lists a table's columns, with PK set to Y for primary key columns and
        // NULLABLE cut to its first letter; the placeholders are filled below.
        String q = "select cols.table_schema `SCHEMA`,\n"
                + "    cols.column_name `NAME`,\n"
                + "    cols.data_type `DATA_TYPE`,\n"
                + "    cols.column_comment `CMNT`,\n"
                + "    case cols.column_key when 'PRI' then 'Y' else 'N' end `PK`,\n"
                + "    substring(cols.is_nullable, 1, 1) `NULLABLE`\n"
                + "from information_schema.columns cols\n"
                + "where cols.table_name = '<table>'\n"
                + "    and cols.table_schema = '<owner>'\n"
                + "order by 1,2";
        String aOwner = "";
        // A dotted name is split by Extract_Word into owner and table; without an owner, the
        // quoted placeholder becomes database(), so the current schema is searched.
        if (pTable.indexOf(".") > -1) {
            aOwner = LuiString.Extract_Word(pTable, 1, ".");
            pTable = LuiString.Extract_Word(pTable, 2, ".");
        }
        if (LuiString.is_null(aOwner)) {
            q = q.replace("'<owner>'", "database()");
        }
        // Text after a space, such as an alias in "emp e", is dropped, leaving the table name.
        if (pTable.indexOf(" ") > -1) {
            pTable = LuiString.Extract_Word(pTable, 1, " ");
        }
        pTable = LuiString.RTrim(LuiString.LTrim(pTable));
        aOwner = LuiString.RTrim(LuiString.LTrim(aOwner));
        // Single quotes are doubled so the names stay inside their string literals.
        q = q.replace("<owner>", aOwner.replace("'", "''"));
        q = q.replace("<table>", pTable.replace("'", "''"));
        return q;
    }

    @Override
    public String getQuery4Table() {
        // This lists tables and views in the current database, with BASE TABLE shown as TABLE.
        return "select tb.table_schema `SCHEMA`, tb.table_name `TABLE_NAME`,\n"
                + "case tb.table_type when 'BASE TABLE' then 'TABLE' else tb.table_type end `TABLE_TYPE`,\n"
                + "tb.table_comment `COMMENTS`\n"
                + "from information_schema.tables tb\n"
                + "where tb.table_schema = database()";
    }

    /**
     * This lock probe runs on its own connection, because the session's own connection is busy
     * with the statement that is waiting for a lock. If it finds the blocker, it writes "locked"
     * and the blocking user into alString and cancels every statement in mStatements.
     */
    class ThreadForFindLocks implements Runnable {

        Thread thrd;
        Connection conn4l;
        Statement stmt4l;
        ResultSet rs;

        /**
         * Building the object starts the probe thread at once.
         */
        public ThreadForFindLocks() throws SQLException {
            thrd = new Thread(this);
            thrd.start();
        }

        @Override
        public void run() {
            try {
                // The pause gives the retried statement time to enter LOCK WAIT before the InnoDB
                // views are read.
                Thread.sleep(500);
                try {
                    conn4l = DriverManager.getConnection(dbURL, username, password);
                    stmt4l = conn4l.createStatement();
                    // Before major version 8, lock waits are read from
                    // information_schema.innodb_lock_waits; from 8 on, from
                    // performance_schema.data_lock_waits, whose columns use engine transaction
                    // ids.
                    if (Integer.parseInt(dbVersion.substring(0, 1)) < 8) {
                        rs = stmt4l.executeQuery("select trx_l.trx_mysql_thread_id"
                                + "   from information_schema.innodb_trx trx_w,"
                                + "        information_schema.innodb_trx trx_l,"
                                + "        information_schema.innodb_lock_waits lw"
                                + "  where trx_w.trx_mysql_thread_id = " + sid
                                + " and trx_w.trx_state = 'LOCK WAIT'"
                                + "    and lw.requesting_trx_id = trx_w.trx_id"
                                + "    and trx_l.trx_id = lw.blocking_trx_id");
                    } else {
                        rs = stmt4l.executeQuery("select trx_l.trx_mysql_thread_id"
                                + "   from information_schema.innodb_trx trx_w,"
                                + "        information_schema.innodb_trx trx_l,"
                                + "        performance_schema.data_lock_waits lw"
                                + "  where trx_w.trx_mysql_thread_id = " + sid
                                + " and trx_w.trx_state = 'LOCK WAIT'"
                                + "    and lw.requesting_engine_transaction_id = trx_w.trx_id"
                                + "    and trx_l.trx_id = lw.blocking_engine_transaction_id");
                    }
                    // Only the first blocking thread found is looked up; its user name comes from
                    // the process list.
                    if (rs.next()) {
                        String locking_sid = rs.getString(1);
                        if (locking_sid != null && !locking_sid.isEmpty()) {
                            rs.close();
                            rs = stmt4l.executeQuery("select user from information_schema.processlist where id = " + locking_sid);
                            if (rs.next()) {
                                String locking_usr = rs.getString(1);
                                alString.clear();
                                alString.add("locked");
                                alString.add(locking_usr);
                                for (Statement aSt : mStatements) {
                                    aSt.cancel();
                                }                            
                                mStatements.clear();
                            }
                        }
                    }
                    stmt4l.close();
                    conn4l.close();
                } catch (SQLException e1) {
                    // Probe failures are only printed, so executeIfNoLocks goes on as if no
                    // blocker was found.
                    System.err.println(e1);
                } finally {
                    try { if (conn4l != null) conn4l.close(); } catch (SQLException e1) {}
                }
            } catch (InterruptedException e) {
            }
        }

    }

// </editor-fold>   
// <editor-fold defaultstate="collapsed" desc=" Приватный класс Cursor ">    
    class Cursor implements GalvoLinCur {
        
        /**
         * The cursor keeps a prepared statement whose metadata is read at open, while execution
         * waits until the first nextRow.
         */
        private ArrayList<ColInfo>                 colList = new ArrayList<>();
        private PreparedStatement prstmt;
        private ResultSet         resSet;
        private ResultSetMetaData resSetMetaData;
        private ArrayList<String> row = new ArrayList<>();
        private int cols=0;
        private boolean is_executed;

        Cursor() {
            prstmt = null;
            resSet = null;
            is_executed = false;
        }

        @Override
        public void open(String pStmt) throws SQLException {
            try {
                // Any error while closing a previous statement is ignored so the cursor can be
                // reopened.
                if (isOpen())
                    close();
            } catch (Exception e) {
            }

            colList.clear();
            row.clear();
            prstmt = conn.prepareStatement(pStmt);
            resSetMetaData = prstmt.getMetaData();
            cols = resSetMetaData.getColumnCount();
            colList = new ArrayList<>();
            for (int i = 1; i <= cols; i++) {
                ColInfo ci = new ColInfo(resSetMetaData.getSchemaName(i)
                        , resSetMetaData.getTableName(i)
                        , resSetMetaData.getTableName(i)
                        , resSetMetaData.getColumnName(i)
                        , resSetMetaData.getColumnLabel(i)
                        , resSetMetaData.getColumnClassName(i)
                        , resSetMetaData.getColumnTypeName(i)
                        , resSetMetaData.getColumnType(i));
                // Types not listed below, for example TIME or BLOB, keep the CHAR default.
                ci.LuiDATATYPE = "CHAR";
                switch (ci.columnType) {
                    case java.sql.Types.LONGVARCHAR:
                    case java.sql.Types.CHAR:
                    case java.sql.Types.VARCHAR:
                    case java.sql.Types.CLOB:
                        ci.LuiDATATYPE = "CHAR";
                        break;
                    case java.sql.Types.BIGINT:
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.REAL:
                    case java.sql.Types.DOUBLE:
                        ci.LuiDATATYPE = "NUMBER";
                        break;
                    // A plain DATE is treated as DATETIME, like timestamps.
                    case java.sql.Types.DATE:
                        ci.LuiDATATYPE = "DATETIME";
                        break;  
                    case java.sql.Types.TIMESTAMP:
                    case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                        ci.LuiDATATYPE = "DATETIME";
                        break;
                }
                colList.add(ci);
            }
        }

        @Override
        public void close() throws SQLException {
            if (resSet != null && !resSet.isClosed())
                resSet.close();
            if (prstmt != null && !prstmt.isClosed())
                prstmt.close();
            // Resetting is_executed makes the next nextRow run the query again from the first row.
            is_executed = false;
        }

        @Override
        public boolean nextRow() throws SQLException {
            if (!is_executed) {
                // The query runs on the first nextRow; later calls keep reading the same result
                // set.
                resSet = prstmt.executeQuery();
                is_executed = true;
            }
            if (resSet.next()) {
                row.clear();
                for (int i = 1; i <= cols; i++) {
                    // Every value is read as a string, and SQL nulls stay null in the row.
                    row.add(resSet.getString(i));
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean isOpen() {
            // Open means that column metadata was read; a statement with no result columns never
            // counts as open.
            return cols>0;
        }
        

        @Override
        public int getCols() {
            return cols;
        }

        @Override
        public ArrayList<ColInfo> getColsInfo() {
            return colList;
        }

        @Override
        public ArrayList<String> getRow() {
            // The same list is cleared and refilled by each successful nextRow, so a caller that
            // keeps it will see later rows.
            return row;
        }
    }
// </editor-fold>
}
