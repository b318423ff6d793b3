/*
 * Builds a daily agent login and production report from MySQL-dialect tables reached through a
 * JNDI data source, and writes edited hours back. buildAgentGroupLoginProdReport fills
 * m_gAllDetails with one beanAgentLoginProdInfo per agent, group and activity.
 * calculateOverPaidNRR and calculateBillableNRRTime walk that same list and add not-ready totals
 * to each row, so they must run after it on the same instance and for the same date.
 * saveAgentHours turns delimited strings into UPDATE and REPLACE statements, while
 * getExceptionsRecords, getEvents and getSummary serve separate views. Durations move as seconds
 * and are converted to and from "HH:MM:SS" text by convertTimeToSeconds and buildReadableTime.
 */
package jalroRio.wfm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * One instance carries the report state between calls, so the build and the two calculate passes
 * share m_gAllDetails and the setter values. Each database method opens and closes its own
 * connection in a finally block.
 */
public class beanAgentLoginProdReport {
    /**
     * Rows of beanAgentLoginProdInfo in agent, group, activity order, as the report query sorts
     * them. Each build clears the list first, and the calculate passes update these objects in
     * place.
     */
    public Vector m_gAllDetails = new Vector();
    /**
     * Rows of beanAgentLoginProdInfo with OVERRIDE = 1, filled by getExceptionsRecords for a date
     * range. That method clears the list before refilling it.
     */
    public Vector m_AllExceptions = new Vector();
    /**
     * Cleared together with m_gAllDetails at the start of every report build.
     */
    public HashMap map_notreadydetails = new HashMap();
    private HashMap map_not_paid_nrr = new HashMap();
    private String startTime = "00:00:00";
    private String endTime = "00:00:00";
    /**
     * Bound to both TENANT_DBID parameters of the report query, so set it through setTenantDBID
     * before building.
     */
    private String tenant_dbid = "";
    /**
     * When true, the report build appends a WHERE clause that drops two fixed agent ids and any
     * agent id of three characters or fewer.
     */
    private boolean atelka = true;
    /**
     * When true, saveAgentHours prints every UPDATE and REPLACE statement text before running it.
     */
    boolean DEBUG = true;
    /**
     * Replaced by a fresh JNDI lookup at the start of every database method, so no method depends
     * on an earlier call having set it.
     */
    private DataSource m_ds = null;
    public boolean hasExtractData = false;
    
  public void setStartTime(String a_start_date) {
    startTime = a_start_date;
  }

  public void setEndTime(String a_end_date) {
    endTime = a_end_date;
  }

    public void setAtelka(boolean a_atelka) {
    atelka = a_atelka;
  }
  
  /**
   * Must be called before buildAgentGroupLoginProdReport, because the value is read when that
   * method binds its tenant parameters.
   */
  public void setTenantDBID(String a_tenant_DBID) {
      tenant_dbid = a_tenant_DBID;
  }

  /**
   * Looks up the jdbc/aheevaccs data source and stores it in m_ds. Any lookup failure is printed
   * and swallowed, which leaves m_ds unchanged.
   */
  public void beanAgentLoginProdReport() {
    System.out.println(new Date().toString() + "  " +
                       "Inside the new constructor of beanAgentLoginProdReport");
    try {
      // The name "java:comp/env" is the standard environment context of a Java EE component. The
      // lookup throws rather than returning null when the name is absent, so the catch below
      // handles a failed lookup.
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static void main(String[] args) {}

  /**
   * Returns "USERNAME|ROLE" for the cfg_user row whose dbid matches a_user_Id. It returns "" when
   * there is no row or when any step fails, so callers cannot tell a missing user from an error.
   */
  public String getUserInfo(String a_user_Id) {
    String str_query =
        "SELECT * FROM cfg_user WHERE dbid=?";
    System.out.println(new Date().toString() + "  " + str_query);
    String str_return = "";
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    try {
      // If the lookup above failed and m_ds is still null, the exception raised here is caught by
      // the generic handler below, and the method returns "".
      conn = m_ds.getConnection();
      PreparedStatement pstmt = conn.prepareStatement(str_query);
      stmt = pstmt;
      pstmt.setString(1, a_user_Id);
      rs = pstmt.executeQuery();
      // Only the first matching row is read.
      if (rs.next()) {
        String str_username = rs.getString("USERNAME");
        String str_role = rs.getString("ROLE");
        str_return = str_username + "|" + str_role;
      }
      System.out.println(new Date().toString() + "  " + str_return);
    } catch (Exception e) {
      System.out.println(new Date().toString() + "  " +
                         "Exception 1 in getUserInfo()");
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
        System.out.println(new Date().toString() + "  " +
                           "Exception 2 in getUserInfo()");
        e.printStackTrace();
      }
    }
    return str_return;
  }

    /**
     * Builds m_gAllDetails for one day given as "M/D/Y" text and returns "Success", "SQLException"
     * or "GeneralException". A failure part-way through leaves the rows read so far in the list.
     * The a_mode flag is only logged.
     */
    public String buildAgentGroupLoginProdReport(String a_date, boolean a_mode) {
    String msg = "Success";
    
    long start = System.currentTimeMillis();
    System.out.println(new Date().toString() + 
                       " Start New version of buildAgentGroupLoginProdReport at  [" + 
                       Long.toString(start) + " ]");
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;

    System.out.println(new Date().toString() + "  " + "Start Date=[" +
                       a_date + "]  Is Agent=[ " + a_mode + " ] ");
    
    // Clearing here keeps a second build on the same instance from appending to the previous day's
    // rows.
    m_gAllDetails.clear();
    map_notreadydetails.clear();
    map_not_paid_nrr.clear();

    ResultSet rs = null;
    Statement stmt = null;
    // Turns "MM/DD/YYYY" input into "YYYY-MM-DD", the form the EVENT_DATE and EVENT_TIME
    // comparisons below expect.
    String datestr = changeFormatDate(a_date);
    try {
      conn = m_ds.getConnection();
      // Three branches are unioned and then summed per agent, group and activity. The first gives
      // stored paid, correction and override data from wfm_production_time. The second gives login
      // seconds from datamart_cmp_info_no_agg, keeping only groups with a positive total. The
      // third gives not-ready seconds for reasons flagged PAYABLE = 0 in that group. Each branch
      // fills its own columns and sets the others to 0, so the outer SUMs combine them. The final
      // join to cfg_activity drops rows whose activity has no cfg_activity entry.
      String select_all_details =
          "SELECT SUM(q1.dbid) as dbid, LOGIN, AGENT_ID, GRP_ID, GRP_NAME, last_name, first_name, CONCAT(last_name, ', ',first_name) name, ACTIVITY_TYPE, activity_name, sum(TOTAL_LOGIN_TIME) as TOTAL_LOGIN, sum(TOTAL_PAID_TIME) as TOTAL_PAID_TIME,SUM(TOTAL_NOT_READY_TIME) as TOTAL_NOT_PAID_NRR_TIME, " +
          "SUM(OVERRIDE) AS OVERRIDE, sum(TOTAL_CORRECTION) as TOTAL_CORRECTION, sum(TOTAL_OVERRIDE_TIME) as TOTAL_OVERRIDE_TIME, " +
          "sum(ACK_BY) as ACK_BY, IF(COMMENTS IS NULL, '', COMMENTS) AS COMMENTS, SUM(DAY_CLOSED) as DAY_CLOSED FROM ((SELECT " +
          "P.DBID as DBID,AGENT_ID as LOGIN,P.AGENT_ID as AGENT_ID,GRP_ID, " +
          "G.name AS GRP_NAME,LAST_NAME,FIRST_NAME,CONCAT(LAST_NAME, ',', FIRST_NAME) FULLNAME, " +
          "P.ACTIVITY_TYPE,0 AS TOTAL_LOGIN_TIME,SUM(TOTAL_PAID_TIME) AS TOTAL_PAID_TIME, 0 as TOTAL_NOT_READY_TIME,OVERRIDE,SUM(TOTAL_CORRECTION) AS TOTAL_CORRECTION, " +
          "SUM(TOTAL_OVERRIDE_TIME) AS TOTAL_OVERRIDE_TIME,ACK_BY,COMMENTS,DAY_CLOSED FROM wfm_production_time P, " +
          "cfg_person C , cfg_agent_group G WHERE EVENT_DATE >= ?  AND EVENT_DATE < ? + INTERVAL 1 DAY " +
          "AND C.LOGIN_ID = P.AGENT_ID AND G.DBID = P.GRP_ID AND C.TENANT_DBID = ?" +
          " GROUP BY GRP_ID, AGENT_ID, ACTIVITY_TYPE)" +

          "UNION (" +

          "SELECT 0,AGENT_ID as LOGIN,AGENT_ID as AGENT_ID,GRP_DBID as GRP_ID, name as GRP_NAME,LAST_NAME as LAST_NAME," +
          "FIRST_NAME as FIRST_NAME, CONCAT(LAST_NAME, ',', FIRST_NAME) as FULLNAME," +
          "FIRST_ACTIVITY_TYPE AS ACTIVITY_TYPE_MAIN, TOTAL_LOGIN_TIME,0 AS TOTAL_PAID_TIME,0 as TOTAL_NOT_READY_TIME," +
          "0 as OVERRIDE,0 AS TOTAL_CORRECTION, 0 AS TOTAL_OVERRIDE_TIME,0 as ACK_BY,' ' as COMMENTS,0 as DAY_CLOSED " +
          "from (" +

          "select * from (" +
          "select AGENT_ID, GRP_DBID, " + 
          "ACTIVITY_TYPE as FIRST_ACTIVITY_TYPE, SUM(T_LOGIN) AS TOTAL_LOGIN_TIME " +
          "FROM datamart_cmp_info_no_agg WHERE EVENT_TIME >= ? AND EVENT_TIME < ?" +
          " + INTERVAL 1 DAY " +
          "GROUP BY AGENT_ID, GRP_DBID, " +
          "FIRST_ACTIVITY_TYPE HAVING TOTAL_LOGIN_TIME > 0) as a " +
          "inner join (" + 
          "select login_id, last_name, first_name from cfg_person where TENANT_DBID = ?  AND IS_AGENT = 1) as p " +
          "on agent_id = login_id inner JOIN cfg_agent_group as g on grp_dbid = g.dbid) as tmp)"+

          "UNION " +
          "(" + 
          "select 0, 0, AGENT_ID as AGENT_ID, GRP_DBID as GROUP_DBID, c2.name AS GRP_NAME, ' ' as LAST_NAME, " + 
          "' 'as FIRST_NAME, ' 'as FULLNAME, ACTIVITY as ACTIVITY_TYPE, 0 AS TOTAL_LOGIN_TIME, 0 AS TOTAL_PAID_TIME, "+
          "sum(t_not_ready) as TOTAL_NOT_READY_TIME, 0 as OVERRIDE, 0 AS TOTAL_CORRECTION, 0 AS TOTAL_OVERRIDE_TIME, "+
          "0 as ACK_BY, ' ' as COMMENTS, 0 as DAY_CLOSED from (" +
          "select * from (" +
          "select * from (" +
          "SELECT agent_id, grp_dbid, activity, T_NOT_READY, not_ready_reason from datamart_not_ready_reason " +
          "WHERE EVENT_TIME >= ? AND EVENT_TIME < ?" +
                " + INTERVAL 1 DAY ) as a1 " +
          "inner join (" +
          "select dbid, name from cfg_not_ready_reason where 1) as a2 " +
          "on (a1.not_ready_reason=a2.name)) as b1 " +
          "inner JOIN (" +
          "select nrr_dbid, group_dbid from cfg_payable_not_ready_reason WHERE PAYABLE = 0) as b2 " +
          "on (b1.dbid=b2.nrr_dbid and b1.grp_dbid=b2.group_dbid)) as c1 " +
          "inner JOIN (" +
          "select dbid, name from cfg_agent_group where 1) as c2 " +
          "on (c1.grp_dbid=c2.dbid) GROUP BY AGENT_ID, GRP_DBID, ACTIVITY)) as q1 " +

          "inner JOIN (" +  
          "select dbid, activity_name from cfg_activity) as q2 " +
          "on q1.activity_type=q2.dbid";

      // The filter is appended before the GROUP BY that follows, because a WHERE placed after
      // GROUP BY would be invalid SQL.
      if (atelka) {
          select_all_details += " where  AGENT_ID != '1234' AND  AGENT_ID != '1235' AND length(AGENT_ID) > 3";
      }

      select_all_details += " GROUP BY AGENT_ID, GRP_ID, ACTIVITY_TYPE order by " +
          "AGENT_ID, GRP_ID, ACTIVITY_TYPE ";
      System.out.println("\n Select Query [" + select_all_details + "]");
      PreparedStatement pstmt = conn.prepareStatement(select_all_details);
      stmt = pstmt;
      // Placeholders appear in query order: 1-3 are date, date and tenant for the production
      // branch; 4-6 are the same for the login branch; 7-8 are the date pair for the not-ready
      // branch. Each date pair covers that day up to, but not including, the next midnight.
      pstmt.setString(1, datestr);
      pstmt.setString(2, datestr);
      pstmt.setString(3, tenant_dbid);
      pstmt.setString(4, datestr);
      pstmt.setString(5, datestr);
      pstmt.setString(6, tenant_dbid);
      pstmt.setString(7, datestr);
      pstmt.setString(8, datestr);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        beanAgentLoginProdInfo detail_obj = new beanAgentLoginProdInfo();
        detail_obj.agt_id = rs.getString("agent_id");
        detail_obj.grp_id = rs.getString("GRP_ID");
        detail_obj.grp_name = rs.getString("GRP_NAME");
        detail_obj.login = rs.getString("login");
        // TOTAL_LOGIN holds the login branch's seconds, because the production and not-ready
        // branches contribute 0 to this sum.
        detail_obj.totalLoginTime = rs.getLong("TOTAL_LOGIN");
        detail_obj.totalPaidTime = rs.getLong("TOTAL_PAID_TIME");
        detail_obj.totalNotPaidNRRTime = rs.getLong("TOTAL_NOT_PAID_NRR_TIME");
        detail_obj.override = rs.getInt("OVERRIDE");
        detail_obj.totalCorrectionTime = rs.getLong("TOTAL_CORRECTION");
        detail_obj.totalOverrideTime = rs.getLong("TOTAL_OVERRIDE_TIME");
        detail_obj.first_name = rs.getString("first_name");
        detail_obj.last_name = rs.getString("last_name");
        // The display name is rebuilt from the fetched parts, so a NULL name column shows up as
        // the text "null".
        detail_obj.name = detail_obj.last_name + ", " + detail_obj.first_name;
        detail_obj.acknowledged_by = rs.getString("ACK_BY");
        detail_obj.dbid = rs.getInt("DBID");
        // Only the production branch carries a real DBID, and the other branches add 0. A sum of 0
        // therefore means no wfm_production_time row exists for this key yet, and -1 marks that
        // case.
        detail_obj.dbid = detail_obj.dbid == 0 ? -1 : detail_obj.dbid;
        detail_obj.activity_type = rs.getInt("ACTIVITY_TYPE");
        detail_obj.activity_name = rs.getString("ACTIVITY_NAME");
        detail_obj.comments =
            (rs.getString("COMMENTS") != null) ? rs.getString("COMMENTS") : "";
        detail_obj.dayClosed = rs.getInt("DAY_CLOSED");
        // Initialise over paid nrr, will be calculated later
        detail_obj.overPaidNRR = 0;
        m_gAllDetails.add(detail_obj);
        System.out.println("Agent id = " + detail_obj.agt_id + " Login time = " + 
                            detail_obj.totalLoginTime + " Paid time = " + detail_obj.totalPaidTime + "Not paid NRR = " + detail_obj.totalNotPaidNRRTime);
      }
      System.out.println("\n taille de m_gAllDetails  [" +
                         m_gAllDetails.size() + "]");
    } catch (SQLException exp) {
        System.out.println(new Date().toString() + 
                           " SQL Exception in buildAgentGroupLoginProdReport()");
        exp.printStackTrace();
      msg = "SQLException";
    } catch (Exception exp) {
        System.out.println(new Date().toString() + 
                           " General Exception in buildAgentGroupLoginProdReport()");
        exp.printStackTrace();
      msg = "GeneralException";
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + 
                             "  Exception 3 in buildAgentGroupLoginProdReport()");
        e.printStackTrace();
      }
    }
    long end = System.currentTimeMillis();
    System.out.println("\nEnd buildAgentGroupLoginProdReport at  [" +
                       Long.toString(end) + " ]");
    System.out.println(new Date().toString() + 
                       "Duration in buildAgentGroupLoginProdReport is [" +
                       Double.toString((end - start) / 1000) + " ] seconds");
    // "Success" means the query ran and every row was read. An empty list with "Success" means the
    // day has no matching data.
    return msg;
  }

  /* Calculate over paid the Not Ready Reasons

     SQL select for nrr durations returns: NRR Name      Work period seconds   Duration seconds
  */
    public String calculateOverPaidNRR(String a_date) {
    // Fills overPaidNRR on each m_gAllDetails row with the seconds of global, payable not-ready
    // time beyond the allowed duration for the agent's work period. The method returns the same
    // status strings as the report build.
    String msg = "Success";

    String datestr = changeFormatDate(a_date);
    // Appended to the date so that the EVENT_TIME bounds start at midnight.
    String s_time = "00:00:00";
    long start = System.currentTimeMillis();
    System.out.println(new Date().toString() + 
                       " Start calculateOverPaidNRR at  [" + Long.toString(start) + 
                       " ]");
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    try {
      conn = m_ds.getConnection();
      stmt = conn.createStatement();

      //First, get the global not ready reason duration data

      String select_qry =
          "SELECT N.DBID, N.NAME as NAME,((W.PERIOD*60)-W.TOLERANCE)*60 as NET_WORK_PERIOD, (G.DURATION*60) as DURATION " +
          "FROM cfg_work_period W, cfg_global_nrr_duration G, cfg_not_ready_reason N " +
          "WHERE G.GLOBAL_NRR_DBID = N.DBID " +
          "AND G.WORK_PERIOD_DBID = W.DBID " +
          "ORDER BY N.NAME, W.PERIOD DESC ";
      // NET_WORK_PERIOD converts hours to minutes, subtracts the tolerance in minutes, and
      // converts the result to seconds. For example, PERIOD 8 and TOLERANCE 30 give (480 - 30) *
      // 60 = 27000. DURATION converts minutes to seconds, so 15 gives 900. Rows come sorted by
      // reason name and then by longest period first, and the matching loop below relies on that
      // order.
      rs = stmt.executeQuery(select_qry);
      // Stays in memory and is scanned linearly once per matched not-ready row, so the cost grows
      // with rows times reasons.
      Vector<nrr_duration> nrr_duration_vect = new Vector<nrr_duration>();
      while (rs.next()) {
        nrr_duration nrrd = new nrr_duration();
        nrrd.name = rs.getString("NAME");
        nrrd.net_work_period = rs.getInt("NET_WORK_PERIOD");
        nrrd.duration = rs.getInt("DURATION");
        nrr_duration_vect.add(nrrd);
      }

      // Calculate the over paid nrr amount for each agent

      select_qry =
          "SELECT D.AGENT_ID as AGENT_ID, D.GRP_DBID as GROUP_DBID, " +
          "D.ACTIVITY as ACTIVITY_TYPE, D.NOT_READY_REASON as NRR_NAME, " +
          "SUM(D.T_NOT_READY) as TOTAL_ACTIVITY_NOT_READY_TIME " +
          "FROM cfg_not_ready_reason N, " +
          "(SELECT * FROM datamart_not_ready_reason WHERE EVENT_TIME >= ? " +
          "AND EVENT_TIME < ? + INTERVAL 1 DAY ) as D, " +
          "cfg_payable_not_ready_reason P " +
          "WHERE N.GLOBAL = 1 AND N.DBID = P.NRR_DBID AND P.PAYABLE = 1 AND D.NOT_READY_REASON = N.NAME " +
          "AND P.GROUP_DBID = D.GRP_DBID " +
          "GROUP BY D.AGENT_ID, D.GRP_DBID, D.ACTIVITY, D.NOT_READY_REASON ";

      // Gathers, per agent, group, activity and reason, the day's total seconds for reasons that
      // are global and marked PAYABLE = 1 for that group.
      PreparedStatement pstmt = conn.prepareStatement(select_qry);
      // Closing the first statement also closes its result set, which is fine because those rows
      // were already copied into nrr_duration_vect.
      stmt.close();
      stmt = pstmt;
      // Both placeholders get "YYYY-MM-DD 00:00:00", and the SQL adds one day to the second,
      // giving a one-day window.
      pstmt.setString(1, datestr + " " + s_time);
      pstmt.setString(2, datestr + " " + s_time);
      rs = pstmt.executeQuery();
      Vector<globalpaidnrrdetails> not_ready_vect =
        new Vector<globalpaidnrrdetails>();

      while (rs.next()) {
        globalpaidnrrdetails nrrdetails = new globalpaidnrrdetails();
        nrrdetails.agent_id = rs.getString("AGENT_ID");
        nrrdetails.grp_id = rs.getString("GROUP_DBID");
        nrrdetails.activity = rs.getInt("ACTIVITY_TYPE");
        nrrdetails.nrr_name = rs.getString("NRR_NAME");
        nrrdetails.nrr_time = rs.getInt("TOTAL_ACTIVITY_NOT_READY_TIME");
        not_ready_vect.add(nrrdetails);
      }


      // To Manage the super set of nrr, use this variable
      long over_paid_not_ready = 0;
      // Hold the key of the previous detail row, and the test below compares against them to
      // decide whether the running total starts over.
      String previous_agt_id = "";
      String previous_grp_id = "";
      int previous_activity_type = 0;

      // If an exception occurs, this pass ends and returns its kind, as the report does. Rows not
      // yet reached keep the 0 set when the details were built.
      for (int i = 0; i < m_gAllDetails.size(); i++) {
        // The list is the one built by buildAgentGroupLoginProdReport. If it is empty, this pass
        // only runs the two queries and changes nothing.
        beanAgentLoginProdInfo detail_obj =
          (beanAgentLoginProdInfo) m_gAllDetails.elementAt(i);

        String local_agt_id = detail_obj.agt_id;
        String local_grp_id = detail_obj.grp_id;
        int local_activity_type = detail_obj.activity_type;

        // Zeroes the running total when the check finds a key different from the stored previous
        // values. When no reset happens, the total carries over and is added to by this row's
        // matches.
        if ((local_agt_id.compareTo(previous_agt_id) != 0) ||
            (local_grp_id.compareTo(previous_grp_id) != 0) ||
            (local_activity_type != previous_activity_type)) {
          over_paid_not_ready = 0;
        }
        //Now attribute the over paid time for currently agent/group/activity

        for (int j = 0; j < not_ready_vect.size(); j++) {
          globalpaidnrrdetails not_ready_obj = not_ready_vect.elementAt(j);

          // Matching uses exact string equality on agent and group ids and int equality on
          // activity, so the two queries must return the ids in the same text form.
          if ((detail_obj.agt_id.compareTo(not_ready_obj.agent_id) == 0) &&
              (detail_obj.grp_id.compareTo(not_ready_obj.grp_id) == 0) &&
              (detail_obj.activity_type == not_ready_obj.activity)) {

            String nrr_nam = not_ready_obj.nrr_name;
            long nrr_dur = not_ready_obj.nrr_time;
            boolean found_it = false;

            nrr_duration matched_nd = null;
            // Because entries are sorted longest period first, the first entry for this reason
            // whose net period is below the login seconds is the largest period the agent fully
            // covered. For example, with login 28800 and periods of 27000 and 12600, the 27000
            // entry wins. With 1200 not-ready seconds and a 900-second allowance, 300 seconds are
            // added.
            for (int k = 0; k < nrr_duration_vect.size(); k++) {
              nrr_duration nrr_d = nrr_duration_vect.elementAt(k);
              if (nrr_d.name.compareTo(nrr_nam) == 0) {
                matched_nd = nrr_d;
                //found a matching nrr, is login time less than shift period?
                if (nrr_d.net_work_period < detail_obj.totalLoginTime) {
                  // The excess is clamped at zero, so reasons used for less than their allowance
                  // never reduce the total.
                  found_it = true;
                  // The do a sanity check, might be over paid already!
                  over_paid_not_ready +=
                    (nrr_dur - nrr_d.duration > 0) ? nrr_dur - nrr_d.duration :
                    0;
                  // Stops at the first qualifying period, so shorter periods for the same reason
                  // are not added as well.
                  break;
                }
              }
            }
            // No matching nrr work period below the agent's login time,
            // use the last matching nrr duration instead

            if (found_it == false && matched_nd != null &&
                (detail_obj.totalLoginTime > 0)) {
              // Because of the descending sort, matched_nd is the shortest period listed for this
              // reason. Agents with no login seconds get nothing from this fallback.
              over_paid_not_ready +=
                (nrr_dur - matched_nd.duration > 0) ? nrr_dur -
                                                      matched_nd.duration : 0;
              // matched_nd is declared inside the loop body, so this clear has no effect on later
              // iterations.
              matched_nd = null;
            }
          }
        }
        // Put it in the object
        detail_obj.overPaidNRR = over_paid_not_ready;

        // Only the agent id is stored, so the reset test above compares group and activity with
        // their starting values of "" and 0.
        previous_agt_id = local_agt_id;
      }

    } catch (SQLException exp) {
        System.out.println(new Date().toString() + 
                           " SQL Exception in calculateOverPaidNRR()");
        exp.printStackTrace();
      // Rows after the failure point keep the overPaidNRR of 0 set when the report was built.
      msg = "SQLException";
    } catch (Exception exp) {
        System.out.println(new Date().toString() + 
                           " General Exception in calculateOverPaidNRR()");
        exp.printStackTrace();
      msg = "GeneralException";
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + 
                             "  Exception in calculateOverPaidNRR()");
        e.printStackTrace();
      }
    }
    long end = System.currentTimeMillis();
    System.out.println("\nEnd calculateOverPaidNRR at  [" + Long.toString(end) +
                       " ]");
    System.out.println(new Date().toString() + 
                       "Duration in calculateOverPaidNRR is [" +
                       Double.toString((end - start) / 1000) + " ] seconds");
    return msg;
  }

  // Calculate the not billable not ready reason time

  public String calculateBillableNRRTime(String a_date) {
    // Fills totalNotBillableNRRTime on each m_gAllDetails row with the sum of that agent, group
    // and activity's not-ready seconds for reasons marked BILLABLE = 0 in the group. It follows
    // the same pattern as calculateOverPaidNRR but has no duration allowance.
    String msg = "Success";
    String datestr = changeFormatDate(a_date);
    String s_time = "00:00:00";
    long start = System.currentTimeMillis();
    System.out.println(new Date().toString() + 
                       " Start calculateBillableNRRTime at  [" +
                       Long.toString(start) + " ]");
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    try {
      conn = m_ds.getConnection();

      // Get the not billable nrr amount for each agent

      String select_qry =
          "SELECT D.AGENT_ID as AGENT_ID, D.GRP_DBID as GROUP_DBID, D.ACTIVITY as ACTIVITY_TYPE, D.NOT_READY_REASON as NRR_NAME, SUM(D.T_NOT_READY) as TOTAL_ACTIVITY_NOT_READY_TIME " +
          "FROM cfg_not_ready_reason N, " +
          "(SELECT * FROM datamart_not_ready_reason WHERE EVENT_TIME >= ? " +
          "AND EVENT_TIME < ? + INTERVAL 1 DAY ) as D, " +
          "cfg_payable_not_ready_reason P " +
          "WHERE N.DBID = P.NRR_DBID AND P.BILLABLE = 0 AND D.NOT_READY_REASON = N.NAME " +
          "AND P.GROUP_DBID = D.GRP_DBID " +
          "GROUP BY D.AGENT_ID, D.GRP_DBID, D.ACTIVITY , D.NOT_READY_REASON ";

      // Unlike the over-paid query, this one has no N.GLOBAL filter, so every reason flagged as
      // non-billable for the group counts.
      PreparedStatement pstmt = conn.prepareStatement(select_qry);
      stmt = pstmt;
      // Same one-day window as the other passes: midnight of the date up to, but not including,
      // the next midnight.
      pstmt.setString(1, datestr + " " + s_time);
      pstmt.setString(2, datestr + " " + s_time);
      rs = pstmt.executeQuery();
      Vector<globalpaidnrrdetails> not_ready_vect =
        new Vector<globalpaidnrrdetails>();

      while (rs.next()) {
        globalpaidnrrdetails nrrdetails = new globalpaidnrrdetails();
        nrrdetails.agent_id = rs.getString("AGENT_ID");
        nrrdetails.grp_id = rs.getString("GROUP_DBID");
        nrrdetails.activity = rs.getInt("ACTIVITY_TYPE");
        nrrdetails.nrr_name = rs.getString("NRR_NAME");
        nrrdetails.nrr_time = rs.getInt("TOTAL_ACTIVITY_NOT_READY_TIME");
        not_ready_vect.add(nrrdetails);
      }

      // To Manage the super set of nrr, use this variable
      long not_billable_not_ready = 0;
      String previous_agt_id = "";
      String previous_grp_id = "";
      int previous_activity_type = 0;

      for (int i = 0; i < m_gAllDetails.size(); i++) {
        beanAgentLoginProdInfo detail_obj =
          (beanAgentLoginProdInfo) m_gAllDetails.elementAt(i);

        String local_agt_id = detail_obj.agt_id;
        String local_grp_id = detail_obj.grp_id;
        int local_activity_type = detail_obj.activity_type;

        // Uses the same reset rule as the over-paid pass: the running total restarts only when
        // this check sees a changed key.
        if ((local_agt_id.compareTo(previous_agt_id) != 0) ||
            (local_grp_id.compareTo(previous_grp_id) != 0) ||
            (local_activity_type != previous_activity_type)) {
          not_billable_not_ready = 0;
        }
        //Now attribute the not billable time for currently agent/group/activity

        for (int j = 0; j < not_ready_vect.size(); j++) {
          globalpaidnrrdetails not_ready_obj = not_ready_vect.elementAt(j);

          // All reasons for a matching key are added in full, with no per-reason cap. For example,
          // 600 and 300 seconds give 900.
          if ((detail_obj.agt_id.compareTo(not_ready_obj.agent_id) == 0) &&
              (detail_obj.grp_id.compareTo(not_ready_obj.grp_id) == 0) &&
              (detail_obj.activity_type == not_ready_obj.activity)) {

            //Just add!
            not_billable_not_ready += not_ready_obj.nrr_time;

          }
        }
        // Put it in the object
        detail_obj.totalNotBillableNRRTime = not_billable_not_ready;

        // As in the over-paid pass, only the agent id is carried forward for the next comparison.
        previous_agt_id = local_agt_id;
      }

    } catch (SQLException exp) {
        System.out.println(new Date().toString() + 
                           " SQL Exception in calculateBillableNRRTime()");
        exp.printStackTrace();
      msg = "SQLException";
    } catch (Exception exp) {
        System.out.println(new Date().toString() + 
                           " General Exception in calculateBillableNRRTime()");
        exp.printStackTrace();
      msg = "GeneralException";
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + 
                             "  Exception in calculateBillableNRRTime()");
        e.printStackTrace();
      }
    }
    long end = System.currentTimeMillis();
    System.out.println("\nEnd calculateBillableNRRTime at  [" +
                       Long.toString(end) + " ]");
    System.out.println(new Date().toString() + 
                       "Duration in calculateBillableNRRTime is [" +
                       Double.toString((end - start) / 1000) + " ] seconds");
    return msg;
  }

  /**
   * Writes edited report rows for one "M/D/Y" date. strToUpdate rows become UPDATE statements and
   * strToInsert rows become REPLACE statements. Records are separated by "|" and fields by "_", in
   * the order given in the record comment below. A failing record is printed and skipped. Errors
   * outside the per-record statements propagate to the caller after resources are closed, because
   * the outer try has no catch.
   */
  public void saveAgentHours(String user, String date, String strToInsert,
                             String strToUpdate, String reloadValue) {
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;

    try {
      // A connection failure is only printed, and conn stays null, so the first prepareStatement
      // below throws and leaves the method.
      conn = m_ds.getConnection();
      stmt = conn.createStatement();
    } catch (Exception e) {
      System.out.println("\n Erreur dans la creation de la connection !!! ");
    }

    try {
    System.out.println(new Date().toString() + 
                       " Inside saveAgentHours() ");
    // The same converted date becomes the EVENT_DATE key for both updates and inserts.
    String evt_local_date = changeFormatDate(date);

    System.out.println(" strToUpdate = " + strToUpdate);

    // An empty or blank update string skips the whole update section. A null string throws here.
    if (strToUpdate.trim().compareTo("") != 0) {
      //*******************************
      //UPDATE EXISTING RECORDS
      //*******************************
      String agt_id = "";
      String grp_id = "";
      String activity_type = "";
      String data = "";

      /* The record must be constructed as follows:
        AGENT_ID_GRP_ID_ACTIVITY_TYPE_TOTAL_LOGIN_TIME_TOTAL_PAID_TIME_OVERRIDE_TOTAL_CORRECTION_TOTAL_OVERRIDE_TIME_COMMENTS_TOTAL_BILLABLE_TIME_TOTAL_NOT_PAID_NRR_TIME_TOTAL_OVER_PAID_NRR_TIME_DAY_CLOSED| */

      StringTokenizer st = new StringTokenizer(strToUpdate, "|");
      // Each "|" token is one record and produces one UPDATE statement with its own parameter
      // list.
      while (st.hasMoreTokens()) {
        String record_to_update = "";
        List<Object> update_params = new ArrayList<>();
        String tmp_str = "";
        tmp_str = st.nextToken();

        // StringTokenizer drops empty tokens, so each field must be non-empty to keep its
        // position. Field text, comments included, cannot contain "_" or "|".
        StringTokenizer st1 = new StringTokenizer(tmp_str, "_");
        int i = 0;

        long td = 0; // total_logged_time
        long tpt = 0; // total_paid_time
        long toct = 0; // total_over_correction
        long todt = 0; // total_override_time
        long billable = 0;
        while (st1.hasMoreTokens()) {

          data = st1.nextToken();
          // Fields 0-2 form the row key; they are written back in SET and also reused in WHERE, so
          // the key itself never changes.
          if (i == 0) {
            record_to_update +=
                " UPDATE wfm_production_time SET AGENT_ID = ?";
            update_params.add(data);
            agt_id = data;
          } else if (i == 1) {
            record_to_update += ", GRP_ID = ?";
            update_params.add(data);
            grp_id = data;
          } else if (i == 2) {
            record_to_update += ", ACTIVITY_TYPE = ?";
            update_params.add(data);
            activity_type = data;
          } else if (i == 3) {
            // Time fields arrive as "HH:MM:SS", or in parentheses when negative. A malformed value
            // throws NumberFormatException, which is not caught per record here and so aborts the
            // remaining work.
            td = convertTimeToSeconds(data);
            record_to_update += ", TOTAL_LOGIN_TIME = ?";
            update_params.add(td);
          } else if (i == 4) {
            tpt = convertTimeToSeconds(data);
            record_to_update += ", TOTAL_PAID_TIME = ?";
            update_params.add(tpt);
          } else if (i == 5) {
            record_to_update += ", OVERRIDE = ?";
            update_params.add(data);
          } else if (i == 6) {
            toct = convertTimeToSeconds(data);
            record_to_update += ", TOTAL_CORRECTION = ?";
            update_params.add(toct);
          } else if (i == 7) {
            todt = convertTimeToSeconds(data);
            record_to_update += ", TOTAL_OVERRIDE_TIME = ?";
            update_params.add(todt);
          } else if (i == 8) {
            record_to_update += ", COMMENTS = ?";
            update_params.add(data);
          } else if (i == 9) {
            // As in the insert path below, the correction time from field 6 is added to field 9.
            billable += convertTimeToSeconds(data) + toct;
            // For example, a billable field of "01:00:00" with a correction of "00:10:00" stores
            // 3600 + 600 = 4200.
            record_to_update += ", TOTAL_BILLABLE_TIME = ?";
            update_params.add(billable);
          } else if (i == 10) {
            record_to_update += ", TOTAL_NOT_PAID_NRR_TIME = ?";
            // Fields 10-12 are bound as strings and passed through unconverted.
            update_params.add(data);
          } else if (i == 11) {
            record_to_update += ", TOTAL_OVER_PAID_NRR_TIME = ?";
            update_params.add(data);
          } else if (i == 12) {
            record_to_update += ", DAY_CLOSED = ?";
            update_params.add(data);
          }

          i++;
        }

        //UPDATE DATABASE
        if (reloadValue.compareTo("false") == 0) {
          // When reloadValue is "false", the user is stored as ACK_BY and CLOSED_BY is set to '0'.
          // Otherwise only CLOSED_BY is set to the user, and ACK_BY keeps its stored value.
          record_to_update += ", ACK_BY = ?, CLOSED_BY = '0'";
          // The user value binds after the SET placeholders built above, so this append must stay
          // before the WHERE clause to keep placeholder order.
          update_params.add(user);
        } else {
          record_to_update += ", CLOSED_BY = ?";
          update_params.add(user);
        }

        // The WHERE values are appended last, matching their placeholder positions at the end of
        // the statement.
        record_to_update += " WHERE AGENT_ID = ?";
        update_params.add(agt_id);
        record_to_update += " AND GRP_ID = ?";
        update_params.add(grp_id);
        record_to_update += " AND ACTIVITY_TYPE = ?";
        update_params.add(activity_type);
        record_to_update += " AND EVENT_DATE = ?";
        // Compared against the converted "YYYY-MM-DD" text. If no row matches, the UPDATE changes
        // nothing and no error is reported.
        update_params.add(evt_local_date);

        if (DEBUG) {
          System.out.println("\n UPDATE REQUEST = " + record_to_update);
        }

        // try-with-resources closes each statement even when it fails, and the catch lets the loop
        // go on to the next record.
        try (PreparedStatement pstmt = conn.prepareStatement(record_to_update)) {
          for (int k = 0; k < update_params.size(); k++) {
            pstmt.setObject(k + 1, update_params.get(k));
          }
          pstmt.executeUpdate();
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("\n Erreur dans l'execution de la requete UPDATE !!! ");
        }
      }
    }

    //*******************************
    //INSERT NEW RECORDS
    //*******************************

    System.out.println(" strToInsert += " + strToInsert);
      // The insert section runs even when updates were processed, so a record present in both
      // strings is updated and then replaced.
      if (strToInsert.trim().compareTo("") != 0) {
      StringTokenizer st = new StringTokenizer(strToInsert, "|");
      // These variables live outside the record loop and are only assigned when their field is
      // present.
      String agt_id = "";
      String grp_id = "";
      String activity_type = "";
        String data = "";
      long td = 0;
      long tpt = 0;
      long toct = 0;
      long todt = 0;
      long billable = 0;
      String override = "";
          String comments = "";
      String total_not_paid_nrr = "";
      String total_over_paid_nrr = "";
	  String dayClosed = "";
      String req = "";
          while (st.hasMoreTokens()) {
        String tmp_str = st.nextToken();
        StringTokenizer st1 = new StringTokenizer(tmp_str, "_");
        int i = 0;
        while (st1.hasMoreTokens()) {
          data = st1.nextToken();
          if (i == 0) {
            agt_id = data;
          } else if (i == 1) {
            grp_id = data;
          } else if (i == 2) {
              activity_type = data;
          } else if (i == 3) {
              td = convertTimeToSeconds(data);
          } else if (i == 4) {
            tpt = convertTimeToSeconds(data);
          } else if (i == 5) {
            override = data;
          } else if (i == 6) {
              toct = convertTimeToSeconds(data);
          } else if (i == 7) {
              todt = convertTimeToSeconds(data);
          } else if (i == 8) {
            comments = data;
          } else if (i == 9) {
            // Adds the correction seconds to the billable field, the same rule as in the update
            // path.
            billable = convertTimeToSeconds(data) + toct;
          } else if (i == 10) {
              total_not_paid_nrr = data;
            } else if (i == 11) {
              total_over_paid_nrr = data;
            } else if (i == 12) {
              dayClosed = data;
          }
          i++;
        }

        String log_date = evt_local_date;
        // Same reloadValue rule as updates: "false" stores "0" as CLOSED_BY, and any other value
        // stores the user.
        String closed_by = (reloadValue.compareTo("false") == 0) ? "0" : user;

        //INSERT DATABASE
                req =
                    "REPLACE INTO wfm_production_time (AGENT_ID, GRP_ID, ACTIVITY_TYPE, TOTAL_LOGIN_TIME, TOTAL_PAID_TIME, OVERRIDE, TOTAL_CORRECTION, TOTAL_OVERRIDE_TIME, COMMENTS, TOTAL_BILLABLE_TIME, TOTAL_NOT_PAID_NRR_TIME, TOTAL_OVER_PAID_NRR_TIME, DAY_CLOSED, EVENT_DATE, ACK_BY, CLOSED_BY) VALUES ";
                // Sixteen placeholders, bound in the column order listed above. REPLACE makes
                // MySQL delete any existing row that clashes on a unique key before inserting.
                req += "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


                if (DEBUG) {
                  System.out.println("\n !!!!!!!!!!!!!!INSERT REQUEST = " +
                                     req);
                }

              try (PreparedStatement pstmt = conn.prepareStatement(req)) {
                pstmt.setString(1, agt_id);
                pstmt.setString(2, grp_id);
                pstmt.setString(3, activity_type);
                pstmt.setLong(4, td);
                pstmt.setLong(5, tpt);
                pstmt.setString(6, override);
                pstmt.setLong(7, toct);
                pstmt.setLong(8, todt);
                pstmt.setString(9, comments);
                pstmt.setLong(10, billable);
                pstmt.setString(11, total_not_paid_nrr);
                pstmt.setString(12, total_over_paid_nrr);
                pstmt.setString(13, dayClosed);
                pstmt.setString(14, log_date);
                // Unlike the update path, inserts always store the user in ACK_BY, whatever
                // reloadValue is.
                pstmt.setString(15, user);
                pstmt.setString(16, closed_by);
                pstmt.executeUpdate();
              } catch (Exception e) {
                e.printStackTrace();
                System.out.println("\n Erreur dans l'execution de la requete  !!! " +
                                   req);
              }

      }
    }
    } finally {
    // Runs for both normal exit and propagating exceptions. rs is never assigned in this method,
    // so only the statement and connection are closed.
    try {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
      if (conn != null) {
        conn.close();
      }
    } catch (Exception e) {
        System.out.println(new Date().toString() + 
                           "  Exception in saveAgentHours()");
      e.printStackTrace();
    }
    }
    System.out.println(new Date().toString() + 
                       " Outside saveAgentHours() ");
  }

  /**
   * Loads override rows (OVERRIDE = 1) with an EVENT_DATE between the two "M/D/Y" dates, both ends
   * included, into m_AllExceptions. Failures are printed, and the list keeps whatever it held.
   */
  public void getExceptionsRecords(String a_stDate, String a_endDate) {

    String sql_stmt = "";
    ResultSet rs = null;

      System.out.println(new Date().toString() + 
                         " Inside getExceptionsRecords() ");
    String str_st_date = changeFormatDate(a_stDate);
    String str_et_date = changeFormatDate(a_endDate);
    Connection conn = null;

    // Inner joins to activity, person and group drop any override row whose activity, agent or
    // group has no matching configuration row.
    sql_stmt =
        " SELECT W.AGENT_ID, W.GRP_ID, G.NAME as GRP_NAME, P.last_name,  P.first_name, CONCAT(P.last_name, ', ',P.first_name) name, W.ACTIVITY_TYPE, A.ACTIVITY_NAME,  TOTAL_LOGIN_TIME, TOTAL_PAID_TIME, TOTAL_CORRECTION, TOTAL_OVERRIDE_TIME,  ACK_BY, IF(COMMENTS IS NULL, '', COMMENTS) AS COMMENTS, W.DAY_CLOSED, W.EVENT_DATE  FROM wfm_production_time W, cfg_activity A, cfg_person P, cfg_agent_group G  WHERE OVERRIDE = 1 AND W.GRP_ID = G.DBID AND A.DBID = W.ACTIVITY_TYPE   and W.AGENT_ID = P.LOGIN_ID AND EVENT_DATE >= ? AND EVENT_DATE <= ? ";

    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    Statement stmt = null;
    // A failed connection is only printed; the prepareStatement below then throws, and the generic
    // catch reports it.
    try {
      conn = m_ds.getConnection();
      stmt = conn.createStatement();
    } catch (Exception e) {
      System.out.println("\n Erreur dans la creation de la connection !!! ");
    }
    try {

      PreparedStatement pstmt = conn.prepareStatement(sql_stmt);
      stmt = pstmt;
      // Both bounds are plain dates compared with <=, so the end date is included.
      pstmt.setString(1, str_st_date);
      pstmt.setString(2, str_et_date);
      pstmt.execute();
      rs = pstmt.executeQuery();

      // The list is cleared only after the query has run, so a failed query leaves the previous
      // contents in place.
      m_AllExceptions.clear();
      while (rs.next()) {
        beanAgentLoginProdInfo exp_obj = new beanAgentLoginProdInfo();
        exp_obj.agt_id = rs.getString("agent_id");
        exp_obj.grp_id = rs.getString("GRP_ID");
        exp_obj.grp_name = rs.getString("GRP_NAME");
        // login takes the agent id because this query selects no separate login column.
        exp_obj.login = rs.getString("agent_id");
        exp_obj.totalLoginTime = rs.getLong("TOTAL_LOGIN_TIME");
        exp_obj.totalPaidTime = rs.getLong("TOTAL_PAID_TIME");
        exp_obj.totalCorrectionTime = rs.getLong("TOTAL_CORRECTION");
        exp_obj.totalOverrideTime = rs.getLong("TOTAL_OVERRIDE_TIME");
        exp_obj.first_name = rs.getString("first_name");
        exp_obj.last_name = rs.getString("last_name");
        exp_obj.name = exp_obj.last_name + ", " + exp_obj.first_name;
        exp_obj.acknowledged_by = rs.getString("ACK_BY");
        exp_obj.activity_type = rs.getInt("ACTIVITY_TYPE");
        exp_obj.activity_name = rs.getString("ACTIVITY_NAME");
        exp_obj.comments =
            (rs.getString("COMMENTS") != null) ? rs.getString("COMMENTS") : "";
        exp_obj.dayClosed = rs.getInt("DAY_CLOSED");
        exp_obj.event_date = rs.getString("EVENT_DATE");

        m_AllExceptions.add(exp_obj);
      }

    } catch (SQLException exp) {
        System.out.println(new Date().toString() + 
                           " SQL Exception in getExceptionsRecords()");
        exp.printStackTrace();
    } catch (Exception exp) {
        System.out.println(new Date().toString() + 
                           " General Exception in getExceptionsRecords()");
      exp.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + 
                             "  Exception 3 in getExceptionsRecords()");
        e.printStackTrace();
      }
    }
  }

    /**
     * Reorders "M/D/Y" slash text into "Y-M-D" with dashes, keeping each part as given, so "3/5/Y"
     * becomes "Y-3-5" with no zero padding. Missing parts stay empty, so "a/b" yields "-a-b".
     * Parts after the third are ignored.
     */
    public String changeFormatDate(String a_date) {
    String str_date = "";

    String month = "";
    String day = "";
    String year = "";

    // split treats its argument as a regex, but "/" has no special meaning there, so it splits on
    // the plain slash.
    String[] array = a_date.split("/");

    for (int i = 0; i < array.length; i++) {
      if (i == 0) {
        month = array[i];
      }
      if (i == 1) {
        day = array[i];
      }
      if (i == 2) {
        year = array[i];
      }
    }
    str_date += year + "-";
    str_date += month;
    str_date += "-";
    str_date += day;
    return str_date;
  }

  /**
   * Reads "HH:MM:SS" into seconds. Any text longer than 8 characters is treated as the negative
   * form, with its first and last characters stripped. For example, "01:02:03" gives 3723 and
   * "(01:02:03)" gives -3723. A part that is missing or not numeric throws.
   */
  public long convertTimeToSeconds(String a_time) {
    long total_time = 0;
    int sign = 1;
    if (a_time.length() > 8) {
      sign = -1;
      a_time = a_time.substring(1, a_time.length() - 1);
    }

    String[] array = a_time.split(":");

    // The sign multiplies the whole sum, so every part of a negative value becomes negative
    // together.
    total_time +=
        (Integer.parseInt(array[0]) * 3600 + Integer.parseInt(array[1]) *
            60 + Integer.parseInt(array[2])) * sign;
    return total_time;
  }

  /**
   * Formats seconds as "HH:MM:SS" with each part at least two digits, and wraps negatives in
   * parentheses. For example, 3723 gives "01:02:03" and -3723 gives "(01:02:03)", which is the
   * form convertTimeToSeconds reads back.
   */
  public String buildReadableTime(long total_seconds) {
    String return_value = "";
    int sign = 1;

    // The sign is split off first so that the hour, minute and second steps below work on a
    // non-negative value.
    if (total_seconds < 0) {
      sign = -1;
      total_seconds = total_seconds * (-1);
    }

    //Hours
    long tmp = total_seconds / 3600;
    // Hours below 10 get a leading zero, 10 or more are printed as is, and zero is handled
    // separately as "00".
    if (tmp < 10 & tmp > 0) {
      return_value += "0";
      return_value += Long.toString(tmp);
    } else if (tmp >= 10 & tmp > 0) {
      return_value += Long.toString(tmp);
    }
    if (tmp == 0) {
      return_value += "00";
    }
    return_value += ":";
    // Removes the whole hours, leaving the remainder for the minute step.
    total_seconds = total_seconds - (tmp * 3600);
    //minutes
    tmp = total_seconds / 60;
    if (tmp < 10 & tmp > 0) {
      return_value += "0";
      return_value += Long.toString(tmp);
    } else if (tmp >= 10 & tmp > 0) {
      return_value += Long.toString(tmp);
    }
    if (tmp == 0) {
      return_value += "00";
    }
    return_value += ":";
    total_seconds = total_seconds - (tmp * 60);
    //seconds
    tmp = total_seconds % 3600;
    // The remainder is already under 60 here, so the % 3600 above leaves it unchanged.
    if (tmp < 10) {
      return_value += "0";
      return_value += Long.toString(tmp);
    } else {
      return_value += Long.toString(tmp);
    }


    // Parentheses mark a negative value instead of a minus sign.
    if (sign == -1) {
      String mid = "(";
      mid += return_value;
      mid += ")";
      return_value = mid;
    }

    return return_value;
  }

  /**
   * Returns the day's LOGIN, WAITING_FOR_NEXT_CALL, NOT_READY and LOGOUT events as events objects,
   * for one agent or, when agt_id is "", for all agents. The date must already be "YYYY-MM-DD". A
   * synthetic LOGIN at midnight is added before a day that does not start with LOGIN, and a
   * synthetic LOGOUT is added after a day that does not end with LOGOUT.
   */
  public Vector getEvents(String agt_id, String date) {
    System.out.println(new Date().toString() + 
                       "********************** Agents Events ********************");
    Vector retVector = new Vector();
    String sql_str_new = "";
    // The single-agent query sorts by time and keeps every NOT_READY event.
    if (agt_id.compareTo("") != 0) {
      sql_str_new =
          "SELECT AGENT_ID, EVENT, EVENTDETAILS, EVENT_TIME FROM `datamart_agent_details`  WHERE AGENT_ID = ?" +
          " AND ( EVENT = 'LOGIN' OR EVENT = 'WAITING_FOR_NEXT_CALL' OR EVENT = 'NOT_READY' OR EVENT = 'LOGOUT')" +
          " AND EVENT_TIME >= ? " +
          "AND EVENT_TIME < ADDDATE(?, INTERVAL 1 DAY) ORDER BY EVENT_TIME, DBID";
    } else {
      // The all-agents query sorts by agent and keeps NOT_READY events only when their details
      // hold more than one character.
      sql_str_new =
          "SELECT AGENT_ID, EVENT, EVENTDETAILS, EVENT_TIME FROM `datamart_agent_details`  WHERE  " +
          "( EVENT = 'LOGIN' OR EVENT = 'WAITING_FOR_NEXT_CALL' OR  (EVENT = 'NOT_READY' " +
          "AND EVENTDETAILS != '' " +
          "AND length(EVENTDETAILS)>1 ) OR EVENT = 'LOGOUT') " +
          "AND EVENT_TIME >= ?" +
          " AND EVENT_TIME < ADDDATE(?, INTERVAL 1 DAY) " + " ORDER BY AGENT_ID, DBID";
    }
    System.out.println(new Date().toString() + "  " + sql_str_new);
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    try {
      conn = m_ds.getConnection();
      stmt = conn.createStatement();
      pstmt = conn.prepareStatement(sql_str_new);
      int param = 1;
      // The agent placeholder exists only in the single-agent query, so param starts the date pair
      // at 1 or 2 to match.
      if (agt_id.compareTo("") != 0) {
        pstmt.setString(param++, agt_id);
      }
      // Both placeholders get midnight of the date, and the SQL adds one day to the second to
      // bound the day.
      pstmt.setString(param++, date + " 00:00:00");
      pstmt.setString(param, date + " 00:00:00");
      rs = pstmt.executeQuery();
      // Only the first row of the whole result is checked, so with all agents this concerns
      // whichever agent sorts first.
      if (rs.next()) {
        if (rs.getString("EVENT").compareTo("LOGIN") != 0) {
          events tmp = new events();
          tmp.id = rs.getString("AGENT_ID");
          tmp.event = "LOGIN";
          tmp.detail = "\"The agent logged in in a previous day\"";
          // Uses the first event's date part with a midnight time, so the synthetic LOGIN sorts
          // first within that day.
          tmp.event_time = rs.getString("EVENT_TIME").substring(0, 10);
          tmp.event_time += " 00:00:00";
          retVector.add(tmp);
        }
        // Rewinds the result set so the loop below reads the first row again as a real event.
        rs.beforeFirst();
      }
      while (rs.next()) {
        events tmp = new events();
        tmp.id = rs.getString("AGENT_ID");
        tmp.event = rs.getString("EVENT");
        tmp.detail = rs.getString("EVENTDETAILS");
        // The first 19 characters keep "YYYY-MM-DD HH:MM:SS" and drop any fractional seconds.
        tmp.event_time = rs.getString("EVENT_TIME").substring(0, 19);
        retVector.add(tmp);
      }
      // The last row decides the trailing LOGOUT, so with all agents this concerns whichever agent
      // sorts last.
      if (rs.last()) {
        if (rs.getString("EVENT").compareTo("LOGOUT") != 0) {
          events tmp = new events();
          tmp.id = rs.getString("AGENT_ID");
          tmp.event = "";
          tmp.detail = "";
          tmp.event_time = rs.getString("EVENT_TIME");
          //Compare the last event date with the current system date
          String ld = "SELECT datediff('" + tmp.event_time.substring(0, 11) +
                      "', NOW())";
          // DATEDIFF of the last event's day against NOW() returns 0 when both fall on the same
          // day. The same plain statement is reused for each of these follow-up queries.
          rs = stmt.executeQuery(ld);
          if (rs.next()) {
            // Same day means the agent may still be logged in, so the LOGOUT gets the database's
            // current time.
            if (rs.getInt(1) ==
                0) { //if is on the same day. The agent is not logout
              ld = "SELECT NOW()";
              rs = stmt.executeQuery(ld);
              if (rs.next()) {
                tmp.event = "LOGOUT";
                tmp.detail = "\"The day is not over and the agent is still logged in\"";
                // Like the real events, the current time is cut to 19 characters.
                tmp.event_time = rs.getString(1).substring(0, 19);
                retVector.add(tmp);
              }
            } else { //else the agent logs out in a later day
              tmp.event = "LOGOUT";
              tmp.detail = "\"The agent logged out in another day\"";
              // Otherwise the day is over, so the LOGOUT is placed at midnight after the last
              // event's date.
              ld =
                  "SELECT date_add('" + tmp.event_time.substring(0, 10) + "', interval 1 day)";
              rs = stmt.executeQuery(ld);
              if (rs.next()) {
                tmp.event_time = rs.getString(1) + " 00:00:00";
                retVector.add(tmp);
              }
            }
          }
        }
      }

    } catch (SQLException exp) {
        // Only SQLException is caught. Other runtime exceptions leave the method after the finally
        // block, so the vector is not returned in that case.
        System.out.println(new Date().toString() + "  Exception 1 in getEvents()");
      exp.printStackTrace();
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (rs != null) {
          rs.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + "  Exception 2 in getEvents()");
        e.printStackTrace();
      }
    }
    System.out.println(new Date() + "  Number of elements in Event Vector[" +
                       retVector.size() + "]");
    return retVector;
  }

  /**
   * Totals login, paid and billable seconds per agent group for one "M/D/Y" date, for one group
   * dbid or for every group when group is "AllGroups". Failures are printed and return what was
   * read so far.
   */
  public Vector getSummary(String group, String date) {
    String strdate = changeFormatDate(date);
    Vector retVector = new Vector();
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;

    // paid_time adds TOTAL_CORRECTION to TOTAL_PAID_TIME, so corrections count as paid in the
    // summary. DATE_FORMAT compares on the day alone, ignoring any time part of EVENT_DATE.
    String qry =
        "select NAME,QUEUE, sum(TOTAL_LOGIN_TIME) as login_time, sum(TOTAL_PAID_TIME + TOTAL_CORRECTION) as paid_time, sum(TOTAL_BILLABLE_TIME) as billable_time from wfm_production_time, cfg_agent_group WHERE DATE_FORMAT(EVENT_DATE,\'%Y-%m-%d\') = ? ";

    // The group filter and its placeholder are added together, so parameter 2 exists only when
    // this branch runs.
    if (group.compareTo("AllGroups") != 0) {
      qry += "AND GRP_ID = ? ";
    }

    // Joins each production row to its group and groups by grp_id, giving one summary row per
    // group.
    qry += "AND GRP_ID = cfg_agent_group.DBID group by grp_id ";
    System.out.println(new Date().toString() + "  " + qry);
    try {
      Context c = (Context) new InitialContext().lookup("java:comp/env");
      if (c == null) {
        throw new Exception("Boom - No Context");
      }
      m_ds = (DataSource) c.lookup("jdbc/aheevaccs");
      if (m_ds != null) {
        System.out.println(new Date().toString() + "  " + "Got Context");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      conn = m_ds.getConnection();
      PreparedStatement pstmt = conn.prepareStatement(qry);
      stmt = pstmt;
      // strdate is the "YYYY-MM-DD" text matched against the formatted EVENT_DATE.
      pstmt.setString(1, strdate);
      if (group.compareTo("AllGroups") != 0) {
        pstmt.setString(2, group);
      }
      rs = pstmt.executeQuery();
      while (rs.next()) {
        hoursSummary temp = new hoursSummary();
        temp.name = rs.getString("NAME");
        temp.queue = rs.getString("QUEUE");
        // Sums are read with getInt, so each total must fit in an int of seconds.
        temp.login_time = rs.getInt("login_time");
        temp.paid_time = rs.getInt("paid_time");
        temp.billable_time = rs.getInt("billable_time");
        retVector.add(temp);

      }

    } catch (SQLException exp) {
        System.out.println(new Date().toString() + "  Exception 1 in getSummary()");
      exp.printStackTrace();
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (rs != null) {
          rs.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
          System.out.println(new Date().toString() + "  Exception 2 in getSummary()");
        e.printStackTrace();
      }
    }
    System.out.println(new Date().toString() + "  Taille du sommaire " +
                       retVector.size());

    return retVector;
  }

  //Inner classes

  public class events {
    /**
     * Holds one agent event: the agent id, the event name, the detail text, and the event time as
     * "YYYY-MM-DD HH:MM:SS" text.
     */
    public String id;
    public String event;
    public String detail;
    public String event_time;
    public events() {
    }
  }

  /**
   * One summary row per agent group with login, paid and billable totals in seconds.
   */
  public class hoursSummary {
    public String name;
    public String queue;
    public int login_time;
    public int paid_time;
    public int billable_time;
    public hoursSummary() {
    }
  }

  /**
   * One row of the over-paid or non-billable not-ready query: the agent, group, activity and
   * reason name, plus the summed not-ready seconds for the day.
   */
  public class globalpaidnrrdetails {
    public String agent_id;
    public String grp_id;
    public int activity;
    public String nrr_name;
    public long nrr_time;
    public globalpaidnrrdetails() {
    }
  }

  /**
   * One allowance entry for a global not-ready reason, taken from the work period and duration
   * query.
   */
  public class nrr_duration {
    String name;
    /**
     * In seconds; the agent's login seconds must exceed it for this entry to apply.
     */
    int net_work_period; //Work period minus the tolerance
    /**
     * In seconds; not-ready time beyond it counts as over-paid.
     */
    int duration; //Nrr duration
    public nrr_duration() {
    }
  }
}
