/*
 * Static entry points that hand an XML request or a client lookup to a new DataAccessService and
 * turn the returned DOM document into a string. getResults first loads log4j.properties from the
 * context class loader into a shared static field. Only failures while serializing are caught
 * here; they are logged and an empty string is returned. main sends one sample request through
 * getResults and prints the response.
 */
package com.obvario.ivr.benefits.access.webservice;

import com.obvario.ivr.benefits.access.util.JDBCUtil;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;


/**
*
* DataAccessWrapper is a wrapper class to getResults method of DataAccessService class
*/

public class DataAccessWrapper {
	private static Logger logger = Logger.getLogger(DataAccessWrapper.class);
	
	/**
	 * Replaced with a freshly loaded Properties object on every getResults call.
	 */
	private static Properties prop;
	public static String getResults(String xmlDoc) throws RemoteException{
	
		try {
			prop= new Properties();
			InputStream iStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("log4j.properties");        		
			prop.load(iStream);
			iStream.close();
		} catch (IOException e) {
			logger.error("Exception occurred while loading LOG4J Property file : "+e.toString());
		} 
		
		logger.info(" Enter in DataAccessWrapper :: getResults() ");
		DataAccessService dataAccess = new DataAccessService();
		Document doc = dataAccess.getResults(xmlDoc);

		try {
			String wsResponse = JDBCUtil.serialize(doc);
			logger.info(" Exit from DataAccessWrapper :: getResults() ");
			
			return wsResponse;
		} catch (Exception e) {
			logger.error( "getResults Error: " + e.toString() );
		}
		return "";
	}

	public static String getClientData(String clientCode, String serverColumn, String dataSources) throws RemoteException {
		DataAccessService dataAccess = new DataAccessService();
		// The service tries each comma-separated data source in turn and uses the first one that
		// yields a connection.
		Document doc = dataAccess.getClientData(clientCode, serverColumn, dataSources);

		try {
			return JDBCUtil.serialize(doc);
		} catch (Exception e) {
			logger.error( "getClientData Error: " + e.toString() );
		}
		return "";
	}
	
	public static void main(String []args) throws IOException, Exception  
	
	{
		  
		// There is no ReturnCode element, so the five Arg elements become callable parameters 1 to
		// 5 in document order.
		String strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
						"<daws:Inputs xmlns:daws=\"http://ivr.acshrsolutions.com/DAWS\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ivr.acshrsolutions.com/DAWS Inputs.xsd\">"+
						"<daws:DataSource>TESTK</daws:DataSource>"+
						"<daws:SP>KLG_RKS_BEF..g_RightOpt</daws:SP>"+
						"<daws:Arg type=\"IN\" name=\"comp_nr\" jdbcType=\"string\">137</daws:Arg>"+
						"<daws:Arg type=\"IN\" name=\"plan_nr\" jdbcType=\"string\">98</daws:Arg>"+
						"<daws:Arg type=\"IN\" name=\"ID\" jdbcType=\"string\">911440011</daws:Arg>"+
						"<daws:Arg type=\"OUT\" name=\"ErrorMessage\" jdbcType=\"string\"></daws:Arg>"+
						"<daws:Arg type=\"IN\" name=\"SpouseInd\" jdbcType=\"string\">N</daws:Arg>"+
						"</daws:Inputs>";
						
						
		String response  = getResults(strXml); 
		System.out.println(" Stored Procedure Response :: "+response);

	}
}
