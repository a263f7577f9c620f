/*
 * Describes one stored-procedure call: a data source name, the procedure name, two flags and an
 * ordered list of CallableStmtArg. Args are added or inserted by position, then read back by name,
 * by output direction, or by type code -10 for a cursor. The two-part setStoredProc reads
 * oracleCall, so setOracleCall must run first for the separator to be right.
 */
package com.obvario.ivr.benefits.access.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DataAccessInputs implements Serializable {
	private String dataSource;
	private String storedProc;      // either proc name, function name
				  					// or Oracle's package.procname
	private boolean returnCode;
	private boolean oracleCall;
	/**
	 * Raw list in call order; every reader casts its elements to CallableStmtArg, so any other
	 * element type throws ClassCastException.
	 */
	private List callableArg = new ArrayList();

	public String getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getStoredProc() {
		return storedProc;
	}

	public void setStoredProc(String storedProc) {
		this.storedProc = storedProc;
	}

	/**
	 * Joins with ".." normally and with "." when oracleCall is set, e.g. "db","proc" gives
	 * "db..proc" or "db.proc". If either part is null, storedProc is left unchanged.
	 */
	public void setStoredProc(String database, String procedure) {
		String dots;
		if (database != null && procedure != null) {
			dots = "..";
			if (isOracleCall()) {
				dots = ".";
			}
			setStoredProc(database + dots + procedure);
		}
	}

	public List getCallableArg() {
		return callableArg;
	}
	
	public void addCallableArg(CallableStmtArg callableArg) {
		getCallableArg().add(callableArg);
	}

	/**
	 * Follows List.add rules: index must be 0 to size, and later args shift up by one.
	 */
	public void insertCallableArg(int index, CallableStmtArg callableArg) {
		getCallableArg().add(index, callableArg);
	}

	public void removeCallableArg(int index) {
		getCallableArg().remove(index);
	}

	public int getCallableArgSize() {
		return getCallableArg().size();
	}

	/**
	 * Returns the first arg whose name equals the given one, or null; an arg with a null name
	 * throws NullPointerException.
	 */
	public CallableStmtArg getCallableArg(String name) {
		CallableStmtArg callableArg = null;
		ListIterator i = getCallableArg().listIterator();
		while (i.hasNext()) {
			callableArg = (CallableStmtArg)i.next();
			if (callableArg.getName().equals(name)) {
				return callableArg;
			}
		}
		return null;
	}

	/**
	 * Builds a new list of OUT and INOUT args, kept in their call order.
	 */
	public ArrayList getOutputArgs() {
		CallableStmtArg callableArg= null;
		ArrayList args = new ArrayList();
		ListIterator i = getCallableArg().listIterator();
		while (i.hasNext()) {
			callableArg = (CallableStmtArg)i.next();
			if (callableArg.isOutput()) {
				args.add(callableArg);
			}
		}
		return args;
	}

	public int getOutputArgCount() {
		int outputArgCount = 0;
		CallableStmtArg callableArg= null;
		ListIterator i = getCallableArg().listIterator();
		while (i.hasNext()) {
			callableArg = (CallableStmtArg)i.next();
			if (callableArg.isOutput()) {
				outputArgCount++;
			}
		}
		return outputArgCount;
	}

	public boolean hasCursorArgs() {
		if (getCursorArg() != null) return true;
		return false;
	}

	/**
	 * Returns only the first arg with type code -10, or null if none has it.
	 */
	public CallableStmtArg getCursorArg() {
		CallableStmtArg callableArg = null;
		ListIterator i = getCallableArg().listIterator();
		while (i.hasNext()) {
			callableArg = (CallableStmtArg)i.next();
			// -10 is the Oracle cursor type
			if (callableArg.getJdbcType() == -10) {
				return callableArg;
			}
		}
		return null;
	}

	/**
	 * Returns null for an empty list instead of throwing.
	 */
	public CallableStmtArg getLastArg() {
		if (getCallableArgSize() > 0) {
			return (CallableStmtArg)getCallableArg().get(getCallableArgSize()-1);
		} else {
			return null;
		}
	}

	public boolean isReturnCode() {
		return returnCode;
	}

	/**
	 * @param returnCode
	 */
	public void setReturnCode(boolean returnCode) {
		this.returnCode = returnCode;
	}

	public boolean isOracleCall() {
		return oracleCall;
	}

	/**
	 * @param oracleCall
	 */
	public void setOracleCall(boolean oracleCall) {
		this.oracleCall = oracleCall;
	}


	public String toString() { return this.toString(""); }
	/**
	 * Each arg's own lines are nested under an "Args: " label with the prefix plus a tab.
	 */
	public String toString(String prefix) {
		StringBuffer str = new StringBuffer();
		
		newLine(str, prefix, "dataSource: ", getDataSource());
		newLine(str, prefix, "storedProc: ", getStoredProc());
		newLine(str, prefix, "is returnCode: ", (isReturnCode() 
				? "Y" : "N"));
		newLine(str, prefix, "is oracleCall: ", (isOracleCall() 
				? "Y" : "N"));
		
		ListIterator li = getCallableArg().listIterator();
		while (li.hasNext()) {
			newLine(str, prefix, "Args: ",
					((CallableStmtArg)li.next()).toString(prefix + "\t"));

		}
		return str.toString();
	}
	
	public void newLine(StringBuffer str, String prefix, String label, String value) {
		str.append('\n');
		str.append(prefix);
		str.append(label);
		str.append(value);
	}
}
