/*
 * Each test class binds the database once. Before each test's own setup, the schema is reloaded
 * and the open-connection count reset, as JUnit runs a superclass's @BeforeEach first. exec() and
 * rows() take connections from the unwrapped ds, so only the beans' connections through JNDI are
 * counted.
 */
package jalroRio.wfm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the database tests: the JNDI binding, a fresh schema per test, and row helpers. The beans
 * get the DataSource through a proxy that counts the connections they take and have not closed.
 */
abstract class DbTest {

	static final String DB = WfmJndi.setting("wfm.test.db.name", "wfm_test");
	static DataSource ds;
	/**
	 * Connections taken through the JNDI proxy and not yet closed; tests expect 0 once a bean is
	 * done.
	 */
	static final AtomicInteger open = new AtomicInteger();

	@BeforeAll
	static void bindDataSource() throws Exception {
		ds = WfmJndi.bind(DB);
		// rebind replaces whatever is already bound under that name with the counting proxy.
		new InitialContext().rebind("java:comp/env/jdbc/aheevaccs", proxy(DataSource.class, ds, (m, result) -> {
			if (!m.getName().equals("getConnection")) {
				return result;
			}
			open.incrementAndGet();
			// A flag for each connection, so a second close does not lower the count twice.
			AtomicBoolean closed = new AtomicBoolean();
			return proxy(Connection.class, result, (cm, r) -> {
				if (cm.getName().equals("close") && !closed.getAndSet(true)) {
					open.decrementAndGet();
				}
				return r;
			});
		}));
	}

	/**
	 * Hook given the invoked method and its result; what it returns is what the caller receives.
	 */
	interface After {
		Object call(Method m, Object result) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Object target, After after) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			try {
				return after.call(m, m.invoke(target, args));
			} catch (InvocationTargetException e) {
				// Rethrowing the cause makes callers see the bean's real exception, such as
				// SQLException, rather than the reflection wrapper.
				throw e.getCause();
			}
		});
	}

	@BeforeEach
	void freshSchema() throws Exception {
		WfmJndi.loadSchema(DB);
		// Reset after the schema load, so connections left unclosed by an earlier test don't
		// count.
		open.set(0);
	}

	static void exec(String... sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			for (String one : sql) {
				st.execute(one);
			}
		}
	}

	/** Each row's columns joined by "|". */
	static List<String> rows(String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					// A SQL NULL column comes back from getString as null and is appended as the
					// text "null".
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				out.add(sb.toString());
			}
		}
		return out;
	}

	/** Tenant 1: groups 10 (MOP 1) and 20, agents 1001 and 1002 in group 10; agent 2001 in tenant 2. */
	static void people() throws Exception {
		exec("INSERT INTO cfg_user VALUES (5, 'supervisor', 'ADMIN')",
				"INSERT INTO cfg_agent_group (DBID, NAME, QUEUE, TENANT_DBID, MOP_DBID) VALUES "
						+ "(10, 'Sales East', 'q_east', 1, 1), (20, 'Support', 'q_support', 2, 2)",
				"INSERT INTO cfg_person (DBID, LOGIN_ID, FIRST_NAME, LAST_NAME, TENANT_DBID, IS_AGENT, AGENT_GROUP_DBID) VALUES "
						+ "(1, '1001', 'Marie', 'Tremblay', 1, 1, 10), (2, '1002', 'Luc', 'Gagnon', 1, 1, 10), "
						+ "(3, '2001', 'Anne', 'Roy', 2, 1, 20)",
				"INSERT INTO cfg_activity VALUES (1, 'Training'), (2, 'Integration'), (3, 'Production'), (4, 'Continuing training')");
	}
}
