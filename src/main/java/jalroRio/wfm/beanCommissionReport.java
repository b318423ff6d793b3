/*
 * Builds per-agent commission rows for a date range, from a DataSource found through JNDI.
 * getCommissionDetails takes a group id or an agent id and reads each group's commission setup. It
 * then dispatches on the commission type to one of four calc_* methods, which each open their own
 * connection, run more queries and fill in one beanCommissionDetails. Finished rows collect in the
 * shared comDetails vector, which the caller reads after the returned status string. Small helpers
 * turn dates into year-month-day text and seconds into an HH:MM:SS string, and getUserInfo reads
 * one user row.
 */
package jalroRio.wfm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Holds the DataSource, the working connection and the result vector as instance state, so one
 * instance runs one report at a time and comDetails holds only the latest report.
 */
public class beanCommissionReport {
    /**
     * When true, the SQL text and the intermediate counts, hours and rates are printed to standard
     * output; results do not change.
     */
    public boolean DEBUG = false;

    /**
     * Stays null if either JNDI lookup fails; every later getConnection call then throws inside a
     * try block, so the report comes back as "Exception" with no rows.
     */
    public DataSource m_ds = null;
    /**
     * Used only by getCommissionDetails; it is set to null after a normal close, so the release
     * call in the finally block closes it only when a query failed midway.
     */
    public Connection conn = null;
    private String tenant_dbid = "";
    /**
     * Resolves the environment naming context, then the jdbc/aheevaccs resource under it. A failed
     * lookup is only printed, so building the bean never throws.
     */
    public beanCommissionReport() {
        System.out.println(new Date().toString() + "  " + "Inside the new constructor of beanCommissionReport");

        Context aCtx;

        try {
            aCtx = (Context) (new InitialContext().lookup("java:comp/env"));
            if (aCtx == null) {
                throw new Exception("Boom - No Context");
            }
            m_ds = (DataSource) aCtx.lookup("jdbc/aheevaccs");
            if (m_ds != null)
                System.out.println(new Date().toString() + "  " + "Got Context");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
    }

    /**
     * Inner, non-static holder with report fields like beanCommissionDetails; creating one needs
     * an enclosing beanCommissionReport instance.
     */
    public class agt_com_info {
        public String agent_id    = "";
        public String agent_name  = "";
        public String agent_group_id  = "";
        public String agent_group_name    = "";
        public int agent_sales  = 0;
        public float agent_hours  = 0;
        public int group_sales  = 0;
        public float group_hours   = 0;
        public String calculationBase   = "";
        public float total_commission_value   = 0;
        public String commission_id = "";
        public float commission_base  = 0;
    }
    /**
     * Output of getCommissionDetails: one beanCommissionDetails per agent and group pair that gets
     * a commission row, filled in the order agents or groups were read.
     */
    public Vector comDetails = new Vector();
    
    /**
     * paramType 1 treats paramId as a group dbid and reports every agent with production time in
     * that group; any other number treats paramId as an agent login id and reports each group the
     * agent worked in. Returns "success", or "Exception" when any step throws, in which case
     * comDetails keeps whatever rows were added before the failure.
     */
    public String getCommissionDetails(String fromDate, String toDate, String paramId, String paramType){
    	// Clearing first means a failed or empty run leaves no rows from a previous call.
    	comDetails.clear();
    	// Dates arrive as month/day/year and are turned into year-month-day text for the SQL
    	// comparisons; this and parseInt below run outside the try, so a null or malformed
    	// argument throws to the caller.
    	fromDate = changeFormatDate(fromDate);
    	toDate = changeFormatDate(toDate);
    	Vector agents = new Vector();
		String sret = "success";
		String sql = "";
		
		// Local holders: agt_info keeps an agent's login id and display name, and agt_grp_info
		// keeps a group and its commission settings and totals.
		class agt_info{
			String agt_id;
			String agt_name;
		}
		
		class agt_grp_info{	
			String agt_grp_id;	
			String agt_grp_name;
			String com_dbid;
			int com_type=0;
			int com_base=0;
			float max_com_value = 0;
			String calculation_base;
			int agent_sales = 0;
			float agent_hours = 0;
			int group_sales = 0;
			float group_hours = 0;			
		}
		
		// Integer.parseInt throws NumberFormatException for null or non-numeric paramType, which
		// is not caught here.
		if(Integer.parseInt(paramType) == 1 ){	// Group case
			String aGrpId = paramId;
	        ResultSet        rs = null;

	        PreparedStatement stmt = null;
	        conn = null;
	        
	        try {
	            conn = m_ds.getConnection();
	            
	            //COMMISSION
                sql = " SELECT A.NAME as GRP_NAME, T.DBID as COM_DBID, T.TYPE as COM_TYPE, T.BASED_ON as COM_BASE, T.MAX_COM_VALUE " + 
                	  " FROM cfg_agent_group A, wfm_mop M, wfm_mop_treat J, wfm_treatment T " +
                	  " WHERE A.dbid = ? AND A.MOP_DBID = M.DBID AND M.DBID = J.MOP_DBID " + 
                	  "AND J.TREATMENT_DBID = T.DBID ";

                String sqlComInfo = sql;
	            
                if(DEBUG) 
                	System.out.println(new Date().toString() + " sqlComInfo = " + sqlComInfo);
                
                // prepareQuery closes the previous statement and binds the params in order, so
                // each result set must be fully read before the next query is prepared.
                stmt = prepareQuery(conn, stmt, sqlComInfo, new String[] { aGrpId });
                rs = stmt.executeQuery();
              
                // A group with no commission setup produces no rows and the method still returns
                // "success".
                if (rs.next()) {
	              String temp_agt_grp_name = rs.getString("GRP_NAME");                    
	              String temp_com_dbid = rs.getString("COM_DBID");
	              int temp_com_type = rs.getInt("COM_TYPE");
	              float temp_max_com_value = rs.getFloat("MAX_COM_VALUE");
	              agents.clear();
	              // 1. Get agent ID
	              sql = " SELECT DISTINCT AGENT_ID, CONCAT(P.LAST_NAME, ', ', P.FIRST_NAME) AGENT_NAME  " +
		   	                " FROM wfm_production_time use index(AGENT_ID) inner join cfg_person P use index(cfg_person_LOGIN_ID)  on AGENT_ID = P.LOGIN_ID AND GRP_ID = ? ";
			   	  String sqlAgents = sql +                           
		   	                "AND EVENT_DATE >= ? AND EVENT_DATE <= ?";
			   	  if(DEBUG) System.out.println(new Date().toString() + " sql_agents = " + sqlAgents);
			   	  stmt = prepareQuery(conn, stmt, sqlAgents, new String[] { aGrpId, fromDate, toDate });
			   	  rs = stmt.executeQuery();
			   	  // All agents are copied into a vector before any commission query runs, because
			   	  // the next prepareQuery closes this statement and its result set.
			   	  while(rs.next()){
			   		agt_info tmp_agt_info = new agt_info();
					tmp_agt_info.agt_id = rs.getString("AGENT_ID");
					tmp_agt_info.agt_name = rs.getString("AGENT_NAME");
					if(DEBUG) System.out.println(new Date().toString() + "  " + tmp_agt_info.agt_id);
					agents.add(tmp_agt_info);
				  }
				  //agents loaded
			   	  // 2. calculate	
				  agt_grp_info tmp_agt_grp = new agt_grp_info();
				  tmp_agt_grp.agt_grp_id = aGrpId;
				  tmp_agt_grp.agt_grp_name = temp_agt_grp_name;
				  tmp_agt_grp.com_dbid = temp_com_dbid;
				  // Commission type 1 is a fixed rate per hour, 2 is sales-based tiers, 3 compares
				  // the agent with the group average, and 4 uses the conversion rate; any other
				  // value adds no rows.
				  switch(temp_com_type){
				  	case 1:	// fixed amount 
				  		// get the Commission Amount from DB.
				  		sql = "SELECT AMOUNT FROM wfm_treatment_commission WHERE TREATMENT_DBID = ?";
				  		if(DEBUG) System.out.println(new Date().toString() + " sql_commission = " + sql);
				  		stmt = prepareQuery(conn, stmt, sql, new String[] { temp_com_dbid });
				  		rs = stmt.executeQuery();
				  		float fixed_value = 0;      	  
						float com_value = 0;
						// If several amount rows exist, the last one read wins; with none, the
						// amount stays 0 and every agent's commission is 0.
						while(rs.next()){
							fixed_value = rs.getFloat("AMOUNT");
						}

						// The rate is the lower of the amount and the group's cap. Example: amount
						// 12 with cap 10 gives 10, and amount 8 gives 8.
						if( fixed_value < temp_max_com_value) com_value = fixed_value;
						else com_value = temp_max_com_value;

						// Fill the info of treatment for each agent
						for(int i = 0; i < agents.size(); i++){
							beanCommissionDetails agt_details = new beanCommissionDetails();
							agt_details.agent_group_id = tmp_agt_grp.agt_grp_id;
							agt_details.agent_group_name = tmp_agt_grp.agt_grp_name;
							agt_details.commission_id = tmp_agt_grp.com_dbid;
							agt_details.agent_sales = 0;
							agt_details.group_hours = 0;
							agt_details.group_sales = 0;
							agt_details.agent_hours = 0;
							agt_details.total_commission_value = 0;
							agt_details.commission_base = 0;
							// Counters are reset to 0 so that fields the fixed type never touches
							// show as zero in the report.
							agt_details.calculationBase = beanCommissionDetails.com_fixed;
										
							agt_info tmp = (agt_info)agents.elementAt(i);
							agt_details.agent_id = tmp.agt_id;
							agt_details.agent_name = tmp.agt_name;
							// Printed whether or not DEBUG is set.
							System.out.println("com_details.agent_id=" + agt_details.agent_id);	

							// Only fills agent_hours; the commission is computed on the next line
							// from those hours.
							calc_fixed_commission(aGrpId, agt_details.agent_id, fromDate, toDate, agt_details);
								
								// Example: rate 10 and 7.5 paid hours give a total of 75.
								agt_details.total_commission_value = com_value * agt_details.agent_hours;
								agt_details.commission_base = com_value;
																							
								comDetails.add(agt_details);
							}							
					  		break;
					    case 2:	// Sales per hour or week
								// get the Commission for each agent
							for(int i = 0; i < agents.size(); i++){
								beanCommissionDetails agt_details = new beanCommissionDetails();
								agt_details.agent_group_id = tmp_agt_grp.agt_grp_id;
								agt_details.agent_group_name = tmp_agt_grp.agt_grp_name;
								agt_details.commission_id = tmp_agt_grp.com_dbid;
								agt_details.agent_sales = 0;
								agt_details.group_hours = 0;
								agt_details.group_sales = 0;
								agt_details.commission_base = 0;
								agt_details.calculationBase = beanCommissionDetails.com_sales;
								
								agt_info tmp = (agt_info)agents.elementAt(i);
								agt_details.agent_id = tmp.agt_id;
								agt_details.agent_name = tmp.agt_name;
								calc_sales_commission(aGrpId, tmp.agt_id, fromDate, toDate, agt_details, temp_com_dbid, temp_max_com_value);
								comDetails.add(agt_details);
							}
									
						    break;
					    case 3: // group performance
					    	sql = "SELECT SUM(NUMBER_OF_SALES) AS GROUP_SALES " +
								  " FROM datamart_agent_sales WHERE GROUP_DBID = ? AND NUMBER_OF_SALES >= 1 ";
							// The datamart tables hold timestamps, so the day-start and day-end
							// suffixes added below make both end dates inclusive.
							String sqlGroupSales = sql + " AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
							
							if(DEBUG) System.out.println(new Date().toString() + "  sql_group_sales = " + sqlGroupSales);		
														
							stmt = prepareQuery(conn, stmt, sqlGroupSales, new String[] { aGrpId, fromDate + " 00:00:00", toDate + " 23:59:59" });
							ResultSet rs_group = stmt.executeQuery();
							int nb_group_sales = 0;
									
							// SUM returns one row; a SQL NULL, when no sales match, reads as 0
							// through getInt.
							while(rs_group.next()){
								nb_group_sales = rs_group.getInt("GROUP_SALES");
								tmp_agt_grp.group_sales = nb_group_sales;
							}
							if(DEBUG) System.out.println(new Date().toString() + "  nb_group_sales = " + Integer.toString(nb_group_sales));
													
								// calculate total working time for whole group 
							sql = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS GROUP_HOURS" +
								" FROM wfm_production_time WHERE GRP_ID = ?";
							// Activity type '3' rows are the only ones counted, and each row's
							// paid time plus correction is in seconds.
							String sqlGroupAgentHoursForGroup = sql + " AND ACTIVITY_TYPE = '3' AND EVENT_DATE >= ? AND EVENT_DATE <= ?";
							
							if(DEBUG) System.out.println(new Date().toString() + " sql_group_hours = " + sqlGroupAgentHoursForGroup);
																				
							stmt = prepareQuery(conn, stmt, sqlGroupAgentHoursForGroup, new String[] { aGrpId, fromDate, toDate });
							rs = stmt.executeQuery();
							float nb_group_hours = 0;
									
							while(rs.next()){
								// Seconds become fractional hours. Example: 5400 seconds gives 1.5.
								nb_group_hours = rs.getFloat("GROUP_HOURS")/3600;
								tmp_agt_grp.group_hours = nb_group_hours;
							}
							if(DEBUG) System.out.println(new Date().toString() + " nb_group_hours = " + Float.toString(nb_group_hours));
						    // When the group has no sales, no row is added for any agent of the
						    // group.
						    if(nb_group_sales>0 ){
								// Group sales per paid hour. Example: 120 sales over 60 hours
								// gives 2.0, which calc_group_commission compares each agent
								// against.
								float avg_group_sales = nb_group_sales / nb_group_hours;
								if(DEBUG) System.out.println(new Date().toString() + "  avg_group_sales = " + Float.toString(avg_group_sales));
								// get the Commission for each agent
								for(int i = 0; i < agents.size(); i++){
									beanCommissionDetails agt_details = new beanCommissionDetails();
									agt_details.agent_group_id = tmp_agt_grp.agt_grp_id;
									agt_details.agent_group_name = tmp_agt_grp.agt_grp_name;
									agt_details.commission_id = tmp_agt_grp.com_dbid;
									// agent_sales is never set on the group holder, so this starts
									// at 0 until calc_group_commission reads the agent's own
									// sales.
									agt_details.agent_sales = tmp_agt_grp.agent_sales;
									agt_details.group_hours = tmp_agt_grp.group_hours;
									agt_details.group_sales = tmp_agt_grp.group_sales;
									agt_details.total_commission_value = 0;
									agt_details.calculationBase = beanCommissionDetails.com_group;
									
									agt_info tmp = (agt_info)agents.elementAt(i);
									agt_details.agent_id = tmp.agt_id;
									agt_details.agent_name = tmp.agt_name;
									calc_group_commission(aGrpId, tmp.agt_id, fromDate, toDate, agt_details, temp_com_dbid, temp_max_com_value, avg_group_sales);									
									comDetails.add(agt_details);
								}
						    }
						    break;
					    case 4: // individual performance
					    	// calc_perf_commission reads sales and call counts itself and sets the
					    	// conversion base and total.
					    	for(int i = 0; i < agents.size(); i++){
								beanCommissionDetails agt_details = new beanCommissionDetails();
								agt_details.agent_group_id = tmp_agt_grp.agt_grp_id;
								agt_details.agent_group_name = tmp_agt_grp.agt_grp_name;
								agt_details.commission_id = tmp_agt_grp.com_dbid;
								agt_details.agent_sales = tmp_agt_grp.agent_sales;
								agt_details.group_hours = tmp_agt_grp.group_hours;
								agt_details.group_sales = tmp_agt_grp.group_sales;
								agt_details.calculationBase = beanCommissionDetails.com_perf;
								
								agt_info tmp = (agt_info)agents.elementAt(i);
								agt_details.agent_id = tmp.agt_id;
								agt_details.agent_name = tmp.agt_name;
								calc_perf_commission(aGrpId, tmp.agt_id, fromDate, toDate, agt_details, temp_com_dbid, temp_max_com_value);								
								comDetails.add(agt_details);
							}
							break;
				  }	// end switch
              }
            // Normal-path cleanup; the conn = null step makes the finally block's release a no-op.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
		    } catch (Exception e) {
	            e.printStackTrace();
	            sret = "Exception";
		    } finally {
		    	release(conn);
		    }	// ended try
		    
		}	// dbid of agent_group
		else{	// Agent case
			// The agent path reuses the agents vector to hold agt_grp_info entries instead of
			// agents.
			String aAgtId = paramId;		
	        ResultSet         rs = null;
	        PreparedStatement stmt = null;
	        conn = null;
	        
	        try {
	            conn = m_ds.getConnection();
	            agt_info tmp_agt_info = new agt_info();
	            // to get the all agents
		   	    sql = " SELECT DISTINCT AGENT_ID, CONCAT(P.LAST_NAME, ', ', P.FIRST_NAME) AGENT_NAME ";
		   	            
		   	    String sqlAgents = sql +                           
			   		    " FROM wfm_production_time , cfg_person P WHERE AGENT_ID = P.LOGIN_ID AND AGENT_ID = ? AND EVENT_DATE >= ? AND EVENT_DATE <= ?";

		   	    if(DEBUG) System.out.println(new Date().toString() + " sql_agents = " + sqlAgents);
		   	    stmt = prepareQuery(conn, stmt, sqlAgents, new String[] { aAgtId, fromDate, toDate });
		   	    rs = stmt.executeQuery();
		   	    if(rs.next()){			   		
					tmp_agt_info.agt_id = rs.getString("AGENT_ID");
					tmp_agt_info.agt_name = rs.getString("AGENT_NAME");
					if(DEBUG) System.out.println(new Date().toString() + "  " + tmp_agt_info.agt_id);
		   	    // Groups are taken from production time, so only groups where the agent worked in
		   	    // the range are reported.
		   	    sql = " SELECT distinct GRP_ID" +
				  " FROM wfm_production_time";
		   	    String sqlAgentGroups = sql + " WHERE AGENT_ID = ?";
		   	    sqlAgentGroups = sqlAgentGroups + " AND EVENT_DATE >= ? AND EVENT_DATE <= ?";
		   	    if (DEBUG) System.out.println(new Date().toString() + " sglAgentGroups = " + sqlAgentGroups);
		   	    agents.clear();
	            stmt = prepareQuery(conn, stmt, sqlAgentGroups, new String[] { aAgtId, fromDate, toDate });
	            rs = stmt.executeQuery();
				 														
				// Store only resulting groups in vector
				while(rs.next()){							
					agt_grp_info tmp_agt_grp = new agt_grp_info();
					tmp_agt_grp.agt_grp_id = rs.getString("GRP_ID");															
					if(DEBUG){
						System.out.println(new Date().toString() + " tmp_agt_grp.agt_grp_id " +
							tmp_agt_grp.agt_grp_id);
					}		
					agents.add(tmp_agt_grp);
				} // end while
							
				for(int i = 0; i < agents.size(); i++){
					// One details object per group; it is added to comDetails only by a matching
					// switch case.
					beanCommissionDetails agt_details = new beanCommissionDetails();
					agt_grp_info tmp_agt_grp = (agt_grp_info)agents.elementAt(i);
					agt_details.agent_group_id = tmp_agt_grp.agt_grp_id;
					
					sql = " SELECT A.NAME as GRP_NAME, T.DBID as COM_DBID, T.TYPE as COM_TYPE," +
						" T.BASED_ON as COM_BASE,T.MAX_COM_VALUE FROM cfg_agent_group A, ";

					String sqlComInfo = sql + " wfm_mop M, wfm_mop_treat J, wfm_treatment T WHERE A.dbid = ?";

					// The same commission lookup as the group path, run once per group with that
					// group's dbid.
					String realComInfo = sqlComInfo + " AND A.MOP_DBID = M.DBID AND M.DBID = J.MOP_DBID AND J.TREATMENT_DBID = T.DBID ";
					if(DEBUG) System.out.println(new Date().toString() + " sqlComInfo " + realComInfo);
					stmt = prepareQuery(conn, stmt, realComInfo, new String[] { tmp_agt_grp.agt_grp_id });
					rs = stmt.executeQuery();
							
					// Without a commission row, com_type stays 0 and no switch case matches, so
					// that group is skipped.
					if(rs.next()){																
						agt_details.agent_id = tmp_agt_info.agt_id;	
						agt_details.agent_name = tmp_agt_info.agt_name;
						agt_details.agent_group_name = rs.getString("GRP_NAME");
						agt_details.commission_id = rs.getString("COM_DBID");
						tmp_agt_grp.com_type = rs.getInt("COM_TYPE");
						tmp_agt_grp.com_base = rs.getInt("COM_BASE");
						tmp_agt_grp.max_com_value = rs.getFloat("MAX_COM_VALUE");
						if (DEBUG) {
							System.out.println("temp.agent_group_name="+agt_details.agent_group_name);
							System.out.println("temp.commission_id="+agt_details.commission_id);
							System.out.println("tmp_agt_grp.com_type="+tmp_agt_grp.com_type);
							System.out.println("tmp_agt_grp.com_base"+tmp_agt_grp.com_base);
							System.out.println("tmp_agt_grp.max_com_value"+tmp_agt_grp.max_com_value);
						}
					}						
					// Each case fills the same fields as the group path, but for one agent in one
					// group.
					switch(tmp_agt_grp.com_type){
						case 1: // fixed 
							agt_details.agent_hours = 0;
							agt_details.total_commission_value = 0;
							agt_details.agent_sales = 0;
							agt_details.calculationBase = beanCommissionDetails.com_fixed;
								
							sql = "SELECT AMOUNT FROM wfm_treatment_commission WHERE TREATMENT_DBID = ?";
							if(DEBUG) System.out.println(new Date().toString() + " sql_commission = " + sql);
							stmt = prepareQuery(conn, stmt, sql, new String[] { agt_details.commission_id });
							rs = stmt.executeQuery();
							float fixed_value = 0;
							float com_value = 0;
							while(rs.next()){
								fixed_value = rs.getFloat("AMOUNT");								
							}						
							// The same capped-rate rule as the group path: the lower of the amount
							// and this group's cap.
							if( fixed_value < tmp_agt_grp.max_com_value) com_value = fixed_value;
							else com_value = tmp_agt_grp.max_com_value;
								
							calc_fixed_commission(agt_details.agent_group_id, agt_details.agent_id, fromDate, toDate, agt_details);
								
							agt_details.total_commission_value = com_value * agt_details.agent_hours;
							agt_details.commission_base = com_value;
							comDetails.add(agt_details);
							break;
						case 2: // sales
							agt_details.agent_sales = 0;
							agt_details.group_hours = 0;
							agt_details.group_sales = 0;
							agt_details.total_commission_value = 0;
							agt_details.calculationBase = beanCommissionDetails.com_sales;
							calc_sales_commission(agt_details.agent_group_id, agt_details.agent_id, fromDate, toDate, agt_details, agt_details.commission_id, tmp_agt_grp.max_com_value);
							comDetails.add(agt_details);
							break;
						case 3: // group
							agt_details.agent_sales = 0;
							agt_details.group_hours = 0;
							agt_details.group_sales = 0;
							agt_details.total_commission_value = 0;
							agt_details.calculationBase = beanCommissionDetails.com_group;
		
							sql = "SELECT SUM(NUMBER_OF_SALES) AS GROUP_SALES " +
								" FROM datamart_agent_sales WHERE GROUP_DBID = ? AND NUMBER_OF_SALES >= 1 ";
							String sqlGroupSales = sql + " AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
			
							if(DEBUG) System.out.println(new Date().toString() + "  sql_group_sales = " + sqlGroupSales);		
							// The group totals are read again for every group of this agent,
							// because each group has its own average.
							stmt = prepareQuery(conn, stmt, sqlGroupSales, new String[] { agt_details.agent_group_id, fromDate + " 00:00:00", toDate + " 23:59:59" });
							ResultSet rs_group = stmt.executeQuery();
							int nb_group_sales = 0;
										
							while(rs_group.next()){
								nb_group_sales = rs_group.getInt("GROUP_SALES");
								agt_details.group_sales = nb_group_sales;
							}
							if(DEBUG) System.out.println(new Date().toString() + "  nb_group_sales = " + Integer.toString(nb_group_sales));
														
							// calculate total working time for whole group
							sql = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS GROUP_HOURS" +
								" FROM wfm_production_time WHERE GRP_ID = ?";
							String sqlGroupAgentHoursForGroup = sql + " AND ACTIVITY_TYPE = '3' AND EVENT_DATE >= ? AND EVENT_DATE <= ?";
							if(DEBUG) System.out.println(new Date().toString() + " sql_group_hours = " + sqlGroupAgentHoursForGroup);
																				
							stmt = prepareQuery(conn, stmt, sqlGroupAgentHoursForGroup, new String[] { agt_details.agent_group_id, fromDate, toDate });
							rs = stmt.executeQuery();
							float nb_group_hours = 0;
										
							while(rs.next()){
								nb_group_hours = rs.getFloat("GROUP_HOURS")/3600;
								agt_details.group_hours = nb_group_hours;
							}
							if(DEBUG) System.out.println(new Date().toString() + " nb_group_hours = " + Float.toString(nb_group_hours));
						    // As in the group path, no row is added for a group with zero sales.
						    if(nb_group_sales>0 ){
								float avg_group_sales = nb_group_sales / nb_group_hours;
								if(DEBUG) System.out.println(new Date().toString() + "  avg_group_sales = " + Float.toString(avg_group_sales));
								calc_group_commission(agt_details.agent_group_id, agt_details.agent_id, fromDate, toDate, agt_details, agt_details.commission_id, tmp_agt_grp.max_com_value, avg_group_sales);									
								comDetails.add(agt_details);
						    }
							break;
						case 4: // individual
							agt_details.agent_sales = 0;
							agt_details.group_hours = 0;
							agt_details.group_sales = 0;
							agt_details.total_commission_value = 0;
							agt_details.calculationBase = beanCommissionDetails.com_perf;
							calc_perf_commission(agt_details.agent_group_id, agt_details.agent_id, fromDate, toDate, agt_details, agt_details.commission_id, tmp_agt_grp.max_com_value);
							comDetails.add(agt_details);
							break;
						}	// end switch
					}	// for agent_group
				}	// agent rs
	            // The normal close is skipped if an exception is thrown first; release then closes
	            // the connection.
	            rs.close();
	            rs = null;
	            stmt.close();
	            stmt = null;
	            conn.close();
	            conn = null;
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            sret = "Exception";
	        }
	        finally {
	        	release(conn);
	        }
		}
			// Display information
			Display_Info(comDetails);
			if(DEBUG) System.out.println("sret : " + sret);
			return sret;
    }    
    // calculate commission fixed amount per hour
    void calc_fixed_commission(String agt_grp_id, String agt_id, String fromDate, String toDate, beanCommissionDetails agt_details){
		// Sets agent_hours to the agent's paid plus correction seconds for activity type '3' in
		// this group over the range, divided by 3600. A separate connection is opened, so two
		// connections are held while it runs.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection conn  = null;		
		
		try {
	        conn = m_ds.getConnection();
	        
			// working time for this agent for this group
			String sql = " SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS AGENT_HOURS_FOR_GROUP" +
					" FROM wfm_production_time WHERE GRP_ID = ?";
			String sqlAgentHoursForGroup = sql + " AND AGENT_ID = ? AND ACTIVITY_TYPE = '3' ";
			String realsql = sqlAgentHoursForGroup + " AND EVENT_DATE >= ? " +
							 "AND EVENT_DATE <= ?";
			
			if(DEBUG) System.out.println(new Date().toString() + " sql_agt_hours_for_this_group = " + realsql);
			
			stmt = prepareQuery(conn, stmt, realsql, new String[] { agt_grp_id, agt_id, fromDate, toDate });
			rs = stmt.executeQuery();
			float agent_hour = 0;
			
			if(rs.next()){
				// SUM gives one row; NULL reads as 0, so an agent with no matching rows gets 0
				// hours and a total of 0.
				agent_hour = rs.getFloat("AGENT_HOURS_FOR_GROUP")/3600;
			}
			agt_details.agent_hours = agent_hour;
			
			if(DEBUG) System.out.println("===agent_hours" + agent_hour);
			
			rs.close();
	        rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			release(conn);
		}
    }
    // calculate commission based on the sale per hour or week
    void calc_sales_commission(String agt_grp_id, String agt_id, String fromDate, String toDate, beanCommissionDetails agt_details, String com_id,  float max_com_value){
    	// Computes the agent's hours and sales for the group, then walks the treatment's tiers
    	// from the highest MAX down and uses the first tier that applies. The result is the capped
    	// tier amount times the sales count. Example: 12 sales in 4 hours is 3 per hour; a
    	// per-hour tier with min 2, max 5 and amount 1.5 under a cap of 2 gives a base of 1.5 and
    	// a total of 18.
    	PreparedStatement stmt = null;
    	Connection conn  = null;
    	ResultSet rs = null;
    	try{
            conn = m_ds.getConnection();
	        //use just work time through the week if OVERRIDE flag is different to 1, else add the total correction time
			String sql = "SELECT A.DBID, A.MOP_DBID, A.USE_OVERRIDE_SALARY, A.OVERRIDE_SALARY, P.AGENT_ID, P.EVENT_DATE, " +
						" IF (OVERRIDE = 1, SUM(P.TOTAL_PAID_TIME + P.TOTAL_CORRECTION), SUM(P.TOTAL_PAID_TIME) ) AS TOTAL_TIME, ACTIVITY_TYPE ";
			
			String sqlBase = sql + " FROM cfg_agent_group A, wfm_production_time P ";
			String sqlList = sqlBase + " WHERE P.AGENT_ID = ? AND A.DBID = ? AND A.DBID = P.GRP_ID ";

			String sqlDate = sqlList + " AND P.EVENT_DATE >= ? AND P.EVENT_DATE <= ? ";
			// Rows are grouped by day and activity type, and all activity types are summed into
			// the total here, unlike the '3'-only hours in calc_fixed_commission.
			String realsql = sqlDate + " GROUP BY EVENT_DATE, ACTIVITY_TYPE ORDER BY P.EVENT_DATE ";
			
			if(DEBUG) System.out.println(new Date().toString() + " sql_agt_activities = " + realsql);
			
			stmt = prepareQuery(conn, stmt, realsql, new String[] { agt_id, agt_grp_id, fromDate + " 00:00:00", toDate + " 23:59:59" });
			rs = stmt.executeQuery();
			float total_work_time = 0;
			while(rs.next()){        				
					total_work_time += rs.getFloat("TOTAL_TIME");
			} //  activity for this week for this group
			float commission_value = 0;
			float nb_week_hours = 0;
		
			// Seconds become hours. Example: 14400 seconds gives 4.0.
			nb_week_hours = total_work_time/3600;	// working time through the week
			agt_details.agent_hours = nb_week_hours;
			if(DEBUG) System.out.println(new Date().toString() + "  total_work_time = " + Float.toString(total_work_time));
			
			// get week's sales for this agent and this group
			sql = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES FROM datamart_agent_sales, cfg_person " +
				" WHERE GROUP_DBID = ? AND AGENT_DBID = cfg_person.DBID AND";
					
			sqlBase = sql + " cfg_person.LOGIN_ID = ? AND NUMBER_OF_SALES >= 1 ";

			sqlList = sqlBase + " AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
			realsql = sqlList;
			
			if(DEBUG) System.out.println(new Date().toString() + "  new_sql_agt_sales = " + realsql);		
			stmt = prepareQuery(conn, stmt, realsql, new String[] { agt_grp_id, agt_id, fromDate + " 00:00:00", toDate + " 23:59:59" });
			rs = stmt.executeQuery();
			int nb_agt_sales = 0;
			if(rs != null){
				if(rs.next()){
					nb_agt_sales = rs.getInt("AGENT_SALES");					
					agt_details.agent_sales = nb_agt_sales;
				}
			}
			else {
				if(DEBUG) System.out.println(new Date().toString() + " rs est null ");
			}
			
			if(DEBUG) System.out.println(new Date().toString() + "  nb_agt_sales = " + Integer.toString(agt_details.agent_sales) + "nb_week_hours =" + Float.toString(nb_week_hours));
			
			// With zero sales no tier query runs and the total stays 0.
			if(agt_details.agent_sales != 0){
		        
				if(nb_week_hours == 0) commission_value = 0;
				float sales_per_hour = agt_details.agent_sales / nb_week_hours;
		        // get commission value for this treatment
				float min = 0, max = 0, amount = 0;
		        int base = 0;
				sql = "SELECT MIN, MAX, AMOUNT, BASED_ON " +
		        		" FROM wfm_treatment_commission, wfm_treatment WHERE TREATMENT_DBID = ?";
				// Tiers are read highest MAX first; each break below leaves the loop at the first
				// tier that matches.
				realsql = sql + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID ORDER BY MAX DESC";		        
		        if(DEBUG) System.out.println(new Date().toString() + "  sql_commission = " + realsql);
		  		stmt = prepareQuery(conn, stmt, realsql, new String[] { com_id });
		  		rs = stmt.executeQuery();

				while(rs.next()){
					min = rs.getFloat("MIN");
					max = rs.getFloat("MAX");
					amount = rs.getFloat("AMOUNT");
					base = rs.getInt("BASED_ON");        				
					if(DEBUG) System.out.println("---avg_hour_sales = " + Float.toString(sales_per_hour) + "MIN =" + Float.toString(min) + "max = " + Float.toString(max) + "base = " + Integer.toString(base));				
					// based on sales per hour
					if(base == 1){
						if(sales_per_hour <= min);
						else{
							if( sales_per_hour < max){
								agt_details.calculationBase = beanCommissionDetails.com_sale_per_hour;
								float com_unit;
								// The amount is capped by the group's maximum commission value.
								if(amount < max_com_value)
						    		com_unit = amount;
						    	else
						    		com_unit = max_com_value;
								agt_details.commission_base = com_unit;
								// The payout is per sale, not per hour, even though the tier is
								// chosen by the hourly rate.
								commission_value = com_unit * agt_details.agent_sales;
								
							 	if(DEBUG) System.out.println(new Date().toString() + " com_value = " + Float.toString(commission_value));
								break;
							}
						}
					}
					// based on sales per week
					if(base == 2){
						if(agt_details.agent_sales <= min);
						else{
							if( agt_details.agent_sales < max){
								agt_details.calculationBase = beanCommissionDetails.com_sale_per_week;
								float com_unit;
								if(amount < max_com_value)
						    		com_unit = amount;
						    	else
						    		com_unit = max_com_value;
								agt_details.commission_base = com_unit;
								commission_value = com_unit * agt_details.agent_sales;
								if(DEBUG) System.out.println(new Date().toString() + "  com_value = " + Float.toString(commission_value));
								break;
							}
						}
					}
					// based on sales per unit
					if(base == 3){						
						agt_details.calculationBase = beanCommissionDetails.com_sale_per_unit;
						float com_unit;
						if(amount < max_com_value)
				    		com_unit = amount;
				    	else
				    		com_unit = max_com_value;
						agt_details.commission_base = com_unit;
						commission_value = com_unit * agt_details.agent_sales;
						if(DEBUG) System.out.println(new Date().toString() + "  com_value = " + Float.toString(commission_value));
						break;
					}
				}//while(rs.next())
			}//if(agt_details.agent_sales != 0){
			// Written even when no tier matched, so the total is then 0 and calculationBase keeps
			// the value the caller set.
			agt_details.total_commission_value = commission_value;
				
			rs.close();
			stmt.close();
			conn.close();
    	}//try
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	finally {
    		release(conn);
    	}
    }
    // calculate commission based on group performance
    void calc_group_commission(String agt_grp_id, String agt_id, String fromDate, String toDate, beanCommissionDetails agt_details, String com_id, float max_com_value, float avg_group_sales){
    	// Gets the agent's sales and hours in the group, and the percentage gap between the
    	// agent's sales per hour and the group average. The first base-2 tier whose range holds
    	// that gap sets a capped hourly rate, which is multiplied by the agent's hours. Example:
    	// agent 3 per hour against a group 2 per hour is a 50 percent gap; a tier from 20 to 80
    	// with amount 4 and 7.5 hours gives 30.
    	PreparedStatement stmt = null;
    	Connection conn  = null;
    	ResultSet rs = null;
		try{
	        conn = m_ds.getConnection();
			float commission_value = 0;
			
			if(avg_group_sales > 0){
				// get the sales for this agent from this group			
				String sql = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES FROM datamart_agent_sales, cfg_person " +
					" WHERE GROUP_DBID = ? AND AGENT_DBID = cfg_person.DBID AND cfg_person.LOGIN_ID = ?";
				String sqlSales = sql + " AND NUMBER_OF_SALES >= 1 AND EVENT_TIME >= ? AND EVENT_TIME <= ?";
				
				if(DEBUG) System.out.println(new Date().toString() + "  sql_agt_sales = " + sqlSales);
				stmt = prepareQuery(conn, stmt, sqlSales, new String[] { agt_grp_id, agt_id, fromDate + " 00:00:00", toDate + " 23:59:59" });
				ResultSet rs_sales = stmt.executeQuery();
				int agent_sales = 0;
				while(rs_sales.next()){
					agent_sales = rs_sales.getInt("AGENT_SALES");
					agt_details.agent_sales= agent_sales;
				}
				if(DEBUG) System.out.println(new Date().toString() + "  nb_agt_sales = " + Integer.toString(agent_sales));
												 
				// calculation of total hours for this agent in this group
	
				sql = "SELECT SUM(TOTAL_PAID_TIME + TOTAL_CORRECTION) AS AGENT_HOURS_FOR_GROUP" +
					   	" FROM wfm_production_time WHERE GRP_ID = ? AND AGENT_ID = ?";
				String sqlAgentHoursForGroup = sql + " AND ACTIVITY_TYPE = '3' AND EVENT_DATE >= ? ";
				String realsql = sqlAgentHoursForGroup + "AND EVENT_DATE <= ?";
				
				if(DEBUG) System.out.println(new Date().toString() + "sql_agt_hours_for_this_group = " + realsql);

				stmt = prepareQuery(conn, stmt, realsql, new String[] { agt_grp_id, agt_id, fromDate, toDate });
				rs = stmt.executeQuery();
				// The hours query has already run; its rows are only read when the agent has
				// sales, so an agent without sales keeps the caller's hour value.
				if(agent_sales != 0){			
					float agent_hour = 0;
					while(rs.next()){
						agent_hour = rs.getFloat("AGENT_HOURS_FOR_GROUP")/3600;
						agt_details.agent_hours = agent_hour;
					}
					if(DEBUG) System.out.println(new Date().toString() + " total_agt_hours_for_group = " + Float.toString(agent_hour));
					
					// calculation of average sales per hour for this agent
					float avg_agt_sales = agent_sales / agent_hour;
					if(DEBUG) System.out.println(new Date().toString() + " avg_agt_sales = " + Float.toString(avg_agt_sales));
					// calculation percent greater than avg group to avg agent sales
					float gap_to_avg = (avg_agt_sales - avg_group_sales) / avg_group_sales * 100;
				    if(DEBUG) System.out.println(new Date().toString() + " avg_agt_sales = " + Float.toString(avg_agt_sales) + 
				    		"  avg_group_sales = " + Float.toString(avg_group_sales) + " gap_to_avg = " + Float.toString(gap_to_avg));

					// get the commission for this treatment
					sql = "SELECT MIN, MAX, AMOUNT, BASED_ON FROM wfm_treatment_commission, wfm_treatment " +
						" WHERE TREATMENT_DBID = ?";
					String sqlOrder = sql + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID";
					// make the order
					String realSQL = sqlOrder + " ORDER BY MAX DESC";
				    stmt = prepareQuery(conn, stmt, realSQL, new String[] { com_id });
				    rs = stmt.executeQuery();
						while(rs.next()){
							float min = rs.getFloat("MIN");
							float max = rs.getFloat("MAX");
							float amount = rs.getFloat("AMOUNT");
							int base = rs.getInt("BASED_ON");
								// Rows with other BASED_ON values are ignored, and a gap equal to
								// a tier's MIN or MAX matches neither tier.
								if(base == 2){ // based on performance group
									if(gap_to_avg > min){ // in this range
										if(gap_to_avg < max){
											float com_unit;
								    		if(amount < max_com_value)
								    			com_unit = amount;
								    		else
								    			com_unit = max_com_value;
											agt_details.commission_base = com_unit;
											// Unlike the sales type, the group type pays per hour
											// worked.
											commission_value = com_unit * agent_hour;
											if(DEBUG){ 
												System.out.println(new Date().toString() + "  min = " + Float.toString(min));
												System.out.println(new Date().toString() + "  max = " + Float.toString(max));
												System.out.println(new Date().toString() + "  amount = " + Float.toString(amount));
												System.out.println(new Date().toString() + "  base = " + Integer.toString(base));
												System.out.println(new Date().toString() + "  com_value = " + Float.toString(commission_value));
											}
											break;
										}
									}						
							}
						}
				}//if(agent_sales != 0){
			}//if(avg_group_sales > 0){
			agt_details.total_commission_value = commission_value;
			if(DEBUG) System.out.println("agt_details.total_commission_value = " + agt_details.total_commission_value);
			rs.close();
			stmt.close();
			conn.close();
		}// try
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			release(conn);
		}
    }
	    // calculate commission based on the individual performance
	void calc_perf_commission(String agt_grp_id, String agt_id, String fromDate, String toDate, beanCommissionDetails agt_details, String com_id,  float max_com_value){
		Connection conn = null;
		try{
			conn = m_ds.getConnection();
			PreparedStatement stmt = null;
			float commission_value = 0;
					
			// Calculate the conversion for each agent
			String sql = "SELECT SUM(NUMBER_OF_SALES) AS AGENT_SALES ";
			sql += " FROM datamart_agent_sales, cfg_person WHERE GROUP_DBID = ? AND AGENT_DBID = cfg_person.DBID";
			sql += " AND cfg_person.LOGIN_ID = ? AND NUMBER_OF_SALES >= 1";
			String sqlAgentSales = sql + " AND EVENT_TIME >= ? ";
			sqlAgentSales += " AND EVENT_TIME <= ?";
			
			if(DEBUG) System.out.println(new Date().toString() + "  sql_agt_sales = " + sqlAgentSales);
			stmt = prepareQuery(conn, stmt, sqlAgentSales, new String[] { agt_grp_id, agt_id, fromDate + " 00:00:00", toDate + " 23:59:59" });
			ResultSet rs = stmt.executeQuery();
			int agent_sales = 0;
			agt_details.agent_sales = 0;
			while(rs.next()){
				agent_sales = rs.getInt("AGENT_SALES");
				agt_details.agent_sales = rs.getInt("AGENT_SALES");
			}
			if(DEBUG) System.out.println(new Date().toString() + "  nb_agt_sales = " + Integer.toString(agent_sales));
			int nb_agt_calls = 0;
			// calculate the amount of all calls
		    int n_inbound = 0, n_outbound = 0, n_dialed = 0;
			String sql_command_nb_calls = "SELECT SUM(N_IN_CALL_INBOUND) as INBOUND_CALLS, ";
			sql_command_nb_calls += " SUM(N_IN_CALL_OUTBOUND) as OUTBOUND_CALLS, SUM(N_DIALING) as DIALED_CALLS ";
			sql_command_nb_calls += "from datamart_cmp_info_no_agg ";
			sql_command_nb_calls += "where event_time >= ? ";
			sql_command_nb_calls += "and event_time <= ? ";
			sql_command_nb_calls += "and agent_id = ? and grp_dbid = ?";
			
			if(DEBUG) System.out.println(new Date().toString() + "  sql_agt_calls_for_this_group = " + sql_command_nb_calls);
			// The parameters here are in a different order from the other queries: dates first,
			// then agent id, then group dbid.
			stmt = prepareQuery(conn, stmt, sql_command_nb_calls, new String[] { fromDate + " 00:00:00", toDate + " 23:59:59", agt_id, agt_grp_id });
			ResultSet rs_calls = stmt.executeQuery();
					
			while(rs_calls.next()){
				n_inbound = rs_calls.getInt("INBOUND_CALLS");
				n_outbound = rs_calls.getInt("OUTBOUND_CALLS");
				n_dialed = rs_calls.getInt("DIALED_CALLS");
			}
			// SUM of no rows is NULL and reads as 0, so an agent with no call data gets a total of
			// 0.
			nb_agt_calls = n_inbound + n_outbound + n_dialed;

			if(nb_agt_calls !=0 ){
				// Calculate conversion rate and compare with range extracted from treatment commission
				float conv_rate = (float)agent_sales / (float)nb_agt_calls;
				float min = 0, max = 0, amount = 0;
				// select from treatment commission
				String sql_command_perf_treatment = "SELECT MIN, MAX, AMOUNT, BASED_ON FROM wfm_treatment_commission, ";
				sql_command_perf_treatment += " wfm_treatment WHERE TREATMENT_DBID = ?";
				String sqlTreatmentPerf = sql_command_perf_treatment + " AND wfm_treatment.DBID = wfm_treatment_commission.TREATMENT_DBID";
				
				stmt = prepareQuery(conn, stmt, sqlTreatmentPerf + " ORDER BY MAX DESC", new String[] { com_id });
				rs = stmt.executeQuery();

				while(rs.next()){
					min = rs.getFloat("MIN");
					max = rs.getFloat("MAX");
					amount = rs.getFloat("AMOUNT");
					int base = rs.getInt("BASED_ON");
					if(base == 1){	// Conversion base
						// Set as soon as any base-1 row is seen, even if the rate falls outside
						// that tier.
						agt_details.calculationBase = beanCommissionDetails.com_perf_conv;
						if((conv_rate > min) && (conv_rate < max)){
							float com_unit;
				    		if(amount < max_com_value)
				    			com_unit = amount;
				    		else
				    			com_unit = max_com_value;
							agt_details.commission_base = com_unit;
							commission_value = com_unit * agent_sales;
							if(DEBUG) System.out.println(new Date().toString() + " com_value = " + Float.toString(commission_value));
							break;
						}
					}						
				}
			}
			else{
				commission_value = 0;
			}
			agt_details.total_commission_value = commission_value;
			rs.close();
			stmt.close();
			conn.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			release(conn);
		}
	}

	
	/**
	 * Splits on '/' and treats the parts as month, day and year, giving year-month-day. Missing
	 * parts stay empty, so "a/b" becomes "-a-b", and parts after the third are ignored.
	 */
	public String changeFormatDate(String date){
		String changedDate = "";
		String month = "", year = "", day = "";
		String[] splitDate = date.split("/");
        for(int j=0;j<splitDate.length;j++){
        	if(j==0)
        		month = splitDate[j];
        	if(j==1)
        		day = splitDate[j];
        	if(j==2)
        		year = splitDate[j];
        }
       changedDate = year + "-" + month + "-" + day;
       return changedDate;
	}
	
	/**
	 * Walks every row but prints only when DEBUG is set, so with DEBUG off it has no effect.
	 */
	void Display_Info(Vector vect){
		for(int i = 0; i < vect.size(); i++){
			beanCommissionDetails info = (beanCommissionDetails)vect.elementAt(i);
			if(DEBUG){
				System.out.println(new Date().toString() + " Agent ID = " + info.agent_id);
				System.out.println(new Date().toString() + " Agent name = " + info.agent_name);
				System.out.println(new Date().toString() + " Agent group id = " + info.agent_group_id);
				System.out.println(new Date().toString() + " Agent group name = " + info.agent_group_name);
				System.out.println(new Date().toString() + " Agent sales = " + info.agent_sales);
				System.out.println(new Date().toString() + " Agent hours = " + info.agent_hours);
				System.out.println(new Date().toString() + " Group sales = " + info.group_sales);
				System.out.println(new Date().toString() + " Group hours =  " + info.group_hours);
				System.out.println(new Date().toString() + " Commission Id = " + info.commission_id);
				System.out.println(new Date().toString() + " Calculation base = " + info.calculationBase);
				System.out.println(new Date().toString() + " Commission value = " + info.total_commission_value);
				System.out.println("-----------------------------------------------------");
			}
		}
	}

	/**
	 * Closes the previous statement before preparing the next one, which also closes that
	 * statement's result set under JDBC. Every value, dates included, is bound as a string in
	 * array order starting at index 1.
	 */
	private PreparedStatement prepareQuery(Connection conn, Statement previous, String sql, String[] params) throws SQLException {
		if (previous != null) previous.close();
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * Closes the connection after a failed query too; closing one that is already closed does
	 * nothing.
	 */
	private void release(Connection conn) {
		// Errors while closing are printed and not rethrown, so cleanup never hides the method's
		// own result.
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
	}

    /**
     * Returns the USERNAME and ROLE columns joined by '|', or an empty string when no row matches
     * or any step fails. It repeats the constructor's JNDI lookup and overwrites m_ds.
     */
    public String getUserInfo(String aDbid){
		String sql = "SELECT * FROM cfg_user WHERE dbid=?";
        if (DEBUG) System.out.println(new Date().toString() + "  "+ sql);
        String ret = "";
        Context aCtx;
        try {
            aCtx = (Context)(new InitialContext().lookup("java:comp/env"));
            if (aCtx == null) {
                throw new Exception("Boom - No Context");
            }
            m_ds = (DataSource)aCtx.lookup("jdbc/aheevaccs");
            if (m_ds != null){
                if (DEBUG) System.out.println(new Date().toString() + "  "+ "Got Context");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Connection conn = null;
		PreparedStatement stmt = null;
		
		ResultSet rs = null;
        try{
            conn = m_ds.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, aDbid);
            rs = stmt.executeQuery();
        		
            if(rs.next()){
                String aLoginId = rs.getString("USERNAME");
                String aRole = rs.getString("ROLE");
                ret = aLoginId+"|"+aRole;
            }
            if (DEBUG) System.out.println(new Date().toString() + "  "+ ret);
            
        } catch (Exception e){
            System.out.println(new Date().toString() + "  "+ "Exception 1 in getUserInfo()");
            e.printStackTrace();
        } finally {
            // If the connection or query failed, rs or stmt may still be null, and only what was
            // opened is closed.
            try{
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (Exception e){
                System.out.println(new Date().toString() + "  "+ "Exception 2 in getUserInfo()");
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * The stored value is not read by any other method of this class.
     */
    public void setTenantDBID(String aTenantDBID){
        tenant_dbid = aTenantDBID;
    }
    
    /**
     * Truncates the float seconds toward zero and formats them as HH:MM:SS. A negative time is
     * wrapped in parentheses. Example: -3725.9 becomes 3725 and gives "(01:02:05)"; 100 hours
     * prints all three digits as "100:00:00".
     */
    public String buildReadableTime(float aTime){
    	long time = (long) aTime;
    	if(DEBUG) System.out.println( "Inside buildReadableTime() with time = " + time);
        String ret = "";
        long remain_sec,div_hour,div_minute;
        boolean negative = false;
        if(time < 0 ){
        	negative = true;
        	time = -1 * time;
        }
        div_hour = time/3600;
        // Hours from 1 to 9 get a leading zero, 10 and more print as they are, and 0 becomes "00";
        // the minute part below follows the same rule.
        if(div_hour < 10 & div_hour > 0){
            ret += "0" + Long.toString(div_hour);
        }
        else if(div_hour >= 10 & div_hour > 0){
            ret += Long.toString(div_hour);
        }
        if(div_hour == 0) ret += "00";
        ret += ":";
        remain_sec = time - (div_hour * 3600);
        div_minute = remain_sec / 60;
        if(div_minute < 10 & div_minute > 0){
            ret += "0" + Long.toString(div_minute);
        }
        else if(div_minute >= 10 & div_minute > 0){
            ret += Long.toString(div_minute);
        }
        if(div_minute == 0) ret += "00";
        ret += ":";
        // Taking away the minutes and then the remainder mod 3600 leaves the seconds. Example:
        // 3725 - 120 = 3605, and 3605 mod 3600 is 5.
        long div_second = (time - (div_minute * 60)) % (3600);
        if(div_second <10){
        	ret += "0" + Long.toString(div_second);
        }
        else{
        	ret += Long.toString(div_second);
        }
        if(negative) ret = "(" + ret + ")";
        if(DEBUG) System.out.println( "Outside buildReadableTime() with time = " + ret);
        return ret;        
    }
}
