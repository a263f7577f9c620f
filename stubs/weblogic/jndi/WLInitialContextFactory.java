/*
 * Stand-in for WebLogic's JNDI initial context factory, on the test classpath only (stubs/).
 * Its context serves lookup and close alone: each "jdbc/NAME" that jndi.properties sets to a MariaDB
 * JDBC URL is a DataSource; any other name is not found. MariaDB stands in for the Sybase
 * server, so prepareCall first turns Sybase's call text into MariaDB's.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * Unlike WebLogic's context, which can also list, bind and unbind names, this stub's context
 * throws on every method but lookup and close.
 */
public class WLInitialContextFactory implements InitialContextFactory {

	private static final Pattern RETURN_STATUS = Pattern.compile("\\{\\s*\\?\\s*=\\s*call\\s+(\\S+)\\s*\\(\\s*(.*?)\\s*\\)\\s*\\}");

	public Context getInitialContext(final Hashtable env) {
		return (Context)proxy(Context.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				if (method.getName().equals("close")) return null;
				if (!method.getName().equals("lookup")) throw new OperationNotSupportedException(method.getName());
				final String url = (String)env.get(String.valueOf(args[0]));
				if (url == null) throw new NameNotFoundException(String.valueOf(args[0]));
				return proxy(DataSource.class, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (!method.getName().equals("getConnection")) throw new UnsupportedOperationException(method.getName());
						return connection(DriverManager.getConnection(url));
					}
				});
			}
		});
	}

	/**
	 * Passes every call on to MariaDB's connection, with prepareCall's text in MariaDB's form.
	 */
	private static Connection connection(final Connection conn) {
		return (Connection)proxy(Connection.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("prepareCall")) args[0] = toMariaDB((String)args[0]);
				try {
					return method.invoke(conn, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	/**
	 * "db..proc" becomes "db.proc", and "{ ? = call P ( a, b ) }" becomes "{ call P ( ?, a, b ) }":
	 * the Sybase return status is the procedure's first OUT parameter.
	 */
	static String toMariaDB(String sql) {
		sql = sql.replace("..", ".");
		Matcher m = RETURN_STATUS.matcher(sql);
		if (m.matches()) {
			sql = "{ call " + m.group(1) + " ( ?" + (m.group(2).length() > 0 ? ", " + m.group(2) : "") + " ) }";
		}
		return sql;
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
	}
}
