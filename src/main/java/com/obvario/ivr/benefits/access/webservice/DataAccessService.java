package com.obvario.ivr.benefits.access.webservice;

import com.obvario.ivr.benefits.access.beans.CallableStmtArg;
import com.obvario.ivr.benefits.access.beans.DataAccessInputs;
import com.obvario.ivr.benefits.access.util.DOMUtil;
import com.obvario.ivr.benefits.access.util.JDBCUtil;
import com.acshrsolutions.ivr.daws.InputsDocument;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/*
 * Stored procedures database access based on XML inputs using JDBC.
 * <p>
 * The DataAccessService offers methods to call underlying
 * stored procedures through JDBC. The underlying stored procedures
 * do not need to have any inputs or outputs.
 */

public class DataAccessService {
	
	private static Logger logger = Logger.getLogger(DataAccessService.class);
	
	/**
	 * Calls stored procedures based on XML inputs and returns XML output
	 * as a DOM-level org.w3c.dom.Document.
	 *
	 * @param xmlDoc The XML input document as a String object.
	 * @return The XML output document as a DOM-level org.w3c.dom.Document.
	 */
	public Document getResults(String xmlDoc) {
		logger.info(" Enter in DataAccessService :: getResults processing started");
		// Invalid or unparseable XML gives null inputs, and therefore a null document.
		return getResults(getInputsXMLBean(xmlDoc));
	}

	/**
	 * Calls stored procedures based on XML inputs and returns XML output
	 * as a DOM-level org.w3c.dom.Document.
	 *
	 * @param inputs The XML input document as a DataAccessInputs object.
	 * @return The XML output document as a DOM-level org.w3c.dom.Document.
	 */
	public Document getResults(DataAccessInputs inputs) {
		// No inputs means no call and a null result.
		if( inputs == null ) return null;
		Document doc = null;
		Connection conn = null;

		CallableStatement stmt = null;
	    
		try {
			
		    Hashtable env = new Hashtable(7);
		    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory" );
		    InitialContext initContext = new InitialContext(env);
			// The data source name is upper-cased and prefixed, so "testk" is looked up as
			// "jdbc/TESTK".
			DataSource ds = (DataSource)initContext.lookup("jdbc/"+inputs.getDataSource().toUpperCase());
			initContext.close();
			conn = ds.getConnection();			
			//Prepare call to the stored procedure
			stmt = conn.prepareCall(JDBCUtil.prepareCallableStatement(inputs));
			JDBCUtil.processArguments(inputs, stmt);
			
			doc = JDBCUtil.toDocument(inputs, stmt);		
			   

		} catch (Exception e) {
			logger.error( "Exception occurred in getResults:" ,e );
		} finally {
			try {
				// The statement is closed before its connection. A failure while closing is
				// ignored, so a built document is still returned.
				if (stmt != null) stmt.close();
				if (conn != null) conn.close();
				conn = null;
			} catch (SQLException e) { }
		}
		// The dump runs only at debug level with a result. Its failures are logged and never
		// change the returned document.
		if( logger.isDebugEnabled() && doc != null ) {
			try {
				//Use a Transformer to quickly display results
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Namespaced output property read by Apache-derived transformers.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				transformer.transform(new DOMSource(doc), result);
				logger.debug( "Results: " + sw.toString() );
			} catch (Exception e) {
				logger.error( "getClientData Error: " + e.toString() );
			}
		}
		logger.info("Exit from DataAccessService :: getResults processing ended");
		return doc;
	}

	/**
	 * Returns client-specific data based on a client company number.
	 *
	 * @param clientCode The client company number whose information
	 * will be returned.
	 * @param serverColumn The client database column name used to identify the application server.
	 * @param dataSources The list of data source names in a comma separated string.
	 * @return The client company specific data along with DataSource in an XML document.
	 */
	public Document getClientData(String clientCode, String serverColumn, String dataSources) {
           
        logger.info(" Enter in DataAccessService :: getClientData processing started");
		
		if( clientCode == null ) return null;
		logger.debug( "getClientData: " + clientCode );
		Document doc = null;
		Connection conn = null;
		CallableStatement stmt = null;
		
		String[] resultColumns = { "db_name", "comp_name", serverColumn };
		
		DataAccessInputs inputs = new DataAccessInputs();
		
		inputs.setDataSource(dataSources);
		inputs.setStoredProc("KL_SP..duo_get_companyDB");
		inputs.setReturnCode(true);
		// The return code is the OUT integer at position 1, matching setReturnCode(true); the
		// company number and message follow at 2 and 3.
		inputs.addCallableArg(new CallableStmtArg(1, "OUT", "ReturnCode", null, Types.INTEGER, 0));
		inputs.addCallableArg(new CallableStmtArg(2, "IN", "comp_nr", clientCode, Types.VARCHAR, 0));
		inputs.addCallableArg(new CallableStmtArg(3, "INOUT", "Error_Msg", null, Types.VARCHAR, 0));
		
		try {
		    
		    Hashtable env = new Hashtable(7);
		    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory" );
		    		    
		    InitialContext initContext = new InitialContext(env);	
		    
		    // Tokens are not trimmed, so "A, B" looks up "jdbc/ B". Empty tokens are skipped, so
		    // "A,,B" tries A then B. A null list throws inside the try, and the method returns
		    // null.
		    StringTokenizer strTok = new StringTokenizer( inputs.getDataSource(), "," );
		    
		    // Use the first data source that yields a connection
		    while(strTok.hasMoreTokens()) {
		    	
		    			String token = strTok.nextToken();
		    			logger.info("DataSource: "+token);
		    			try {
		    				// A failed lookup or connect is logged and the next name is tried. The
		    				// first success breaks the loop.
		    				DataSource ds = (DataSource)initContext.lookup("jdbc/"+token.toUpperCase());
		    				conn = ds.getConnection();
		    				break;
		    			} catch( Exception ex ) { logger.warn("DataSource " + token + ": " + ex.toString()); continue; }
		    			
		    			
		    }
		    initContext.close();

			logger.info("Prepare call Statement Client data :: " + JDBCUtil.prepareCallableStatement(inputs)); 
			// If no data source yields a connection, conn is still null here. The exception is
			// caught below and the method returns null.
			stmt = conn.prepareCall(JDBCUtil.prepareCallableStatement(inputs));
			JDBCUtil.processArguments(inputs, stmt);
			
			doc = JDBCUtil.toDocument(inputs, stmt);
			
			Node parent;
			Node node;
			List list;
			
			//Keep only db_name, comp_name and the server column,
			//renamed to Database, CompanyName and Datasource
			parent = DOMUtil.getChild(doc, "daws:ResultSetMetaData", true);
			((Element)parent).setAttribute("ColumnCount", String.valueOf(resultColumns.length));
			list = DOMUtil.getChildren(parent, "daws:ColumnMetaData");
			for( Iterator i=list.iterator(); i.hasNext(); ) {
				node = (Node)i.next();
				String name = DOMUtil.getAttribute(node, "ColumnLabel");
				if (! keepColumn(resultColumns, name)) {
				    		  parent.removeChild(node);
				}
				else {
				    		  if( serverColumn.equals(name) ) {
					    	((Element)node).setAttribute("ColumnLabel", "Datasource");
				    			  }
				    			  // name was read before any renaming, so if serverColumn is
				    			  // "db_name" or "comp_name" the later check overwrites
				    			  // "Datasource" with "Database" or "CompanyName".
				    			  if( "db_name".equals(name) ) {
				    				  ((Element)node).setAttribute("ColumnLabel", "Database");
				    			  }		    			  
				    			  if( "comp_name".equals(name) ) {
				    				  ((Element)node).setAttribute("ColumnLabel", "CompanyName");
				    			  }	
				}		    	
			}
			// Only this Row node is filtered the same way as the metadata.
			parent = DOMUtil.getChild(doc, "daws:Row", true);
			list = DOMUtil.getChildren(parent, "daws:Column");
			for( Iterator i=list.iterator(); i.hasNext(); ) {
				node = (Node)i.next();
				String name = DOMUtil.getAttribute(node, "name");
				if (! keepColumn(resultColumns, name)) {
					parent.removeChild(node);
				}
				else {
					if( serverColumn.equals(name) ) {
						((Element)node).setAttribute("name", "Datasource");
					}
					if( "db_name".equals(name) ) {
				    		  ((Element)node).setAttribute("name", "Database");
					}		    			  
					if( "comp_name".equals(name) ) {
				    		  ((Element)node).setAttribute("name", "CompanyName");
					}	
				}		    	
			}
			
		} catch (Exception e) {
			logger.error( "Exception occurred in getClientData:" ,e );
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (conn != null) conn.close();
			} catch (SQLException e) { }
		}
		if( logger.isDebugEnabled() && doc != null ) {
			try {
				//Use a Transformer to quickly display results
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				transformer.transform(new DOMSource(doc), result);
				logger.debug( "getClientData Results: " + sw.toString() );
			} catch (Exception e) {
				logger.error( "getClientData Error: " + e.toString() );
			}
		}
		logger.info(" Exit from DataAccessService :: getClientData processing ended");
		return doc;
	}
	
	
	/**
	 * Returns an error document for an error message.
	 *
	 * @param e The error message as a String object.
	 * @return Error document.
	 */
	public Document getErrors(String e) throws Exception {
		Document doc = JDBCUtil.getResultsDoc();
		Element resultsElement = JDBCUtil.getResultsElement(doc);
		Element errorElement = doc.createElement("daws:Errors");
		// Error documents always carry code "1".
		errorElement.setAttribute("code", "1");
		errorElement.appendChild(doc.createTextNode(e));
		resultsElement.appendChild(errorElement);
		return doc;
	}
	
	
	/**
	 * Returns an error document for an exception.
	 *
	 * @param e The errors as an Exception object.
	 * @return Error document.
	 */
	public Document getErrors(Exception e) throws Exception {
		Document doc = JDBCUtil.getResultsDoc();
		Element resultsElement = JDBCUtil.getResultsElement(doc);
		Element errorElement = doc.createElement("daws:Errors");
		errorElement.setAttribute("code", "1");
		errorElement.appendChild(doc.createTextNode(e.getMessage()));
		resultsElement.appendChild(errorElement);
		return doc;
	}
	
	
	/**
	 * Exact, case-sensitive match. A null name gives false as long as no entry is null.
	 */
	private boolean keepColumn(String[] resultColumns, String name) {
		boolean keepColumn = false;
		for( int ii = 0; ii < resultColumns.length; ii++ ) {
			if( resultColumns[ii].equals(name) ) {
				keepColumn = true;
				break;
			}
		}
		return keepColumn;
	}
	

	/**
	 * Parses XML into and returns DataAccessInputs object.
	 * @see #getInputs( Document )
	 * @param xml An XML String.
	 * @return A DataAccessInputs object created using the XML input.
	 */
	public DataAccessInputs getInputs( String xml ) {
    		// A null or malformed string is logged, and getInputs(Document) then returns null.
    		Document doc = null;
		try {
			doc = DOMUtil.xml4jParse(new InputSource(new StringReader(xml)));
		} catch (Exception exe) {
			logger.error( "Exception occurred in getInputs:" , exe );
		}
		return getInputs(doc);
	}

	/**
	 * Parses XML input stream into and returns DataAccessInputs object.
	 * @see #getInputs( Document )
	 * @param in A SAX InputSource.
	 * @return A DataAccessInputs object created using the XML input.
	 */
	public DataAccessInputs getInputs(InputSource in) {
    		Document doc = null;
		try {
			doc = DOMUtil.xml4jParse(in);
		} catch (Exception exe) {
			logger.error( "Exception occurred in getInputs:" , exe );
		}
		return getInputs(doc);
	}

	
	/**
	 * Returns null on XmlException. validationOptions may be null, as getInputsXMLBean passes it.
	 */
	public XmlObject parseXml( String xmlAsString , XmlOptions validationOptions){
		XmlObject xml = null;
		try{
			xml = XmlObject.Factory.parse( xmlAsString, validationOptions );
			System.out.println("parseXml method : "+xml);
		} catch(XmlException e){
			logger.error( "parseXml:" , e );
		}
		return xml;
	}
	
	/**
	 * parse XML into and returns DataAccessInputs object.
	 * @see #getInputs( Document )
	 * @param xml An XML String.
	 * @return A DataAccessInputs object created using the XML input.
	 */
	public DataAccessInputs getInputsXMLBean( String xml ) {
	    
		if( xml == null ) return null;
		logger.debug( "Input XML: " + xml );
		
    	DataAccessInputs inputs = null;
		try {
			
			ArrayList validationErrors = new ArrayList();
			XmlOptions validationOptions = new XmlOptions();
			// The listener collects the messages produced by validate() so printErrors can log
			// them.
			validationOptions.setErrorListener( validationErrors );
						
			// Parsed without options and validated separately below. A document whose root is not
			// Inputs fails this cast, and the catch turns that into null.
			InputsDocument inputDoc = (InputsDocument)parseXml( xml, null );
			if (inputDoc == null){
				return null;}
			
			boolean isValid = inputDoc.validate( validationOptions );
			if ( !isValid ){
				printErrors ( validationErrors );
				return null;
			}
			
			InputsDocument.Inputs xmlInputs = inputDoc.getInputs();
			
			// This exception is caught below, so a missing or empty DataSource yields null rather
			// than propagating.
			if( xmlInputs.getDataSource() == null || xmlInputs.getDataSource().equals("") ) {
			    	throw new Exception("DataSource Missing");
			}
					
			inputs = new DataAccessInputs();
			inputs.setDataSource(xmlInputs.getDataSource());
			if( xmlInputs.isSetReturnCode() ) {
				// Without a ReturnCode element, the DataAccessInputs default stands.
				inputs.setReturnCode( "Y".equals(EnumYesNoToString(xmlInputs.getReturnCode().intValue())) );		
			}
			
			boolean addResultSetOutput = false;
			if( xmlInputs.isSetOracle() ) {
				inputs.setOracleCall("Y".equals(xmlInputs.getOracle().getStringValue()));		
				addResultSetOutput = "Y".equals(EnumYesNoToString(xmlInputs.getOracle().getAddResultSetOutput().intValue()));
			}
			
			// Database plus Procedure take precedence over SP. Unlike the DOM path, having neither
			// throws nothing here and leaves the stored procedure unset.
			if( xmlInputs.getDatabase() != null && xmlInputs.getProcedure() != null ) {
				inputs.setStoredProc(xmlInputs.getDatabase(), xmlInputs.getProcedure());
			} else if( xmlInputs.getSP() != null ) {
				inputs.setStoredProc(xmlInputs.getSP());
			}

			// Positions are 1-based JDBC parameter indexes. A return code takes position 1, so XML
			// args start at 2.
			int argIndex = 1;
			if( inputs.isReturnCode() ) {
				inputs.addCallableArg(new CallableStmtArg(argIndex++, "OUT", "ReturnCode", null, Types.INTEGER, 0));
			}
			
			InputsDocument.Inputs.Arg args[] = xmlInputs.getArgArray();

			for (int i=0; i<args.length; i++){
				
				// The enum ordinal becomes a lowercase type name. Only "decimal" gets scale 20;
				// this path reads no scale attribute.
				String jdbcType = EnumJdbcTypeToString(args[i].getJdbcType().intValue());
				inputs.addCallableArg(new CallableStmtArg(
						argIndex++, 
						EnumTypeToString(args[i].getType().intValue()), 
						args[i].getName(), 
						args[i].getStringValue(), 
						jdbcType, 
						jdbcType.equals("decimal") ? 20 : 0
				));
			}

			// -10 is the Oracle cursor type code
			if( addResultSetOutput ) {
				// It always takes the last position, after every XML arg.
				inputs.addCallableArg(new CallableStmtArg(argIndex++, "OUT", "ResultSet", null, -10, 0));
			}
		} catch (Exception exe) {
			logger.error( "Exception occurred in getInputsXMLBean:" , exe );
			System.out.println("Exception occurred in getInputsXMLBean:" + exe);
			inputs = null;
		}
		return inputs;
	}	
	

    	/**
    	 * XMLBeans enum ints start at 1 in schema order. Any other value falls back to "N".
    	 */
    	public static String EnumYesNoToString(int type){
    		switch (type){
    		  case 1:
    			  return "Y";
    		  case 2:
    			  return "N";
    		}
    		return "N";
    	}
    	
    	/**
    	 * Unknown values fall back to "IN".
    	 */
    	public static String EnumTypeToString(int type){
    		switch (type){
    		  case 1:
    			  return "IN";
    		  case 2:
    			  return "OUT";
    		  case 3:
    			  return "INOUT";
    		}
    		return "IN";
    	}
	
    	/**
    	 * Unknown values fall back to "string".
    	 */
    	public static String EnumJdbcTypeToString(int jdbcType){
    		switch (jdbcType){
    		  case 1:
    			  return "string";
    		  case 2:
    			  return "integer";
    		  case 3:
    			  return "float";
    		  case 4:
    			  return "double";
    		  case 5:
    			  return "decimal";
    		  case 6:
    			  return "boolean";
    		  case 7:
    			  return "time";
    		  case 8:
    			  return "date";
    		  case 9:
    			  return "datetime";
    		  case 10:
    			  return "byte";
    		  case 11:
    			  return "cursor";
    		}
    		return "string";
    	}

    	/**
    	 * The header goes to stdout and the log; each error becomes its own log entry.
    	 */
    	public void printErrors( ArrayList validationErrors ){
    		System.out.println("Errors discovered during validation: \n");
    		logger.error("Errors discovered during validation: \n");
    		Iterator iter = validationErrors.iterator();
    		while (iter.hasNext())
    		{
    			logger.error(">> " + iter.next() + "\n");
    		}
    	}
	
	/**
	 * Transforms XML Document into a DataAccessInputs object.
	 * @param doc A DOM level org.w3c.dom.Document.
	 * @return A DataAccessInputs object created using the XML input.
	 */
	public DataAccessInputs getInputs(Document doc) {
		DataAccessInputs inputs = null;
		if( doc == null ) return inputs;
		try {
			
			// A document without an Inputs root returns null without logging.
			Node root = DOMUtil.getChild(doc, "daws:Inputs");
			if( root == null ) return inputs;
			
			Node nodeDataSource = DOMUtil.getChild(root, "daws:DataSource");
			if( nodeDataSource == null ) {
			    	throw new Exception("DataSource Missing");
			}
			
			Node nodeDatabase = DOMUtil.getChild(root, "daws:Database");
			Node nodeProcedure = DOMUtil.getChild(root, "daws:Procedure");
			Node nodeSP = DOMUtil.getChild(root, "daws:SP");
			// Database or Procedure alone passes this check, but then falls through to SP and
			// throws at the else below.
			if( nodeDatabase == null && nodeProcedure == null && nodeSP == null ) {
			    	throw new Exception("Database and/or Stored Procedure Missing");
			}
			Node nodeReturnCode = DOMUtil.getChild(root, "daws:ReturnCode");
			Node nodeOracle = DOMUtil.getChild(root, "daws:Oracle");
					
			inputs = new DataAccessInputs();
			inputs.setDataSource(DOMUtil.getTextValue(nodeDataSource));
			// Only the exact text "Y" enables the return code; "y" or "Yes" disable it.
			if( nodeReturnCode != null ) inputs.setReturnCode( "Y".equals(DOMUtil.getTextValue(nodeReturnCode)) );
			
			boolean addResultSetOutput = false;
			if( nodeOracle != null ) {
				inputs.setOracleCall( "Y".equals(DOMUtil.getTextValue(nodeOracle)) );
				// The result-set output comes from the Oracle element's addResultSetOutput
				// attribute, not its text.
				addResultSetOutput = "Y".equals(DOMUtil.getAttribute(nodeOracle, "addResultSetOutput"));
			}
			
			if( nodeDatabase != null && nodeProcedure != null ) {
				inputs.setStoredProc(DOMUtil.getTextValue(nodeDatabase), DOMUtil.getTextValue(nodeProcedure));
			} else if( nodeSP != null ) {
				inputs.setStoredProc(DOMUtil.getTextValue(nodeSP));
			} else {
			    	throw new Exception("Database and/or Stored Procedure Missing");
			}

			int argIndex = 1;
			if( inputs.isReturnCode() ) {
				inputs.addCallableArg(new CallableStmtArg(argIndex++, "OUT", "ReturnCode", null, Types.INTEGER, 0));
			}
			
			List list = DOMUtil.getChildren(root, "daws:Arg");
		    
			for( Iterator i=list.iterator(); i.hasNext(); ) {
				Node node = (Node)i.next();
				String jdbcType = DOMUtil.getAttribute(node, "jdbcType");
				// An explicit scale wins. Otherwise "decimal" gets 20 and every other type 0; for
				// example scale="4" gives 4. A non-numeric scale, or a missing jdbcType with no
				// scale, throws and the result is null.
				String scale = DOMUtil.getAttribute(node, "scale");
				inputs.addCallableArg(new CallableStmtArg(
						argIndex++, 
						DOMUtil.getAttribute(node, "type"), 
						DOMUtil.getAttribute(node, "name"), 
						DOMUtil.getTextValue(node), 
						jdbcType, 
						scale != null ? Integer.parseInt(scale) : jdbcType.equals("decimal") ? 20 : 0
				));
			}

			// -10 is the Oracle cursor type code
			if( addResultSetOutput ) {
				inputs.addCallableArg(new CallableStmtArg(argIndex++, "OUT", "ResultSet", null, -10, 0));
			}
			
		} catch (Exception exe) {
			logger.error( "Exception occurred in getInputs:" , exe );
			inputs = null;
		}
		return inputs;
	}
	
	

}
