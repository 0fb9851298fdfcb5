/*
 * Implements the Oracle version of the GalvoLinConnect connection. After connect, it records the
 * session SID and probes whether the server accepts the "offset n rows" clause. Later methods use
 * that state to build Oracle-specific SQL text for paging, type conversion, dictionary queries and
 * row locking. getSelectResult registers each statement in mStatements while it runs.
 * executeIfNoLocks runs a statement under a savepoint while a ThreadForFindLocks worker, on a
 * second connection, looks for a blocking session and cancels the registered statements if it
 * finds one; Cursor wraps a prepared statement whose rows are fetched lazily and whose columns are
 * mapped to CHAR, NUMBER or DATETIME.
 */
package WelsaVik;

import LuiCollection.LuiString;

import GalvoLin.GalvoLinConnect;

import LanvaVia.ColInfo;
import LanvaVia.GalvoLinCur;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleTypes;

public class GalvoLinConnOra extends GalvoLinConnect {

	/**
	 * Holds "Y" when connect found that the server accepts the offset syntax, otherwise "N".
	 * getOffsetColumn and setOffsetClause choose their paging SQL from it.
	 */
	String offset = "N";

	@Override
	public void connect(String pDataBaseURL, String pUsername,
			String pPassword, String pSchema, boolean pAutocommit, boolean pReadonly) throws SQLException {
		super.connect(pDataBaseURL, pUsername, pPassword, pSchema, pAutocommit, pReadonly);

		// The session id is kept for isTransaction and the lock finder thread, which both look
		// this session up in v$session.
		sid = this.getSelectResult("select userenv('SID') from dual");
		
		// A server that rejects the offset syntax raises an error here, so the catch leaves paging
		// on the rownum fallback.
		try {
			offset = this.getSelectResult("select 'Y' from dual offset 0 rows");
		} catch (SQLException ex) {
			offset = "N";
		}
	}
	
	@Override
	public String getDbVersion() throws SQLException {
		// The banner query runs only while dbVersion is unset. '; ' is appended to each banner row
		// so that several rows stay apart once joined.
		if (dbVersion == null)
			return this.getSelectResult("select banner||'; ' from v$version");
		else
			return dbVersion;
	}

	@Override
	public int CursorOpen(String pStmt) throws SQLException {
		try {
			Cursor c = new Cursor();
			c.open(pStmt);
			// The counter is only incremented after a successful open, so the returned number is
			// the key under which this cursor sits in openedCursors.
			cursorCount++;
			openedCursors.put(cursorCount, c);
			lastActivity = System.currentTimeMillis();
			return cursorCount;
		} catch (SQLException e) {
			// When autocommit is off, a failed open rolls back the running transaction before the
			// error is passed on.
			if (!conn.getAutoCommit())
				conn.rollback();
			throw e;
		}
	}

	@Override
	public ArrayList<String> select4update(String pStmt, ArrayList<ColInfo> uk) throws SQLException {
		ArrayList<String> s4u = new ArrayList<String>();
		// For uk name "ID" with value "=5" this builds select null from (q) where ID=5 for update
		// of ID wait 1. The value is appended right after the name, so it must carry its own
		// comparison operator. An empty uk list adds neither a where nor an of clause.
		String forUpd = "select null from (" + pStmt + ")";
		for (int i = 0; i < uk.size(); i++) {
			if (i == 0) {
				forUpd += " where ";
			} else {
				forUpd += " and ";
			}
			forUpd += uk.get(i).name;
			forUpd += uk.get(i).value;
		}
		forUpd += " for update";
		for (int i = 0; i < uk.size(); i++) {
			if (i == 0) {
				forUpd += " of ";
			} else {
				forUpd += ", ";
			}
			forUpd += uk.get(i).name;
		}
		// Makes the lock request give up after one second instead of waiting indefinitely for rows
		// held by another session.
		forUpd += " wait 1";
		s4u.add(forUpd);
		return s4u;
	}

	/**
	 * Executes the statement while a background thread looks for a session
	 * blocking this one and cancels the running statements if it finds one.
	 * Only statements run through this connection are checked.
	 * Returns: "success" - successful, the next element of the list: number of
	 * affected rows (1 for a select); "locked" - lock detected, the next
	 * element of the list: name of the blocking database user
	 */
	@Override
	public ArrayList<String> executeIfNoLocks(String pStmt) throws SQLException {

		lastActivity = System.currentTimeMillis();

		try {

			// The savepoint lets a cancelled statement be undone on its own, without discarding
			// earlier work of the transaction.
			this.savepoint("UI4l");
			// Constructing the worker starts it at once, so its 500 ms delay runs alongside the
			// statement below.
			ThreadForFindLocks t4l = new ThreadForFindLocks();

			try {
				int cnt = 0;
				// Statements that start with SELECT after left trimming are only run to take their
				// locks, and their count is reported as 1.
				if (LuiString.like(LuiString.LTrim(pStmt.toUpperCase()), "SELECT%")) {
					this.selectAndIgnore(pStmt);
					cnt = 1;
				} else {
					cnt = this.executeUpdate(pStmt);
				}

				// Because of this join, even a fast statement returns only after the worker's
				// delay and check have finished. alString is then overwritten with the success
				// result.
				if (t4l.thrd.isAlive()) {
					t4l.thrd.join();
				}
				alString.clear();
				alString.add("success");
				alString.add(String.valueOf(cnt));
				return alString;

			} catch (SQLException e) {
				// The worker writes "locked" and the user name into alString before cancelling, so
				// on this error the list already holds the answer returned below.
				if (e.getErrorCode() == 1013) {
					// cancelled by the lock finder thread
				} else {
					throw e;
				}
			} catch (InterruptedException e) {

			}
			
			// Reached after a cancel or an interrupted join. The statement's effects are undone
			// back to the savepoint, and alString is returned as the worker left it.
			this.rollbackToSavepoint("UI4l");
			return alString;

		} catch (SQLException e) {
			// Any other failure, including one while setting the savepoint, rolls back the whole
			// transaction unless autocommit is on.
			if (!autoCommit)
				conn.rollback();
			throw e;
		}
	}

	@Override
	public boolean rollbackToSavepoint(String pPointName) throws SQLException {

		lastActivity = System.currentTimeMillis();

		try {
			executeDDL("rollback to savepoint " + pPointName);
		} catch (SQLException e) {
			// Error code 1086 is reported as false instead of being thrown, so callers can test
			// whether the rollback took place.
			if (e.getErrorCode() == 1086) {
				return false;
			} else {
				throw e;
			}
		}
		return true;
	}

	@Override
	public void setSessionInfo(String pInfo) throws SQLException {
		super.setSessionInfo(pInfo);
		// Single quotes in the info are doubled to keep the PL/SQL string literal intact; a null
		// info becomes the text "null".
		executeDDL("begin dbms_application_info.set_module('" + String.valueOf(pInfo).replace("'", "''") + "',''); end;");
	}

	@Override
	public String NextVal(String pSequence) throws SQLException {
		// The sequence name is inserted as given, and the next value comes back as text.
		return this.getSelectResult("select " + pSequence + ".nextval from dual");
	}
	
	@Override
	public String getOffsetColumn(String alias) {
		// With offset support no extra column is needed. Otherwise rownum under the given alias
		// numbers the rows so that setOffsetClause can skip them.
		if ("Y".equals(offset)) {
			return "";
		} else {
			return "rownum "+alias;
		}
	}

	@Override
	public String setOffsetClause(String query, String offsetColAlias, String hint, int rows_fetched) {
		// For rows_fetched 50 this gives either q offset 50 rows, or, with alias rn, select * from
		// (q)q$offset where rn>50; both skip the first 50 rows. A hint, if given, goes into an
		// optimizer hint comment of the outer select.
		if ("Y".equals(offset)) {
			return query + " offset " + String.valueOf(rows_fetched) + " rows";
		} else {
			if (LuiString.is_not_null(hint)) {
				return "select /*+" + hint + "*/ * from (" + query + ")q$offset where " + offsetColAlias + ">" + String.valueOf(rows_fetched);
			} else {
				return "select * from (" + query + ")q$offset where " + offsetColAlias + ">" + String.valueOf(rows_fetched);
			}
		}
	}

	@Override
	public boolean isTransaction() throws SQLException {
		// Joins the transaction view to this session's SID. A row exists only while the session
		// has an open transaction, and rownum = 1 limits the result to a single "1".
		String r = this.getSelectResult("select 1 from v$transaction t, v$session s where t.addr = s.taddr and s.sid = " + sid + " and rownum = 1");

		// No row gives null, which counts as no transaction.
		if (r == null) {
			return false;
		} else {
			return r.equals("1");
		}

	}

	/**
	 * Concatenates the first column of each row, skipping null values, and stops after pRows rows
	 * when pRows is positive. For rows "a", null, "c" and pRows 2 the result is "a" and rowCount
	 * is 2. Null is returned only when there is no row at all.
	 */
	@Override
	public String getSelectResult(String pStmt, int pRows) throws SQLException {
		StringBuilder res = null;
		String value = null;
		int i = 0;
		rowCount = 0;

		lastActivity = System.currentTimeMillis();

		Statement aSt = null;

		try {
			aSt = conn.createStatement();
			// The statement is registered so the lock finder thread can cancel it while it runs;
			// the finally block removes it again.
			mStatements.add(aSt);

			try (ResultSet rs = aSt.executeQuery(pStmt)) {
				while (rs.next()) {
					rowCount++;
					if (res == null) {
						res = new StringBuilder();
					}
					value = rs.getString(1);
					if (value != null) {
						res.append(value);
					}
					i++;
					if ((i >= pRows) & (pRows > 0)) {
						break;
					}
				}
				if (res != null) {
					return res.toString();
				} else {
					return null;
				}
			}

		}
		catch (SQLException e) {
			// Error codes 17128, and 17003 with SQL state 99999, are answered with an empty string
			// instead of an exception and without a rollback.
			if (e.getErrorCode() == 17128) {
				return "";
			} else if (e.getSQLState().equals("99999") && e.getErrorCode() == 17003) {
				return "";
			} else {
				// Other errors roll back the transaction unless autocommit is on.
				if (!autoCommit)
					conn.rollback();
				throw e;
			}
		}
		finally {
            if (aSt != null) {
                aSt.close();
                mStatements.remove(aSt);
            }
        }		
	}
	
	/**
	 * A null source or target type counts as CHAR. CHAR to NUMBER uses to_number, CHAR to DATE or
	 * DATETIME uses to_date, and NUMBER, DATE or DATETIME to CHAR uses to_char, each with the
	 * format as second argument when one is given. For example, ("amt", "NUMBER", "CHAR",
	 * "990.00") gives to_char(amt, '990.00'). Other listed pairs return the column unchanged, and
	 * an unlisted type name returns null.
	 */
	@Override
	public String getColumnSQLClause(String pColumn, String pLuiDataTypeSrc, String pLuiDataTypeTgt, String pLuiFormat) {
		String result = null;
		switch (LuiString.NVL(pLuiDataTypeSrc, "CHAR")) {
			case "CHAR":
				switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
					case "CHAR":
						result = pColumn;
						break;
					case "NUMBER":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_number(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_number(" + pColumn + ")";
						}
						break;
					case "DATETIME":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_date(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_date(" + pColumn + ")";
						}
						break;
					case "DATE":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_date(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_date(" + pColumn + ")";
						}
						break;
				}
				break;
			case "NUMBER":
				switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
					case "CHAR":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_char(" + pColumn + ")";
						}
						break;
					case "NUMBER":
						result = pColumn;
						break;
					case "DATETIME":
						result = pColumn;
						break;
					case "DATE":
						result = pColumn;
						break;
				}
				break;
			case "DATETIME":
				switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
					case "CHAR":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_char(" + pColumn + ")";
						}
						break;
					case "NUMBER":
						result = pColumn;
						break;
					case "DATETIME":
						result = pColumn;
						break;
					case "DATE":
						result = pColumn;
						break;
				}
				break;
			case "DATE":
				switch (LuiString.NVL(pLuiDataTypeTgt, "CHAR")) {
					case "CHAR":
						if (LuiString.is_not_null(pLuiFormat)) {
							result = "to_char(" + pColumn + ", '" + pLuiFormat + "')";
						} else {
							result = "to_char(" + pColumn + ")";
						}
						break;
					case "NUMBER":
						result = pColumn;
						break;
					case "DATETIME":
						result = pColumn;
						break;
					case "DATE":
						result = pColumn;
						break;
				}
				break;
		}
		return result;
	}

	@Override
	public String getDBvendor() {
		return "ORA";
	}
	
	@Override
	public String getQuery4Column(String pTable) {
        // The placeholders <owner> and <table> are filled below. PK is Y when the column belongs
        // to a primary key constraint.
        String q = "select tc.OWNER SCHEMA,\n" +
					"tc.COLUMN_NAME NAME,\n" +
					"tc.DATA_TYPE\n" +
					",(select cmnt.COMMENTS from sys.all_col_comments cmnt where \n" +
		            " cmnt.OWNER=tc.OWNER and \n" +
		            " cmnt.TABLE_NAME=tc.TABLE_NAME and \n" +
		            " cmnt.COLUMN_NAME=tc.COLUMN_NAME) CMNT\n" +
		            ",(select decode(count(*),0,'N','Y') from sys.all_cons_columns cc,\n" +
		            "              sys.all_constraints co\n" +
		            "              where cc.OWNER=co.OWNER and co.TABLE_NAME=cc.TABLE_NAME\n" +
		            "              and cc.CONSTRAINT_NAME=co.CONSTRAINT_NAME and co.CONSTRAINT_TYPE='P'\n" +
		            "              and cc.OWNER=tc.OWNER and cc.TABLE_NAME=tc.TABLE_NAME\n" +
		            "              and cc.COLUMN_NAME=tc.COLUMN_NAME\n" +
		            "            ) PK\n" +
		            ",tc.NULLABLE from sys.all_tab_columns tc where tc.table_name = '<table>'\n" + 
		            "and tc.OWNER='<owner>'\n" + 
		            "order by 1,2";
		String aOwner = "";
		// For "hr.emp e" the part before the dot becomes the owner and the rest the table name.
		// The text after the first space is then cut, giving owner HR and table EMP after trimming
		// and upper-casing.
		if (pTable.indexOf(".")>-1) {
			aOwner = LuiString.Extract_Word(pTable, 1, ".");
			pTable = LuiString.Extract_Word(pTable, 2, ".");
		}
		if (LuiString.is_null(aOwner)) {
			aOwner="";
			// Without an owner, the quoted placeholder, quotes included, is replaced by the
			// current schema function. The later replace of <owner> then finds nothing left to
			// change.
			q = q.replace("'<owner>'", "sys_context('userenv','CURRENT_SCHEMA')");
		}
		
		if (pTable.indexOf(" ")>-1) {
			pTable = LuiString.Extract_Word(pTable, 1, " ");
		}
		//some trimming zapping
		pTable = LuiString.LTrim(pTable);
		pTable = LuiString.RTrim(pTable);
		pTable = pTable.toUpperCase();
		aOwner = LuiString.LTrim(aOwner);
		aOwner = LuiString.RTrim(aOwner);
		aOwner = aOwner.toUpperCase();
		
		q = q.replace("<owner>", aOwner.replace("'", "''"));
		
		// Quotes in both names are doubled so they stay inside the string literals of the query.
		q = q.replace("<table>", pTable.replace("'", "''"));
		return q;
	}
	
	@Override
	public String getQuery4Table() {
		// Lists the tables and views of the current schema together with their comments.
		return "select tc.OWNER SCHEMA,"
			+ "tc.TABLE_NAME , "
			+ "tc.TABLE_TYPE, "
			+ "tc.COMMENTS "
			+ " from sys.all_tab_comments tc where tc.owner=sys_context('userenv','CURRENT_SCHEMA')";
		}	

	/**
	 * A Cursor is prepared by open and only executed on the first nextRow call. Each row's values
	 * are read as strings into one list that is reused for every row.
	 */
	class Cursor implements GalvoLinCur {

		private ArrayList<ColInfo> colList = new ArrayList<ColInfo>();
		private PreparedStatement prstmt;
		private OracleResultSet resSet;
		private OracleResultSetMetaData resSetMetaData;
		private ArrayList<String> row;
		private int cols = 0;
		private boolean is_executed;

		Cursor() {
			row = new ArrayList<String>();
			prstmt = null;
			resSet = null;
			is_executed = false;
		}

		public void open(String pStmt) throws SQLException {
			try {
				// Reopening closes the previous statement first. Errors from that close are
				// ignored so the new statement can still be prepared.
				if (isOpen()) {
					close();
				}
			} catch (Exception ex) {
				// NOP
			}
			colList.clear();
			row.clear();
			prstmt = conn.prepareStatement(pStmt);
			// Column metadata is read from the prepared statement before it runs, so getColsInfo
			// is usable right after open.
			resSetMetaData = (OracleResultSetMetaData) prstmt.getMetaData();
			cols = resSetMetaData.getColumnCount();
			colList = new ArrayList<ColInfo>();
			for (int i = 1; i <= cols; i++) {
				ColInfo ci = new ColInfo(resSetMetaData.getSchemaName(i), resSetMetaData.getTableName(i),
						resSetMetaData.getTableName(i), resSetMetaData.getColumnName(i), resSetMetaData.getColumnLabel(i), resSetMetaData.getColumnClassName(i),
						resSetMetaData.getColumnTypeName(i), resSetMetaData.getColumnType(i));
				// Any column type not listed in the switch keeps this CHAR default.
				ci.LuiDATATYPE = "CHAR";
				switch (ci.columnType) {
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case OracleTypes.FIXED_CHAR:
				case java.sql.Types.CLOB:
					ci.LuiDATATYPE = "CHAR";
					break;

				case java.sql.Types.BIGINT:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
				case java.sql.Types.REAL:
					ci.LuiDATATYPE = "NUMBER";
					break;

				case java.sql.Types.DATE:
					ci.LuiDATATYPE = "DATETIME";
					break;
				case java.sql.Types.TIMESTAMP:
					ci.LuiDATATYPE = "DATETIME";
					break;
				case OracleTypes.TIMESTAMPTZ:// ez oracle specifikus - TIMESTAMPTZ TIMESTAMP with
							// timezone
					ci.LuiDATATYPE = "DATETIME";
					break;
				}// end of switch
				colList.add(ci);
			}

		}

		public void close() throws SQLException {
			if (resSet != null && !resSet.isClosed()) {
				resSet.close();
			}
			if (prstmt != null && !prstmt.isClosed()) {
				prstmt.close();
			}
			is_executed = false;
		}

		public boolean nextRow() throws SQLException {
			// The query runs on the first call, and is_executed keeps later calls fetching from
			// the same result set.
			if (!is_executed) {
				resSet = (OracleResultSet) prstmt.executeQuery();
				is_executed = true;
			}
			if (resSet.next()) {
				// The same row list is cleared and refilled, so a list obtained from getRow
				// changes with each successful call.
				row.clear();
				for (int i = 1; i <= cols; i++) {
					row.add(resSet.getString(i));
				}
				return true;
			} else
				return false;
		}

		public boolean isOpen() {
			// A statement counts as open once it has at least one column.
			return cols > 0;
		}

		public int getCols() {
			return cols;
		}

		public ArrayList<ColInfo> getColsInfo() {
			return colList;
		}

		public ArrayList<String> getRow() {
			return row;
		}

	}

	/**
	 * Shared by all instances so that each lock finder thread gets a distinct number in its name.
	 */
	private static final AtomicLong stThreadNumber = new AtomicLong(0L);

	/**
	 * Runs on a daemon thread so it cannot keep the JVM alive. It opens a separate connection with
	 * the stored credentials because this connection is busy with the possibly blocked statement.
	 */
	class ThreadForFindLocks implements Runnable {
		Thread thrd = new Thread(this);
		Connection conn4l;
		Statement stmt4l;
		ResultSet rs;
		
		public ThreadForFindLocks() throws SQLException {

			thrd.setDaemon(true);
			thrd.setName(String.format("Oracle Lock Finder #%d", stThreadNumber.incrementAndGet()));
			thrd.start();
			
		}

		public void run() {

			try {
				Thread.sleep(500); // give the statement time to run or to get blocked

				try {
					conn4l = DriverManager.getConnection(dbURL, username, password);
					stmt4l = conn4l.createStatement();
					// The VALID status filter yields a row only while this session is waiting on
					// another session.
					rs = stmt4l.executeQuery(
							"select blocking_session from v$session where sid = "
							+ sid
							+ " and blocking_session_status = 'VALID'");
					if (rs.next()) {
						String locking_sid = rs.getString(1);
						if (locking_sid != null && !locking_sid.isEmpty()) {
							rs.close();
							
							// The blocking SID is looked up again to report that session's
							// database user.
							rs = stmt4l.executeQuery("select username from v$session where sid = "+locking_sid);
							if (rs.next()) {
								String locking_usr = rs.getString(1);
								// The result is written before the cancels so the main thread
								// finds it when its statement fails.
								alString.clear();
								alString.add("locked");
								alString.add(locking_usr);
								// cancel the blocked statements of this connection
								for (Statement aSt:mStatements) {
									aSt.cancel();
								}
								mStatements.clear();
							}
						}
					}
					stmt4l.close();
					conn4l.close();
					
				} catch (SQLException e) {
					// Failures of the check are only printed; executeIfNoLocks then sees no lock
					// and reports its own outcome.
					System.err.println(e);
				} finally {
					// The connection is closed here as well, so an error partway through does not
					// leave it open.
					try { if (conn4l != null) conn4l.close(); } catch (SQLException e) {}
				}

			} catch (InterruptedException e) {

			}
		}
	}

}
