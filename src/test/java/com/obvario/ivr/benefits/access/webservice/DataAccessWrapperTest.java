/*
 * Calls the two static DataAccessWrapper operations, getResults and getClientData, end to end
 * against data source TESTK, so each test needs that data source with its procedures and company
 * rows. Responses are checked by searching the returned XML text for elements rather than by
 * parsing it. Requests that cannot be read answer an empty string, while a failure on the server
 * answers an Errors element.
 */
package com.obvario.ivr.benefits.access.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two web-service operations, against the MariaDB stand-in behind data source TESTK (stubs/).
 */
public class DataAccessWrapperTest {

	/**
	 * Left unclosed; each test appends its elements and the closing tag.
	 */
	private static final String INPUTS = "<daws:Inputs xmlns:daws=\"http://ivr.acshrsolutions.com/DAWS\">";

	@Test
	public void getResultsAnswersRowsReturnCodeAndInOutValue() throws Exception {
		// ReturnCode Y makes the response report the return status as integer parameter
		// ReturnCode, and the INOUT Error_Msg comes back as a parameter too.
		String response = DataAccessWrapper.getResults(INPUTS
				+ "<daws:DataSource>TESTK</daws:DataSource>"
				+ "<daws:Database>KL_SP</daws:Database><daws:Procedure>duo_get_companyDB</daws:Procedure>"
				+ "<daws:ReturnCode>Y</daws:ReturnCode>"
				+ "<daws:Arg type=\"IN\" name=\"comp_nr\" jdbcType=\"string\">137</daws:Arg>"
				+ "<daws:Arg type=\"INOUT\" name=\"Error_Msg\" jdbcType=\"string\">none</daws:Arg>"
				+ "</daws:Inputs>");
		assertTrue(response, response.indexOf("<daws:Column name=\"comp_name\">Kestrel Logistics Group</daws:Column>") != -1);
		assertTrue(response, response.indexOf("<daws:Parameter name=\"ReturnCode\" type=\"integer\">0</daws:Parameter>") != -1);
		assertTrue(response, response.indexOf("<daws:Parameter name=\"Error_Msg\" type=\"string\">none</daws:Parameter>") != -1);
	}

	@Test
	public void getClientDataKeepsThreeRenamedColumnsOfTheFirstDataSourceFound() throws Exception {
		// The data source list is comma separated and tried in order; NOSUCH is not found, so the
		// rows come from TESTK, whose name then fills the Datasource column.
		String response = DataAccessWrapper.getClientData("137", "app_server", "NOSUCH,TESTK");
		assertTrue(response, response.indexOf("ColumnCount=\"3\"") != -1);
		assertTrue(response, response.indexOf("<daws:Row><daws:Column name=\"Database\">KLG_RKS_BEF</daws:Column>"
				+ "<daws:Column name=\"CompanyName\">Kestrel Logistics Group</daws:Column>"
				+ "<daws:Column name=\"Datasource\">TESTK</daws:Column></daws:Row>") != -1);
		// Columns beyond the three renamed ones, such as active_ind, are dropped.
		assertFalse(response, response.indexOf("active_ind") != -1);
		assertTrue(response, response.indexOf("<daws:Parameter name=\"ReturnCode\" type=\"integer\">0</daws:Parameter>") != -1);

		// An unknown company is not a server error: it answers ReturnCode 1 with the message in
		// Error_Msg.
		response = DataAccessWrapper.getClientData("999", "app_server", "TESTK");
		assertTrue(response, response.indexOf("<daws:Parameter name=\"ReturnCode\" type=\"integer\">1</daws:Parameter>") != -1);
		assertTrue(response, response.indexOf("<daws:Parameter name=\"Error_Msg\" type=\"string\">Company 999 not found</daws:Parameter>") != -1);
	}

	@Test
	public void badInputsAnswerEmptyAndServerErrorsAnswerErrors() throws Exception {
		// Arg type BOTH is not a type the reader accepts, so the request is refused and the answer
		// is an empty string, not an error document.
		assertEquals("", DataAccessWrapper.getResults(INPUTS + "<daws:DataSource>TESTK</daws:DataSource>"
				+ "<daws:SP>KL_SP..duo_get_companyDB</daws:SP><daws:Arg type=\"BOTH\" name=\"a\" jdbcType=\"string\"/></daws:Inputs>"));
		// An empty DataSource is refused the same way.
		assertEquals("", DataAccessWrapper.getResults(INPUTS + "<daws:DataSource></daws:DataSource>"
				+ "<daws:SP>KL_SP..duo_get_companyDB</daws:SP></daws:Inputs>"));
		// An integer argument whose text is not a number also makes the request unreadable.
		assertEquals("", DataAccessWrapper.getResults(INPUTS + "<daws:DataSource>TESTK</daws:DataSource>"
				+ "<daws:SP>KLG_RKS_BEF..g_RightOpt</daws:SP><daws:Arg type=\"IN\" name=\"comp_nr\" jdbcType=\"string\">137</daws:Arg>"
				+ "<daws:Arg type=\"IN\" name=\"plan_nr\" jdbcType=\"integer\">ninety-eight</daws:Arg></daws:Inputs>"));

		// A procedure that does not exist gets past reading and fails on the server, whose error
		// code appears in the code attribute of Errors.
		String response = DataAccessWrapper.getResults(INPUTS + "<daws:DataSource>TESTK</daws:DataSource>"
				+ "<daws:SP>KL_SP..no_such_proc</daws:SP><daws:ReturnCode>Y</daws:ReturnCode></daws:Inputs>");
		assertTrue(response, response.indexOf("<daws:Errors code=\"1305\">") != -1);
	}
}
