package jalroRio.wfm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import com.mysql.cj.jdbc.MysqlDataSource;

/**
 * Does the servlet container's part for the tests and the example: binds a MySQL Connector/J
 * DataSource at java:comp/env/jdbc/aheevaccs with Tomcat's naming classes, and loads the shipped
 * schema. Settings are system properties: wfm.db.host, wfm.db.port, wfm.db.user,
 * wfm.db.password, wfm.db.name.
 */
public final class WfmJndi {

	private WfmJndi() {
	}

	public static String setting(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	static String serverUrl() {
		return "jdbc:mysql://" + setting("wfm.db.host", "127.0.0.1") + ":" + setting("wfm.db.port", "3306") + "/";
	}

	/** Binds the DataSource of the named database and returns it. */
	public static MysqlDataSource bind(String database) throws Exception {
		MysqlDataSource ds = new MysqlDataSource();
		// The beans rely on MySQL's lenient mode (no strict checks on inserted values; the driver
		// adds STRICT_TRANS_TABLES back unless jdbcCompliantTruncation=false), on MariaDB reading a
		// UNION's derived table in branch order (derived_with_keys=off) and scroll plain result sets
		// (beforeFirst, last).
		ds.setURL(serverUrl() + database + "?sessionVariables=sql_mode='NO_ENGINE_SUBSTITUTION',"
				+ "optimizer_switch='derived_with_keys=off'&jdbcCompliantTruncation=false"
				+ "&scrollTolerantForwardOnly=true&openTelemetry=DISABLED");
		ds.setUser(setting("wfm.db.user", "root"));
		ds.setPassword(setting("wfm.db.password", ""));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		InitialContext ic = new InitialContext();
		try {
			ic.lookup("java:comp/env/jdbc");
		} catch (NameNotFoundException e) {
			ic.createSubcontext("java:");
			ic.createSubcontext("java:comp");
			ic.createSubcontext("java:comp/env");
			ic.createSubcontext("java:comp/env/jdbc");
		}
		ic.rebind("java:comp/env/jdbc/aheevaccs", ds);
		return ds;
	}

	/** Drops and creates the database, then loads src/main/resources/wfm-schema.sql into it. */
	public static void loadSchema(String database) throws Exception {
		String sql;
		try (InputStream in = WfmJndi.class.getResourceAsStream("/wfm-schema.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		try (Connection c = DriverManager.getConnection(serverUrl(), setting("wfm.db.user", "root"),
				setting("wfm.db.password", "")); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + database);
			st.execute("CREATE DATABASE " + database);
			st.execute("USE " + database);
			for (String one : sql.split(";")) {
				if (!one.isBlank()) {
					st.execute(one);
				}
			}
		}
	}
}
