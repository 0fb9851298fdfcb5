/*
 * A cursor contract: open with SQL text, step with nextRow, read the current row and column
 * metadata, then close.
 */
package LanvaVia;

import java.sql.SQLException;
import java.util.ArrayList;

public interface GalvoLinCur {
    public default String getSQLText() { return "unreleased"; };

    public void open( String pSQLText ) throws SQLException ;
    public void close() throws SQLException ;
    public boolean nextRow() throws SQLException  ;

    public boolean isOpen() ;

    public int getCols() ;

    public ArrayList<ColInfo> getColsInfo() ;

    public ArrayList<String> getRow();    
}
