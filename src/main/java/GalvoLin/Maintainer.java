/*
 * Runs one shared daemon thread that calls maintenance on every registered object, then sleeps so
 * that passes start about 10 seconds apart. Objects are held as weak keys, so one no longer
 * referenced elsewhere drops out after garbage collection without a call to remove. add registers
 * an object and starts the thread if none is alive. The thread ends itself once the registry is
 * empty.
 */
package GalvoLin;

import LanvaVia.NeedMaintenance;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class Maintainer {
    
    private static Thread stMaintenanceThread = null;
    /**
     * Weak keys with a shared dummy value, used as a set.
     */
    private final static WeakHashMap<NeedMaintenance,Object> stEscorted = new WeakHashMap<>();
    private final static Object stStub = new Object();
    
    /**
     * Called when the thread exits on interrupt or on an uncaught throwable, so the next add
     * starts a fresh thread.
     */
    private static synchronized void threadEnds() {
        stMaintenanceThread = null;
    }
    
    // поток завершается, только если за это время ничего не добавили: иначе runThread увидел бы его живым и не запустил новый
    private static synchronized boolean threadEndsIdle() {
        synchronized ( stEscorted ) {
            if (!stEscorted.isEmpty()) return false;
        }
        stMaintenanceThread = null;
        return true;
    }
    
    private static synchronized void runThread() {
        if ( stMaintenanceThread != null && stMaintenanceThread.isAlive() ) {
            return;
        }
        stMaintenanceThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    ArrayList<NeedMaintenance> aProc;
                    synchronized ( stEscorted ) {
                         // The snapshot lets maintenance run without holding the registry lock.
                         aProc = new ArrayList<>(stEscorted.keySet());
                    }
                    if (aProc.isEmpty() && threadEndsIdle()) return;
                    long aLastStart = System.currentTimeMillis();
                    
                    aProc.forEach((aEntry) -> {
                        try {
                            aEntry.maintenance();
                        } catch (Throwable e) {
                        }
                    });
                    // Dropping the strong references before sleeping lets unused registered
                    // objects be collected during the sleep.
                    aProc.clear();
                    aProc = null;
                    // длительность сна - не менее 1 сек не более 10
                    long aWait = 10000 - (System.currentTimeMillis()-aLastStart);
                    try {
                        // If a pass takes 2.5 s, the thread sleeps 7.5 s; if it takes 12 s, the
                        // negative remainder is raised to a 1 s sleep.
                        Thread.sleep(Math.max(aWait, 1000));
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                threadEnds();
            }
        };
        stMaintenanceThread.setName("Common Maintenance");
        stMaintenanceThread.setDaemon(true);
        stMaintenanceThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
            threadEnds();
        });
        stMaintenanceThread.start();
    }
    
    public static void add( NeedMaintenance pEscort ) {
        synchronized ( stEscorted ) {
            stEscorted.put( pEscort, stStub );
        }
        runThread();
    }
    public static void remove( NeedMaintenance pEscort ) {
        synchronized ( stEscorted ) {
            stEscorted.remove( pEscort );
        }
    }    
}
