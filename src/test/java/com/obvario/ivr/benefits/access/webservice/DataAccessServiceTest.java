/*
 * Checks how DataAccessService.getInputs turns an Inputs XML request into DataAccessInputs, and
 * how getErrors builds an error result. The shared INPUTS prefix supplies data source, database
 * and procedure; each test appends its own elements and the closing tag.
 */
package com.obvario.ivr.benefits.access.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvario.ivr.benefits.access.beans.CallableStmtArg;
import com.obvario.ivr.benefits.access.beans.DataAccessInputs;
import com.obvario.ivr.benefits.access.util.JDBCUtil;

import java.math.BigDecimal;

import org.junit.Test;

public class DataAccessServiceTest {

	/**
	 * Left unclosed so each test can add its own elements before closing Inputs.
	 */
	private static final String INPUTS = "<daws:Inputs xmlns:daws=\"http://ivr.acshrsolutions.com/DAWS\">"
			+ "<daws:DataSource>TESTK</daws:DataSource><daws:Database>PKG</daws:Database><daws:Procedure>proc</daws:Procedure>";

	@Test
	public void getInputsReadsArgumentsAndAppendsResultSetArgument() {
		// ReturnCode Y puts an argument at index 1 ahead of the declared ones, and
		// addResultSetOutput="Y" appends a cursor named ResultSet after them: 1 ReturnCode, 2
		// amount, 3 msg, 4 ResultSet, hence four arguments.
		DataAccessInputs inputs = new DataAccessService().getInputs(INPUTS
				+ "<daws:ReturnCode>Y</daws:ReturnCode><daws:Oracle addResultSetOutput=\"Y\">N</daws:Oracle>"
				+ "<daws:Arg type=\"IN\" name=\"amount\" jdbcType=\"decimal\" scale=\"2\">123.45</daws:Arg>"
				+ "<daws:Arg type=\"OUT\" name=\"msg\" jdbcType=\"string\"/></daws:Inputs>");
		assertEquals("TESTK", inputs.getDataSource());
		// With the Oracle element not Y, database and procedure are joined with two dots.
		assertEquals("PKG..proc", inputs.getStoredProc());
		assertEquals(4, inputs.getCallableArgSize());
		assertEquals(1, inputs.getCallableArg("ReturnCode").getIndex());
		CallableStmtArg amount = inputs.getCallableArg("amount");
		assertEquals(2, amount.getIndex());
		// The scale attribute 2 yields 123.45 at scale 2, which is why it equals
		// BigDecimal("123.45").
		assertEquals(new BigDecimal("123.45"), amount.getValue());
		assertEquals(4, inputs.getCursorArg().getIndex());
		assertEquals("ResultSet", inputs.getCursorArg().getName());
	}

	@Test
	public void getInputsAnswersNullForAnArgumentItCannotRead() {
		// A scale that is not a number spoils the whole request: getInputs returns null rather
		// than inputs holding just the first, readable argument.
		assertNull(new DataAccessService().getInputs(INPUTS
				+ "<daws:Arg type=\"IN\" name=\"comp_nr\" jdbcType=\"string\">137</daws:Arg>"
				+ "<daws:Arg type=\"IN\" name=\"amount\" jdbcType=\"decimal\" scale=\"two\">123.45</daws:Arg></daws:Inputs>"));
	}

	@Test
	public void oracleFlagJoinsNamesWithOneDot() {
		// With no ReturnCode element, no arguments are added.
		DataAccessInputs inputs = new DataAccessService().getInputs(INPUTS + "<daws:Oracle>Y</daws:Oracle></daws:Inputs>");
		assertTrue(inputs.isOracleCall());
		assertEquals("PKG.proc", inputs.getStoredProc());
		assertEquals(0, inputs.getCallableArgSize());
	}

	@Test
	public void getErrorsAnswersErrorsWithCodeOne() throws Exception {
		// serialize turns the returned document into text so the test can search it for elements.
		String errors = JDBCUtil.serialize(new DataAccessService().getErrors("DataSource Missing"));
		assertTrue(errors, errors.indexOf("<daws:Results ") != -1);
		assertTrue(errors, errors.indexOf("<daws:Errors code=\"1\">DataSource Missing</daws:Errors>") != -1);
	}
}
