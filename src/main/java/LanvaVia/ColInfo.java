/*
 * A plain holder describing one result column, with public fields that callers may change. The
 * eight-argument constructor fills in where the column comes from and its JDBC types, leaving
 * value, LuiDATATYPE and LuiFORMAT null.
 */
package LanvaVia;

public class ColInfo {

    public String schemaName;
    public String tableName;
    public String tableAlias;
    public String name;
    public String alias;
    public String columnClassName;
    public String columnTypeName;
    public String value;
    public String LuiDATATYPE;
    public String LuiFORMAT;
    public int columnType;

    public ColInfo(String pSchemaName, String pTableName, String pTableAlias, String pName, String pAlias, String pColumnClassName, String pColumnTypeName, int pColumnType) {
        this.schemaName = pSchemaName;
        this.tableName = pTableName;
        this.tableAlias = pTableAlias;
        this.name = pName;
        this.alias = pAlias;
        this.columnClassName = pColumnClassName;
        this.columnTypeName = pColumnTypeName;
        this.columnType = pColumnType;
    }
    
    /**
     * Leaves every field null and columnType 0.
     */
    public ColInfo() {
    }
}
