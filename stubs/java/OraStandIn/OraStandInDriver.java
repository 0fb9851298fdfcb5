/*
 * Stand-in for an Oracle database server (no Oracle server can run here); tests and the example only.
 * A JDBC driver for URLs jdbc:oraclestandin:<name> that hands all SQL to an in-memory H2 database
 * in Oracle mode, one database per name, with what GalvoLinConnOra asks of Oracle and H2 lacks:
 * userenv('SID'), sys_context('userenv','CURRENT_SCHEMA'), to_number(text), dbms_application_info.set_module,
 * v$version, v$session, v$transaction and the sys.all_* dictionary views it reads.
 */
package OraStandIn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

public class OraStandInDriver implements Driver {

    static final String PREFIX = "jdbc:oraclestandin:";

    private static final HashSet<String> stOpened = new HashSet<>();

    private static final String[] SETUP = {
        "create alias USERENV for 'OraStandIn.OraStandInDriver.userenv'",
        "create alias SYS_CONTEXT for 'OraStandIn.OraStandInDriver.sysContext'",
        "create alias TO_NUMBER for 'OraStandIn.OraStandInDriver.toNumber'",
        "create schema DBMS_APPLICATION_INFO",
        "create alias DBMS_APPLICATION_INFO.SET_MODULE for 'OraStandIn.OraStandInDriver.setModule'",
        "create view V$VERSION as select 'H2 ' || H2VERSION() || ' in Oracle mode (Oracle stand-in)' BANNER from dual",
        "create view V$SESSION as select SESSION_ID SID, USER_NAME USERNAME,"
            + " case when CONTAINS_UNCOMMITTED then SESSION_ID end TADDR, BLOCKER_ID BLOCKING_SESSION,"
            + " case when BLOCKER_ID is null then 'NO HOLDER' else 'VALID' end BLOCKING_SESSION_STATUS"
            + " from INFORMATION_SCHEMA.SESSIONS",
        "create view V$TRANSACTION as select SESSION_ID ADDR from INFORMATION_SCHEMA.SESSIONS where CONTAINS_UNCOMMITTED",
        "create schema SYS",
        "create view SYS.ALL_TAB_COLUMNS as select TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
            + " case IS_NULLABLE when 'YES' then 'Y' else 'N' end NULLABLE from INFORMATION_SCHEMA.COLUMNS",
        "create view SYS.ALL_COL_COMMENTS as select TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, REMARKS COMMENTS"
            + " from INFORMATION_SCHEMA.COLUMNS",
        "create view SYS.ALL_CONSTRAINTS as select CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME,"
            + " decode(CONSTRAINT_TYPE, 'PRIMARY KEY', 'P', 'UNIQUE', 'U', 'FOREIGN KEY', 'R', 'C') CONSTRAINT_TYPE"
            + " from INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
        "create view SYS.ALL_CONS_COLUMNS as select CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME"
            + " from INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
        "create view SYS.ALL_TAB_COMMENTS as select TABLE_SCHEMA OWNER, TABLE_NAME,"
            + " case TABLE_TYPE when 'BASE TABLE' then 'TABLE' else TABLE_TYPE end TABLE_TYPE, REMARKS COMMENTS"
            + " from INFORMATION_SCHEMA.TABLES"
    };

    static {
        try {
            DriverManager.registerDriver(new OraStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String pUrl, Properties pInfo) throws SQLException {
        if (!acceptsURL(pUrl))
            return null;
        String aName = pUrl.substring(PREFIX.length());
        Connection aConn = org.h2.Driver.load().connect("jdbc:h2:mem:" + aName + ";MODE=Oracle;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=60000", pInfo);
        synchronized (stOpened) {
            if (stOpened.add(aName)) {
                try (Statement aSt = aConn.createStatement()) {
                    for (String aSql : SETUP)
                        aSt.execute(aSql);
                }
            }
        }
        return OraStandInProxy.wrap(aConn, Connection.class);
    }

    @Override
    public boolean acceptsURL(String pUrl) {
        return pUrl != null && pUrl.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    // userenv('SID'): the session's id
    public static String userenv(Connection pConn, String pParameter) throws SQLException {
        // Only 'SID' is answered and any other parameter throws, whereas Oracle's userenv also
        // accepts parameters such as 'LANGUAGE' and 'SESSIONID'.
        if (!"SID".equalsIgnoreCase(pParameter))
            throw new SQLException("userenv('" + pParameter + "') is not in the Oracle stand-in");
        return selectOne(pConn, "select session_id()");
    }

    // sys_context('userenv','CURRENT_SCHEMA'): the session's schema
    public static String sysContext(Connection pConn, String pNamespace, String pParameter) throws SQLException {
        // Only the USERENV namespace with CURRENT_SCHEMA is answered, whereas Oracle's sys_context
        // serves many other parameters and namespaces.
        if (!"USERENV".equalsIgnoreCase(pNamespace) || !"CURRENT_SCHEMA".equalsIgnoreCase(pParameter))
            throw new SQLException("sys_context('" + pNamespace + "','" + pParameter + "') is not in the Oracle stand-in");
        return selectOne(pConn, "select current_schema");
    }

    // to_number(text): the number that the text spells
    public static BigDecimal toNumber(String pValue) {
        // Takes the text alone, whereas Oracle's to_number also accepts format and NLS arguments.
        return pValue == null ? null : new BigDecimal(pValue.trim());
    }

    // dbms_application_info.set_module: keeps the module in the session variable @MODULE
    public static void setModule(Connection pConn, String pModule, String pAction) throws SQLException {
        // pAction is ignored and the module goes only into a session variable, whereas Oracle's
        // set_module records both module and action, and v$session shows them.
        try (PreparedStatement aSt = pConn.prepareStatement("set @MODULE = ?")) {
            aSt.setString(1, pModule);
            aSt.execute();
        }
    }

    private static String selectOne(Connection pConn, String pSql) throws SQLException {
        try (Statement aSt = pConn.createStatement(); ResultSet aRs = aSt.executeQuery(pSql)) {
            aRs.next();
            return aRs.getString(1);
        }
    }
}
