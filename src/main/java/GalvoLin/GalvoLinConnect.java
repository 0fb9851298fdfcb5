/*
 * Abstract JDBC connection wrapper. connect opens one java.sql.Connection and sets its auto-commit
 * and read-only modes, and disconnect closes it. The query helpers run plain SQL text through
 * short-lived Statements and return the results as string lists or LuiCollection_2 maps. Each
 * helper records rowCount and lastActivity, and while a Statement runs it sits in mStatements so
 * disconnect can close it. On SQLException most helpers roll back when autoCommit is false and
 * rethrow. Subclasses supply the database-specific parts (version, locks, cursor opening,
 * sequences, paging, savepoint rollback), and the cursors they open are kept in openedCursors by
 * integer id and used through the Cursor* methods. getQueryMainClause splits query text by
 * keyword, and four methods stream files to and from BLOB and CLOB columns.
 */
package GalvoLin;

import LuiCollection.LuiCollection_2;

import LanvaVia.ColInfo;
import LanvaVia.GalvoLinConn;
import LanvaVia.GalvoLinCur;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclasses must supply getDbVersion, which connect calls as its last step, so it runs on the
 * newly opened and configured connection.
 */
public abstract  class GalvoLinConnect implements GalvoLinConn {
    /**
     * pst, fin, fos, dbin and rea are instance fields, not locals: each file transfer method sets
     * the ones it uses to null first, and afterwards they still hold the objects of the last
     * transfer.
     */
    PreparedStatement pst;
    FileInputStream fin; // файл template
    FileOutputStream fos; // перекачиваемый файл
    InputStream dbin; // BLOB
    Reader rea;
    /**
     * Copy buffer for readBlobToFile, which moves the BLOB through it in chunks of up to 4096
     * bytes.
     */
    byte []buf = new byte[4096];


    protected Connection conn;  // connection to a database
    protected String dbURL; // database URL
    protected String username;
    protected String password;
    protected String schema;
    protected String dbVersion;
    /**
     * Copy of the mode given to connect; the rollback calls in this class check it because JDBC
     * rollback raises SQLException on a connection in auto-commit mode.
     */
    protected boolean autoCommit; // true = autocommit, false - keep transaction
    private boolean readOnly; // true = connect to read-only copy of db
    /**
     * Set from System.currentTimeMillis by most public calls and read back through
     * getLastActivity.
     */
    protected long lastActivity; // время последней активности простаивающего соединения в мс

    /**
     * Holds each Statement from its creation in a helper until its close in that helper's finally
     * block, so disconnect can close any that are still registered.
     */
    protected HashSet<Statement> mStatements = new HashSet<Statement>();
    public String sessionInfo;
    protected String locale;
    protected String sid;
    protected final ArrayList<String> alString = new ArrayList<String>();
    /**
     * Filled by the subclass CursorOpen; every Cursor* method except CursorisOpen expects its id
     * to be a key here.
     */
    protected final HashMap<Integer, GalvoLinCur> openedCursors = new HashMap<Integer,GalvoLinCur>();
    /**
     * Rows read by the last getSelect* call; each of them resets it to 0, and the first-row
     * variants leave it at 0 or 1.
     */
    protected int rowCount;
    protected int cursorCount = 0;

    /**
     * conn stays null until connect; lastActivity starts at construction time.
     */
    public GalvoLinConnect(){
        this.conn = null;
        this.lastActivity =System.currentTimeMillis();
    }

    @Override
    public void connect(String pDataBaseURL, String pUsername, String pPassword, String pSchema, boolean pAutocommit, boolean pReadonly) throws SQLException{
        // Calling connect again on the same instance first disconnects an open connection; any
        // error there is printed and ignored so the new connection is still attempted.
        if (conn!=null){
            try {
                if (conn.isClosed() == false) {
                    disconnect();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // The fields are stored before getConnection runs, so if it throws they hold the new
        // values while conn still refers to its previous object.
        autoCommit = pAutocommit;
        readOnly = pReadonly;
        this.dbURL = pDataBaseURL;
        this.password=pPassword;
        this.username=pUsername;
        this.schema=pSchema;
        lastActivity =System.currentTimeMillis();
        // устанавливаем соединение с БД
        conn = DriverManager.getConnection(pDataBaseURL, pUsername, pPassword);
        // Both modes are applied right after opening, so setSessionInfo and getDbVersion, which
        // subclasses may override, run on the configured connection.
        conn.setAutoCommit(pAutocommit);
        conn.setReadOnly(pReadonly);
        setSessionInfo("LUI");
        dbVersion = getDbVersion();
    };

    @Override
    public void connect(String pDataBaseURL, String pUsername, String pPassword, String pSchema) throws SQLException{
        // Defaults to manual commit and a writable connection, so changes stay in an open
        // transaction until commit.
        connect(pDataBaseURL, pUsername,pPassword,pSchema,false,false);
    }

    @Override
    public void disconnect() throws SQLException{
        // закрываем все Statements
        for(Statement aSt : this.mStatements){
            if (!aSt.isClosed())
                aSt.close();
        }
        mStatements.clear();
        // Cursors are closed after the Statements and before the connection, while it is still
        // open.
        CloseAllCursors();
        if (conn!=null && !conn.isClosed())
            conn.close();
    };

    /**
     * Called by connect; its result is kept in dbVersion.
     */
    abstract public String getDbVersion() throws SQLException;

    @Override
    public void executeDDL(String pStmt) throws SQLException {
        lastActivity =System.currentTimeMillis();
        Statement aSt = null;
        try {
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            aSt.executeUpdate(pStmt);
        } catch (SQLException e) {
            if (autoCommit == false)
                conn.rollback();
            throw e;
        } finally {
            if (aSt != null) {
                this.mStatements.remove(aSt);
                aSt.close();
            }
        }
    }


    @Override
    public int executeDML(String pStmt) throws SQLException {
        lastActivity =System.currentTimeMillis();
        Statement aSt= null;
        try {
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            return aSt.executeUpdate(pStmt);
        } catch (SQLException e) {
            if (autoCommit == false)
                conn.rollback();
            throw e;
        } finally {
            if (aSt != null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }

    }

    @Override
    abstract public ArrayList<String> executeIfNoLocks(String pStmt) throws SQLException;

    @Override
    abstract public ArrayList<String> select4update(String pStmt, ArrayList<ColInfo> pColsInfo) throws SQLException;

    /**
     * функция выполнения запроса с возвратом единственного результата
     * @param pStmt: запрос - с четко определенным единственным результатом, например, количеством записей
     * @return результат запроса
     */
    @Override
    public abstract String getSelectResult(String pStmt, int pRows) throws SQLException;

    /**
     * Delegates with pRows = 1.
     */
    @Override
    public  String getSelectResult(String pStmt) throws SQLException{return  getSelectResult(pStmt,1);}

    /**
     *  функция выполнения запроса с возвратом ПЕРВОЙ записи в виде массива значений
     * @param pStmt:  запрос
     * @return массив значений первой записи результата
     */
    @Override
    public  ArrayList<String> getSelectFirstRowValList(String pStmt) throws SQLException{

        lastActivity =System.currentTimeMillis();
        ArrayList<String> res = null;
        rowCount=0;
        Statement aSt = null;
        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)){
                if (rs.next()) {
                    rowCount++;
                    res = new ArrayList<String>();
                    for (int i = 1; i<rs.getMetaData().getColumnCount()+1;i++)
                        res.add(rs.getString(i));
                }
            }
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }

        return res;
    }


    /**
     * функция выполнения запроса с возвратом ВСЕХ записей в виде двумерного массива
     * @param pStmt:  запрос
     * @return двумерный массив значений записей в виде ArrayList<ArrayList<String>> (каждый вложенный массив представляет одну запись)
     */
    @Override
    public ArrayList<ArrayList<String>> getSelectAllRowsValList(String pStmt) throws SQLException{
        ArrayList<ArrayList<String>> res =null;
        ArrayList<String> row = null;
        rowCount=0;
        lastActivity =System.currentTimeMillis();
        Statement aSt=null;
        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)){
                while (rs.next()) {
                    rowCount++;
                    if (res == null)
                        res = new ArrayList<ArrayList<String>>();
                    row = new ArrayList<String>();
                    for (int i = 1; i<rs.getMetaData().getColumnCount()+1;i++)
                        row.add(rs.getString(i));
                    res.add(row);
                }
            }
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }

        return res;
    }

    /**
     * функция выполнения запроса с возвратом ВСЕХ записей в виде массива значений
     * @param pStmt:  запрос
     * @return массив LuiCollection, каждая из которых представляет одну запись (колонка => значение)
     */
    @Override
    public ArrayList<LuiCollection_2> getSelectAllRowsValMap(String pStmt) throws SQLException{
        ArrayList<LuiCollection_2> res =null;
        LuiCollection_2 row = null;
        rowCount=0;

        lastActivity =System.currentTimeMillis();
        Statement aSt=null;

        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)){
                while (rs.next()) {
                    rowCount++;
                    if (res == null)
                        res = new ArrayList<LuiCollection_2>();
                    row = new LuiCollection_2("");
                    for (int i = 1; i<rs.getMetaData().getColumnCount()+1;i++)
                        row.Add_Element(rs.getMetaData().getColumnLabel(i),rs.getString(i));
                    res.add(row);
                }
            }
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }
        return res;
    }


    /**
     * функция выполнения запроса с возвратом ПЕРВОЙ записи в виде LuiCollection. (например,
     * select param_type param_name from ... - будет res["param_type"] = "тип", res["param_name"] = "имя")
     * @param pStmt:  запрос
     * @return LuiCollection, представляющая первую запись
     */
    @Override
    public LuiCollection_2 getSelectFirstRowValMap(String pStmt) throws SQLException{
        LuiCollection_2 res = null;
        rowCount=0;
        lastActivity =System.currentTimeMillis();
        Statement aSt=null;
        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)){
            if (rs.next()) {
                rowCount++;
                res = new LuiCollection_2("");
                for (int i = 1; i<rs.getMetaData().getColumnCount()+1;i++)
                    res.Add_Element(rs.getMetaData().getColumnLabel(i),rs.getString(i));
                }
            }
        }catch(SQLException e){
            // Unlike the other helpers, this one also checks the connection's current auto-commit
            // mode, so no rollback is attempted if that mode was switched on after connect.
            if ((conn.getAutoCommit()==false)&&(autoCommit == false))
                conn.rollback();
            throw e;
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }

        return res;
    }

    /**
     * функция выполнения запроса с возвратом ВСЕХ записей в виде LuiCollection, ключом которого
     * является первая колонка, а значением - вторая (например, select code, param_value from ... )
     * @param pStmt:  запрос
     * @return LuiCollection, содержащая пары "первая колонка => вторая колонка" всех записей
     */
    @Override
    public LuiCollection_2 getSelectAllRowsTwoColsValMap(String pStmt) throws SQLException{
        LuiCollection_2 res = null;
        rowCount=0;
        lastActivity =System.currentTimeMillis();
        Statement aSt=null;
        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet rs = aSt.executeQuery(pStmt)){
                while (rs.next()) {
                    rowCount++;
                    if (res==null)
                        res = new LuiCollection_2("");
                    res.Add_Element(rs.getString(1),rs.getString(2));
                }
            }
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }
        return res;
    }

    /**
     * функция выполнения запроса, результат которого не используется
     * @param pSQL текст запроса
     */
    protected  void selectAndIgnore(String pSQL) throws SQLException{
        Statement aSt=null;
        try {
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            try (ResultSet aRs = aSt.executeQuery(pSQL)) {
            }
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }
    }

    /**
     * Same as executeDML but without the lastActivity update and the rollback on failure.
     */
    protected int executeUpdate(String pStmt) throws SQLException{
        Statement aSt=null;
        try{
            aSt = conn.createStatement();
            this.mStatements.add(aSt);
            return aSt.executeUpdate(pStmt);
        }finally {
            if (aSt!=null) {
                aSt.close();
                this.mStatements.remove(aSt);
            }
        }
    }

    @Override
    public void commit() throws SQLException {
        lastActivity =System.currentTimeMillis();
        this.conn.commit();
    }

    @Override
    public void rollback() throws SQLException {
        lastActivity =System.currentTimeMillis();
        // In auto-commit mode there is nothing to undo, so the call does nothing.
        if (autoCommit == false)
            this.conn.rollback();
    }

    @Override
    public void savepoint(String pPointName) throws SQLException{
        lastActivity =System.currentTimeMillis();
        // The savepoint is issued as SQL text through executeDDL with the name appended unquoted,
        // so a failure here in manual mode rolls back the whole transaction.
        this.executeDDL("savepoint "+ pPointName);
    }

    @Override
    abstract public boolean rollbackToSavepoint(String pPointName) throws SQLException;


    @Override
    abstract public boolean isTransaction() throws SQLException;

    @Override
    public Connection getConnection(){
        // Work done directly on the returned connection is not tracked in mStatements and does not
        // update lastActivity.
        return this.conn;
    }
    /**
     * Эмуляция cursor_oracle - открывает курсор, возвращает его индекс
     * @param pStmt SQL-текст курсора
     */
    @Override
    abstract public int CursorOpen(String pStmt) throws SQLException;

    @Override
    public void CursorClose(int pCursID) throws SQLException {
        lastActivity =System.currentTimeMillis();
        try{
            this.openedCursors.get(pCursID).close();
            this.openedCursors.remove(pCursID);
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }
    }

    @Override
    public boolean CursorNextRow(int pCursID) throws SQLException {
        lastActivity =System.currentTimeMillis();
        try{
            return (this.openedCursors.get(pCursID).nextRow());
        }catch(SQLException e){
            if (autoCommit == false)
                conn.rollback();
            throw e;
        }
    }

    @Override
    public boolean CursorisOpen(int pCursID) {
        lastActivity =System.currentTimeMillis();
        if (this.openedCursors.containsKey(pCursID))
            return this.openedCursors.get(pCursID).isOpen();
        else return false;
    }

    @Override
    public int CursorGetCols(int pCursID) {
        lastActivity =System.currentTimeMillis();
        return this.openedCursors.get(pCursID).getCols();
    }

    @Override
    public ArrayList<ColInfo> CursorGetColsInfo(int pCursID) {
        lastActivity =System.currentTimeMillis();
        return this.openedCursors.get(pCursID).getColsInfo();
    }

    @Override
    public ArrayList<String> CursorGetRow(int pCursID) {
        lastActivity =System.currentTimeMillis();
        return this.openedCursors.get(pCursID).getRow();
    }


    @Override
    public int CursorOpenedCount() {
        return this.openedCursors.size();
    }

    @Override
    public void CloseAllCursors (boolean pDebug) throws SQLException{
        if (openedCursors.isEmpty())
            return;
       if (pDebug)
            System.out.printf("\n===== UNCLOSED CURSORS: %d =====\n",openedCursors.size());
        ArrayList<GalvoLinCur> aCursors= new ArrayList<GalvoLinCur>(openedCursors.values());
        openedCursors.clear();

        for (GalvoLinCur aCur : aCursors) {
           if (pDebug)
                System.out.printf("\t[%s]\n",aCur.getSQLText());
            aCur.close();
        }
    }
    @Override
    public long getLastActivity(){return lastActivity;};

    @Override
    public void setSessionInfo(String pInfo) throws SQLException{
        sessionInfo= pInfo;
    }

    @Override
    public String getSessionInfo() {
        return sessionInfo;
    }
    @Override
    public int getRowCount(){return rowCount;}

    /**
     * Функция возврата текущего значения последовательности
     *
     * @param pSequence Название последовательности, как оно указано в коде (без указания имени БД))
     * @return Текущее значение последовательности
     */
    @Override
    abstract public String NextVal(String pSequence) throws SQLException;

    /**
     * Функция добавления в запрос клаузы, реализующей постраничность на стороне БД (limit в Mysql, offset fetch в oracle/mssql)
     *
     * @param pQuery       начальный запрос
     * @param pOffsetColAlias псевдоним колонки номера строки (getOffsetColumn)
     * @param pHint        подсказка оптимизатору
     * @param pRowsFetched сколько строк уже прочитано (пропускаются)
     */
    @Override
    abstract public String setOffsetClause(String pQuery, String pOffsetColAlias, String pHint, int pRowsFetched);

    @Override
    abstract	public	String	getOffsetColumn(String pAlias);

    @Override
    public void setLocale(String pLocale){
        locale = pLocale;
    }


    /**
     * Получение для [pQuery] блока, соответствующего [pClauseType]
     *
     * @param pQuery      Запрос
     * @param pClauseType искомая клауза
     * @return подзапрос, соответствующий данной клаузе
     */
    public String getQueryMainClause(String pQuery, String pClauseType) {
        String query = pQuery.toUpperCase();
        pClauseType = pClauseType.toUpperCase();
        // Newlines, carriage returns and parentheses next to the keyword become or gain a space so
        // that the search for keyword plus space finds it; the inserted spaces make copy positions
        // differ from pQuery.
        query = query.replace("\n" + pClauseType, " " + pClauseType);
        query = query.replace(pClauseType + "\n", pClauseType + " ");
        query = query.replace(pClauseType + "\r", pClauseType + " ");
        query = query.replace(pClauseType + "(", pClauseType + " (");
        query = query.replace(")" + pClauseType, ") " + pClauseType);
        String clause = "";
        String orderby = "";
        String groupby = "";
        String connectby = "";
        String where = "";
        String from = "";
        int idxOpen = -1;
        // Starting at the length and searching with idx - 1 walks backwards through each
        // occurrence in turn.
        int idx = query.length();
        do {
            idx = query.lastIndexOf(pClauseType + " ", idx - 1);
            if (idx < 0) {
                break;
            } else if (idx == 0) {
                clause = pQuery;
                break;
            } else if (Character.isJavaIdentifierPart(query.charAt(idx - 1))) {
                continue; // конец имени колонки, а не ключевое слово
            } else {
                /** запрос может содержать внутренние запросы в виде конструкции with имя as (подзапрос). для определения
                 * того, является ли очередное вхождение "select" собственно запросом, а не псевдонимом какой-либо колонки (или
                 JSON-массивом), необходимо исключить из рассмотрения текст в скобках перед ним (цикл ниже)
                 **/
                String before = query.substring(0, idx);
                // Each pass deletes the last "(" together with the first ")" after it, from inside
                // out. If an unmatched "(" remains, idxOpen stays non-negative, which means the
                // keyword sits inside parentheses and is skipped. In "SELECT A FROM (SELECT B FROM
                // T) X", the inner FROM leaves an open "(" and the FROM at 9 is taken.
                for (; ; ) {
                    idxOpen = before.lastIndexOf("(", before.length() - 1);
                    if (idxOpen < 0)
                        break;
                    int idxClose = before.indexOf(")", idxOpen + 1);
                    if (idxClose < 0)
                        break;
                    before = before.replace(before.substring(idxOpen, idxClose + 1), "");
                }
                if (idxOpen < 0) {
                    // idx - позиция в копии со вставленными пробелами, переводим ее в позицию в pQuery
                    int aIdx = 0;
                    // Counts a copy character only if it is not a space or if pQuery has
                    // whitespace at that position, so inserted spaces are skipped. For pQuery
                    // "X)FROM T", the copy is "X) FROM T" and idx 3 maps to aIdx 2, which gives
                    // "FROM T".
                    for (int i = 0; i < idx; i++)
                        if (query.charAt(i) != ' ' || Character.isWhitespace(pQuery.charAt(aIdx))) aIdx++;
                    clause = pQuery.substring(aIdx).trim();
                    break;
                }
            }
        } while (true);

        // The cases fall through on purpose. SELECT collects FROM, WHERE, CONNECT BY, GROUP BY and
        // ORDER BY, FROM collects everything after WHERE onward, and so on. ORDER BY and other
        // types collect nothing, and each recursive call trims its own result the same way.
        switch (pClauseType) {
            case "SELECT":
                from = getQueryMainClause(pQuery, "FROM");
            case "FROM":
                where = getQueryMainClause(pQuery, "WHERE");
            case "WHERE":
                connectby = getQueryMainClause(pQuery, "CONNECT BY");
            case "CONNECT BY":
                groupby = getQueryMainClause(pQuery, "GROUP BY");
            case "GROUP BY":
                orderby = getQueryMainClause(pQuery, "ORDER BY");
            default:
                break;
        }

        // Cuts at the first occurrence of each later clause's original text. For "select a from t
        // where x=1", the FROM call returns "from t " and the SELECT result becomes "select a ".
        if ((!from.isEmpty()) && clause.contains(from))
            clause = clause.substring(0, clause.indexOf(from));
        if ((!where.isEmpty()) && clause.contains(where))
            clause = clause.substring(0, clause.indexOf(where));
        if ((!connectby.isEmpty()) && clause.contains(connectby))
            clause = clause.substring(0, clause.indexOf(connectby));
        if ((!groupby.isEmpty()) && clause.contains(groupby))
            clause = clause.substring(0, clause.indexOf(groupby));
        if ((!orderby.isEmpty()) && clause.contains(orderby))
            clause = clause.substring(0, clause.indexOf(orderby));
        return clause;
    }


    /**
     * функция чтения файла в blob с прямыми параметрами доступа
     *
     * @param pStmt
     * @param pFile
     */
    @Override
    public void saveFileToBlob(String pStmt, String pFile) throws SQLException, IOException {
        pst = null;
        fin = null;
        try {
            pst = conn.prepareStatement(pStmt);
            fin = new FileInputStream(pFile);
            pst.setBinaryStream(1, fin);
            pst.execute();
        } catch (SQLException | FileNotFoundException ex) {
            throw ex;
        } finally {
            if (fin != null) fin.close();
            if (pst != null) pst.close();
        }
    }


    /**
     * функция выгрузки blob в файл с прямыми параметрами доступа
     *
     * @param pStmt
     * @param pFile
     */
    @Override
    public void readBlobToFile(String pStmt, String pFile) throws SQLException, IOException {
        pst = null;
        fos = null;
        try {
            pst = conn.prepareStatement(pStmt);
            fos = new FileOutputStream(pFile);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                dbin = rs.getBinaryStream(1);
                if (dbin != null) {
                    for (; ; ) {
                        // Copies until read returns -1; each write uses only the size bytes just
                        // read into buf.
                        int size = dbin.read(buf);
                        if (size < 0) break;
                        fos.write(buf, 0, size);
                    }
                }
            }
        } catch (SQLException | IOException ex) {
            throw ex;
        } finally {
            if (fos != null) fos.close();
            if (pst != null) pst.close();
        }
    }

    /**
     * функция чтения файла в CLOB с прямыми параметрами доступа
     *
     * @param pStmt
     * @param pFile
     */
    @Override
    public void saveFileToClob(String pStmt, String pFile) throws SQLException, IOException {
        pst = null;
        rea = null;
        try {
            pst = conn.prepareStatement(pStmt);
            rea = new InputStreamReader(new FileInputStream(pFile), StandardCharsets.UTF_8);
            pst.setCharacterStream(1, rea);
            pst.execute();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (rea != null) rea.close();
            if (pst != null) pst.close();
        }
    }

    /**
     * функция выгрузки CLOB в файл с прямыми параметрами доступа
     *
     * @param pStmt
     * @param pFile
     */
    @Override
    public void readClobToFile(String pStmt, String pFile) throws SQLException, IOException {
        pst = null;
        fos = null;
        try {
            pst = conn.prepareStatement(pStmt);
            fos = new FileOutputStream(pFile);
            // Encodes as UTF-8 to match how saveFileToClob decodes the file.
            Writer aWri = new OutputStreamWriter(fos, StandardCharsets.UTF_8); // как saveFileToClob читает файл
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                rea = rs.getCharacterStream(1);
                if (rea != null) {
                    char[] aBuf = new char[4096];
                    for (; ; ) {
                        int size = rea.read(aBuf);
                        if (size < 0) break;
                        aWri.write(aBuf, 0, size);
                    }
                    // The flush is needed because aWri is never closed, and closing fos alone
                    // would drop characters still buffered in the writer.
                    aWri.flush();
                }
            }
        } catch (SQLException | IOException ex) {
            throw ex;
        } finally {
            // Closing fos also ends the output file when the CLOB is null or there are no rows.
            if (fos != null) fos.close();
            if (pst != null) pst.close();
        }
    }
    @Override
    public String getSchema(){return this.schema;}
}
