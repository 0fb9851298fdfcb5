/*
 * The contract every vendor connection class implements, wrapping one JDBC Connection. It covers
 * connecting, running statements and queries that return text, string lists or LuiCollection_2
 * maps, transactions and savepoints, and cursors identified by integer handles. It also covers
 * session info, locale, sequences, paging clauses, and moving file contents in and out of CLOB and
 * BLOB columns. The pool only connects, validates, sets session info and locale, closes cursors,
 * commits and disconnects.
 */
package LanvaVia;

import LuiCollection.LuiCollection_2;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public interface GalvoLinConn {

    /**
     * The pool calls this six-argument form for every connection it creates, passing its own URL,
     * credentials, schema, autocommit and read-only settings.
     */
    public void connect(String pUrl, String pUser, String pPassword, String pSchema, boolean pAutoCommit, boolean pReadonly) throws java.sql.SQLException ;

    public void connect(String pUrl, String pUser, String pPassword, String pSchema) throws java.sql.SQLException ;

    public void disconnect() throws java.sql.SQLException ;

    public void executeDDL( String pLuiSQL ) throws java.sql.SQLException ;

    public int executeDML( String pLuiSQL) throws java.sql.SQLException ;

    public ArrayList<String> executeIfNoLocks( String pLuiSQL) throws java.sql.SQLException ;
    
    public ArrayList<String> select4update(String pSQLText, ArrayList<ColInfo> pColsInfo) throws java.sql.SQLException;

    public String getSelectResult(String pLuiSQL, int pRows) throws java.sql.SQLException ;

    public String getSelectResult(String pLuiSQL) throws java.sql.SQLException ;

    public ArrayList<String> getSelectFirstRowValList( String pLuiSQL) throws java.sql.SQLException ;

    public ArrayList<ArrayList<String>> getSelectAllRowsValList( String pLuiSQL) throws java.sql.SQLException ;

    public ArrayList<LuiCollection_2> getSelectAllRowsValMap( String pLuiSQL) throws java.sql.SQLException ;

    public LuiCollection_2 getSelectFirstRowValMap(String pLuiSQL) throws java.sql.SQLException;

    /**
     * Чтение данных из таблицы в формат key/value
     * Помещение данных в коллекцию
     * 
     **/

    public LuiCollection_2 getSelectAllRowsTwoColsValMap(String pLuiSQL) throws java.sql.SQLException;

    /**
     * Транзакции.
     */
    public void commit() throws java.sql.SQLException ;

    /**
     * The pool never calls this when a connection is returned; it commits instead.
     */
    public void rollback() throws java.sql.SQLException ;

    public void savepoint(String pSavePointName) throws java.sql.SQLException ;

    public boolean rollbackToSavepoint(String pSavePointName) throws java.sql.SQLException ;

    public boolean isTransaction() throws java.sql.SQLException ;

    /**
     * The pool uses the returned Connection directly: isValid(3) before lending it, and
     * getAutoCommit() when taking it back to decide whether to commit.
     */
    public Connection getConnection() ;
    
    /**
     * cursor work Cursors used for current records processing
     */
    public int CursorOpen(String pSQLText) throws java.sql.SQLException ;

    /**
     * Takes a handle returned by CursorOpen, and the other Cursor methods take the same kind of
     * handle.
     */
    public void CursorClose(int pCursorHandle) throws java.sql.SQLException ;

    public int CursorOpenedCount() ;

    public boolean CursorNextRow(int pCursorHandle) throws java.sql.SQLException ;

    public boolean CursorisOpen(int pCursorHandle) ;

    public int CursorGetCols(int pCursorHandle) ;

    public ArrayList<ColInfo> CursorGetColsInfo(int pCursorHandle) ;

    public ArrayList<String> CursorGetRow(int pCursorHandle) ;    
    
    /**
     * Delegates with false, whereas the pool's cleaner passes true when a connection is returned.
     */
    public default void CloseAllCursors() throws java.sql.SQLException {
        CloseAllCursors(false);
    }

    public void CloseAllCursors(boolean pDebug) throws java.sql.SQLException ;

    public long getLastActivity() ;

    /**
     * The pool sets "LUI;app;lang;user;session;poolInfo" when lending and "poolInfo (free
     * connection)" when taking back, so the value reflects the current holder.
     */
    public void setSessionInfo(String pSessionInfo) throws SQLException ;
    public String getSessionInfo();
    
    
    public int getRowCount();
    
    public String NextVal(String pSequence) throws java.sql.SQLException ;
        /**
     * Наложение на SQL правил "с какой строки сколько строк читать"
     * @param  pSQLValue        SQL запрос
     * @param  pOffsetColAlias   псевдоним колонки номера строки (getOffsetColumn)
     * @param  pHint             подсказка оптимизатору
     * @param  pRowsFetched      сколько строк уже прочитано (пропускаются)
     */
    
    public String setOffsetClause(String pSQLValue, String pOffsetColAlias, String pHint, int pRowsFetched );    
    
    public String getOffsetColumn( String pAlias );    
    
    /**
     * The pool calls this only with a non-null locale.
     */
    public void setLocale( String pLocale ) ;
    public String getDBvendor();
    public String getColumnSQLClause( String pColumn, String pLuiDataTypeSrc, String pLuiDataTypeTgt, String pLuiFormat );
    public void saveFileToClob( String pStmt, String pFile ) throws SQLException, IOException ;
    public void readClobToFile( String pStmt, String pFile ) throws SQLException, IOException ;    
    public void saveFileToBlob( String pStmt, String pFile ) throws SQLException, IOException ;
    public void readBlobToFile( String pStmt, String pFile ) throws SQLException, IOException ;    
    public String getSchema() ;
    public  String getQuery4Column( String pTableExpr );
    public  String getQuery4Table() ;
}
