package com.obvario.ivr.benefits.access.util;

import com.obvario.ivr.benefits.access.beans.CallableStmtArg;
import com.obvario.ivr.benefits.access.beans.DataAccessInputs;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Class: JDBCUtil
 * Contains some static utility methods associated with JDBC.
 *
 * The XMLSchema Datatypes and their corresponding Java types are as follows:
 * XMLSchema Datatype   Java type
 * cursor               String
 * string               String
 * decimal              BigDecimal
 * integer              Integer
 * byte                 Integer
 * float                Float
 * double               Double
 * boolean              Boolean
 * time                 Time
 * date                 Timestamp
 * datetime             Timestamp
 *
 */

public class JDBCUtil {

    private static Logger logger = Logger.getLogger(JDBCUtil.class);

    private static final String xsdns   = "http://www.w3.org/2001/XMLSchema";

    private static final String PARAM_TYPE_IN     = "IN";
    private static final String PARAM_TYPE_OUT    = "OUT";
    private static final String PARAM_TYPE_INOUT  = "INOUT";

    private static final String RETURN_CODE = "ReturnCode";

    /**
     * Executes the callable statement and collects all result sets,
     * cursor results and output parameters of this call into a
     * results document.
     *
     * @param   inputs  DataAccessInputs object for callable statement
     * @param  stmt     CallableStatement prepared for the inputs
     * @return  The Document containing the results of this call
     *
     * @exception   Exception   when the results document cannot be built
     *
     */
    public static Document toDocument(DataAccessInputs inputs, CallableStatement stmt) throws Exception {

        logger.info(" Enter in JDBCUtil :: toDocument() ");

        Document doc = null;
        Element resultsElement = null;

        try {
            // Create document for return
            doc = getResultsDoc();

            // Get the results element to append all output results to it
            resultsElement = getResultsElement(doc);

            boolean results;
            boolean cursorResults = false;
            int rsnum=0;
            int rowsAffected = 0;

            // Get result from procedure call
            results = stmt.execute();

            // If Oracle is the target platform then have to check for
            // results from any cursor arguments
            if (inputs.isOracleCall()) {
                cursorResults = inputs.hasCursorArgs();
            }

            // The loop continues while a result set, an unread cursor argument, or an update count
            // remains; getUpdateCount returns -1 only when no results are left, which ends the
            // loop.
            do {
                // If there are results
                if((results|| cursorResults)) {

                    // This should be the resultset or any cursor
                    ResultSet rs = null;
                    if (results) {
                        rs = stmt.getResultSet();
                    }
                    else {
                        // Need to get it from a parameter
                        int cursorIndex = inputs.getCursorArg().getIndex();

                        // On the Oracle path a cursor comes back as an OUT parameter, read with
                        // getObject and cast to ResultSet, rather than through getResultSet.
                        rs = (ResultSet)stmt.getObject(cursorIndex);

                        // Remove arg so that it won't be used again
                        inputs.removeCallableArg(cursorIndex-1);
                    }
                    resultsElement.appendChild(processResultSet(rs,doc));
                    rsnum++;
                    logger.debug("ResultSet: " + rsnum);
                    rs.close(); // close ResultSet.
                }
                else {

                    // If none, then get number of rows affected, if any
                    rowsAffected = stmt.getUpdateCount();
                    if (rowsAffected >= 0) {
                        logger.debug(rowsAffected + " rows Affected.");
                    }
                }

                // This is called after each iteration so the statement moves to its next result;
                // it returns false both for an update count and for the end of results, and the
                // loop condition tells the two apart.
                results = stmt.getMoreResults();

                // If Oracle is the target platform then have to check for
                // results from any cursor arguments
                if (inputs.isOracleCall()) {
                    cursorResults = inputs.hasCursorArgs();
                }

            } while (results||cursorResults || (rowsAffected != -1));

            // Now get any outputs
            if (inputs.getOutputArgCount() > 0) {
                // Output parameters are read only after all result sets have been consumed.
                resultsElement.appendChild(processOutputs(inputs,stmt,doc));
            }
        }
        catch (SQLException e) { // database errors are reported in the results document
            // Database errors do not propagate; the error code and message are appended to the
            // Results element, and the partial document is returned. If the exception arises after
            // some result sets were appended, those stay in the document before the Errors
            // element.
            Element errorElement = doc.createElement("daws:Errors");
            errorElement.setAttribute("code", String.valueOf(e.getErrorCode()));
            errorElement.appendChild(doc.createTextNode(e.getMessage()));
            resultsElement.appendChild(errorElement);
        }

        logger.info("Exit from JDBCUtil :: toDocument() ");


        return doc;
    }

    /**
     * Returns a string containing the callable statement syntax for
     * the inputs provided
     */
    public static String prepareCallableStatement(DataAccessInputs inputs) throws Exception {

        String callable = "";
        String args = "";
        CallableStmtArg callableArg = null;

        // First setup the arguments for this call
        for (ListIterator i=inputs.getCallableArg().listIterator(); i.hasNext();) {

            // A ReturnCode argument gets no placeholder in the argument list; when isReturnCode is
            // set it is bound through the leading "? =" instead.
            callableArg = (CallableStmtArg) i.next();

            // Don't include RETURN_CODE as part of the normal arguments
            if (callableArg.getName().equals(RETURN_CODE))
                continue;

            // The separator goes before every placeholder but the first, so a ReturnCode
            // argument anywhere in the list leaves none behind.
            if (args.length() > 0)
                args +=", ";
            args +="?";

        }

        // Are we getting a return code also?
        if (inputs.isReturnCode()) {
            // Include return code argument as part of the prepared statement
            callable = "{ ? = ";
        }
        else
            callable = "{ ";

        // Prepare callable statement
        callable += "call " + inputs.getStoredProc() + " ( "+args+" ) }";
        // Example result: "{ ? = call proc ( ?, ? ) }" when a return code is expected, otherwise
        // "{ call proc ( ?, ? ) }".
        return callable;
    }

    /**
     * Sets up all arguments for the stmt object and
     * associates the appropriate values and data types
     * from this callableArg object
     */
    public static void processArguments(DataAccessInputs inputs, CallableStatement stmt) throws Exception {

        CallableStmtArg callableArg = null;
        // Equivalent EXEC statement text, built alongside the parameter bindings
        StringBuffer sqlQuery = new StringBuffer();
        boolean isString = false;
        // While this is false, the per-argument name and type notes and the line breaks are left
        // out of the text.
        boolean withDetails = false;

        sqlQuery.append("\nEXEC ");
        sqlQuery.append(inputs.getStoredProc());
        sqlQuery.append((withDetails)?"\n":"");

        // Process arguments used in this stored procedure
        for (ListIterator i=inputs.getCallableArg().listIterator(); i.hasNext();) {

            callableArg = (CallableStmtArg) i.next();
            if (callableArg.getType().equals(PARAM_TYPE_IN)) {
                // NULL values have special scenerios
                if(callableArg.getValue()==null) {
                    // A null value is written unquoted, so the text shows null rather than 'null'.
                    isString = false;
                    // setNull needs the JDBC type because a null carries no type of its own.
                    stmt.setNull(callableArg.getIndex(),callableArg.getJdbcType());
                }
                else {
                    if(isStringType(callableArg.getJdbcType()))
                        isString = true;
                    else
                        isString = false;
                    stmt.setObject(callableArg.getIndex(),callableArg.getValue());
                }
                sqlQuery.append((withDetails)?"/* "+callableArg.getName()+" "+SQLTypeToString(callableArg.getJdbcType())+" */ ":"");
                sqlQuery.append(isString?"'":"");
                sqlQuery.append(callableArg.getValue());
                sqlQuery.append(isString?"'":"");
                sqlQuery.append((withDetails)?"\n":"");
            }
            else if (callableArg.getType().equals(PARAM_TYPE_OUT)) {

                // A positive scale is passed through so that decimal outputs keep their fractional
                // digits; zero or a negative scale registers the type alone.
                if(callableArg.getScale() >0)
                    stmt.registerOutParameter(callableArg.getIndex(),callableArg.getJdbcType(),callableArg.getScale());
                else
                    stmt.registerOutParameter(callableArg.getIndex(),callableArg.getJdbcType());


                // A DECLARE is added for each named output so the text declares the variables it
                // passes as OUTPUT; ReturnCode is left out because it is bound through the "? ="
                // placeholder.
                if (!RETURN_CODE.equals(callableArg.getName())) {

                    StringBuffer declare = new StringBuffer();
                    declare.append("\nDECLARE @");
                    declare.append(callableArg.getName());
                    declare.append(" ");
                    declare.append(SQLTypeToString(callableArg.getJdbcType()));
                    // Each DECLARE is inserted at the front, so the declarations appear in reverse
                    // argument order ahead of the EXEC line.
                    sqlQuery.insert(0, declare.toString());
                    sqlQuery.append((withDetails)?"/* "+callableArg.getName()+" "+SQLTypeToString(callableArg.getJdbcType())+" */ ":"");
                    sqlQuery.append("@");
                    sqlQuery.append(callableArg.getName());
                    sqlQuery.append(" OUTPUT");
                    sqlQuery.append((withDetails)?"\n":"");
                }

            }
            else if (callableArg.getType().equals(PARAM_TYPE_INOUT)) {
                // NULL values have special scenerios
                if(callableArg.getValue()==null) {
                    isString = false;
                    stmt.setNull(callableArg.getIndex(),callableArg.getJdbcType());
                }
                else {
                    if(isStringType(callableArg.getJdbcType()))
                        isString = true;
                    else
                        isString = false;
                    stmt.setObject(callableArg.getIndex(),callableArg.getValue());
                }

                if(callableArg.getScale() >0)
                    stmt.registerOutParameter(callableArg.getIndex(),callableArg.getJdbcType(),callableArg.getScale());
                else
                    stmt.registerOutParameter(callableArg.getIndex(),callableArg.getJdbcType());


                if (!RETURN_CODE.equals(callableArg.getName())) {

                    StringBuffer declare = new StringBuffer();
                    declare.append("\nDECLARE @");
                    declare.append(callableArg.getName());
                    declare.append(" ");
                    declare.append(SQLTypeToString(callableArg.getJdbcType()));
                    sqlQuery.insert(0, declare.toString());
                    sqlQuery.append((withDetails)?"/* "+callableArg.getName()+" "+SQLTypeToString(callableArg.getJdbcType())+" */ ":"");
                    sqlQuery.append("@");
                    sqlQuery.append(callableArg.getName());
                    sqlQuery.append("=");
                    sqlQuery.append(isString?"'":"");
                    sqlQuery.append(callableArg.getValue());
                    sqlQuery.append(isString?"'":"");
                    sqlQuery.append(" OUTPUT");
                    sqlQuery.append((withDetails)?"\n":"");
                }
            }
            else {
                // Any type other than IN, OUT or INOUT, including different case, stops argument
                // setup.
                throw new Exception("processArguments: unknown argument type");
            }

            // Separators depend on the 1-based index: index 1 gets a space after the procedure
            // name, the last index gets a line break, and the rest get a comma.
            if (callableArg.getIndex() == 1)
                sqlQuery.append(" ");
            else if(callableArg.getIndex() == inputs.getCallableArgSize())
                sqlQuery.append("\n");
            else
                sqlQuery.append((withDetails)?",":", ");
        }
    }

    /**
     * Builds a ResultSet element with the metadata and rows of
     * this result set and returns it
     */
    public static Element processResultSet(ResultSet rs, Document doc) throws Exception {

        Element resultSet = doc.createElement("daws:ResultSet");

        ResultSetMetaData rsmd = rs.getMetaData();

        int colCount = rsmd.getColumnCount();

        // add ResultSetMetaData into this ResultSet
        Element resultSetMetaData = doc.createElement("daws:ResultSetMetaData");
        resultSetMetaData.setAttribute("ColumnCount", String.valueOf(colCount));

        for (int col = 1; col <= colCount; ++col) {
            Element columnMetaData = doc.createElement("daws:ColumnMetaData");
            columnMetaData.setAttribute("ColumnLabel", rsmd.getColumnLabel(col));
            columnMetaData.setAttribute("ColumnTypeName", rsmd.getColumnTypeName(col));
            columnMetaData.setAttribute("ColumnType", SQLTypeToString(rsmd.getColumnType(col)));
            columnMetaData.setAttribute("ColumnDisplaySize", String.valueOf(rsmd.getColumnDisplaySize(col)));
            // Only columnNullable counts as true; columnNullableUnknown is reported as false.
            if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable)
                columnMetaData.setAttribute("Nullable", "true");
            else
                columnMetaData.setAttribute("Nullable", "false");

            resultSetMetaData.appendChild(columnMetaData);
          }

        resultSet.appendChild(resultSetMetaData);

        // add ResultSetData into this ResultSet
        Element resultSetData = doc.createElement("daws:ResultSetData");
        String columnName;
        Object value;
        Element row;
        Element column;
        while (rs.next()) {
            row = doc.createElement("daws:Row");
            for (int i=1; i<=colCount; i++) {
                // The column label, not the column name, is used so that SQL aliases appear as the
                // attribute.
                columnName = rsmd.getColumnLabel(i);
                value = rs.getObject(i);
                column = doc.createElement("daws:Column");
                column.setAttribute("name", columnName);
                // A SQL NULL gives an empty Column element, which readers cannot tell apart from
                // an empty string.
                if(value!=null)
                    column.appendChild(doc.createTextNode(value.toString()));
                row.appendChild(column);
            }
            resultSetData.appendChild(row);
        }

        resultSet.appendChild(resultSetData);

        return resultSet;
    }

    /**
     * Builds an Outputs element holding the values of all
     * output arguments used in this call and returns it
     */
    public static Element processOutputs(DataAccessInputs inputs, CallableStatement stmt, Document doc) throws Exception {

        Element outputs = doc.createElement("daws:Outputs");

        // add OutputData into these Outputs
        Element outputData = doc.createElement("daws:OutputData");
        outputData.setAttribute("ParameterCount", String.valueOf(inputs.getOutputArgCount()));


        for (ListIterator i=inputs.getOutputArgs().listIterator(); i.hasNext();) {
            CallableStmtArg callableArg = (CallableStmtArg) i.next();
            Object value = stmt.getObject(callableArg.getIndex());
            // wasNull must follow the getObject call for the same parameter; it forces value to
            // null even if the driver returned a placeholder object.
            if (stmt.wasNull())
                value = null;

            //
            // Dump the results
            //
            Element parameter = doc.createElement("daws:Parameter");
            parameter.setAttribute("name", callableArg.getName());
            parameter.setAttribute("type", SQLTypeToString(callableArg.getJdbcType()));
            if(value!=null)
                parameter.appendChild(doc.createTextNode(value.toString()));
            outputData.appendChild(parameter);
        }

        outputs.appendChild(outputData);

        return outputs;
    }


    /**
     * Returns a new Document object (DOM Tree)
     */
    public static Document getResultsDoc() throws Exception {

        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch(ParserConfigurationException pce) {
            logger.error("getResultsDoc: Cannot create DOM tree:",pce);
            throw new Exception("getResultsDoc: Cannot create DOM tree");
        }

        return doc;
    }

    /**
     * Returns the DAWS Results element for the document
     */
    public static Element getResultsElement(Document doc) throws Exception {

        Element resultsElement = null;

        try {
            resultsElement = doc.createElement("daws:Results");
            // The daws prefix is declared only as a plain attribute; the elements are created
            // without a namespace, so the prefix is part of each element name.
            resultsElement.setAttribute("xmlns:daws", "http://ivr.benefits.example/DAWS");
            resultsElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            resultsElement.setAttribute("xsi:schemaLocation", "http://ivr.benefits.example/DAWS Results.xsd");
            doc.appendChild(resultsElement);
        }
        catch (DOMException de) {
           logger.error("getResultsElement: Cannot create Results element:",de);
           throw new Exception("getResultsElement: Cannot create Results element");
        }

        return resultsElement;
    }

    /**
     * Converts this DOM tree, doc, to a String and returns it
     */
    public static String serialize(Document doc) throws IOException {

        StringWriter writer = new StringWriter();

        try {
            if (doc != null) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // With no output properties set, the transformer writes the tree as-is, including
                // the XML declaration.
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets an empty or partial string
            // rather than an exception; a null doc also gives an empty string.
            logger.error("Cannot create DOM tree:", e);
        }

       return writer.getBuffer().toString();
    }

    /**
     * Returns the String representing the SQL Type
     */
    public static String SQLTypeToString(int type) {

        switch (type) {
        // -10 is the cursor type code used throughout this class; getSQLType maps "cursor" back to
        // it.
        case -10:                   // cursor
            return "cursor";
        // BIT is reported as "string" even though isStringType treats it as unquoted.
        case Types.BIT:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return "string";
        case Types.TINYINT:
          return "byte";
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return "integer";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "decimal";
        case Types.FLOAT:
            return "float";
        case Types.REAL:
        case Types.DOUBLE:
            return "double";
        case Types.BOOLEAN:
            return "boolean";
        case Types.DATE:
            return "date";
        case Types.TIME:
            return "time";
        case Types.TIMESTAMP:
            return "datetime";
        default:
            logger.error("SQLTypeToString warning: don't know how to handle type "+type);
            // Unknown types are logged and treated as strings so that building the document
            // carries on.
            return "string";
        }
    }
    /**
     * returns Integer that represents the String SQL Type
     */
    public static int getSQLType(String type) {

        // Matching is case-sensitive, and a null type throws NullPointerException.
        if (type.equals("string"))
            return Types.VARCHAR;
        else if (type.equals("integer"))
            return Types.INTEGER;
        else if (type.equals("float"))
          return Types.FLOAT;
        else if (type.equals("double"))
            return Types.DOUBLE;
        else if (type.equals("decimal"))
            return Types.NUMERIC;
        else if (type.equals("boolean"))
            return Types.BOOLEAN;
        else if (type.equals("time"))
            return Types.TIME;
        else if (type.equals("date"))
            return Types.DATE;
        else if (type.equals("datetime"))
            return Types.TIMESTAMP;
        else if (type.equals("byte"))
            return Types.TINYINT;
        else if (type.equals("cursor"))
            return -10;
        else {
            logger.error("getSQLType warning: don't know how to handle type "+type);
            // Unrecognised names fall back to VARCHAR after logging.
            return Types.VARCHAR;
        }

    }

    /**
     * Takes a constant as defined by java.sql.Types and tells whether
     * its values are written as quoted strings
     *   java.sql.Date	     Types.DATE
     *   java.sql.Time	     Types.TIME
     *   java.sql.Timestamp	 Types.TIMESTAMP
     *
     */
    public static boolean isStringType(int SQLType) {
        switch (SQLType) {
        case -10:                   // -10, cursor
        case Types.BIGINT:          // -5, java.lang.Long
        case Types.BINARY:          // -2, byte[]
        case Types.BIT:             // -7, java.lang.Integer (java.lang.Boolean)
        case Types.DECIMAL:         // 3, java.math.BigDecimal  // identical to NUMERIC
        case Types.DOUBLE:          // 8, java.lang.Double
        case Types.FLOAT:           // 6, java.lang.Double
        case Types.INTEGER:         // 4, java.lang.Integer
        case Types.LONGVARBINARY:   //-4, byte[]
        case Types.NULL:            // 0, "null"
        case Types.NUMERIC:         // 2, java.math.BigDecimal  // identical to DECIMAL
        case Types.REAL:            // 7, java.lang.Float
        case Types.SMALLINT:        // 5, java.lang.Integer
        case Types.TINYINT:         // -6, java.lang.Integer
        case Types.VARBINARY:       // -3, byte[]
            return false;

        case Types.CHAR:            // 1, java.lang.String
        case Types.DATE:            // 91, java.sql.Date
        case Types.LONGVARCHAR:     // -1, java.lang.String
        case Types.TIME:            // 92, java.sql.Time
        case Types.TIMESTAMP:       // 93, java.sql.Timestamp
        case Types.VARCHAR:         // 12, java.lang.String
            return true;

        // Types not listed here, such as CLOB or OTHER, are written unquoted.
        default:
            return false;
        }

    }
    /*
     * Returns the appropriate object for this Java Type
     */
    public static Object getJavaTypeObject(String value, String type, int scale) {

    	if (type.equals("string") || type.equals("cursor"))
    		return value;    // just a String
    	else if (type.equals("integer") || type.equals("byte"))
    		return Integer.valueOf(value);
    	else if (type.equals("float"))
    	  return Float.valueOf(value);
    	else if (type.equals("double"))
    		return Double.valueOf(value);
        else if (type.equals("decimal")) {
        	// The value is the number written, for example "123.45", set to the scale when one is given.
        	if(scale>0)
        		return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
        	else
        		return new BigDecimal(value);
        }
    	else if (type.equals("boolean"))
    		return Boolean.valueOf(value);
    	else if (type.equals("time"))
    		return Time.valueOf(value);
        else if (type.equals("date") || type.equals("datetime"))
        	// A plain date such as "2026-01-05" is taken as midnight of that day.
        	return Timestamp.valueOf(value.indexOf(':') < 0 ? value + " 00:00:00" : value);
        else {
        	logger.error("getJavaTypeObject warning: don't know how to handle type "+type);
        	return value;
        }
    }

}
