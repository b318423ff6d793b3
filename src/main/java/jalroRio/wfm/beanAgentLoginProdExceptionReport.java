/*
 * Builds three exception lists for one tenant and one day from a MySQL database reached through a
 * JNDI DataSource. The lists hold agents whose login time falls short of their production time by
 * at least a set fraction, agents with login time but no production, and agents with integration
 * gaps. Callers set the tenant, window times and threshold, call buildExceptionReport with a
 * MM/DD/YYYY date, then read the public Vectors of beanAgentLoginProdInfo. Each query opens and
 * closes its own connection, while the lists and a per-agent map are instance state that every run
 * rebuilds.
 */
package jalroRio.wfm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class beanAgentLoginProdExceptionReport {

	/**
	 * Set only by the constructor and stays null if the lookup fails; each query method then
	 * throws a NullPointerException, which its SQLException handler does not catch.
	 */
	private DataSource m_ds = null;
	/**
	 * Appended to the report date to open the query window. The window closes at the report date
	 * plus endTime plus one day, so with both defaults it runs from 01:00 on the day to 01:00 the
	 * next day.
	 */
	private String startTime = "01:00:00";
	private String endTime = "01:00:00";
	/**
	 * Threshold for 1 - login/production as a fraction: 0.15 keeps an agent whose login is at most
	 * 85% of production time.
	 */
	public double percentage = 0.15;
	/**
	 * Result lists, each cleared and refilled by its own build method.
	 */
	public Vector m_ProdGTLogin = new Vector();
	public Vector m_NoProdButLogin = new Vector();
	public Vector m_IntegrationValidate = new Vector();

	/**
	 * Bound into every tenant-filtered query, so it must be set before building the report or
	 * looking up group names.
	 */
	private String tenant_dbid = "";

	/**
	 * Keys join agent id and group id with a pipe, so agent 1001 in group 7 gives 1001|7; values
	 * carry only those two ids.
	 */
	private HashMap map_first_last = new HashMap();

	public void setStartTime(String sTime){
		startTime = sTime;
	}

	public void setEndTime(String eTime){
		endTime = eTime;
	}

	public void setPercentage(double percent){
		percentage = percent;
	}

	public void setTenantDBID(String tdbid) {
		tenant_dbid = tdbid;
	}

	/**
	 * Any naming failure is printed and swallowed, so construction always succeeds even without a
	 * DataSource.
	 */
	public beanAgentLoginProdExceptionReport() {
		try{
			Context initContext = new InitialContext();
			Context envContext = (Context)initContext.lookup("java:comp/env");

			if (envContext == null)
				throw new Exception("Boom - No Context");

			m_ds = (DataSource)envContext.lookup("jdbc/aheevaccs");

			if (m_ds != null)
				System.out.println(new Date().toString() + "  " + "Got Context");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The map is cleared and rebuilt first. A SQLException in one step is logged and the later
	 * steps still run. The integration check ignores sDate and spans all dates.
	 */
	public void buildExceptionReport(String sDate) {
		buildFirstLoginLastLogoutMap(sDate);
		buildProductionGreaterThanLogin(sDate);
		buildNoProductionButLogin(sDate);
		buildIntegrationValidation();
	}

	/*
	 * this return a list of agent that have a percentage of production >= percentage filter defined by the user
	 */
	private void buildProductionGreaterThanLogin(String sDate) {
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String q = "";
		beanAgentLoginProdInfo info = null;

		System.out.println(new Date().toString() + "  " + "Start Date=[" + sDate + "]");

		m_ProdGTLogin.clear();

		try{
			connection = m_ds.getConnection();
			// HAVING reuses the total_login alias, as MySQL allows. Example: 3400 s of login
			// against 4000 s of production gives 1 - 0.85 = 0.15, which the default threshold
			// keeps; a zero production_time makes the ratio NULL in MySQL, so that row is dropped.
			q = "SELECT event_date, "
					+ "A.agent_id, "
					+ "grp_dbid, "
					+ "SUM(t_login) AS total_login, "
					+ "production_time, "
					+ "integration, "
					+ "ack, "
					+ "comments, "
					+ "first_name, "
					+ "last_name, "
					+ "(1 - (SUM(t_login) / production_time)) AS percentage "
					+ "FROM datamart_cmp_info_no_agg A, wfm_production_time W, cfg_person P "
					+ "WHERE event_time >= ? AND event_time <= DATE_ADD(?, INTERVAL 1 DAY) "
					+ "AND event_date = ? "
					+ "AND A.AGENT_ID=P.LOGIN_ID "
					+ "AND A.agent_id = W.agent_id "
					+ "AND A.grp_dbid = W.grp_id "
					+ "AND tenant_dbid=? "
					+ "GROUP BY A.agent_id, grp_dbid "
					+ "HAVING (1 - (total_login / production_time)) >= ?";

			System.out.println(new Date().toString() + "  " + q);

			stmt = connection.prepareStatement(q);
			// Parameters 1 and 2 bound event_time, 3 limits event_date to the day in YYYY-MM-DD
			// form, 4 is the tenant and 5 the threshold.
			stmt.setString(1, changeFormatDate(sDate) + " " + startTime);
			stmt.setString(2, changeFormatDate(sDate) + " " + endTime);
			stmt.setString(3, changeFormatDate(sDate));
			stmt.setString(4, tenant_dbid);
			stmt.setDouble(5, percentage);
			rs = stmt.executeQuery();
			while (rs.next()){
				info = new beanAgentLoginProdInfo();
				info.agt_id = rs.getString("agent_id");
				info.first_name = rs.getString("first_name");
				info.last_name = rs.getString("last_name");
				info.grp_id = rs.getString("grp_dbid");
				info.totalLoginTime = rs.getLong("total_login");
				info.comments = rs.getString("comments");

				if (map_first_last.containsKey(info.agt_id + "|" + info.grp_id)){
				}

				m_ProdGTLogin.add(info);
			}

		}catch(SQLException e){
			System.out.println(new Date().toString() + "  " + "Exception 1 in buildProductionGreaterThanLogin()");
			e.printStackTrace();
		} finally {
			try{
				if (rs != null){
					rs.close();
				}
				if (stmt != null){
					stmt.close();
				}
				if (connection != null){
					connection.close();
				}
			}catch(Exception e){
				System.out.println(new Date().toString() + "  " + "Exception 2 in buildProductionGreaterThanLogin()");
				e.printStackTrace();
			}
		}
	}

	/*
	 * this return a list of agent that have no production but we have a login for 
	 */
	private void buildNoProductionButLogin(String sDate) {
		Connection connection = null;
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement createStmt = null;
		String q = "";
		beanAgentLoginProdInfo info = null;

		System.out.println(new Date().toString() + "  " + "Start Date=[" + sDate + "]");

		m_NoProdButLogin.clear();

		try{
			connection = m_ds.getConnection();
			stmt = connection.createStatement();

			// A temporary table lives as long as its connection, so it is dropped first in case
			// this connection still holds one; the create and the select below must run on this
			// same connection to see it.
			q = "DROP TABLE IF EXISTS tbl_total_login";
			System.out.println(new Date().toString() + "  " + q);
			stmt.executeUpdate(q);

			// Totals login per agent and group over the window and keeps only positive totals. It
			// stores event_time as YYYY-MM-DD so that it can equal wfm_production_time.event_date
			// in the join below. The slash-star text is an SQL comment, so those agent id
			// conditions do not apply.
			q = "CREATE TEMPORARY TABLE tbl_total_login "
					+ "AS SELECT agent_id, grp_dbid, first_name, last_name, DATE_FORMAT(event_time, '%Y-%m-%d') event_time, SUM(t_login) total_login "
					+ "FROM datamart_cmp_info_no_agg A, cfg_person P "
					+ "WHERE P.login_id = A.agent_id "
					+ "AND grp_dbid != '52' "
					+ "AND event_time >= ? "
					+ "AND event_time <= DATE_ADD(?, INTERVAL 1 DAY) "
					+ "/*AND agent_id NOT IN ('1234', '1235') "
					+ "AND length(agent_id) > 3*/ "
					+ "AND tenant_dbid=? "
					+ "GROUP BY agent_id, grp_dbid "
					+ "HAVING total_login > 0";

			System.out.println(new Date().toString() + "  " + q);
			createStmt = connection.prepareStatement(q);
			createStmt.setString(1, changeFormatDate(sDate) + " " + startTime);
			createStmt.setString(2, changeFormatDate(sDate) + " " + endTime);
			createStmt.setString(3, tenant_dbid);
			createStmt.executeUpdate();

			// P.agent_id is NULL exactly when no production row matches the agent, group and day;
			// rows whose production_time is 0 are kept too.
			q = "SELECT A.* "
					+ "FROM tbl_total_login A "
					+ "LEFT JOIN wfm_production_time P ON (A.agent_id=P.agent_id AND A.grp_dbid=P.grp_id AND A.event_time = P.event_date) "
					+ "WHERE P.agent_id is NULL OR P.PRODUCTION_TIME = 0";

			System.out.println(new Date().toString() + "  " + q);
			rs = stmt.executeQuery(q);
			while (rs.next()){
				info = new beanAgentLoginProdInfo();
				info.agt_id = rs.getString("agent_id");
				info.first_name = rs.getString("first_name");
				info.last_name = rs.getString("last_name");
				info.grp_id = rs.getString("grp_dbid");
				info.totalLoginTime = rs.getLong("total_login");

				if (map_first_last.containsKey(info.agt_id + "|" + info.grp_id)){
				}

				m_NoProdButLogin.add(info);
			}

		}catch(SQLException e){
			System.out.println(new Date().toString() + "  " + "Exception 1 in buildNoProductionButLogin()");
			e.printStackTrace();
		} finally {
			try{
				if (rs != null){
					rs.close();
				}
				if (createStmt != null){
					createStmt.close();
				}
				if (stmt != null){
					stmt.close();
				}
				if (connection != null){
					connection.close();
				}
			}catch(Exception e){
				System.out.println(new Date().toString() + "  " + "Exception 2 in buildNoProductionButLogin()");
				e.printStackTrace();
			}
		}
	}

	/*
	 * Build list of user with an integration problem
	 */
	private void buildIntegrationValidation() {
		Connection connection = null;
		ResultSet rs = null;
		ResultSet detailRS = null;
		PreparedStatement stmt = null;
		PreparedStatement detailStmt = null;
		String q = "";
		String min_date = "";
		String max_date = "";
		// Prepared once and re-run per agent; re-executing a JDBC statement closes its previous
		// ResultSet, so the finally block has only the last detailRS left to close.
		String detailQ = "SELECT * FROM wfm_production_time "
				+ "WHERE integration = 0 AND agent_id=? "
				+ "AND event_date BETWEEN ? AND ?";

		m_IntegrationValidate.clear();

		try{
			connection = m_ds.getConnection();

			// Keeps agents whose integration = 1 rows fall on at least two different dates; the
			// earliest and latest of those dates bound the detail search.
			q = "SELECT agent_id, first_name, last_name, grp_id, MIN(event_date) MIN_INTEGRATION, MAX(event_date) MAX_INTEGRATION "
					+ "FROM `wfm_production_time` P, cfg_person C "
					+ "WHERE integration = 1 "
					+ "AND C.login_id = P.agent_id AND tenant_dbid=? "
					+ "GROUP BY agent_id "
					+ "HAVING MIN(event_date) != MAX(event_date) ";		

			stmt = connection.prepareStatement(q);
			detailStmt = connection.prepareStatement(detailQ);

			System.out.println(new Date().toString() + "  " + q);

			stmt.setString(1, tenant_dbid);
			rs = stmt.executeQuery();
			while (rs.next()){
				String agt_id = rs.getString("agent_id");

				min_date = rs.getString("MIN_INTEGRATION");
				max_date = rs.getString("MAX_INTEGRATION");

				System.out.println(new Date().toString() + "  " + detailQ);

				detailStmt.setString(1, agt_id);
				detailStmt.setString(2, min_date);
				detailStmt.setString(3, max_date);
				detailRS = detailStmt.executeQuery();

				// Each integration = 0 row between those dates, ends included by BETWEEN, becomes
				// one entry. Names and group come from the summary row and the date from the
				// detail row, so integration on days 1 and 5 with a zero on day 3 yields one
				// entry, for day 3.
				while (detailRS.next()){
					beanAgentLoginProdInfo info = new beanAgentLoginProdInfo();
					info.agt_id = agt_id;
					info.first_name = rs.getString("first_name");
					info.last_name = rs.getString("last_name");
					info.grp_id = rs.getString("grp_id");
					info.event_date = detailRS.getString("EVENT_DATE");

					m_IntegrationValidate.add(info);
				}
			}

			System.out.println(new Date().toString() + "  " + "Number of Integration Exception[" + m_IntegrationValidate.size()+"]");
		}catch(SQLException e){
			System.out.println(new Date().toString() + "  " + "Exception 1 in buildIntegrationValidation()");
			e.printStackTrace();
		} finally {
			try{
				if (rs != null){
					rs.close();
				}

				if (detailRS != null){
					detailRS.close();
				}

				if (stmt != null){
					stmt.close();
				}

				if (detailStmt != null){
					detailStmt.close();
				}

				if (connection != null){
					connection.close();
				}
			}catch(Exception e){
				System.out.println(new Date().toString() + "  " + "Exception 2 in buildIntegrationValidation()");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns Unknown when no group matches the id for the tenant or when the query throws a
	 * SQLException.
	 */
	public String getAgentGroupName(String grp_id){
		String q = "SELECT NAME FROM cfg_agent_group WHERE DBID=? AND tenant_dbid=?";
		String grp_name = "Unknown";
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try{
			connection = m_ds.getConnection();
			stmt = connection.prepareStatement(q);
			stmt.setString(1, grp_id);
			stmt.setString(2, tenant_dbid);
			rs = stmt.executeQuery();
			if (rs.next()){
				grp_name = rs.getString("NAME");
			}
		}catch(SQLException e){
			System.out.println(new Date().toString() + "  " + "Exception 1 in getAgentGroupName()");
			e.printStackTrace();
		} finally {
			try{
				if (rs != null){
					rs.close();
				}
				if (stmt != null){
					stmt.close();
				}
				if (connection != null){
					connection.close();
				}
			}catch(Exception e){
				System.out.println(new Date().toString() + "  " + "Exception 2 in getAgentGroupName()");
				e.printStackTrace();
			}
		}

		return grp_name;
	}

	/**
	 * Reorders by position with no padding or checks, so MM/DD/YYYY becomes YYYY-MM-DD. Parts past
	 * the third are ignored and missing parts stay empty, so MM/DD gives -MM-DD.
	 */
	public String changeFormatDate(String dt) {
		String sDate = "";
		String sDay = "";
		String sMonth = "";
		String sYear = "";

		String tmp[] = dt.split("/");
		for (int i = 0; i < tmp.length; i++) {
			if (i == 0) {
				sMonth = tmp[i];
			}
			if (i == 1) {
				sDay = tmp[i];
			}
			if (i == 2) {
				sYear = tmp[i];
			}
		}

		sDate = sDate + sYear + "-";
		sDate = sDate + sMonth + "-";
		sDate = sDate + sDay;

		return sDate;
	}

	private void buildFirstLoginLastLogoutMap(String sDate) {
		beanAgentLoginProdInfo info = null;
		// Both time columns must fall in the same window, so each bound is set twice below.
		// Grouping is by agent only, giving one key per agent; the first_login and last_logout
		// values are not copied into the map.
		String q = "SELECT agent_id, grp_dbid, MIN(EVENT_TIME) first_login, MAX(EVENT_TIME) last_logout FROM datamart_agent_details "
				+ "WHERE firstLoginSTime >= ? "
				+ "AND firstLoginSTime <= DATE_ADD(?, INTERVAL 1 DAY) "
				+ "AND previousEventSTime >= ? "
				+ "AND previousEventSTime <= DATE_ADD(?, INTERVAL 1 DAY) "
				+ "GROUP BY agent_id";

		System.out.println(new Date().toString() + "  " + q);

		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		map_first_last.clear();

		try{
			connection = m_ds.getConnection();
			stmt = connection.prepareStatement(q);
			stmt.setString(1, changeFormatDate(sDate) + " " + startTime);
			stmt.setString(2, changeFormatDate(sDate) + " " + endTime);
			stmt.setString(3, changeFormatDate(sDate) + " " + startTime);
			stmt.setString(4, changeFormatDate(sDate) + " " + endTime);
			rs = stmt.executeQuery();
			while (rs.next()){
				info = new beanAgentLoginProdInfo();
				info.agt_id = rs.getString("AGENT_ID");
				info.grp_id = rs.getString("GRP_DBID");

				map_first_last.put(info.agt_id + "|" + info.grp_id, info);
			}

			System.out.println(new Date().toString() + "  " + "Number of elements=[" + map_first_last.size() + "]");

		}catch(SQLException e){
			System.out.println(new Date().toString() + "  " + "Exception 1 in buildFirstLoginLastLogoutMap()");
			e.printStackTrace();
		} finally {
			try{
				if (rs != null){
					rs.close();
				}
				if (stmt != null){
					stmt.close();
				}
				if (connection != null){
					connection.close();
				}
			}catch(Exception e){
				System.out.println(new Date().toString() + "  " + "Exception 2 in buildFirstLoginLastLogoutMap()");
				e.printStackTrace();
			}
		}
	}

}
