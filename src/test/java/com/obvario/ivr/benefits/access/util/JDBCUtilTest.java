/*
 * Checks JDBCUtil's conversions: type names to java.sql.Types codes and back, text values to Java
 * objects at a given scale, the call text built from DataAccessInputs, and the reading of a cursor
 * OUT parameter into a result document. The cursor test opens a real connection through JNDI name
 * jdbc/TESTK with the WebLogic context factory, so it needs that data source to run.
 */
package com.obvario.ivr.benefits.access.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvario.ivr.benefits.access.beans.CallableStmtArg;
import com.obvario.ivr.benefits.access.beans.DataAccessInputs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class JDBCUtilTest {

	@Test
	public void typeNamesRoundTripAndDecimalsKeepTheNumberWritten() {
		// Each name must give a type code that gives back the same name, so a name missing in
		// either direction fails here.
		String[] names = { "string", "integer", "float", "double", "decimal", "boolean", "time", "date", "datetime", "byte", "cursor" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], JDBCUtil.SQLTypeToString(JDBCUtil.getSQLType(names[i])));
		}
		assertEquals("decimal", JDBCUtil.SQLTypeToString(Types.DECIMAL));
		// Scale 20 pads the fraction of "123.45" with zeros to twenty places; BigDecimal.equals
		// compares scale too, so a result at scale 2 would not match.
		assertEquals(new BigDecimal("123.45000000000000000000"), JDBCUtil.getJavaTypeObject("123.45", "decimal", 20));
		assertEquals(new BigDecimal("12345"), JDBCUtil.getJavaTypeObject("12345", "decimal", 0));
		// A "date" value is expected back as a Timestamp at midnight of that day.
		assertEquals(Timestamp.valueOf("2026-01-05 00:00:00"), JDBCUtil.getJavaTypeObject("2026-01-05", "date", 0));
	}

	@Test
	public void callTextHasNoPlaceholderForReturnCodeWhereverItStands() throws Exception {
		DataAccessInputs inputs = new DataAccessInputs();
		inputs.setStoredProc("KL_SP..duo_get_companyDB");
		inputs.addCallableArg(new CallableStmtArg(1, "IN", "comp_nr", "137", Types.VARCHAR, 0));
		inputs.addCallableArg(new CallableStmtArg(2, "INOUT", "Error_Msg", null, Types.VARCHAR, 0));
		// The OUT argument named ReturnCode gets no "?" even though it stands last, so three
		// arguments yield only two placeholders.
		inputs.addCallableArg(new CallableStmtArg(3, "OUT", "ReturnCode", null, Types.INTEGER, 0));
		assertEquals("{ call KL_SP..duo_get_companyDB ( ?, ? ) }", JDBCUtil.prepareCallableStatement(inputs));
	}

	/**
	 * No server here serves an Oracle cursor, so a test double of the statement holds one as its OUT parameter.
	 */
	@Test
	public void toDocumentReadsOracleCursorArgument() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		Connection conn = ((DataSource)new InitialContext(env).lookup("jdbc/TESTK")).getConnection();
		// The cursor's rows come from a real query, so the expected column value depends on the
		// company table behind jdbc/TESTK.
		final ResultSet cursor = conn.createStatement().executeQuery("SELECT comp_name FROM company WHERE comp_nr = '137'");
		// The proxy hands back the cursor for getObject(1) and null for any other index, and -1
		// for getUpdateCount, which JDBC reads as no update count.
		CallableStatement stmt = (CallableStatement)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CallableStatement.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getObject")) return Integer.valueOf(1).equals(args[0]) ? cursor : null;
				if (method.getName().equals("getUpdateCount")) return Integer.valueOf(-1);
				// Every other method answers false.
				return Boolean.FALSE;
			}
		});
		DataAccessInputs inputs = new DataAccessInputs();
		inputs.setOracleCall(true);
		inputs.addCallableArg(new CallableStmtArg(1, "OUT", "ResultSet", null, -10, 0));

		String results = JDBCUtil.serialize(JDBCUtil.toDocument(inputs, stmt));
		conn.close();
		assertTrue(results, results.indexOf("<daws:Row><daws:Column name=\"comp_name\">Kestrel Logistics Group</daws:Column></daws:Row>") != -1);
		assertEquals(0, inputs.getCallableArgSize());
	}
}
