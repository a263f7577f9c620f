/*
 * Holds one parameter of a stored-procedure call: its position, a direction string, its name, its
 * value, an int SQL type code and a scale. Both constructors end in the six-setter constructor,
 * and the String form first asks JDBCUtil to turn the raw text and type name into a value object
 * and a type code. DataAccessInputs keeps a list of these, using isOutput and the type code to
 * pick output and cursor args.
 */
package com.obvario.ivr.benefits.access.beans;

import com.obvario.ivr.benefits.access.util.JDBCUtil;

import java.io.Serializable;

public class CallableStmtArg implements Serializable {
	
	private int index;
	private String type;
	private String name;
	private Object value;
	private int jdbcType;
	private int scale;

	/**
	 * The value text, jdbcType name and scale go through JDBCUtil before delegating, so the stored
	 * value and int type come from that conversion rather than from the raw strings.
	 */
	public CallableStmtArg (int index, String type, String name, String value, String jdbcType, int scale) {
		this(index, type, name, 
				JDBCUtil.getJavaTypeObject(value, jdbcType, scale),
				JDBCUtil.getSQLType(jdbcType), scale);
	}

	public CallableStmtArg (int index, String type, String name, Object value, int jdbcType, int scale) {
		
			setIndex(index);
			setType(type); 
			setName(name); 
			setValue(value);
			setJdbcType(jdbcType);
			setScale(scale);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @param index The index to set.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @param value The value to set.
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	/**
	 * @param jdbcType The jdbcType to set.
	 */
	public void setJdbcType(int jdbcType) {
		this.jdbcType = jdbcType;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * @param scale The scale to set.
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * The match is exact and case-sensitive: "OUT" and "INOUT" are output, while "IN" or "out" are
	 * not; a null type throws NullPointerException.
	 */
	public boolean isOutput() {
		if (getType().equals("OUT") ||
				getType().equals("INOUT")) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() { return this.toString(""); }
	/**
	 * Each field goes on its own line that starts with '\n' and the prefix, so the text begins
	 * with a newline; a null value prints as "Null".
	 */
	public String toString(String prefix) {
		StringBuffer str = new StringBuffer();
		
		newLine(str, prefix, "Index: ", String.valueOf(getIndex()));
		newLine(str, prefix, "Type: ", getType());
		newLine(str, prefix, "Name: ", getName());
		newLine(str, prefix, "Value: ", 
				(getValue() == null ? "Null" : getValue().toString()));
		newLine(str, prefix, "JdbcType: ", JDBCUtil.SQLTypeToString(jdbcType) + 
				" (JDBC=" + getJdbcType() + ")");
		newLine(str, prefix, "Scale: ", String.valueOf(getScale()));
		return str.toString();
	}

	public void newLine(StringBuffer str, String prefix, String label, String value) {
		str.append('\n');
		str.append(prefix);
		str.append(label);
		str.append(value);
	}
}
