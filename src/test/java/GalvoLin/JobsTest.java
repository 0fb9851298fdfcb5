/*
 * Runs every job of the connection library once per backend returned by backends(), with JUnit
 * building one test instance for each Backend. setUp opens a pool, takes one connection from it
 * and rebuilds lui_t with two committed rows. Each test then drives that connection, or further
 * connections from the same pool, and checks the results, which come back as strings. tearDown
 * closes the pool's connections. The Backend fields carry the per-vendor facts that the tests
 * branch on or compare against: the expected connection subclass, the vendor code, the schema and
 * the blob and clob column types.
 */
package GalvoLin;

import LanvaVia.ColInfo;
import LanvaVia.GalvoLinConn;
import LuiCollection.LuiCollection_2;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every job of the library, through GalvoLinConnectPool, on each backend.
 * Settings: -Dpg.url/-Dpg.user/-Dpg.password, likewise mys.*, ora.*
 */
@ParameterizedClass(name = "{0}")
@MethodSource("backends")
class JobsTest {

    /**
     * One backend's settings. toString returns only the name, so JUnit's "{0}" display pattern
     * shows a short label such as "pg".
     */
    record Backend(String name, String url, String user, String password, String schema, String connClass, String vendor, String blobType, String clobType) {
        @Override
        public String toString() { return name; }
    }

    /**
     * Supplies the three backends pg, mys and ora. Each has a default URL, user, schema, expected
     * GalvoLinConn subclass name, vendor code and LOB column types for its SQL dialect.
     */
    static Stream<Backend> backends() {
        return Stream.of(
                backend("pg", "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "public", "GalvoLinConnPG", "PG", "bytea", "text"),
                backend("mys", "jdbc:mysql://127.0.0.1:3306/test", "root", "test", "GalvoLinConnMyS", "MYS", "longblob", "longtext"),
                backend("ora", "jdbc:oraclestandin:test", "SA", "PUBLIC", "GalvoLinConnOra", "ORA", "blob", "clob"));
    }

    /**
     * Each of url, user and password can be overridden by a system property prefixed with the
     * backend name. For example, -Dmys.user=app changes the user for mys only. The password
     * defaults to the empty string, and the other arguments are used as given.
     */
    static Backend backend(String pName, String pUrl, String pUser, String pSchema, String pClass, String pVendor, String pBlob, String pClob) {
        return new Backend(pName, System.getProperty(pName + ".url", pUrl), System.getProperty(pName + ".user", pUser),
                System.getProperty(pName + ".password", ""), pSchema, pClass, pVendor, pBlob, pClob);
    }

    // the Maintainer trims this pool only when three or more connections are free
    static final String POOL_INFO = "LUI MetaData Access";

    /**
     * Set once per test instance. pool and conn are replaced in every setUp.
     */
    final Backend db;
    GalvoLinConnectPool pool;
    GalvoLinConn conn;

    JobsTest(Backend pBackend) {
        db = pBackend;
    }

    @BeforeEach
    void setUp() throws SQLException {
        // POOL_INFO ends up as the last field of every session info string that this pool builds.
        pool = new GalvoLinConnectPool(db.url, db.user, db.password, db.schema, false, false, POOL_INFO);
        // The session info checked later is built from these arguments as
        // LUI;third;second;fifth;fourth;POOL_INFO. Here that gives LUI;app;en;u1;s1;LUI MetaData
        // Access.
        conn = pool.GetFree("en_US", "en", "app", "s1", "u1");
        // Dropping the table first means a table left behind by an earlier test does not break the
        // create.
        conn.executeDDL("drop table if exists lui_t");
        conn.executeDDL("create table lui_t (id int primary key, v varchar(20), d timestamp null)");
        conn.executeDML("insert into lui_t values (1, 'a', timestamp '2024-01-02 03:04:05')");
        // Row 1 carries a timestamp and row 2 a null d, so the cursor and conversion tests see
        // both cases.
        conn.executeDML("insert into lui_t values (2, 'b', null)");
        // The commit makes both rows visible to the other pooled connections that some tests open.
        conn.commit();
    }

    @AfterEach
    void tearDown() {
        pool.DisconnectAll();
    }

    /**
     * Polls the condition every 50 ms and fails with "timed out" once pMillis have passed without
     * it holding. The tests use it where the effect appears only some time after the call that
     * causes it, such as returning a connection to the pool.
     */
    static void waitFor(BooleanSupplier pCondition, long pMillis) throws InterruptedException {
        long aEnd = System.currentTimeMillis() + pMillis;
        while (!pCondition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < aEnd, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void poolHandsOutAndReusesConnections() throws Exception {
        // The pool must create the subclass that matches the URL, for example GalvoLinConnPG for
        // pg.
        assertEquals(db.connClass, conn.getClass().getSimpleName());
        assertEquals("LUI;app;en;u1;s1;" + POOL_INFO, conn.getSessionInfo());
        // On PG the same session info is also set as the session's application_name.
        if (db.vendor.equals("PG"))
            assertEquals(conn.getSessionInfo(), conn.getSelectResult("select current_setting('application_name')"));
        assertEquals(db.vendor, pool.getDBvendor());
        // An open cursor and an uncommitted update are left on the connection before SetFree.
        // Later the reused connection has 0 cursors, and another session reads 'c', which shows
        // the update was committed on release.
        conn.CursorOpen("select id from lui_t");
        conn.executeDML("update lui_t set v = 'c' where id = 1");
        pool.SetFree(conn);
        waitFor(() -> pool.GetFreeListSize() == 1, 5000);

        // With exactly one free connection, GetFree must return that same object, with session
        // info rebuilt from the new arguments.
        GalvoLinConn aAgain = pool.GetFree("en_US", "ru", "app2", "s2", "u2");
        assertSame(conn, aAgain);
        assertEquals(0, aAgain.CursorOpenedCount());
        assertEquals("LUI;app2;ru;u2;s2;" + POOL_INFO, aAgain.getSessionInfo());
        // Null arguments are accepted. Since the only free connection is already taken, this one
        // is a further connection.
        GalvoLinConn aOther = pool.GetFree(null, null, null, null, null);
        assertEquals("c", aOther.getSelectResult("select v from lui_t where id = 1"));
        if (db.vendor.equals("PG")) { // a commit that fails in SetFree closes the connection
            // The deferred unique constraint lets the duplicate insert succeed and raises the
            // error only at commit, which happens inside SetFree.
            aOther.executeDDL("create temp table lui_d (id int unique deferrable initially deferred)");
            aOther.executeDML("insert into lui_d values (1), (1)");
            pool.SetFree(aOther);
            // An SQLException from isClosed counts as not yet closed, so the wait goes on.
            waitFor(() -> { try { return aOther.getConnection().isClosed(); } catch (SQLException e) { return false; } }, 5000);
        }

        // After setShutdown the pool refuses new requests with an SQLException.
        pool.setShutdown();
        assertThrows(SQLException.class, () -> pool.GetFree("en_US", "en", "app", "s1", "u1"));
    }

    @Test
    void maintainerTrimsIdleConnections() throws Exception {
        // A separate pool with its own info string keeps the count exact. Three connections are
        // taken and returned, and the free list must then drop below three within 21 seconds.
        GalvoLinConnectPool aPool = new GalvoLinConnectPool(db.url, db.user, db.password, db.schema, false, false, "trim test");
        try {
            List<GalvoLinConn> aConns = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                aConns.add(aPool.GetFree("en_US", "en", "app", "s1", "u1"));
            for (GalvoLinConn aConn : aConns)
                aPool.SetFree(aConn);
            waitFor(() -> aPool.GetFreeListSize() == 3, 5000);
            waitFor(() -> aPool.GetFreeListSize() < 3, 21000);
        } finally {
            // The finally block closes this extra pool even when a wait times out.
            aPool.DisconnectAll();
        }
    }

    @Test
    void connectAndDisconnectDirectly() throws Exception {
        // The six-argument connect with true, true gives an autocommit, read-only session. The
        // four-argument form below gives autocommit and read-only both false.
        conn.connect(db.url, db.user, db.password, db.schema, true, true);
        assertTrue(conn.getConnection().getAutoCommit());
        if (!db.vendor.equals("ORA")) // H2 behind the Oracle stand-in has no read-only sessions
            assertTrue(conn.getConnection().isReadOnly());
        // getSchema reports the schema passed to connect.
        assertEquals(db.schema, conn.getSchema());
        if (db.vendor.equals("PG"))
            assertTrue(conn.getSelectResult("show search_path").startsWith(db.schema));
        conn.connect(db.url, db.user, db.password, db.schema);
        assertFalse(conn.getConnection().getAutoCommit());
        assertFalse(conn.getConnection().isReadOnly());
        // After disconnect the underlying Connection object is still returned, but it is closed.
        conn.disconnect();
        assertTrue(conn.getConnection().isClosed());
    }

    @Test
    void statementsCountRowsAndRollBackOnError() throws Exception {
        // executeDML returns the number of rows changed, which is both rows here.
        assertEquals(2, conn.executeDML("update lui_t set v = 'x'"));
        // The duplicate id 1 fails. The read of 'a' that follows shows that the earlier 'x' update
        // was undone as well.
        assertThrows(SQLException.class, () -> conn.executeDML("insert into lui_t (id) values (1)"));
        assertEquals("a", conn.getSelectResult("select v from lui_t where id = 1"));
    }

    @Test
    void queriesReturnStrings() throws Exception {
        String aQuery = "select id, v from lui_t order by id";
        // With no column argument the result is the first column of the first row, "1". With 0 the
        // first column of every row is joined with no separator, so 1 and 2 give "12", and
        // getRowCount is then 2.
        assertEquals("1", conn.getSelectResult(aQuery));
        assertEquals("12", conn.getSelectResult(aQuery, 0));
        assertEquals(2, conn.getRowCount());
        assertEquals(List.of("1", "a"), conn.getSelectFirstRowValList(aQuery));
        assertEquals(List.of(List.of("1", "a"), List.of("2", "b")), conn.getSelectAllRowsValList(aQuery));
        ArrayList<LuiCollection_2> aRows = conn.getSelectAllRowsValMap("select id as k, v as w from lui_t order by id");
        // Map keys keep column order, but their case depends on the backend, so they are
        // upper-cased before comparing.
        assertEquals(List.of("K", "W"), aRows.get(1).keySet().stream().map(String::toUpperCase).toList());
        assertEquals(List.of("2", "b"), new ArrayList<>(aRows.get(1).values()));
        assertEquals(List.of("1", "a"), new ArrayList<>(conn.getSelectFirstRowValMap(aQuery).values()));
        // The two-column map keys the second column by the first, so "2" maps to "b".
        assertEquals("b", conn.getSelectAllRowsTwoColsValMap(aQuery).get("2"));
        // An empty result gives null, not an empty string or collection, for the single value and
        // for both map forms.
        assertNull(conn.getSelectResult("select v from lui_t where id = 3"));
        assertNull(conn.getSelectAllRowsValMap("select v from lui_t where id = 3"));
        assertNull(conn.getSelectFirstRowValMap("select v from lui_t where id = 3"));
    }

    @Test
    void transactionsAndSavepoints() throws Exception {
        assertFalse(conn.isTransaction());
        conn.executeDML("update lui_t set v = 'x' where id = 1");
        conn.savepoint("sp1");
        conn.executeDML("update lui_t set v = 'y' where id = 2");
        // Rolling back to sp1 returns true and undoes only the row 2 update, so the values read in
        // id order are "x" then "b", joined as "xb".
        assertTrue(conn.rollbackToSavepoint("sp1"));
        assertEquals("xb", conn.getSelectResult("select v from lui_t order by id", 0));
        Thread.sleep(300);
        // isTransaction is true while changes are uncommitted and false after commit. Each check
        // follows a 300 ms pause.
        assertTrue(conn.isTransaction());
        conn.commit();
        Thread.sleep(300);
        assertFalse(conn.isTransaction());
        conn.executeDML("update lui_t set v = 'z' where id = 1");
        conn.rollback();
        // rollback discards the 'z' update, leaving the committed 'x'.
        assertEquals("x", conn.getSelectResult("select v from lui_t where id = 1"));
        // An unknown savepoint gives false, not an exception.
        assertFalse(conn.rollbackToSavepoint("no_such_point"));
    }

    @Test
    void cursorsGiveRowsAndColumnInfo() throws Exception {
        // The five columns span number, varchar, timestamp, an analytic count and a function
        // result, so the type mapping is checked across all of them.
        int aCur = conn.CursorOpen("select id, v, d, count(*) over () n, sqrt(4) r from lui_t order by id");
        assertTrue(conn.CursorisOpen(aCur));
        assertEquals(5, conn.CursorGetCols(aCur));
        ArrayList<ColInfo> aCols = conn.CursorGetColsInfo(aCur);
        assertEquals(List.of("ID", "V", "D"), aCols.subList(0, 3).stream().map(c -> c.name.toUpperCase()).toList());
        // LuiDATATYPE reduces vendor types to the library's names. Both the analytic count and
        // sqrt(4) map to NUMBER, and the timestamp maps to DATETIME.
        assertEquals(List.of("NUMBER", "CHAR", "DATETIME", "NUMBER", "NUMBER"), aCols.stream().map(c -> c.LuiDATATYPE).toList());
        assertTrue(conn.CursorNextRow(aCur));
        assertEquals(List.of("1", "a"), conn.CursorGetRow(aCur).subList(0, 2));
        // The timestamp text may carry fractional seconds, so only its start is compared.
        assertTrue(conn.CursorGetRow(aCur).get(2).startsWith("2024-01-02 03:04:05"));
        assertTrue(conn.CursorNextRow(aCur));
        assertEquals("2", conn.CursorGetRow(aCur).get(0));
        // CursorNextRow returns false once it has moved past the last row.
        assertFalse(conn.CursorNextRow(aCur));
        int aSecond = conn.CursorOpen("select v from lui_t");
        assertEquals(2, conn.CursorOpenedCount());
        conn.CursorClose(aCur);
        assertFalse(conn.CursorisOpen(aCur));
        // CloseAllCursors also closes aSecond, which CursorClose never touched.
        conn.CloseAllCursors();
        assertEquals(0, conn.CursorOpenedCount());
        assertFalse(conn.CursorisOpen(aSecond));
    }

    @Test
    void executeIfNoLocksReportsTheBlockingUser() throws Exception {
        // aHolder is a second pooled session that keeps row 1 locked without committing.
        GalvoLinConn aHolder = pool.GetFree("en_US", "en", "app", "s2", "u2");
        aHolder.executeDML("update lui_t set v = 'h' where id = 1");
        // conn's own uncommitted change to row 2 must survive the refused attempts that follow.
        conn.executeDML("update lui_t set v = 'own' where id = 2");
        long aStart = System.currentTimeMillis();
        // A locked row gives the list ["locked", user of the blocking session], which is db.user
        // because both sessions log in as that user. The time check shows that the call does not
        // wait out the lock.
        assertEquals(List.of("locked", db.user), conn.executeIfNoLocks("update lui_t set v = 'n' where id = 1"));
        assertTrue(System.currentTimeMillis() - aStart < 10000);
        // A select ... for update on the locked row is refused in the same way.
        assertEquals(List.of("locked", db.user), conn.executeIfNoLocks("select v from lui_t where id = 1 for update"));
        assertEquals("own", conn.getSelectResult("select v from lui_t where id = 2"));
        aHolder.commit();
        // Once aHolder commits, the lock is gone and the result is ["success", affected row count
        // as text].
        assertEquals(List.of("success", "1"), conn.executeIfNoLocks("update lui_t set v = 'n' where id = 1"));
        assertEquals(List.of("success", "1"), conn.executeIfNoLocks("select v from lui_t where id = 1 for update"));
        if (db.vendor.equals("PG")) { // blocked by two sessions at once
            // The commit releases conn's own row locks first, so only the other two sessions'
            // share locks block the update.
            conn.commit();
            aHolder.executeDDL("lock table lui_t in share mode");
            pool.GetFree("en_US", "en", "app", "s3", "u3").executeDDL("lock table lui_t in share mode");
            assertEquals(List.of("locked", db.user), conn.executeIfNoLocks("update lui_t set v = 'm' where id = 1"));
        }
    }

    @Test
    void select4updateBuildsLockStatementsThatRun() throws Exception {
        // The key column id of lui_t under alias t, with the text " = 1" set in its value field.
        ColInfo aKey = new ColInfo(db.schema, "lui_t", "t", "id", "id", null, null, 0);
        aKey.value = " = 1";
        ArrayList<String> aStmts = conn.select4update("select t.id, t.v from lui_t t where t.id > 0", new ArrayList<>(List.of(aKey)));
        assertFalse(aStmts.isEmpty());
        for (String aStmt : aStmts) {
            assertTrue(aStmt.toLowerCase().contains("for update"), aStmt);
            // Every generated statement must contain for update and, when run, return exactly one
            // row.
            assertEquals(1, conn.getSelectAllRowsValList(aStmt).size(), aStmt);
        }
    }

    @Test
    void nextValCounts() throws Exception {
        // Recreating the sequence makes the first NextVal return "1".
        conn.executeDDL("drop sequence if exists lui_seq");
        conn.executeDDL("create sequence lui_seq");
        assertEquals("1", conn.NextVal("lui_seq"));
        assertEquals("2", conn.NextVal("lui_seq"));
    }

    @Test
    void offsetClauseSkipsFetchedRows() throws Exception {
        // getOffsetColumn returns a row-number column expression that some backends need for
        // paging, or an empty string. The query adds it only when it is not empty.
        String aQuery = "select id" + (conn.getOffsetColumn("rn").isEmpty() ? "" : ", " + conn.getOffsetColumn("rn")) + " from lui_t order by id";
        // An offset of 1 skips id 1, leaving only id 2. subList(0, 1) drops the row-number column
        // where one was added.
        assertEquals(List.of(List.of("2")), conn.getSelectAllRowsValList(conn.setOffsetClause(aQuery, "rn", null, 1))
                .stream().map(r -> r.subList(0, 1)).toList());
    }

    @Test
    void columnSQLClauseConvertsAndRuns() throws Exception {
        String aNumber = conn.getColumnSQLClause("v", "CHAR", "NUMBER", null);
        // The CHAR to NUMBER clause is wrapped in a NUMBER to CHAR clause, so the round trip runs
        // as a single expression.
        String aBack = conn.getColumnSQLClause(aNumber, "NUMBER", "CHAR", null);
        conn.executeDML("update lui_t set v = '12.5' where id = 1");
        // Comparing as BigDecimal accepts text such as "12.5" or "12.50".
        assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(conn.getSelectResult("select " + aBack + " from lui_t where id = 1"))));
        String aDate = conn.getColumnSQLClause("d", "DATETIME", "CHAR", null);
        // The DATETIME to CHAR text must keep 03, 04 and 05 in order, with any non-digit
        // separators.
        assertTrue(conn.getSelectResult("select " + aDate + " from lui_t where id = 1").matches(".*03\\D04\\D05.*"));
    }

    @Test
    void filesRoundTripThroughBlobAndClob(@TempDir Path pDir) throws Exception {
        conn.executeDDL("drop table if exists lui_lob");
        conn.executeDDL("create table lui_lob (id int primary key, b " + db.blobType + ", c " + db.clobType + ")");
        conn.executeDML("insert into lui_lob (id) values (1)");
        // The values are i * 7 truncated to a byte. Since 7 is odd, every byte value from 0 to 255
        // appears.
        byte[] aBytes = new byte[10000];
        for (int i = 0; i < aBytes.length; i++)
            aBytes[i] = (byte) (i * 7);
        Path aBin = Files.write(pDir.resolve("in.bin"), aBytes);
        // Cyrillic text repeated 500 times checks that the CLOB path keeps non-ASCII characters
        // across write and read.
        Path aText = Files.writeString(pDir.resolve("in.txt"), "Привет, мир! ".repeat(500), StandardCharsets.UTF_8);
        // The file's contents are bound to the single ? parameter of the update.
        conn.saveFileToBlob("update lui_lob set b = ? where id = 1", aBin.toString());
        conn.saveFileToClob("update lui_lob set c = ? where id = 1", aText.toString());
        File aBinOut = pDir.resolve("out.bin").toFile();
        File aTextOut = pDir.resolve("out.txt").toFile();
        conn.readBlobToFile("select b from lui_lob where id = 1", aBinOut.toString());
        conn.readClobToFile("select c from lui_lob where id = 1", aTextOut.toString());
        assertArrayEquals(aBytes, Files.readAllBytes(aBinOut.toPath()));
        assertEquals(Files.readString(aText), Files.readString(aTextOut.toPath()));
    }

    @Test
    void metadataQueriesListTablesAndColumns() throws Exception {
        if (db.vendor.equals("PG")) { // a table name that needs quotes, and a table off the search path
            conn.executeDDL("create table \"LuiMixed\" (id int)");
            conn.executeDDL("create schema lui_s");
            conn.executeDDL("create table lui_s.lui_off (id int)");
            // A schema-qualified name off the search path still finds the table's one column.
            assertEquals(1, conn.getSelectAllRowsValList(conn.getQuery4Column("lui_s.lui_off")).size());
        }
        boolean aFound = false;
        // Each row of the table query holds the object name in column 1 and its kind, such as
        // "TABLE", in column 2.
        for (ArrayList<String> aRow : conn.getSelectAllRowsValList(conn.getQuery4Table()))
            aFound |= aRow.get(1).equalsIgnoreCase("lui_t") && aRow.get(2).equals("TABLE");
        assertTrue(aFound);
        // A name followed by an alias, as in "lui_t t", is accepted. One row comes back per
        // column, ordered by column name.
        ArrayList<ArrayList<String>> aCols = conn.getSelectAllRowsValList(conn.getQuery4Column("lui_t t"));
        assertEquals(3, aCols.size());
        assertEquals(List.of("D", "ID", "V"), aCols.stream().map(r -> r.get(1).toUpperCase()).toList());
        // Column 4 is "Y" only for ID, the primary key. Column 5 is "N" for ID and "Y" for the
        // nullable V.
        assertEquals(List.of("N", "Y", "N"), aCols.stream().map(r -> r.get(4)).toList());
        assertEquals("N", aCols.get(1).get(5));
        assertEquals("Y", aCols.get(2).get(5));
        // An owner-qualified name must give the same rows as the plain one.
        assertEquals(aCols, conn.getSelectAllRowsValList(conn.getQuery4Column(db.schema + ".lui_t")));
    }
}
