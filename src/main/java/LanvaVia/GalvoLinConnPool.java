/*
 * The pool contract: lend with GetFree, return with SetFree, close everything, raise a shutdown
 * flag, read settings and keep an app counter. Extending NeedMaintenance lets Maintainer drive its
 * upkeep.
 */
package LanvaVia;

import java.sql.SQLException;

public interface GalvoLinConnPool extends NeedMaintenance {
    public  GalvoLinConn GetFree( String locale, String luiLang, String appCode, String luiSessionID, String appUser ) throws java.sql.SQLException ;

    public  void SetFree( GalvoLinConn pDbConnect ) throws java.sql.SQLException ;

    public  void DisconnectAll() throws java.sql.SQLException ;

    public  int GetFreeListSize();

    public  String getSchema() ;

    public  String getUser() ;

    public  String getURL() ;

    public  String getDBvendor();

    public boolean getAutoCommit();

    public String getPoolInfo();

    public void setShutdown();
    
    public void appCntIncrement();
    public void appCntDEcrement();
    public int getAppCnt();
}
