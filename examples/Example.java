/*
 * Runs one round trip through the connection pool against the database whose URL, user and
 * optional password come from the command line. It takes a connection, recreates a two-column
 * table, inserts two rows and reads them back twice: once as a list of column-to-value maps and
 * once through a numbered cursor. It then commits, returns the connection and disconnects the
 * pool.
 */
import GalvoLin.GalvoLinConnectPool;
import LanvaVia.GalvoLinConn;
import LuiCollection.LuiCollection_2;

/**
 * Example: java Example URL USER [PASSWORD]
 * Creates a table, inserts two rows and reads them back through the pool.
 */
public class Example {

    public static void main(String[] pArgs) throws Exception {
        String aUrl = pArgs[0];
        String aPassword = pArgs.length > 2 ? pArgs[2] : "";
        GalvoLinConnectPool aPool = new GalvoLinConnectPool(aUrl, pArgs[1], aPassword, null, false, false, "Example");
        GalvoLinConn aConn = aPool.GetFree("en_US", "en", "example", "1", pArgs[1]);
        System.out.println("Connected: " + aConn.getDBvendor() + ", session info " + aConn.getSessionInfo());

        aConn.executeDDL("drop table if exists lui_example");
        aConn.executeDDL("create table lui_example (id int primary key, name varchar(40))");
        aConn.executeDML("insert into lui_example values (1, 'first')");
        aConn.executeDML("insert into lui_example values (2, 'second')");

        for (LuiCollection_2 aRow : aConn.getSelectAllRowsValMap("select id, name from lui_example order by id"))
            System.out.println("map:    " + aRow);

        // Every cursor call below uses the int handle that CursorOpen returns, and CursorClose
        // releases it.
        int aCursor = aConn.CursorOpen("select id, name from lui_example order by id");
        while (aConn.CursorNextRow(aCursor))
            System.out.println("cursor: " + aConn.CursorGetRow(aCursor));
        aConn.CursorClose(aCursor);

        aConn.commit();
        aPool.SetFree(aConn);
        while (aPool.GetFreeListSize() == 0) // SetFree cleans the connection up in the background
            Thread.sleep(10);
        System.out.println("Free connections: " + aPool.GetFreeListSize());
        // Because of the wait above, the connection is back on the free list before the pool
        // disconnects.
        aPool.DisconnectAll();
    }
}
