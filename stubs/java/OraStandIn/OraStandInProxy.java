/*
 * Stand-in for an Oracle database server (no Oracle server can run here); tests and the example only.
 * Wraps H2's JDBC objects so that they answer as Oracle's do where GalvoLinConnOra relies on it:
 * result sets as oracle.jdbc.OracleResultSet, metadata as oracle.jdbc.OracleResultSetMetaData,
 * "begin <call>; end;" blocks run as the call, Statement.cancel() ends a statement that waits on a
 * row lock (ORA-01013), and an unknown savepoint gives ORA-01086.
 */
package OraStandIn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;

final class OraStandInProxy implements InvocationHandler {

    private static final Pattern PLSQL_BLOCK = Pattern.compile("(?is)\\s*begin\\s+(.*?)\\s*;\\s*end\\s*;\\s*");
    private static final int H2_SAVEPOINT_IS_INVALID = 90063;

    private final Object target;
    private Thread running;      // the thread that runs a call on the target now
    private boolean cancelled;

    private OraStandInProxy(Object pTarget) {
        target = pTarget;
    }

    static <T> T wrap(Object pTarget, Class<T> pType) {
        return pType.cast(Proxy.newProxyInstance(OraStandInProxy.class.getClassLoader(), new Class<?>[]{pType}, new OraStandInProxy(pTarget)));
    }

    @Override
    public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
        switch (pMethod.getName()) {
            case "equals":
                return pProxy == pArgs[0];
            case "hashCode":
                return System.identityHashCode(pProxy);
            case "cancel":
                // H2's cancel() does not end a wait on a row lock; an interrupt does
                synchronized (this) {
                    cancelled = true;
                    if (running != null)
                        running.interrupt();
                }
                ((Statement) target).cancel();
                return null;
        }
        if ((pMethod.getName().startsWith("execute") || pMethod.getName().startsWith("prepare")) && pArgs != null && pArgs[0] instanceof String aSql) {
            Matcher aBlock = PLSQL_BLOCK.matcher(aSql);
            if (aBlock.matches())
                pArgs[0] = "call " + aBlock.group(1);
        }
        synchronized (this) {
            running = Thread.currentThread();
        }
        try {
            Object aResult = pMethod.invoke(target, pArgs);
            if (aResult instanceof PreparedStatement)
                return wrap(aResult, PreparedStatement.class);
            if (aResult instanceof Statement)
                return wrap(aResult, Statement.class);
            if (aResult instanceof ResultSet)
                return wrap(aResult, OracleResultSet.class);
            if (aResult instanceof ResultSetMetaData)
                return wrap(aResult, OracleResultSetMetaData.class);
            return aResult;
        } catch (InvocationTargetException e) {
            if (cancelled)
                throw new SQLException("ORA-01013: user requested cancel of current operation", "72000", 1013, e.getCause());
            if (e.getCause() instanceof SQLException aSqlEx && aSqlEx.getErrorCode() == H2_SAVEPOINT_IS_INVALID)
                throw new SQLException("ORA-01086: savepoint never established", "72000", 1086, aSqlEx);
            throw e.getCause();
        } finally {
            synchronized (this) {
                running = null;
                if (cancelled)
                    Thread.interrupted();
            }
        }
    }
}
