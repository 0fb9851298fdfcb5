/*
 * Keeps reusable database connections for one URL and credential set, lending them through GetFree
 * and taking them back through SetFree. Idle connections sit in freeList and lent ones in
 * busyList, and each list is guarded by its own monitor. A returned connection is cleaned on a
 * shared daemon executor before it goes back into the pool. The constructor registers the pool
 * with Maintainer, whose thread calls maintenance now and then to disconnect idle connections.
 * setShutdown makes GetFree refuse, and it makes later returns disconnect instead of going back
 * into the pool.
 */
package GalvoLin;

import LuiCollection.LuiString;

import LanvaVia.GalvoLinConn;
import LanvaVia.GalvoLinConnPool;

import VelvoLin.GalvoLinConnMyS;

import WelsaVik.GalvoLinConnOra;

import LorreRel.GalvoLinConnPG;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class GalvoLinConnectPool implements GalvoLinConnPool {

    /**
     * Idle connections kept in FIFO order: GetFree and maintenance remove from the head, and the
     * SetFree cleaner appends to the tail.
     */
    private final LinkedList<GalvoLinConn> freeList = new LinkedList<>();
    /**
     * Connections currently lent out. SetFree checks membership here before taking a connection
     * back, so a connection this pool did not lend, or one returned twice, is ignored.
     */
    private final HashSet<GalvoLinConn> busyList = new HashSet<>();

    private final String dbURL;
    private final String username;
    private final String password;
    private final String schema;
    private final boolean autoCommit;
    private final boolean readOnly;
    private final String poolInfo;
    private final String database;
    
    /**
     * Counter changed only through appCntIncrement and appCntDEcrement under the pool's own
     * monitor; no pooling decision in this class reads it.
     */
    public int appCnt = 0;

    private final AtomicBoolean mShutdown = new AtomicBoolean(false);

    public GalvoLinConnectPool(String pDataBaseURL, String pUsername, String pPassword, String pSchema, boolean pAutocommit, boolean pReadonly, String pPoolInfo) {
        this.dbURL = pDataBaseURL;
        this.username = pUsername;
        this.password = pPassword;
        this.schema = pSchema;
        this.autoCommit = pAutocommit;
        this.readOnly = pReadonly;
        this.poolInfo = pPoolInfo;
        String aDatabase = "PG";

        if (LuiString.like(dbURL.toLowerCase(), "%postgresql%")) {
            aDatabase = "PG";
        }
        if (LuiString.like(dbURL.toLowerCase(), "%:ora%")) {
            aDatabase = "ORA";
        }
        if (LuiString.like(dbURL.toLowerCase(), "%:mysql%")) {
            aDatabase = "MYS";
        }
        this.database = aDatabase;
        // Registering here means Maintainer's background thread starts calling maintenance as soon
        // as the pool exists.
        Maintainer.add(this);
    }

    public GalvoLinConn GetFree(String pLocale, String  pLuiLang, String pAppCode, String pLuiSessionID, String pAppUser) throws java.sql.SQLException {
        // Checked only on entry, so a shutdown set during this call does not stop the connection
        // from being lent.
        if (mShutdown.get()) {
            throw new SQLException("Connection pool in shutdown state");
        }
        // Takes idle connections until one passes isValid with a 3-second timeout. Each one that
        // fails is dropped and disconnected, and an empty list ends the loop and falls through to
        // opening a new connection.
        while (true) {
            GalvoLinConn c;
            // The lock is held only for the removal, so the slow validity check runs outside it.
            synchronized (freeList) {
                if (freeList.isEmpty()) {
                    break;
                }
                c = freeList.removeFirst();
            }
            try {
                if (c.getConnection().isValid(3)) {
                    synchronized (busyList) {
                        busyList.add(c);
                    }
                    if ( pLocale != null ) {
                        c.setLocale(pLocale);
                    }

                    // Each part is passed through LuiString.NVL with an empty default. With app A,
                    // lang ru, user u, session S and pool info P, the string is LUI;A;ru;u;S;P.
                    String info = "LUI;"+LuiString.NVL(pAppCode,"")+";"+LuiString.NVL(pLuiLang,"")+";"+LuiString.NVL(pAppUser,"")+";"+LuiString.NVL(pLuiSessionID,"")+";"+LuiString.NVL(poolInfo,"");

                    c.setSessionInfo(info);
                    return c;
                }
            } catch (SQLException e) {
            }
            //  maybe disconnected
            try {
                // Reached when validation fails or a call above throws. The connection may already
                // be in busyList if setLocale or setSessionInfo threw, so it is removed before it
                // is disconnected.
                synchronized (busyList) {
                    busyList.remove(c);
                }
                c.disconnect();
            } catch (Exception e) {
            }
        }
        GalvoLinConn c;

        // Opens a new connection of the class that matches the detected vendor. If connect throws,
        // the exception propagates and the connection is tracked in neither list.
        switch (database) {
            case "PG":
                c = new GalvoLinConnPG();
                break;
            case "ORA":
                c = new GalvoLinConnOra();
                break;
            case "MYS":
                c = new GalvoLinConnMyS();
                break;
            default:
                return null;
        }
        c.connect(dbURL, username, password, schema, autoCommit, readOnly);

        String info = "LUI;"+LuiString.NVL(pAppCode,"")+";"+LuiString.NVL(pLuiLang,"")+";"+LuiString.NVL(pAppUser,"")+";"+LuiString.NVL(pLuiSessionID,"")+";"+LuiString.NVL(poolInfo,"");
        c.setSessionInfo(info);
        if ( pLocale != null ) {
            c.setLocale(pLocale);
        }
        // Listed as busy so that SetFree will accept it later.
        synchronized (busyList) {
            busyList.add(c);
        }
        return c;
    }

    private static final AtomicLong stConnectionCleanerCounter = new AtomicLong(0);
    /**
     * Shared by all pools. The cached pool grows threads as needed, and its daemon threads, named
     * "Connection Cleaner #n", do not keep the JVM running.
     */
    private static final Executor stConnectionCleanerExecutor = Executors.newCachedThreadPool((Runnable r) -> {
        Thread aT = new Thread(r);
        aT.setName("Connection Cleaner #" + stConnectionCleanerCounter.incrementAndGet());
        aT.setDaemon(true);
        return aT;
    });

    
    /**
     * Returns as soon as the cleanup is handed to the executor, so the connection reaches freeList
     * later and GetFreeListSize may briefly not count it.
     */
    public void SetFree(GalvoLinConn pDbConnect) throws SQLException {
        if (pDbConnect == null) {
            return;
        }
        boolean aOwn;
        synchronized (busyList) {
            // Only a connection this pool lent and has not yet taken back is processed; a null
            // argument has already returned above.
            aOwn = busyList.remove(pDbConnect);
        }
        if (aOwn) {
            stConnectionCleanerExecutor.execute( ()->{
                try {
                    // Cursors are closed and any open transaction is committed, not rolled back,
                    // so the next borrower starts with a clean connection.
                    pDbConnect.CloseAllCursors(true);
                    if (!pDbConnect.getConnection().getAutoCommit()) {
                        pDbConnect.commit();
                    }
                    pDbConnect.setSessionInfo( this.poolInfo + " (free connection)" );
                    // Checked after cleanup, so a shutdown set while the task waited still keeps
                    // the connection out of the pool.
                    if (mShutdown.get()) {
                        try {
                            pDbConnect.disconnect();
                        } catch (SQLException e) {
                        }
                    } else {
                        synchronized (freeList) {
                            freeList.add(pDbConnect);
                        }
                    }
                } catch ( SQLException e) {
                    // не удалось очистить - соединение не возвращаем в пул, а закрываем
                    try {
                        pDbConnect.disconnect();
                    } catch (SQLException e1) {
                    }
                }
            } );
        }
    }

    @Override
    public void DisconnectAll() {
        // Connections in busyList are disconnected too, even though borrowers still hold them.
        // Their later SetFree finds them gone from busyList and does nothing.
        synchronized (freeList) {
            freeList.forEach((GalvoLinConn c) -> {
                try {
                    c.disconnect();
                } catch (SQLException e) {
                }
            });
            freeList.clear();
        }
        synchronized (busyList) {
            busyList.forEach((GalvoLinConn c) -> {
                try {
                    c.disconnect();
                } catch (SQLException e) {
                }
            });
            busyList.clear();
        }
        freeList.clear();
        busyList.clear();
    }

    /**
     * Reads the size under the freeList lock; returns still queued on the cleaner are not counted.
     */
    public int GetFreeListSize() {
        int size;
        synchronized (freeList) {
            size = freeList.size();
        }
        return size;
    }

    @Override
    public String getURL() {
        return this.dbURL;
    }

    @Override
    public String getSchema() {
        return this.schema;
    }

    @Override
    public String getUser() {
        return this.username;
    }

    @Override
    public void maintenance() {
        // First drops the oldest idle connections from the head while leaving at least 2. It
        // removes one per call when 3 to 9 are idle, and keeps going while 10 or more were seen.
        // For example, 15 idle are seen as 15, 14 and so on down to 9, so 7 are removed and 8
        // remain; 5 idle leaves 4; 2 idle removes none.
        boolean killed = false;
        int aSz;
        do {
            GalvoLinConn aConn;
            synchronized (freeList) {
                aSz = freeList.size();
                if ( aSz < 3 ) break ;
                aConn = freeList.removeFirst();
            }
            try {
                aConn.disconnect();
                // Set only when disconnect succeeds; a connection whose disconnect threw has still
                // been taken off the list.
                killed = true;
            } catch (Throwable ex) {
                // maybe disconnected
             }
        } while (aSz >= 10);
        // If the first phase disconnected nothing, one more idle connection is dropped. An idle
        // pool therefore shrinks by one per call down to zero, except the pool whose poolInfo is
        // "LUI MetaData Access", which keeps up to 2.
        if ( !killed && !poolInfo.equals(  "LUI MetaData Access" ) ) {
            synchronized (freeList) {
                aSz = freeList.size();
                if ( aSz > 0 ) {

                    GalvoLinConn aConn = freeList.removeFirst();
                    try {
                        aConn.disconnect();
                        killed = true;
                    } catch (Throwable ex) {
                        // maybe disconnected
                    }
                }
            }
        }
    }

    @Override
    public void setShutdown() {
        // Idle connections already in freeList stay until DisconnectAll or maintenance removes
        // them.
        this.mShutdown.set(true);
    }

    @Override
    public String getDBvendor() {
        return this.database;
    }

    public static void main(String[] pArgs) {
        System.out.println("Connect Poooool");
    }

    @Override
    public boolean getAutoCommit() {
        return this.autoCommit;
    }

    @Override
    public String getPoolInfo() {
        return this.poolInfo;
    }

    @Override
    public void appCntIncrement() {
        // Synchronizes on the pool itself, so concurrent increments and decrements are not lost.
        synchronized(this) {
            appCnt++;
        }
    }

    @Override
    public void appCntDEcrement() {
        synchronized(this) {
            appCnt--;
        }
    }

    @Override
    public int getAppCnt() {         
        return appCnt;
    }
}
