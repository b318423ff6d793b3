/*
 * Computes pay-period payroll figures for agents from database tables reached through a JNDI
 * DataSource, and builds comma-separated commission lines for export. traiter_donnees is the main
 * payroll path. It lists groups, clears the period in the report table, writes one row per agent,
 * day and activity type plus one commission row (priced by one of the calc_ methods), then reads
 * those rows back and splits each agent's time against the overtime limit into agt_pay_info
 * records. Those methods share the conn field and the two Vector fields, so helpers must run while
 * traiter_donnees holds conn open. A separate commission path uses pConn and pStat, opened lazily
 * by initConnections and released by closeConnections, to price sales per disposition against rule
 * tables. sendMessage mails a file as an attachment.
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
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class beanPayrollData {

    /**
     * When true, every SQL text and intermediate figure is printed to standard output; it starts
     * true and nothing shown resets it.
     */
    public boolean DEBUG = true;
    /**
     * Filled by the constructor or openConnection from the JNDI environment; every connection in
     * this class comes from it, so a failed lookup leaves it null and every later getConnection
     * call fails.
     */
    public DataSource m_ds = null;
    /**
     * Shared payroll connection: each method that opens it closes it again and sets it back to
     * null on its normal path, while getAgentsListForGroup and the calc_ methods use it without
     * opening it, so they work only while traiter_donnees holds it open.
     */
    public Connection conn = null;
    /**
     * GRP_ID strings filled by getAgentsGroups and walked by traiter_donnees; each fill clears it
     * first.
     */
    public Vector vListAgentGroups = new Vector();
    /**
     * Agent ids of one group only, refilled by getAgentsListForGroup for each group that
     * traiter_donnees visits.
     */
    public Vector vListAgents = new Vector();
    /**
     * Commission-path connection, separate from conn; initConnections opens it once and reuses it
     * until closeConnections clears it.
     */
    private Connection pConn;
    /**
     * Replaced by a fresh Statement in many methods. Under JDBC a new query on a Statement closes
     * the ResultSet that Statement last returned, so any result set that must outlive later
     * queries is created on its own Statement.
     */
    private Statement pStat;

    /**
     * Looks up the data source at construction; any lookup failure is printed and swallowed, so
     * the object is still created with m_ds left null.
     */
    public beanPayrollData() {
    	System.out.println(new Date().toString() + "  " + "Inside the new constructor of beanPayrollData");
    	try{
    		// java:comp/env is the standard JNDI naming environment of a Java EE component, and
    		// the data source name below is resolved relative to it.
    		Context con = (Context)new InitialContext().lookup("java:comp/env");
    		if(con == null) throw new Exception("Boom - No Context");

    		m_ds = (DataSource)con.lookup("jdbc/aheevaccs");

    		if (m_ds!=null) System.out.println(new Date().toString() + "  " + "Got Context");

    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    }


    public static void main(String[] args) {
    	
    	
    }

    /**
     * Repeats the constructor's lookup to refresh m_ds and opens no Connection itself. It returns
     * true whenever the lookups throw nothing, even if the lookup yields null.
     */
    public boolean openConnection() {
    	System.out.println(new Date().toString() + "  " + "Opening connection new...");
        try{
        	Context con = (Context)new InitialContext().lookup("java:comp/env");
        	if(con == null) throw new Exception("Boom - No Context");

        	m_ds = (DataSource)con.lookup("jdbc/aheevaccs");

        	if (m_ds!=null) System.out.println(new Date().toString() + "  " +  "Got Context" + " new");

        	return true;

        }catch(Exception e)
        {
        	e.printStackTrace();
        	return false;
        }

    }


    /**
     * Counts wfm_production_time rows in the period with DAY_CLOSED = 0 and returns true only for
     * a zero count. Dates are used as passed, without changeFormatDate, so callers must supply the
     * database form. Any exception gives false.
     */
    public boolean dataClosed(String date_from, String date_to) {
    	System.out.println(new Date().toString() + " " + "Inside dataClosed(1) ");
    	int nb_not_closed;
    	boolean closed;
    	PreparedStatement st = null;
    	String sql_not_published;
    	ResultSet rs = null;

    	try{
    		closed = false;
    		conn = m_ds.getConnection();
    		
    		sql_not_published = "SELECT COUNT(*) AS NB_NOT_CLOSED FROM wfm_production_time "
    			+ "WHERE EVENT_DATE >= ? AND EVENT_DATE <= ? AND DAY_CLOSED = 0";
    		if (DEBUG)
    			System.out.println(new Date().toString() + " sql_not_published " + sql_not_published);
    		
    		nb_not_closed = 0;
    		st = conn.prepareStatement(sql_not_published);
    		// Appending day bounds makes both ends inclusive: an event at 18:30 on date_to still
    		// falls below date_to 23:59:59 and is counted.
    		st.setString(1, date_from + " 00:00:00");
    		st.setString(2, date_to + " 23:59:59");
    		rs = st.executeQuery();
    		// COUNT(*) always returns exactly one row, so this body runs once.
    		while (rs.next()){
    			nb_not_closed = rs.getInt("NB_NOT_CLOSED");
    			System.out.println(new Date().toString() + "  " + "Number of records not closed : " + Integer.toString(nb_not_closed));
    		} //while
    		
    		if (nb_not_closed > 0) {
    			System.out.println(new Date().toString() + "  " + "Some data have not been confirmed for this period. Please check !!");
    			closed = false;
    		} else {
    			System.out.println(new Date().toString() + "  " + "All data have been confirmed for this period --- bean. ");
    			closed = true;
    		}
    		
    		rs.close();
    		rs = null;
    		st.close();
    		st = null;
    		conn.close();
    		conn = null;

    	}catch(Exception e) {
    		System.out.println(new Date().toString() + "  " + "Connection exception...");e.printStackTrace();
    		closed = false;
    	}

    	return closed;

    }

    /**
     * Fills vListAgents with the distinct AGENT_ID values that have production rows for group_id
     * in the period. It uses conn without opening or closing it, so conn must already be open, and
     * the dates must already be in changeFormatDate's form. Exceptions are printed and swallowed,
     * leaving whatever was added before the failure.
     */
    public void getAgentsListForGroup(String group_id, String date_from, String date_to)
    {

    	// Clearing first keeps agents of the previous group out of the list.
    	vListAgents.clear();

    	PreparedStatement st1;
    	String sql_agents;
    	String id;
    	ResultSet rs1 = null;

    	try {

    		sql_agents = "SELECT DISTINCT AGENT_ID FROM wfm_production_time "
    			+ "WHERE GRP_ID = " + group_id + " AND EVENT_DATE >= ? AND EVENT_DATE <= ?";
    		if (DEBUG)
    			System.out.println(new Date().toString() + " sql_agents = " + sql_agents);
    		
    		st1 = conn.prepareStatement(sql_agents);
    		st1.setString(1, date_from + " 00:00:00");
    		st1.setString(2, date_to + " 23:59:59");
    		rs1 = st1.executeQuery();
    		while (rs1.next()) {
    			id = rs1.getString("AGENT_ID");
    			vListAgents.add(id);
    		}
    		
    		rs1.close();
    		rs1 = null;
    		st1.close();
    		st1 = null;

    	} catch (Exception ex) {
    		System.out.println(new Date().toString() + "  " + "Exception dans la collection des id des agent groups");
    	}
    }




    /**
     * Fills vListAgentGroups with the distinct GRP_ID values of the pay period, converting the
     * slash-form dates first. It opens and closes conn itself, which is why traiter_donnees calls
     * it before opening its own connection.
     */
    public void getAgentsGroups(String pay_start, String pay_end)
    {

    	vListAgentGroups.clear();
    	
    	PreparedStatement st1;
    	String sqlListAgentGroups;
    	String sqlDateStart;
    	String sqlDateEnd;
    	String id;
    	ResultSet rs1;
    	
    	sqlDateStart = changeFormatDate(pay_start);
    	sqlDateEnd = changeFormatDate(pay_end);

    	rs1 = null;

    	try {
    		conn = m_ds.getConnection();
    		sqlListAgentGroups = "SELECT DISTINCT GRP_ID FROM wfm_production_time "
    			+ "WHERE EVENT_DATE >= ? AND EVENT_DATE <= ?";
    		if (DEBUG)
    			System.out.println(new Date().toString() + " sqlListAgentGroups = " + sqlListAgentGroups);
    		
    		st1 = conn.prepareStatement(sqlListAgentGroups);
    		st1.setString(1, sqlDateStart + " 00:00:00");
    		st1.setString(2, sqlDateEnd + " 23:59:59");
    		rs1 = st1.executeQuery();
    		
    		while (rs1.next())
    		{
    			id = rs1.getString("GRP_ID");
    			vListAgentGroups.add(id);
    		}
    		
    		rs1.close();
    		rs1 = null;
    		st1.close();
    		st1 = null;
    		conn.close();
    		conn = null;

    	} catch (Exception ex) {
    		System.out.println(new Date().toString() + "  " + "Exception dans la collection des id des agent groups");
    	} finally {
    		// Releases conn also when a query fails partway; after the normal close it finds conn
    		// already null and only resets it.
    		closeConn();
    	}
    }

    /**
     * Removes the report-table rows whose ACTIVITY_DATE falls in the period, so rerunning
     * traiter_donnees for the same period replaces rows instead of adding a second copy. Opens and
     * closes conn itself.
     */
    public void deleteFromCeridianReport(String pay_start, String pay_end)
    {
    	String sqlDateStart;
    	String sqlDateEnd;
    	String sql_records_to_delete;
    	PreparedStatement st_delete;

    	st_delete = null;

    	sqlDateStart = changeFormatDate(pay_start);
    	sqlDateEnd = changeFormatDate(pay_end);

    	try {
    		conn = m_ds.getConnection();
    		sql_records_to_delete = "DELETE FROM wfm_ceridian_report "
    			+ "WHERE ACTIVITY_DATE >= ? AND ACTIVITY_DATE <= ?";
    		if (DEBUG)
    			System.out.println(new Date().toString() + " sql_records_to_delete = " + sql_records_to_delete);
    		st_delete = conn.prepareStatement(sql_records_to_delete);
    		// The bounds are bare dates with no time part, unlike the production-time queries,
    		// which append day start and end times.
    		st_delete.setString(1, sqlDateStart);
    		st_delete.setString(2, sqlDateEnd);
    		st_delete.execute();
    		st_delete.close();
    		st_delete = null;
    		conn.close();
    		conn = null;
    	} catch (Exception ex) {
    		// Failures are printed and swallowed, so traiter_donnees carries on even if the old
    		// rows were not removed.
    		System.out.println(new Date().toString() + "  " + "Exception dans la destruction des données antérieures");
    	} finally {
    		closeConn();
    	}

    }

    /**
     * Takes slash-form dates and works in two phases over one connection. Phase one writes, per
     * group and agent, one report row per day and activity type, and one commission row when the
     * commission is nonzero. Phase two reads the report back per agent, splits time against the
     * agent's overtime limit, and returns one agt_pay_info per agent and group run of rows.
     */
    public Vector traiter_donnees(String pay_start, String pay_end)
    {
    	System.out.println(new Date().toString() + " " + "Inside traiter_donnees(1) ");
    	String sqlDateStart;
    	String sqlDateEnd;

    	Statement st, st1, st2;
    	// Maps a group id string to the OVERTIME_CODE of that group's MOP; filled in phase one and
    	// read in phase two with AGENT_GROUP_DBID as text, so the two string forms must match
    	// exactly.
    	HashMap overtimeCodes = new HashMap(); //overtime code of each group's mop

    	String sqlActivities, sqlCommissions;

    	int total_int;
    	int use_commission;
    	float com_value;
    	String mop_id;
    	String event_date, activity_code, activity_type;
    	float total_time;
    	
    	sqlDateStart = changeFormatDate(pay_start);
    	sqlDateEnd = changeFormatDate(pay_end);
    	
    	st = null;
    	st1 = null;
    	st2 = null;
    	// Order matters: both calls open and close conn themselves, so they run before conn is
    	// opened below; run later, they would close the connection the loops use.
    	getAgentsGroups(pay_start, pay_end);
    	deleteFromCeridianReport(pay_start, pay_end);
        try{

            // This connection stays open through both phases and is the one getAgentsListForGroup
            // and the calc_ methods use.
            conn = m_ds.getConnection();
            st = conn.createStatement();

            for (int i = 0; i < this.vListAgentGroups.size(); i++)
            {

                String group_dbid = (String)this.vListAgentGroups.elementAt(i);

                //get mop information

                String agt_trai_code = "";
                String agt_inte_code = "";
                String agt_prod_code = "";
                String agt_comm_code = "";
                String cont_train_code = "";
                int agt_mop_dbid = 0;
                int agt_com_type = 0;
                float agt_com_value = 0;

                // The joins give one row per treatment linked to the group's MOP; the loop below
                // keeps the values of the last row, so with several treatments only the last one's
                // codes and commission settings apply.
                String sqlMopInfo = " SELECT TRAINING_CODE, TRAINING_CODE_TAG, INTEGRATION_CODE, INTEGRATION_CODE_TAG, PRODUCTION_CODE, " +
                "PRODUCTION_CODE_TAG, COMMISSION_CODE, COMMISSION_CODE_TAG, CONT_TRAINING_CODE, CONT_TRAINING_CODE_TAG, " +
                "OVERTIME_CODE, OVERTIME_CODE_TAG, " +
                "OVERTIME_LIMIT, OVERTIME_FACTOR, T.DBID, TYPE, BASED_ON, MAX_COM_VALUE " +
                "FROM cfg_agent_group A, wfm_mop M, wfm_mop_treat J, wfm_treatment T " +
                "WHERE A.dbid = '" + group_dbid + "' AND A.MOP_DBID = M.DBID AND M.DBID = J.MOP_DBID AND J.TREATMENT_DBID = T.DBID ";
                if (DEBUG)
                	System.out.println(new Date().toString() + " sqlMopInfo = " + sqlMopInfo);
                
                ResultSet rsMopInfo = st.executeQuery(sqlMopInfo);
                
                while (rsMopInfo.next())
                {
                    agt_trai_code = rsMopInfo.getString("TRAINING_CODE");
                    agt_inte_code = rsMopInfo.getString("INTEGRATION_CODE");
                    agt_prod_code = rsMopInfo.getString("PRODUCTION_CODE");
                    agt_comm_code = rsMopInfo.getString("COMMISSION_CODE");
                    cont_train_code = rsMopInfo.getString("CONT_TRAINING_CODE");
                    overtimeCodes.put(group_dbid, rsMopInfo.getString("OVERTIME_CODE"));
                    // The selected DBID column is T.DBID, the wfm_treatment id, so agt_mop_dbid
                    // holds a treatment id; it is passed to the calc_ methods as treatment_dbid.
                    agt_mop_dbid = rsMopInfo.getInt("DBID");
                    // TYPE picks the commission method below (1 to 5), and MAX_COM_VALUE is the
                    // cap every calc_ method except the custom one applies to its per-unit rate.
                    agt_com_type = rsMopInfo.getInt("TYPE");
                    agt_com_value = rsMopInfo.getFloat("MAX_COM_VALUE");
                }
                
                rsMopInfo.close(); rsMopInfo = null;
                
                total_int = 0;
                // use_commission stays 0 and is written as 0 into every inserted row.
                use_commission = 0;
                com_value = 0;


                //start the selection of activities for this agent group

                getAgentsListForGroup(group_dbid, sqlDateStart, sqlDateEnd);

                // vListAgents was just refilled by getAgentsListForGroup using the converted
                // dates, which that method binds directly.
                for (int j = 0; j < vListAgents.size(); j++)
                {

                    String id = (String)vListAgents.elementAt(j);

                    ResultSet rsActivities;

                    // Grouping by EVENT_DATE and ACTIVITY_TYPE makes each row one day's total for
                    // one activity type. When OVERRIDE is 1, TOTAL_TIME includes TOTAL_CORRECTION;
                    // otherwise it is paid time only.
                    sqlActivities = "SELECT A.DBID, A.MOP_DBID, A.USE_OVERRIDE_SALARY, A.OVERRIDE_SALARY, P.AGENT_ID, P.EVENT_DATE, " +
                    " IF (OVERRIDE = 1, SUM(P.TOTAL_PAID_TIME + P.TOTAL_CORRECTION), SUM(P.TOTAL_PAID_TIME) ) AS TOTAL_TIME, ACTIVITY_TYPE " +
                    "FROM cfg_agent_group A, wfm_production_time P " +
                    "WHERE P.AGENT_ID = " + id + " AND A.DBID = " + group_dbid + " AND A.DBID = P.GRP_ID " +
                    "AND P.EVENT_DATE >= ? AND P.EVENT_DATE <= ? " +
                    "GROUP BY EVENT_DATE, ACTIVITY_TYPE ORDER BY P.EVENT_DATE ";

                    if (DEBUG)
                    	System.out.println(new Date().toString() + " sql_agt_activities = " + sqlActivities);

                    // query binds the two placeholders in order, so the range runs from the first
                    // day's start to the last second of the end day.
                    rsActivities = query(sqlActivities, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");

                    // These resets run once per agent, so totals and the commission never carry
                    // from one agent to the next; activity_code does carry between rows of the
                    // same agent.
                    total_int = 0;
                    com_value = 0;
                    mop_id = "";
                    event_date = "";
                    activity_code = "";
                    total_time = 0;
                    // st1 is created once and reused for every insert, and later in phase two for
                    // the overtime-limit query.
                    if (st1 == null) st1 = conn.createStatement();
                    
                    while (rsActivities.next())
                    {
                        mop_id = rsActivities.getString("MOP_DBID");
                        event_date = rsActivities.getString("EVENT_DATE");
                        total_time = rsActivities.getFloat("TOTAL_TIME");
                        activity_type = rsActivities.getString("ACTIVITY_TYPE");
                        // total_int is an int, so the compound assignment casts the float sum
                        // back, truncating: starting at 0 with rows of 1800.6 and 1800.6 seconds
                        // it becomes 1800, then 3601.
                        total_int += total_time;

                        
                        // Types 1 to 4 take the training, integration, production and
                        // continuing-training codes of the MOP; any other type keeps the previous
                        // row's code, or "" on the agent's first row.
                        if (activity_type.compareTo("1") == 0)
                            activity_code = agt_trai_code;
                        if (activity_type.compareTo("2") == 0)
                            activity_code = agt_inte_code;
                        if (activity_type.compareTo("3") == 0)
                            activity_code = agt_prod_code;
                        if (activity_type.compareTo("4") == 0)
                            activity_code = cont_train_code;

                        // Every value, numbers included, is written as quoted text; ACTIVITY_DATE
                        // is the EVENT_DATE of the grouped row.
                        sqlCommissions = "INSERT INTO wfm_ceridian_report " +
                        "(CAMPAIGN_DBID, AGENT_GROUP_DBID, AGENT_ID, TOTAL_TIME, ACTIVITY_TYPE, ACTIVITY_CODE, MOP_ID, USE_COMMISSION, COM_TYPE, COM_VALUE, ACTIVITY_DATE) " +
                        "VALUES ('0', '" + group_dbid + "', '" + id + "', '" + total_time + "', '" + activity_type + "', '" + activity_code + "', '" +
                        mop_id + "', '" + use_commission + "', '" + agt_com_type + "', '" + com_value + "', '" + event_date + "') ";
                        if (DEBUG)
                        	System.out.println(new Date().toString() + " sql_insert_ceridian = " + sqlCommissions);
                        
                        st1.execute(sqlCommissions);
                    }
                    rsActivities.close(); rsActivities = null;
                    
                    // At most one branch runs, chosen by TYPE from the MOP query; any other TYPE
                    // leaves com_value at 0, so no commission row is written for the agent.
                    if (agt_com_type == 1) {
                    	//fixed commission
                    	com_value = calc_fixed_commission(agt_mop_dbid, agt_com_value, id, group_dbid, sqlDateStart, sqlDateEnd);
                    }


                    if (agt_com_type == 2) //sales_commission
                    {
                    	com_value = calc_sales_commission(agt_mop_dbid, agt_com_value, id, total_int, group_dbid, sqlDateStart, sqlDateEnd);

                    }

                    if (agt_com_type == 3) //group_commission
                    {
                    	com_value = calc_group_commission(agt_mop_dbid, agt_com_value, id, group_dbid, sqlDateStart, sqlDateEnd);
                    }

                    if (agt_com_type == 4) //perf_commission
                    {
                    	com_value = calc_perf_commission(agt_mop_dbid, agt_com_value, id, group_dbid, sqlDateStart, sqlDateEnd);
                    }

                    if (agt_com_type == 5) //custom_commission
                    {
                    	com_value = calc_custom_commission(agt_mop_dbid, agt_com_value, id, total_int, group_dbid, sqlDateStart, sqlDateEnd);
                    }

                    if (st2 == null) st2 = conn.createStatement();
                    // The commission row has ACTIVITY_TYPE 5, TOTAL_TIME 0.00 and the MOP
                    // commission code, and takes mop_id and event_date from the agent's last
                    // activity row, so it is dated on that agent's last activity day in the
                    // period.
                    if (com_value != 0)
                    {
                    	sqlCommissions = "INSERT INTO wfm_ceridian_report " +
                        "(CAMPAIGN_DBID, AGENT_GROUP_DBID, AGENT_ID, TOTAL_TIME,  ACTIVITY_TYPE, ACTIVITY_CODE, MOP_ID, USE_COMMISSION, " +
                        "COM_TYPE, COM_VALUE, ACTIVITY_DATE) VALUES ('0', '" + group_dbid + "', '" + id + "', '0.00', '5', '" + agt_comm_code +
                        "', " + "'" + mop_id + "', '" + use_commission + "', '" + agt_com_type + "', '" + com_value + "', '" + event_date + "') ";

                    	if (DEBUG)
                    		System.out.println(new Date().toString() + " sql_insert_ceridian_commission = " + sqlCommissions);

                    	st2.execute(sqlCommissions);
                    } //if
                } //for
            } //for
        } //try
        catch (Exception ex){
            // Any failure ends phase one for all remaining groups and agents; phase two still runs
            // over whatever rows were written.
            ex.printStackTrace();
        }

        //Prepare the information output

        if (DEBUG)
        	System.out.println(new Date().toString() + " Debut de l extraction   ");

        // One agt_pay_info per agent and group run of rows, in the order agents come back from the
        // report table.
        Vector vAgtInfo = new Vector();

        int agt_id;
        String grp_id;
        long act_time;
        int act_type;
        String act_code = "";
        int com_type;
        float amount;

        try{
        	
            agt_id = 0; act_type = 0; com_type = 0; amount = 0;

            //get all agents for this period
            String sqlGetAgentList = "SELECT DISTINCT AGENT_ID " +
            "FROM wfm_ceridian_report WHERE ACTIVITY_DATE >= ? AND ACTIVITY_DATE <= ?";
            if (DEBUG)
            	System.out.println(new Date().toString() + " sql_agents = " + sqlGetAgentList);
            // Bare dates here, with no time suffix, the same form used when rows for the period
            // are deleted.
            ResultSet rsGetAgentList = query(sqlGetAgentList, sqlDateStart, sqlDateEnd);
            
            while (rsGetAgentList.next())
            {
            	// AGENT_ID is read as an int, so it enters the following queries as a number.
            	agt_id = rsGetAgentList.getInt("AGENT_ID");
            	if (DEBUG) {
            		System.out.println(new Date().toString() + " Working with agent: " + Integer.toString(agt_id));
            		System.out.println(" ");
            	}

            	//get the limit for this agent
            	float agt_limit = 0;
            	float agt_overtime_limit = 0;
            	
            	// The limit is found through the agent's AGENT_GROUP_DBID in cfg_person, not
            	// through the group of the report rows; with several matches the last wins, and no
            	// match leaves the limit at 0.
            	String sqlGetOvertimeLimitForThisAgent = "SELECT OVERTIME_LIMIT " +
                "FROM cfg_person P, cfg_agent_group A, wfm_mop M " +
                "WHERE P.LOGIN_ID = " + agt_id + " AND P.AGENT_GROUP_DBID = A.DBID AND A.MOP_DBID = M.DBID ";
               
                if (DEBUG)
                	System.out.println(new Date().toString() + " sql_overtime_limit = " + sqlGetOvertimeLimitForThisAgent);
                
                ResultSet rsOvertimeLimitForThisAgent = st1.executeQuery(sqlGetOvertimeLimitForThisAgent);

                while (rsOvertimeLimitForThisAgent.next())
                	agt_overtime_limit = rsOvertimeLimitForThisAgent.getFloat("OVERTIME_LIMIT");
                
                rsOvertimeLimitForThisAgent.close(); rsOvertimeLimitForThisAgent = null;

                // OVERTIME_LIMIT is in hours and TOTAL_TIME in seconds, so a limit of 40 becomes
                // 144000 seconds.
                agt_limit = agt_overtime_limit * 3600;

                //get all wfm_ceridian_report activities for this agent (ascending order)
                String sqlGetAgentActivities = "SELECT * FROM wfm_ceridian_report WHERE AGENT_ID = " + agt_id + " AND ACTIVITY_DATE >= ?" +
                " AND ACTIVITY_DATE <= ? AND ACTIVITY_TYPE != 0 ORDER BY AGENT_GROUP_DBID, ACTIVITY_DATE";
                
                if (DEBUG)
                	System.out.println(new Date().toString() + " sql_agent_activities = " + sqlGetAgentActivities);
                
                // Type 0 rows are left out. Ordering by group, then date, keeps each group's rows
                // together so a group change starts a new record, and earlier dates use up the
                // regular time first.
                ResultSet rsGetAgentActivities = query(sqlGetAgentActivities, sqlDateStart, sqlDateEnd);

                // These counters are per agent, not per group: one limit covers the agent's time
                // across all of the agent's groups in the period.
                float total_time_for_laps = 0; //all activity time for this period
                int bln_over_limit_activity = 0; //1 = limit is reached
                float left_time = 0; //time over the limit
                float left_time_to_give = 0;

                agt_pay_info agtPayInfo = null;
                String old_grp_id = ""; //for the first time

                while (rsGetAgentActivities.next())
                {
                	grp_id = rsGetAgentActivities.getString("AGENT_GROUP_DBID");
                	// getLong drops the fractional part of the stored time: a TOTAL_TIME of 3600.9
                	// becomes 3600.
                	act_time = rsGetAgentActivities.getLong("TOTAL_TIME");
                	act_type = rsGetAgentActivities.getInt("ACTIVITY_TYPE");
                	act_code = rsGetAgentActivities.getString("ACTIVITY_CODE");
                	com_type = rsGetAgentActivities.getInt("COM_TYPE");
                	amount = rsGetAgentActivities.getFloat("COM_VALUE");

                	
                	if (DEBUG)
                		System.out.println(new Date().toString() + " ID = " + agt_id + " GRP_ID = " + grp_id + " act_time = " + Long.toString(act_time) + " act_type = " + Integer.toString(act_type) + 
                                " activity_code = " + act_code + " com_type = " + Integer.toString(com_type) + " com_value = " + Float.toString(amount));


                    // old_grp_id starts as "" for each agent, so the first row always creates a
                    // record; after that, only a group change stores the finished record and
                    // starts a new one.
                    if (grp_id.compareTo(old_grp_id) != 0) {
                        if (agtPayInfo != null)
                        	vAgtInfo.addElement(agtPayInfo);

                        //reset the information for this new group
                        agtPayInfo = new agt_pay_info();
                        agtPayInfo.agt_id = agt_id;
                        agtPayInfo.agt_grp = grp_id;
                        agtPayInfo.overtime_code = (String)overtimeCodes.get(grp_id);
                    }

                    old_grp_id = grp_id;

                    // Cases 1 to 4 apply the same split. While the running total plus the row
                    // stays strictly below the limit, all time is regular. The row that reaches or
                    // passes the limit is split and sets the flag, and every later row goes wholly
                    // to the over bucket. With a 144000 s limit and rows of 100000 s and 50000 s,
                    // the second row gives 44000 regular and 6000 over. With a limit of 0, every
                    // row is over.
                    switch (act_type){

                    case 1: //training
                        {

                            if (bln_over_limit_activity == 0) //check if over the limit or not
                            {

                                // The strict comparison sends a row that lands exactly on the
                                // limit to the else branch, which gives the rest as regular time
                                // and 0 as over time, and still sets the flag.
                                if (total_time_for_laps + act_time < agt_limit) {
                                    total_time_for_laps += act_time; //counter
                                    agtPayInfo.training_time += act_time;
                                    agtPayInfo.training_code = act_code;

                                } else {
                                    left_time_to_give = agt_limit - total_time_for_laps; //get this time
                                    total_time_for_laps += left_time_to_give;

                                    agtPayInfo.training_time += left_time_to_give;
                                    left_time = act_time - left_time_to_give; //get the remaining to the other laps
                                    agtPayInfo.training_over += left_time;
                                    agtPayInfo.training_code = act_code;

                                    bln_over_limit_activity = 1;
                                }
                            } else { //already over the limit --> simply add time to the over
                                left_time += act_time;
                                agtPayInfo.training_over += act_time;
                                agtPayInfo.training_code = act_code;
                            }
                            break;
                        }

                    case 2: //integration
                        {

                            if (bln_over_limit_activity == 0) //check if over the limit or not
                            {

                                if (total_time_for_laps + act_time < agt_limit) {
                                    total_time_for_laps += act_time; //counter
                                    agtPayInfo.integration_time += act_time;
                                    agtPayInfo.integration_code = act_code;

                                } else {
                                    left_time_to_give = agt_limit - total_time_for_laps; //get this time
                                    total_time_for_laps += left_time_to_give;

                                    agtPayInfo.integration_time += left_time_to_give;
                                    left_time = act_time - left_time_to_give; //get the remaining to the other laps
                                    agtPayInfo.integration_over += left_time;
                                    agtPayInfo.integration_code = act_code;

                                    bln_over_limit_activity = 1;
                                }
                            } else { //already over the limit --> simply add time to the over
                                left_time += act_time;
                                agtPayInfo.integration_over += act_time;
                                agtPayInfo.integration_code = act_code;
                            }
                            break;
                        }

                    case 3: //production
                        {

                            if (bln_over_limit_activity == 0) //check if over the limit or not
                            {

                                if (total_time_for_laps + act_time < agt_limit) {
                                    total_time_for_laps += act_time; //counter
                                    agtPayInfo.production_time += act_time;
                                    agtPayInfo.production_code = act_code;

                                } else {
                                    left_time_to_give = agt_limit - total_time_for_laps; //get this time
                                    total_time_for_laps += left_time_to_give;

                                    agtPayInfo.production_time += left_time_to_give;
                                    left_time = act_time - left_time_to_give; //get the remaining to the other laps
                                    agtPayInfo.production_over += left_time;
                                    agtPayInfo.production_code = act_code;

                                    bln_over_limit_activity = 1;
                                }
                            } else { //already over the limit --> simply add time to the over
                                left_time += act_time;
                                agtPayInfo.production_over += act_time;
                                agtPayInfo.production_code = act_code;
                            }
                            break;
                        }

                    case 4: //continuing training
                        {

                            if (bln_over_limit_activity == 0) //check if over the limit or not
                            {

                                if (total_time_for_laps + act_time < agt_limit) {
                                    total_time_for_laps += act_time; //counter
                                    agtPayInfo.continuing_training_time += act_time;
                                    agtPayInfo.continuing_training_code = act_code;

                                } else {
                                	left_time_to_give = agt_limit - total_time_for_laps; //get this time
                                	total_time_for_laps += left_time_to_give;

                                	agtPayInfo.continuing_training_time += left_time_to_give;
                                	left_time = act_time - left_time_to_give; //get the remaining to the other laps
                                	agtPayInfo.continuing_training_over += left_time;
                                	agtPayInfo.continuing_training_code = act_code;

                                	bln_over_limit_activity = 1;
                                }
                            } else { //already over the limit --> simply add time to the over
                            	left_time += act_time;
                            	agtPayInfo.continuing_training_over += act_time;
                            	agtPayInfo.continuing_training_code = act_code;
                            }
                            break;
                        }

                    // Commission rows add their COM_VALUE to the record and never count toward the
                    // time limit.
                    case 5: //commission
                        {
                            agtPayInfo.commission_value += amount;
                            agtPayInfo.commission_code = act_code;
                        }

                    } //switch act_type
                } //while more agent information
                
                // The last group's record is added just after this, because inside the loop a
                // record is stored only when the group changes.
                rsGetAgentActivities.close(); rsGetAgentActivities = null;

                //add the agent information
                if (agtPayInfo != null)
                    vAgtInfo.addElement(agtPayInfo);


                if (DEBUG)
                	System.out.println(new Date().toString() + " Agent info : " + agtPayInfo.agt_id + " Agent grp id : " + agtPayInfo.agt_grp + " Agent trai time : " + 
                		agtPayInfo.training_time + " Agent trai over : " + 
                		agtPayInfo.training_over + " Agent trai code : " + agtPayInfo.training_code + " Agent con trai time : " + 
                		agtPayInfo.continuing_training_time + " Agent con trai over : " + 
                		agtPayInfo.continuing_training_over + " Agent con trai code : " + agtPayInfo.continuing_training_code + " Agent inte time : " + 
                		agtPayInfo.integration_time + " Agent inte over : " + agtPayInfo.integration_over + " Agent inte code : " + 
                		agtPayInfo.integration_code + " Agent prod time : " + agtPayInfo.production_time + " Agent prod over : " + 
                		agtPayInfo.production_over + " Agent prod code : " + agtPayInfo.production_code + " Agent com value : " + 
                		agtPayInfo.commission_value + " Agent com code : " + agtPayInfo.commission_code);

            } //while agents
            
            rsGetAgentList.close(); rsGetAgentList = null;

            st.close();
            st = null;
            if (st1 != null) st1.close(); //null when there was nothing to pay
            st1 = null;
            if (st2 != null) st2.close();
            st2 = null;
            conn.close();
            conn = null;

        } //try
        catch (Exception ex){
            ex.printStackTrace();
        } finally {
            closeConn(); //also after an error, or when there was nothing to pay
        }
        
        if (DEBUG)
        for (int index = 0; index < vAgtInfo.size(); index++)
        {
            agt_pay_info agtPayInfo = (agt_pay_info)vAgtInfo.elementAt(index);
            System.out.println(new Date().toString() + " Agent info : " + agtPayInfo.agt_id + " Agent grp id : " + agtPayInfo.agt_grp + " Agent trai time : " + 
            		agtPayInfo.training_time + " Agent trai over : " + 
            		agtPayInfo.training_over + " Agent trai code : " + agtPayInfo.training_code + " Agent con trai time : " + 
            		agtPayInfo.continuing_training_time + " Agent con trai over : " + 
            		agtPayInfo.continuing_training_over + " Agent con trai code : " + agtPayInfo.continuing_training_code + " Agent inte time : " + 
            		agtPayInfo.integration_time + " Agent inte over : " + agtPayInfo.integration_over + " Agent inte code : " + 
            		agtPayInfo.integration_code + " Agent prod time : " + agtPayInfo.production_time + " Agent prod over : " + 
            		agtPayInfo.production_over + " Agent prod code : " + agtPayInfo.production_code + " Agent com value : " + 
            		agtPayInfo.commission_value + " Agent com code : " + agtPayInfo.commission_code);
        }
        // Returned even after an error, holding whatever records were built before it.
        return vAgtInfo;
    }
    
    /**
     * Pays a flat hourly rate. Hours are the agent's type 3 and 4 seconds for the group, with
     * corrections, divided by 3600. The rate is the AMOUNT of the treatment's commission row,
     * capped at max_commission_value. For example, 10800 s with AMOUNT 2.5 and a cap of 2.0 gives
     * 3 × 2.0 = 6.0. Errors are printed, and whatever com_value held is returned.
     */
    public float calc_fixed_commission(int treatment_dbid, float max_commission_value, String agt_id, String grp_id, String sqlDateStart, String sqlDateEnd)
    {
    	float com_value = 0;
    	ResultSet rs, rs1;
    	Statement st;
    	String sql1;
    	String sqlAgentHoursForThisGroup;
    	float total_agt_hours_for_group = 0;
    	rs = null; rs1 = null;
    	try {

    		st = conn.createStatement();
    		sqlAgentHoursForThisGroup = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS AGENT_HOURS_FOR_GROUP " + 
    		"FROM wfm_production_time " + 
    		"WHERE GRP_ID = " + grp_id + " AND AGENT_ID = " + agt_id + 
    		" AND EVENT_DATE >= ? " + 
    		"AND EVENT_DATE <= ? AND (ACTIVITY_TYPE = '3' or ACTIVITY_TYPE = '4')";
    		
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_agt_hours_for_this_group = " + sqlAgentHoursForThisGroup);

    		rs = query(sqlAgentHoursForThisGroup, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		
    		// SUM gives one row; an SQL NULL from no matching rows reads as 0 through getFloat.
    		while (rs.next())
    			total_agt_hours_for_group = rs.getFloat("AGENT_HOURS_FOR_GROUP") / 3600; //change into hours decimal number


    		sql1 = "SELECT * FROM wfm_treatment_commission " +
    		"WHERE TREATMENT_DBID = " + treatment_dbid;

    		if (DEBUG)
    			System.out.println(new Date().toString() + " sql_commission = " + sql1);

    		rs1 = st.executeQuery(sql1);
    		// There is no ORDER BY, so with several rows the last one returned sets the rate; no
    		// row leaves the rate at 0.
    		while (rs1.next())
    			com_value = rs1.getFloat("AMOUNT");

    		// An AMOUNT equal to the cap takes the else branch, which gives the same product.
    		if (com_value < max_commission_value)
    		com_value = com_value * total_agt_hours_for_group;
    		else
    		com_value = max_commission_value * total_agt_hours_for_group;
    		
    		rs.close();rs = null;
    		rs1.close();rs1 = null;
    		st.close(); st = null;
    	} //try
    	catch (Exception ex) {
    		System.out.println(new Date().toString() + "  " + "Exception dans la collection des informations des commissions fixes");
    		ex.printStackTrace();
    	}
    	return com_value;
    }

    /**
     * Pays per sale at a tier rate. Sales come from datamart_agent_sales through the agent's login
     * id in cfg_person, and hours from type 3 and 4 production time. The first matching tier, with
     * its AMOUNT capped at max_commission_value, is multiplied by the sales count.
     */
    public float calc_sales_commission(int treatment_dbid, float max_commission_value, String agt_id, int total_int, String grp_id, String sqlDateStart, String sqlDateEnd)
    {
    	float com_value = 0;
    	ResultSet rs, rs1;
    	String sql1;
    	Statement st;
    	String sqlAgentSalesForThisGroup, sqlAgentHoursForThisGroup;
    	int nb_agt_sales_for_group = 0;
    	float total_agt_hours_for_group = 0;
    	float avg_sales;
    	float min_tmp, max_tmp;
    	int based_on_tmp;
    	float com_value_tmp;
    	rs = null; rs1 = null;

    	try {

    		sqlAgentSalesForThisGroup = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES " +
    		"FROM datamart_agent_sales, cfg_person " +
    		" WHERE GROUP_DBID = " + grp_id + " AND AGENT_DBID = cfg_person.DBID AND cfg_person.LOGIN_ID = " + agt_id + " AND NUMBER_OF_SALES >= 1 " +
    		"AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
    		
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  new_sql_agt_sales = " + sqlAgentSalesForThisGroup);

    		st = conn.createStatement();
    		rs = query(sqlAgentSalesForThisGroup, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		
    		nb_agt_sales_for_group = 0;

    		if (rs != null) {
    			if (rs.next()){
    				nb_agt_sales_for_group = rs.getInt("AGENT_SALES");
    			}
    		} else
    			System.out.println(new Date().toString() + " " + "rs est null ");

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "nb_agt_sales = " + Integer.toString(nb_agt_sales_for_group));

    		sqlAgentHoursForThisGroup = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS AGENT_HOURS_FOR_GROUP " + 
    		"FROM wfm_production_time " + 
    		"WHERE GRP_ID = " + grp_id + " AND AGENT_ID = " + agt_id + 
    		" AND EVENT_DATE >= ? " + 
    		"AND EVENT_DATE <= ? AND (ACTIVITY_TYPE = '3' or ACTIVITY_TYPE = '4')";
    		
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_agt_hours_for_this_group = " + sqlAgentHoursForThisGroup);

    		rs1 = query(sqlAgentHoursForThisGroup, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		total_agt_hours_for_group = 0;
    		while (rs1.next())
    		total_agt_hours_for_group = rs1.getFloat("AGENT_HOURS_FOR_GROUP") / 3600;
    		rs.close(); rs1.close();

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "total_agt_hours_for_group = " + Float.toString(total_agt_hours_for_group));

    		// No sales gives 0; sales with zero hours returns 0 early, before the division below.
    		if (nb_agt_sales_for_group != 0){
    			if (total_agt_hours_for_group == 0) {
    				st.close();
    				return com_value;
    			}

    			// This is sales per hour: 30 sales over 10 hours gives 3.0.
    			avg_sales = nb_agt_sales_for_group / total_agt_hours_for_group;

    			// Tiers are scanned by MAX descending; the first row matching its own rule sets
    			// the commission and ends the scan, and no match leaves 0.
    			sql1 = "SELECT MIN, MAX, AMOUNT, BASED_ON FROM wfm_treatment_commission, wfm_treatment " +
    			"WHERE TREATMENT_DBID = " + treatment_dbid + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID ORDER BY MAX DESC";

    			if (DEBUG)
    				System.out.println(new Date().toString() + "  sql_commission = " + sql1);

    			rs1 = st.executeQuery(sql1);
    			while (rs1.next()){

    				min_tmp = rs1.getFloat("MIN");
    				max_tmp = rs1.getFloat("MAX");
    				com_value_tmp = rs1.getFloat("AMOUNT");
    				based_on_tmp = rs1.getInt("BASED_ON");

    				// BASED_ON 1 tests the hourly rate and BASED_ON 2 the sales count, each
    				// against an open interval (MIN, MAX), so a value equal to a bound does not
    				// match; BASED_ON 3 matches unconditionally. Each pays the capped AMOUNT times
    				// the sales count: tier (2, 5), AMOUNT 1.5, a cap of 2 and 30 sales give 45.
    				if (based_on_tmp == 1) { //per_hours_sales
    					if (avg_sales > min_tmp && avg_sales < max_tmp){

    						if (com_value_tmp < max_commission_value)
    							com_value = com_value_tmp * nb_agt_sales_for_group;
    						else
    							com_value = max_commission_value * nb_agt_sales_for_group;
    						
    						if (DEBUG)
    							System.out.println(new Date().toString() + "  " + "com_value = " + Float.toString(com_value));

    						break;
    					}
    				} //based_on

    				if (based_on_tmp == 2) { //sales

    					if (nb_agt_sales_for_group > min_tmp && nb_agt_sales_for_group < max_tmp){
    						if (com_value_tmp < max_commission_value)
    							com_value = com_value_tmp * nb_agt_sales_for_group;
    						else
    							com_value = max_commission_value * nb_agt_sales_for_group;

    						if (DEBUG)
    							System.out.println(new Date().toString() + "  " + "com_value = " + Float.toString(com_value));

    						break;
    					}
    				} //based_on

    				if (based_on_tmp == 3) { //per_sales
    					if (com_value_tmp < max_commission_value)
    						com_value = com_value_tmp * nb_agt_sales_for_group;
    					else
    						com_value = max_commission_value * nb_agt_sales_for_group;

    					if (DEBUG)
    						System.out.println(new Date().toString() + "  " + "com_value = " + Float.toString(com_value));

    					break;
    				} //based_on
    			} //while commission
    		}
    		
    		rs1.close(); rs1 = null;
    		st.close(); st = null;
    	} //try
    	catch (Exception ex) {
    		System.out.println(new Date().toString() + "  " + "Exception dans la collection des informations des commissions sales");
    		ex.printStackTrace();
    	}
    	return com_value;

    }

    /**
     * Pays by how the agent's sales per hour compare with the whole group's. The first BASED_ON 2
     * tier containing the percentage gap pays the capped AMOUNT per agent hour. No group sales or
     * no agent sales give 0.
     */
    public float calc_group_commission(int treatment_dbid, float max_commission_value, String agt_id, String grp_id, String sqlDateStart, String sqlDateEnd)
    {
    	float com_value = 0;
    	ResultSet rs, rs1, rs2;
    	Statement st;
    	String sqlGroupSales, sqlGroupHours, sql, sqlAgentSales, sqlAgentHoursForThisGroup;
    	int nb_agt_sales_for_group = 0;
    	float group_hours = 0;
    	float group_sales = 0;
    	float avg_group_sales = 0;
    	float avg_agt_sales = 0;
    	float total_agt_hours_for_group;
    	float gap_to_avg;
    	rs = null; rs1 = null; rs2 = null;
    	float min_tmp, max_tmp;
    	int based_on_tmp;
    	float com_value_tmp;

    	try {

    		st = conn.createStatement();

    		sqlGroupSales = "SELECT SUM(NUMBER_OF_SALES) AS GROUP_SALES " +
    		"FROM datamart_agent_sales WHERE GROUP_DBID = " + grp_id + " AND NUMBER_OF_SALES >= 1 " +
    		"AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_group_sales = " + sqlGroupSales);

    		rs = query(sqlGroupSales, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		group_sales = 0;
    		while (rs.next())
    			group_sales = rs.getInt("GROUP_SALES");
    		rs.close();
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "nb_group_sales = " + Integer.toString(Math.round(group_sales)));

    		sqlGroupHours = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS GROUP_HOURS FROM wfm_production_time " +
    		"WHERE GRP_ID = " + grp_id + " AND" + " EVENT_DATE >= ? AND EVENT_DATE <= ? AND (ACTIVITY_TYPE = '3' or ACTIVITY_TYPE = '4')";

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_group_hours = " + sqlGroupHours);

    		rs1 = query(sqlGroupHours, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		group_hours = 0;
    		while (rs1.next())
    			group_hours = rs1.getFloat("GROUP_HOURS") / 3600; //s
    		rs1.close();

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "nb_group_hours = " + Float.toString(group_hours));

    		if (group_sales > 0){

    			// This is float division: with group sales but zero hours it gives Infinity, the
    			// gap below becomes NaN, no tier matches and the result stays 0.
    			avg_group_sales = group_sales / group_hours;
    			if (DEBUG)
    				System.out.println(new Date().toString() + "  avg_group_sales = " + Float.toString(avg_group_sales));
    			if (avg_group_sales > 0){
    				sqlAgentSales = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES " +
    				"FROM datamart_agent_sales, cfg_person " +
    				" WHERE GROUP_DBID = " + grp_id + " AND AGENT_DBID = cfg_person.DBID AND cfg_person.LOGIN_ID = " + agt_id + " AND NUMBER_OF_SALES >= 1 " +
    				"AND EVENT_TIME >= ? AND EVENT_TIME <= ?";

    				if (DEBUG)
    					System.out.println(new Date().toString() + "  sql_agt_sales = " + sqlAgentSales);
    				rs2 = query(sqlAgentSales, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");

    				nb_agt_sales_for_group = 0;

    				while (rs2.next())
    					nb_agt_sales_for_group = rs2.getInt("AGENT_SALES");
    				rs2.close();

    				if (DEBUG)
    					System.out.println(new Date().toString() + "  " + "nb_agt_sales = " + Integer.toString(nb_agt_sales_for_group));

    				sqlAgentHoursForThisGroup = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS AGENT_HOURS_FOR_GROUP " + 
    				"FROM wfm_production_time " + 
    				"WHERE GRP_ID = " + grp_id + " AND AGENT_ID = " + agt_id + 
    				" AND EVENT_DATE >= ? " + 
    				"AND EVENT_DATE <= ? AND (ACTIVITY_TYPE = '3' or ACTIVITY_TYPE = '4')";
    				
    				if (DEBUG)
    					System.out.println(new Date().toString() + "  sql_agt_hours_for_this_group = " + sqlAgentHoursForThisGroup);

    				rs1 = query(sqlAgentHoursForThisGroup, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");

    				if (nb_agt_sales_for_group != 0){

    					total_agt_hours_for_group = 0;
    					while (rs1.next()){
    						total_agt_hours_for_group = rs1.getFloat("AGENT_HOURS_FOR_GROUP");
    						total_agt_hours_for_group /= 3600; //s
    					}
    					rs1.close();
    					
    					if (DEBUG)
    						System.out.println(new Date().toString() + "  " + "total_agt_hours_for_group = " + Float.toString(total_agt_hours_for_group));
    					avg_agt_sales = nb_agt_sales_for_group / total_agt_hours_for_group;
    					if (DEBUG)
    						System.out.println(new Date().toString() + "  " + "avg_agt_sales = " + Float.toString(avg_agt_sales));
    					// A percentage above or below the group rate: group 100 sales in 50 h
    					// gives 2.0, agent 30 sales in 10 h gives 3.0, so the gap is (3 − 2) / 2 ×
    					// 100 = 50.
    					gap_to_avg = (avg_agt_sales - avg_group_sales) / avg_group_sales * 100;
    					
    					if (DEBUG)
    						System.out.println(new Date().toString() + "  " + "avg_agt_sales = " + Float.toString(avg_agt_sales)
    								+ "  " + "avg_group_sales = " + Float.toString(avg_group_sales)
    								+ "  " + "gap_to_avg = " + Float.toString(gap_to_avg));

    					//calculation of the commission
    					sql = "SELECT MIN, MAX, AMOUNT, BASED_ON FROM wfm_treatment_commission, wfm_treatment " +
    					" WHERE TREATMENT_DBID = " + treatment_dbid + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID " +
    					"ORDER BY MAX DESC";
    					rs1 = st.executeQuery(sql);

    					while (rs1.next()){

    						min_tmp = rs1.getFloat("MIN");
    						max_tmp = rs1.getFloat("MAX");
    						com_value_tmp = rs1.getFloat("AMOUNT");
    						based_on_tmp = rs1.getInt("BASED_ON");


    						// Only BASED_ON 2 rows count. The first by MAX descending whose open
    						// interval holds the gap pays the capped AMOUNT times agent hours:
    						// tier (25, 75) with AMOUNT 1.0 and 10 h gives 10.0.
    						if (based_on_tmp == 2) { //on_performance
    							if (gap_to_avg > min_tmp && gap_to_avg < max_tmp){
    								if (com_value_tmp < max_commission_value)
    									com_value = com_value_tmp * total_agt_hours_for_group;
    								else
    									com_value = max_commission_value * total_agt_hours_for_group;

    								if (DEBUG){
    									System.out.println(new Date().toString() + "  " + "min = " + Float.toString(min_tmp));
    									System.out.println(new Date().toString() + "  " + "max = " + Float.toString(max_tmp));
    									System.out.println(new Date().toString() + "  " + "amount = " + Float.toString(com_value_tmp));
    									System.out.println(new Date().toString() + "  " + "base = " + Integer.toString(based_on_tmp));
    									System.out.println(new Date().toString() + "  " + "com_value = " + Float.toString(com_value));
    								}

    								break;
    							}
    						} //based_on
    					} //while commission
    				}
    			}
    		}
    		
    		rs1.close(); rs1 = null;
    		st.close(); st = null;
    	} //try
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return com_value;
    }


    /**
     * Pays per sale at a rate chosen by sales per call. Calls are the sums of inbound, outbound
     * and dialed calls for the agent and group. For example, 12 sales over 60 calls is 0.2, and
     * tier (0.1, 0.3) with AMOUNT 5 under a cap of 10 pays 60. Zero calls gives 0.
     */
    public float calc_perf_commission(int treatment_dbid, float max_commission_value, String agt_id, String grp_id, String sqlDateStart, String sqlDateEnd)
    {
    	float com_value = 0;
    	ResultSet rs, rs1, rs2;
    	Statement st;
    	String sql2, sqlCallsForThisAgent, sqlAgentSalesForThisGroup;
    	int inbound_calls = 0;
    	int outbound_calls = 0;
    	int internal_calls = 0;
    	int total_calls = 0;
    	int nb_agt_sales_for_group = 0;
    	float min_tmp, max_tmp;
    	int base_tmp;
    	float com_value_tmp;
    	rs = null; rs1 = null; rs2 = null;

    	try {

    		st = conn.createStatement();

    		sqlAgentSalesForThisGroup = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES " +
    		"FROM datamart_agent_sales, cfg_person " + 
    		" WHERE GROUP_DBID = " + grp_id + " AND AGENT_DBID = cfg_person.DBID AND cfg_person.LOGIN_ID = " + agt_id + " AND NUMBER_OF_SALES >= 1 " +
    		"AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_agt_sales = " + sqlAgentSalesForThisGroup);

    		rs = query(sqlAgentSalesForThisGroup, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");
    		nb_agt_sales_for_group = 0;
    		
    		while (rs.next())
    			nb_agt_sales_for_group = rs.getInt("AGENT_SALES");

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "nb_agt_sales = " + Integer.toString(nb_agt_sales_for_group));

    		//get the number of calls for this agent

    		inbound_calls = 0;
    		outbound_calls = 0;
    		internal_calls = 0;
    		total_calls = 0;
    		sqlCallsForThisAgent = "SELECT SUM(N_IN_CALL_INBOUND) as INBOUND_CALLS, SUM(N_IN_CALL_OUTBOUND) as OUTBOUND_CALLS, SUM(N_DIALING) as DIALED_CALLS from datamart_cmp_info_no_agg where event_time >= ? " + 
    		"and event_time <= ? and agent_id = " + agt_id + " and grp_dbid = " + grp_id;
    		if (DEBUG)
    			System.out.println(new Date().toString() + "  sql_agt_calls_for_this_group = " + sqlCallsForThisAgent);

    		rs1 = query(sqlCallsForThisAgent, sqlDateStart + " 00:00:00", sqlDateEnd + " 23:59:59");

    		while (rs1.next()) {
    			inbound_calls = rs1.getInt("INBOUND_CALLS");
    			outbound_calls = rs1.getInt("OUTBOUND_CALLS");
    			internal_calls = rs1.getInt("DIALED_CALLS");
    		}
    		total_calls = inbound_calls + outbound_calls + internal_calls;
    		rs.close(); rs1.close();

    		if (total_calls != 0)
    		{
    			// The casts force float division; integer division would turn 12 / 60 into 0.
    			float agt_perf = (float) nb_agt_sales_for_group / (float) total_calls;

    			sql2 = "SELECT MIN, MAX, AMOUNT, BASED_ON FROM wfm_treatment_commission, wfm_treatment " +
    			" WHERE TREATMENT_DBID = " + treatment_dbid + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID " +
    			"ORDER BY MAX DESC";
    			rs2 = st.executeQuery(sql2);

    			while (rs2.next()){

    				min_tmp = rs2.getFloat("MIN");
    				max_tmp = rs2.getFloat("MAX");
    				com_value_tmp = rs2.getFloat("AMOUNT");
    				base_tmp = rs2.getInt("BASED_ON");

    				// Only BASED_ON 1 rows are considered, each against an open interval (MIN,
    				// MAX) scanned by MAX descending.
    				if (base_tmp == 1) {
    					if (agt_perf > min_tmp && agt_perf < max_tmp){
    						if (com_value_tmp < max_commission_value)
    							com_value = com_value_tmp * nb_agt_sales_for_group;
    						else
    							com_value = max_commission_value * nb_agt_sales_for_group;

    						if (DEBUG)
    							System.out.println(new Date().toString() + " com_value = " + Float.toString(com_value));

    						break;
    					}
    				} //based_on
    			} //while rs.next

    			
    			rs2.close(); rs2 = null;
    			st.close(); st = null;
    		} else {
    			com_value = 0;
    			st.close(); st = null;
    		}
    		
    		
    	} //try
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}

    	return com_value;
    }

    /**
     * Computes the commission from the agent's sales count alone, as sales × 1.125, so 8 sales
     * give 9.0 and no sales give 0. It runs its own PreparedStatement on conn rather than the
     * query helper.
     */
    public float calc_custom_commission(int treatment_dbid, float max_commission_value, String agt_id, int total_int, String grp_id, String sqlDateStart, String sqlDateEnd)
    {
    	float com_value = 0;
    	ResultSet rs;
    	PreparedStatement st;
    	String sqlAgentSalesForThisGroup;
    	int nb_agt_sales_for_group = 0;
    	rs = null;

    	try {

    		sqlAgentSalesForThisGroup = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES " +
    		"FROM datamart_agent_sales, cfg_person " +  
    		" WHERE GROUP_DBID = " + grp_id + " AND AGENT_DBID = cfg_person.DBID AND cfg_person.LOGIN_ID = " + agt_id + " AND NUMBER_OF_SALES >= 1 " +
    		"AND EVENT_TIME >= ? AND EVENT_TIME <= ?";

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + agt_id + "  sql_agt_sales = " + sqlAgentSalesForThisGroup);

    		st = conn.prepareStatement(sqlAgentSalesForThisGroup);
    		st.setString(1, sqlDateStart + " 00:00:00");
    		st.setString(2, sqlDateEnd + " 23:59:59");
    		rs = st.executeQuery();

    		nb_agt_sales_for_group = 0;

    		while (rs.next()){
    			nb_agt_sales_for_group = rs.getInt("AGENT_SALES");
    		}

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "nb_agt_sales = " + Integer.toString(nb_agt_sales_for_group));

    		com_value = 0;

    		if (nb_agt_sales_for_group != 0){
    			com_value = (float)(nb_agt_sales_for_group * 1.125);
    		}

    		if (DEBUG)
    			System.out.println(new Date().toString() + "  " + "com_value = " + Float.toString(com_value));
    		rs.close(); rs = null;
    		st.close(); st = null;
    		
    	} //try
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}

    	return com_value;
    }

    /**
     * Converts month/day/year to year-month-day by splitting on "/", with no padding: "1/2/3"
     * gives "3-1-2". Missing parts stay empty, so "5" gives "-5-". Parts past the third are
     * ignored, and a null argument throws NullPointerException.
     */
    public String changeFormatDate(String pDate)
    {
    	//change format to aaaa-mm-jj
    	String strReturn = "";
    	String year = "";
    	String month = "";
    	String day = "";

    	String[] dates = pDate.split("/");
    	for (int i = 0; i < dates.length; i++)
    	{
    		if (i == 0)month = dates[i];
    		if (i == 1)day = dates[i];
    		if (i == 2)year = dates[i];
    	}
    	strReturn += year + "-";
    	strReturn += month + "-";
    	strReturn += day;

    	return strReturn;
    }

    // this class is to hold the agents total pay information
    public class agt_pay_info {

        /**
         * Holds one agent's totals for one run of rows in a group; agt_grp is AGENT_GROUP_DBID as
         * text. The time fields hold seconds summed from TOTAL_TIME, split as traiter_donnees
         * allots them against the overtime limit.
         */
        public String agt_grp = "";
        /**
         * The agent's AGENT_ID, read as an int from the report table.
         */
        public int agt_id = 0;
        public float training_time = 0; //not over limit
        public float training_over = 0; //over the limit
        public String training_code = "";
        public float integration_time = 0; //not over limit
        public float integration_over = 0; //over the limit
        public String integration_code = "";
        public float production_time = 0; //not over limit
        public float production_over = 0; //over the limit
        public String production_code = "";
        /**
         * Sum of COM_VALUE over the agent's type 5 rows in this group.
         */
        public float commission_value = 0;
        public String commission_code = "";
        /**
         * Copied from overtimeCodes for agt_grp; it becomes null when phase one stored no code for
         * that group.
         */
        public String overtime_code = "";
        /**
         * Seconds of ACTIVITY_TYPE 4, split the same way as the other activities.
         */
        public float continuing_training_time = 0;
        public float continuing_training_over = 0;
        public String continuing_training_code = "";

    }

    //*******************
    // Ceridian
    // Function get the commission to print to the Ceridian file
    //*******************
    public ArrayList<String> getCommissionV2Ceridian(String start, String end) {
    	// Connections to database
    	if(!initConnections()) {
    		// Returns null only when the commission connection cannot be opened; every other path,
    		// including rejected parameters and SQL errors, returns the list, possibly empty or
    		// partly filled. The caller releases pConn through closeConnections.
    		return null;
    	}
    	
    	// Used to store the value to be output
    	final ArrayList<String> commission = new ArrayList<String>();
    	
    	// Both flags are set at most once per call, at the first weekly setup met, and then apply
    	// to every later campaign, setup and agent.
    	int intFullWeek = 0, intSetupResults = 0;
    	String strSql = "";
    	// First day of the first full week of the period
    	String firstWeekStart = "";
    	ResultSet rs = null;

    	// To make sure there is a valid 'start' and 'end'
    	if (start.indexOf("'") == -1 && start.indexOf('"') == -1 && end.indexOf("'") == -1 && end.indexOf('"') == -1) {

    		// The current date being observed
    		String currentDate = "";

    		// DATEDIFF(end, start) is end minus start in days. The range may run either way but
    		// spans at most 31 days, and a negative difference swaps start and end so later loops
    		// always run forward.
    		strSql = "SELECT DATEDIFF('" + end + "', '" + start + "')";
    		try {

    			pStat = pConn.createStatement();
    			rs = pStat.executeQuery(strSql);
    			rs.next();

    			if (rs.getInt(1) >= -31 && rs.getInt(1) <= 31) {
    				if (rs.getInt(1) < 0) {
    					currentDate = start;
    					start = end;
    					end = currentDate;
    				}

    				// Read by position: column 3, agent_group_dbid, becomes groupID for the sales
    				// queries, and column 4, the campaign dbid, selects the setups and agents.
    				strSql = "SELECT name, description, agent_group_dbid, dbid FROM cfg_campaign";
    				pStat = pConn.createStatement();
    				ResultSet rs1 = pStat.executeQuery(strSql);

    				// The group the agents we are working on belongs to
    				int groupID;

while (rs1.next()) {
	groupID = rs1.getInt(3);

	

	// A setup is kept when its UNTIL is the sentinel value, which the loops below treat as no end,
	// or falls on or after start. Columns by position: 1 DBID, 2 UNTIL, 5 CALCULATION_TYPE, 6
	// CALCULATION_EXTENT, 7 BASE, 8 DEBUT.
	strSql = "SELECT DBID, UNTIL, NAME, DESCRIPTION, "
					+ "CALCULATION_TYPE, "
					+ "CALCULATION_EXTENT, BASE, "
					+ "DEBUT FROM commission_setup "
					+ "WHERE (UNTIL='2001-01-01' "
					+ "OR UNTIL >='" + start
					+ "') AND "
					+ "CAMPAIGN_DBID='"
					+ rs1.getString(4) + "'";

	// Each result set that stays in use while other queries run gets its own Statement, since a
	// new query would close the one its Statement returned last.
	pStat = pConn.createStatement();
	ResultSet rs2 = pStat.executeQuery(strSql);

	while (rs2.next()) {
		
		// The setup's admissibility rules; checkRules rewinds this result set for every agent and
		// period.
		ResultSet rs3 = buildRule(rs2.getString(1));

					// Lists the dispositions whose sales count toward this setup; it is rewound
					// for each day or week.
					strSql = "SELECT dispo.DESCRIPTION, dispo.DBID FROM dispo, "
									+ "commission_object WHERE dispo.DBID="
									+ "commission_object.DISPO_DBID AND "
									+ "commission_object."
									+ "COMMISSION_SETUP_DBID='"
									+ rs2
											.getString(1)
									+ "'";
					pStat = pConn.createStatement();
					ResultSet rs4 = pStat.executeQuery(strSql);

					// Get the agents linked to the
					// campaign
					strSql = "SELECT DISTINCT AGENT_ID "
									+ "FROM datamart_cmp_info_no_agg, cfg_campaign "
									+ "WHERE EVENT_TIME >='"
									+ start
									+ " 00:00:00' "
									+ "AND EVENT_TIME <='"
									+ end
									+ " 23:59:59' "
									+ "AND cfg_campaign.DBID='"
									+ rs1
											.getString(4)
									+ "' "
									+ "AND "
									+ "cfg_campaign.AGENT_GROUP_DBID=datamart_cmp_info_no_agg.GRP_DBID";
					// Agents linked to the campaign are those with datamart rows in its agent
					// group during the period.
					pStat = pConn.createStatement();
					ResultSet rs5 = pStat.executeQuery(strSql);

					double valuePerHourPerDay;
					double numberOfSales;

					pStat = pConn.createStatement();

					while (rs5.next()) {
						valuePerHourPerDay = 0.0;
						numberOfSales = 0.0;

						// Calculation type 1: day by day
						if (rs2.getInt(7) == 1) {

							// This branch runs when column 7, BASE, is 1. Days run from the later
							// of start and DEBUT to the earlier of end and UNTIL, both included,
							// and saveDate holds that last day.
							String saveDate = end;
							strSql = "SELECT DATEDIFF('"
											+ rs2
													.getString(8)
											+ "', '"
											+ start
											+ "')";
							pStat = pConn.createStatement();
							rs = pStat.executeQuery(strSql);
							rs.next();

							// A DEBUT after start makes DEBUT the first day.
							if (rs.getInt(1) > 0) {
								currentDate = rs2
										.getString(8);
							} else {
								currentDate = start;
							}

							// Stop at the UNTIL date of the
							// setup if it comes before the end
							if (rs2
									.getString(2)
									.compareTo(
											"2001-01-01") != 0) {
								// A non-sentinel UNTIL before end (negative difference) becomes
								// the last day.
								strSql = "SELECT DATEDIFF('"
												+ rs2
														.getString(2)
												+ "', '"
												+ end
												+ "')";
								rs = pStat.executeQuery(strSql);
								rs.next();

								if (rs.getInt(1) < 0) {
									saveDate = rs2
											.getString(2);
								}
							}

							ResultSet rs7;
							
							// As a do-while, this processes the first day even when it already
							// lies after saveDate.
							do {
								strSql = "SELECT SUM(T_LOGIN) FROM datamart_cmp_info_no_agg WHERE EVENT_TIME >= '"
										+ currentDate
										+ " 00:00:00' "
										+ "AND EVENT_TIME <= '"
										+ currentDate
										+ " 23:59:59'"
										+ "AND AGENT_ID='"
										+ rs5
												.getString(1)
										+ "'";

								// T_DAY_LOGIN
								rs = pStat
										.executeQuery(strSql);
								rs.next();

								// Make sure we don't
								// get to divide by
								// 0

								double adjustedTime;
								// Login seconds become hours only when positive, so zero or
								// missing login gives 0 hours and the rate below is 0 instead of a
								// division by zero; 5400 s become 1.5 h.
								if (rs.getInt(1) > 0) {
									adjustedTime = rs
											.getDouble(1) / 3600;
								} else {
									adjustedTime = 0;
								}

								strSql = "SELECT SEC_TO_TIME("
										+ rs
												.getString(1)
										+ ")";
								pStat
										.executeQuery(
												strSql)
										.next();

								// Search the
								// result set of
								// rs4 for
								// allowed
								// dispositions
								rs4
										.beforeFirst();

								// Accumulates, over each allowed disposition, the agent's sales
								// QUANTITY in this group on this day.
								int dispoSum = 0;

								while (rs4.next()) {
									strSql = "SELECT SUM(QUANTITY) "
													+ "FROM sales "
													+ "WHERE EVENT_TIME >= '"
													+ currentDate
													+ " 00:00:00' "
													+ "AND EVENT_TIME <= '"
													+ currentDate
													+ " 23:59:59' "
													+ "AND AGENT_ID='"
													+ rs5
															.getString(1)
													+ "' "
													+ "AND GROUP_ID='"
													+ groupID
													+ "' "
													+ "AND DISPO_DBID='"
													+ rs4
															.getString(2)
													+ "'";

									ResultSet rs9 = pStat
											.executeQuery(strSql);
									rs9.next();

									dispoSum = dispoSum
											+ rs9
													.getInt(1);

								}

								// A rate, sales per logged hour: 3 sales in 1.5 h gives 2.0.
								numberOfSales = (adjustedTime > 0) ? dispoSum
										/ adjustedTime
										: 0.0;

								// getRulePay maps the rate to a pay value, or -1 when no criterion
								// matches.
								valuePerHourPerDay = getRulePay(
										numberOfSales,
										rs2
												.getString(1));

								// A line is written only when a pay value was found and checkRules
								// returns an empty string, meaning no admissibility rule is broken
								// for this agent on this day.
								if (valuePerHourPerDay != -1
										&& checkRules(
												rs5
														.getString(1),
												currentDate,
												currentDate,
												rs3)
												.length() == 0) {
									// Column 5, CALCULATION_TYPE, decides the amount: 0 pays the
									// value per sale (pay × dispoSum), any other value pays it
									// once. Pay 2.5 with 4 sales gives 10.00 or 2.50, always with
									// two decimals, after the agent id prefixed by five zeros.
									if (rs2
											.getInt(5) == 0) {
										commission
												.add("0076,COSTING,"
														+ "00000"
														+ rs5
																.getString(1)
														+ ",REG,O39,"
														+ getMyNumberFormat(
																valuePerHourPerDay
																		* dispoSum,
																2));
									} else {
										commission
												.add("0076,COSTING,"
														+ "00000"
														+ rs5
																.getString(1)
														+ ",REG,O39,"
														+ getMyNumberFormat(
																valuePerHourPerDay,
																2));
									}
								}

								// The database does the date arithmetic. The loop continues while
								// saveDate minus the new day is 0 or more, so saveDate itself is
								// processed; a range from one day to two days later runs three
								// times.
								strSql = "SELECT DATE_ADD('"
										+ currentDate
										+ "', INTERVAL 1 DAY)";

								ResultSet rs9 = pStat
										.executeQuery(strSql);
								rs9.next();
								currentDate = rs9
										.getString(1);

								strSql = "SELECT DATEDIFF('"
										+ saveDate
										+ "', '"
										+ currentDate
										+ "')";

								rs7 = pStat
										.executeQuery(strSql);
								rs7.next();
							} while (rs7.getInt(1) >= 0);

						} else if (rs2.getInt(7) == 2) {
							// Calculation type 2: week by week
							if (intSetupResults == 0) {
								// Runs only for BASE 2, and only at the first weekly setup of the
								// whole call. If DEBUT is after start, start itself moves to DEBUT
								// for the rest of the call, including later setup queries and day
								// loops.
								intSetupResults = 1;
								strSql = "SELECT DATEDIFF('"
												+ start
												+ "', '"
												+ rs2.getString(8)
												+ "')";

								ResultSet rs6 = pStat
										.executeQuery(strSql);
								rs6.next();

								if (rs6.getInt(1) < 0) {
									start = rs2
											.getString(8);
								}

								// Get the first day of
								// the week
								strSql = "SELECT DATE_ADD('"
												+ start
												+ "', INTERVAL(SELECT (8 - "
												+ "DAYOFWEEK('"
												+ start
												+ "')) % 7) DAY)";

								// With MySQL DAYOFWEEK (1 Sunday to 7 Saturday), (8 − DAYOFWEEK) %
								// 7 is the number of days to the next Sunday, or 0 on a Sunday: a
								// Monday start moves 6 days, a Saturday start 1. firstWeekStart is
								// the first Sunday on or after start.
								ResultSet rs7 = pStat
										.executeQuery(strSql);
								rs7.next();
								firstWeekStart = rs7
										.getString(1);

								strSql = "SELECT DATEDIFF('"
												+ end
												+ "', (SELECT DATE_ADD('"
												+ firstWeekStart
												+ "', INTERVAL 6 DAY)))";

								ResultSet rs8 = pStat
										.executeQuery(strSql);
								rs8.next();

								// Set only when end falls on or after the Saturday closing that
								// first week; without one whole Sunday-to-Saturday week in range,
								// weekly setups write nothing.
								if (rs8.getInt(1) >= 0) {
									intFullWeek = 1;
								}
							}

							if (intFullWeek != 0) {
								// Weeks are processed only when column 6, CALCULATION_EXTENT, is
								// 0.
								if (rs2.getInt(6) == 0) {
									String weekStart = firstWeekStart;

									ResultSet rs6;
									
									do {
										strSql = "SELECT DATE_ADD('"
														+ weekStart
														+ "', INTERVAL 6 DAY)";

										ResultSet rs7 = pStat
												.executeQuery(strSql);
										rs7.next();
										currentDate = rs7
												.getString(1);

										// Stops before any week whose Saturday lies past a
										// non-sentinel UNTIL, so a week cut short by UNTIL is not
										// paid.
										if (rs2
												.getString(2)
												.compareTo(
														"2001-01-01") != 0) {
											strSql = "SELECT DATEDIFF('"
															+ rs2
																	.getString(2)
															+ "', '"
															+ currentDate
															+ "')";

											ResultSet rs8 = pStat
													.executeQuery(strSql);
											rs8.next();

											if (rs8
													.getInt(1) < 0) {
												break;
											}
										}

										strSql = "SELECT SUM(T_LOGIN) FROM datamart_cmp_info_no_agg WHERE EVENT_TIME >= '"
														+ weekStart
														+ " 00:00:00' "
														+ "AND EVENT_TIME <= '"
														+ currentDate
														+ " 23:59:59'"
														+ "AND AGENT_ID='"
														+ rs5
																.getString(1)
														+ "'";

										// T_WEEK_LOGIN
										rs = pStat
												.executeQuery(strSql);
										rs.next();

										// Weekly hours come from getLoginTime, which replaces
										// pStat with a new Statement, so rs from the week query
										// above stays open for the next line.
										double adjustedTime = getLoginTime(
												rs5
														.getString(1),
												weekStart
														+ " 00:00:00",
												currentDate
														+ " 23:59:59") / 3600;

										strSql = "SELECT SEC_TO_TIME("
												+ rs
														.getString(1)
												+ ")";
										pStat
												.executeQuery(
														strSql)
												.next();

										// Search
										// the
										// result
										// set of
										// rs4 for
										// allowed
										// dispositions
										rs4
												.beforeFirst();

										int dispoSum = 0;

										while (rs4.next()) {
											strSql = "SELECT SUM(QUANTITY) "
															+ "FROM sales "
															+ "WHERE EVENT_TIME >= '"
															+ weekStart
															+ " 00:00:00' "
															+ "AND EVENT_TIME <= '"
															+ currentDate
															+ " 23:59:59' "
															+ "AND AGENT_ID='"
															+ rs5
																	.getString(1)
															+ "' "
															+ "AND GROUP_ID='"
															+ groupID
															+ "' "
															+ "AND DISPO_DBID='"
															+ rs4
																	.getString(2)
															+ "'";

											ResultSet rs9 = pStat
													.executeQuery(strSql);
											rs9.next();

											dispoSum = dispoSum
													+ rs9
															.getInt(1);

										}

										// Make sure
										// we don't
										// get to
										// divide by
										// 0
										numberOfSales = (adjustedTime > 0) ? dispoSum
												/ adjustedTime
												: 0.0;

										valuePerHourPerDay = getRulePay(
												numberOfSales,
												rs2
														.getString(1));

										// Same test as the daily branch, with checkRules covering
										// the whole week from weekStart to its Saturday.
										if (valuePerHourPerDay != -1
												&& checkRules(
														rs5
																.getString(1),
														weekStart,
														currentDate,
														rs3)
														.length() == 0) {
											if (rs2
													.getInt(5) == 0) {
												commission
														.add("0076,COSTING,"
																+ "00000"
																+ rs5
																		.getString(1)
																+ ",REG,O39,"
																+ getMyNumberFormat(
																		valuePerHourPerDay
																				* dispoSum,
																		2));
											} else {
												commission
														.add("0076,COSTING,"
																+ "00000"
																+ rs5
																		.getString(1)
																+ ",REG,O39,"
																+ getMyNumberFormat(
																		valuePerHourPerDay,
																		2));
											}
										}

										strSql = "SELECT DATE_ADD('"
												+ weekStart
												+ "', INTERVAL 7 DAY)";

										ResultSet rs9 = pStat
												.executeQuery(strSql);
										rs9.next();
										weekStart = rs9
												.getString(1);

										// The next week runs only if its Saturday is on or before
										// end: with end 13 days after the first Sunday, two weeks
										// run.
										strSql = "SELECT DATEDIFF('"
												+ end
												+ "', (SELECT DATE_ADD('"
												+ weekStart
												+ "', INTERVAL 6 DAY)))";

										rs6 = pStat
												.executeQuery(strSql);
										rs6.next();
									} while (rs6
											.getInt(1) >= 0);
								} else if (rs2
										.getInt(6) == 1) {

								}
							}
						}
					}
				}
			}
		} else {
			System.out
					.println("ERROR - The maximum range between start and end must be 31 days.");
		}
	} catch (SQLException se) {
		// SQL errors print the failing SQL text and the SQL state; the lines gathered so far are
		// still returned.
		System.out.println("SQL rs error --- " + strSql);
		System.out.println(se.getSQLState());
	} catch (Exception c) {
		System.out.println("SQL rs error --- " + strSql);
		System.out.print(c);
		c.printStackTrace();
	}

} else {
	// A start or end containing a quote is rejected here, leaving the list empty.
	System.out.print("Parameter error");
}

return commission;
    }
    
    
    // *******************
	// Function check the rules from the rules admissibility
	// table
    // *******************
	public String checkRules(String agentID, String start, String end,
			ResultSet rs) throws SQLException {
		// Connections to database
		if(!initConnections())	return "";
		
		// Returns one "-NAME<br />" marker per rule broken in any day or week checked, so an empty
		// string means no rule was broken. Rule columns are read by position: 1 NAME, 3 RULE, 4
		// OP, 5 VAL, 6 BASE. The result set is rewound first so the same rules can be checked for
		// every agent and period.
		String overlimit = "";
		// Set the data in the result set before the first record
		rs.beforeFirst();

		String currentDate, strSql;

		pStat = pConn.createStatement();

		while (rs.next()) {
			// BASE 1 checks each day from start to end; BASE 2 checks seven-day windows; any other
			// BASE adds nothing.
			if (rs.getInt(6) == 1) {
				// Checked day by day over the period
				currentDate = start;

				ResultSet rs2;

				// As a do-while, this checks start even when it lies after end.
				do {
					// The rule's RULE column arrives as checkRule's base and OP as its operator.
					overlimit = overlimit
							+ checkRule(agentID, currentDate, currentDate, rs
									.getString(1), rs.getInt(3), rs.getInt(4),
									rs.getDouble(5));

					strSql = "SELECT DATE_ADD('" + currentDate
							+ "', INTERVAL 1 DAY)";

					rs2 = pStat.executeQuery(strSql);
					rs2.next();
					currentDate = rs2.getString(1);

					strSql = "SELECT DATEDIFF('" + end + "', '" + currentDate
							+ "')";

					rs2 = pStat.executeQuery(strSql);
					rs2.next();
				} while (rs2.getInt(1) >= 0);
			} else if (rs.getInt(6) == 2) {
				// Checked week by week over the period
				strSql = "SELECT DATE_SUB('" + start + "', INTERVAL(1 - "
						+ "(SELECT (DAYOFWEEK('" + start + "')) % 7)) DAY)";

				// Windows start from a day derived from start's DAYOFWEEK, with an offset of 0 for
				// a Sunday start. Each window covers currentDate to currentDate + 6, and windows
				// continue while the next one starts on or before end.
				ResultSet rs1 = pStat.executeQuery(strSql);
				rs1.next();

				currentDate = rs1.getString(1);

				ResultSet rs2;
				
				do {
					strSql = "SELECT DATE_ADD('" + currentDate
							+ "', INTERVAL 6 DAY)";

					ResultSet rs3 = pStat.executeQuery(strSql);
					rs3.next();

					overlimit = overlimit
							+ checkRule(agentID, currentDate, rs3
									.getString(1), rs.getString(1), rs
									.getInt(3), rs.getInt(4), rs
									.getDouble(5));

					// currentDate is now at the end of the week + 1 day
					strSql = "SELECT DATE_ADD('" + currentDate
							+ "', INTERVAL 7 DAY)";

					ResultSet rs4 = pStat.executeQuery(strSql);
					rs4.next();
					currentDate = rs4.getString(1);

					strSql = "SELECT DATEDIFF('" + end + "', '" + currentDate
							+ "')";

					rs2 = pStat.executeQuery(strSql);
					rs2.next();
				} while (rs2.getInt(1) >= 0);
			}
		}

		return overlimit;
	}
	
	/**
	 * Tests one rule over one span. Only base 0 measures anything, logged hours from getLoginTime;
	 * every other base keeps 0.0. Operator 0 breaks at timeSum >= val, 1 at >, 2 at !=, 3 at <,
	 * and any other operator never breaks. For example, operator 1, val 8 and 30600 s (8.5 h) give
	 * "-NAME<br />".
	 */
	private String checkRule(String agentID, String s, String e, String ruleName, 
			int base, int oper, double val) throws SQLException {		
		
		String rv = "";
		double timeSum = 0.0;
		
		if (base == 0) { // Logged Time		
			// T_LOGIN is in seconds, so dividing by 3600 compares hours with val.
			timeSum = getLoginTime(agentID, s + " 00:00:00", e + " 23:59:59") / 3600;
		} else if (base == 1) {
			timeSum = 0.0;
		} else if (base == 2) {
			timeSum = 0.0;					
		} else if (base == 3) {
			timeSum = 0.0;
		}			
		
		boolean ruleBroken = false;
		if (oper == 0 && (timeSum >= val)) {
			ruleBroken = true;
		} else if (oper == 1 && (timeSum > val)) {
			ruleBroken = true;
		} else if (oper == 2 && (timeSum != val)) {
			ruleBroken = true;
		} else if (oper == 3 && (timeSum < val)) {
			ruleBroken = true;
		}
		
		if (ruleBroken) {
			rv = rv + "-" + ruleName + "<br />";
		}
		
		return rv;
	}
	
    /**
     * Returns the summed T_LOGIN seconds for the agent between the two timestamps, which callers
     * pass with their time parts. An SQL NULL from no rows reads as 0 through getDouble, and -1 is
     * returned when no connection can be opened. It replaces pStat with a new Statement.
     */
    public double getLoginTime(String agentID, String start, String end) throws SQLException {
    	// Connections to database
    	if(!initConnections())	return -1;
    	
    	String strSql = "SELECT SUM(T_LOGIN) FROM datamart_cmp_info_no_agg "
    		+ "WHERE EVENT_TIME >= '" + start + "' "
    		+ "AND EVENT_TIME <= '" + end + "' "
    		+ "AND AGENT_ID='" + agentID + "'";
    	pStat = pConn.createStatement();
    	ResultSet rs = pStat.executeQuery(strSql);
    	rs.next();
    	
    	return rs.getDouble(1);
    }
    
    
    //runs sql on conn with its ? bound in order to params; its statement closes with the result set
    private ResultSet query(String sql, String... params) throws SQLException {
    	PreparedStatement ps = conn.prepareStatement(sql);
    	for (int i = 0; i < params.length; i++)
    		ps.setString(i + 1, params[i]);
    	ps.closeOnCompletion();
    	return ps.executeQuery();
    }

    //closes conn, also after a failed query; closing a closed connection does nothing
    private void closeConn() {
    	try {
    		if (conn != null) conn.close();
    	} catch (SQLException ex) {
    		ex.printStackTrace();
    	}
    	// Clearing the field lets the next method open a fresh connection and makes a repeated
    	// call do nothing.
    	conn = null;
    }

    //*******************
    // Commission
    // Function to set up the connections to the database used by
    // the commissions engine
    //*******************
    private boolean initConnections() {
    	// Only the first call, or the first after closeConnections, opens pConn; later calls reuse
    	// it. A failed open clears both fields and returns false, so the next call tries again.
    	if (pConn == null) {
    		try {                
    			pConn = m_ds.getConnection();
    			pStat = pConn.createStatement();

    		} catch (SQLException e) {
    			pConn = null;
    			pStat = null;
    			return false;
    		}
    	}
    	return true;
    }
    
    
    //*******************
    // Commission (also for the reports)
    // Function to destroy the connections to the database used
    // by the commissions engine
    //*******************
    public void closeConnections() {
    	try {
    		// The Statement is closed before its Connection. A null in either field throws
    		// NullPointerException, which this catch does not handle, so call it only after
    		// initConnections has succeeded.
    		pStat.close();
    		pConn.close();
    	} catch (SQLException se) {
    		se.printStackTrace();
    	}
    	pStat = null; //the next export opens new ones
    	pConn = null;
    }
    
    /**
     * Returns the admissibility rules linked to one commission setup, on a Statement of its own so
     * the result set stays open after pStat is replaced. checkRules reads the columns by position,
     * so their order must stay. Returns null when no connection can be opened.
     */
    public ResultSet buildRule(String commID) throws SQLException {
    	// Connections to database
    	if(!initConnections())	return null;
    	
    	String strSql = "SELECT NAME, EXTENT, RULE, OP, VAL, BASE "
    		+ "FROM commission_admissibility_rule, commission_admi_assoc "
    		+ "WHERE commission_admi_assoc.COMMISSION_SETUP_DBID='" + commID + "' "
    		+ "AND commission_admi_assoc.COMMISSION_ADMI_DBID="
    		+ "commission_admissibility_rule.DBID";
    	pStat = pConn.createStatement();
    	ResultSet rsRules = pStat.executeQuery(strSql);
    	
    	// Return the result (rule)
    	return rsRules;
    }
    
    /**
     * Maps a rate to a pay value using the setup's commission_rule rows, in whatever order the
     * database returns them, with the first match winning. OP 0 matches below VAL1, 1 at or above
     * VAL1, 2 exactly VAL1, and 3 from VAL1 up to but not including VAL2. A row OP 3, VAL1 2.0,
     * VAL2 4.0, PAY 1.5 maps 2.5 to 1.5, and -1 means no match. Querying on pStat closes the
     * result set pStat returned last.
     */
    private double getRulePay(double value, String commID) throws SQLException {
    	//Connections to database already opened at this stage
    	String strCriteria = "SELECT OP, VAL1, VAL2, PAY "
    		+ "FROM commission_rule WHERE COMMISSION_DBID='" + commID + "'";
    	ResultSet rsCriteria = pStat.executeQuery(strCriteria);

    	// Parse all the possible criteria determined by the commission_dbid
    	while (rsCriteria.next()) {
    		if (rsCriteria.getInt(1) == 0 && value < rsCriteria.getDouble(2)) {
    			return rsCriteria.getDouble(4);
    		} else if (rsCriteria.getInt(1) == 1 && value >= rsCriteria.getDouble(2)) {
    			return rsCriteria.getDouble(4);
    		} else if (rsCriteria.getInt(1) == 2 && value == rsCriteria.getDouble(2)) {
    			return rsCriteria.getDouble(4);
    		} else if (rsCriteria.getInt(1) == 3 && value >= rsCriteria.getDouble(2)
    				&& value < rsCriteria.getDouble(3)) {
    			return rsCriteria.getDouble(4);
    		}
    	}

    	// Did not meet any criteria
    	return -1;
    }

	/**
	 * Formats value with exactly number decimals: 12.345 with 2 rounds to 12.35, giving "12." plus
	 * "35". Negative values recurse on the absolute value behind a "-", and a number of 0 leaves a
	 * trailing dot, as in "12.".
	 */
	public String getMyNumberFormat(double value, int number) {
			if (value < 0) return "-" + getMyNumberFormat(-value, number);
			value=Math.round(value*Math.pow(10,number))/Math.pow(10,number);
			String result=""+(int)value+".";
			// Subtracting one less than the integer part leaves 1 plus the fraction, so the scaled
			// digits always start with 1 and keep leading zeros: 3.07 becomes 1.07, then 107, and
			// the substring gives "07".
			value=(value-(((int)value)-1))*Math.pow(10,number);
			String s=String.valueOf(Math.round(value));
			return (result+s.substring(1,number+1));
	}
	
	//from is the sender address
	//to is the recipient address
	//attachFile contains the path of the file to be sent, also used in the subject.
	public void sendMessage(String from, String to, String attachFile){
        // The SMTP host comes from the mail.smtp.host system property, with a fixed fallback, and
        // is written back into the JVM-wide system properties.
        String host = System.getProperty("mail.smtp.host", "smtp.mailhost.example");

            //Set the host smtp address
         Properties props = System.getProperties();
         // Session.getDefaultInstance builds the shared default session from these properties only
         // on its first call in the JVM; later calls return that session with its original host.
         props.put("mail.smtp.host", host);

        // get the default Session
        Session session = Session.getDefaultInstance(props, null);

        try {
          // Create a new message
          MimeMessage msgMsg = new MimeMessage(session);

          // Set the from address
          msgMsg.setFrom(new InternetAddress(from));

          // Set the recipient address
          msgMsg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

          // Set the subject
          msgMsg.setSubject("Please find attached " + attachFile);

          // A multipart message: a fixed text part first, then the file as an attachment.
          Multipart mp = new MimeMultipart();

          // First body part
          BodyPart bodyPart1 = new MimeBodyPart();
          bodyPart1.setText( "Ceridian file attached. Please advise.");
          mp.addBodyPart(bodyPart1);

          // Second body part
          BodyPart bodyPart2 = new MimeBodyPart();
          FileDataSource source = new FileDataSource(attachFile);
                bodyPart2.setDataHandler(new DataHandler(source));
                // The attachment name is attachFile exactly as passed, path included.
                bodyPart2.setFileName(attachFile);
                mp.addBodyPart(bodyPart2);

                // Put parts in message
                msgMsg.setContent(mp);

                // Send the message
                Transport.send( msgMsg );
        }
          catch (Exception ex) {
            // Failures such as a bad address, a missing file or an SMTP error are only printed;
            // the caller gets no signal.
            ex.printStackTrace();
                }
        } //sendMessage
}
