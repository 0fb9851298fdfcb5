/*
 * Checks rules of the library that need no database: LuiString's SQL LIKE matching and string
 * helpers, clause splitting of a query by a GalvoLinConnPG that is never connected, and the vendor
 * code a pool derives from its JDBC URL.
 */
package GalvoLin;

import LorreRel.GalvoLinConnPG;
import LuiCollection.LuiString;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest {

    @Test
    void likeMatchesAsSQL() {
        // % matches any run of characters and _ exactly one. Other characters, such as . ( ) *,
        // match only themselves, so "a.b" does not match "axb". The pattern must also match from
        // the first character, so "xselect" fails.
        assertTrue(LuiString.like("jdbc:postgresql://h/db", "%postgresql%"));
        assertTrue(LuiString.like("SELECT 1", "SELECT%"));
        assertTrue(LuiString.like("abc", "a_c"));
        assertFalse(LuiString.like("abbc", "a_c"));
        assertFalse(LuiString.like("xselect", "SELECT%"));
        assertTrue(LuiString.like("a.b(c)*", "a.b(_)*"));
        assertFalse(LuiString.like("axb", "a.b"));
    }

    @Test
    void extractWordAndNVLTakeEmptyAsNull() {
        // Words are numbered from 1. A position beyond the last word gives "", and a string
        // without the separator holds only word 1.
        assertEquals("owner", LuiString.Extract_Word("owner.table", 1, "."));
        assertEquals("table", LuiString.Extract_Word("owner.table", 2, "."));
        assertEquals("table", LuiString.Extract_Word("table alias", 1, " "));
        assertEquals("", LuiString.Extract_Word("table", 2, "."));
        // NVL and is_null treat "" the same as null.
        assertEquals("d", LuiString.NVL("", "d"));
        assertEquals("d", LuiString.NVL(null, "d"));
        assertEquals("v", LuiString.NVL("v", "d"));
        assertTrue(LuiString.is_null(""));
        assertEquals("x ", LuiString.LTrim("  x "));
        assertEquals(" x", LuiString.RTrim(" x  "));
    }

    @Test
    void queryMainClauseLeavesNestedSelectsAlone() {
        GalvoLinConnect aConn = new GalvoLinConnPG();
        String aQuery = "select a.id, (select max(b.v) from b where b.id = a.id) mv from a"
                + " where a.id in (select id from c where x = 1) group by a.id order by a.id";
        // Each clause runs from its keyword up to the next top-level keyword, trailing space
        // included. Keywords inside parentheses are skipped, and the keyword's case does not
        // matter, as the lowercase "where" shows.
        assertEquals("select a.id, (select max(b.v) from b where b.id = a.id) mv ", aConn.getQueryMainClause(aQuery, "SELECT"));
        assertEquals("from a ", aConn.getQueryMainClause(aQuery, "FROM"));
        assertEquals("where a.id in (select id from c where x = 1) ", aConn.getQueryMainClause(aQuery, "where"));
        assertEquals("group by a.id ", aConn.getQueryMainClause(aQuery, "GROUP BY"));
        assertEquals("order by a.id", aConn.getQueryMainClause(aQuery, "ORDER BY"));
        // a keyword right before "(" in a nested select, and one that ends a column name
        aQuery = "select (select max(b.v) from b where(b.id = a.id)) m from a where a.validfrom = 1";
        // Neither "where(" inside the nested select nor the "from" at the end of validfrom counts
        // as the start of a clause.
        assertEquals("from a ", aConn.getQueryMainClause(aQuery, "FROM"));
        assertEquals("where a.validfrom = 1", aConn.getQueryMainClause(aQuery, "WHERE"));
    }

    @Test
    void poolPicksTheVendorFromTheURL() {
        // The vendor comes from the URL's driver prefix. "mysql" in the database name does not
        // make the first URL MYS.
        assertEquals("PG", new GalvoLinConnectPool("jdbc:postgresql://storage:5432/mysql_copy", "u", "", null, false, false, "x").getDBvendor());
        assertEquals("ORA", new GalvoLinConnectPool("jdbc:oracle:thin:@h:1521/x", "u", "", null, false, false, "x").getDBvendor());
        assertEquals("MYS", new GalvoLinConnectPool("jdbc:mysql://h:3306/test", "u", "", null, false, false, "x").getDBvendor());
    }
}
