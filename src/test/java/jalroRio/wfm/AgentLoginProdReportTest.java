/*
 * Tests the daily login and production report bean. It checks building a day's rows and splitting
 * not-ready time into unpaid, over-paid and not-billable parts. It also checks saving edited
 * hours, listing overridden rows, reading agent events, group summaries and the time helpers.
 * Setup seeds logins, stored production rows and not-ready reasons with their payable and billable
 * flags. It also seeds the work periods and the break time each period allows. The tests run the
 * NRR passes after buildAgentGroupLoginProdReport, reading the fields those passes fill on the
 * entries in m_gAllDetails.
 */
package jalroRio.wfm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentLoginProdReportTest extends DbTest {

	/**
	 * JUnit creates a new test instance for each method, so every test starts with a new bean.
	 */
	beanAgentLoginProdReport bean = new beanAgentLoginProdReport();

	@BeforeEach
	void rows() throws Exception {
		people();
		exec("INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, ACTIVITY_TYPE, EVENT_TIME, T_LOGIN) VALUES "
				+ "('1001', 10, 3, '2026-12-01 08:00:00', 14400), ('1001', 10, 3, '2026-12-01 12:30:00', 14400), "
				+ "('1002', 10, 3, '2026-12-01 09:00:00', 18000), ('1002', 10, 3, '2026-12-02 09:00:00', 9999)",
				"INSERT INTO wfm_production_time (AGENT_ID, GRP_ID, ACTIVITY_TYPE, EVENT_DATE, TOTAL_LOGIN_TIME, TOTAL_PAID_TIME, "
						+ "TOTAL_CORRECTION, TOTAL_BILLABLE_TIME, OVERRIDE, ACK_BY, COMMENTS, DAY_CLOSED) VALUES "
						+ "('1001', 10, 3, '2026-12-01', 28800, 27000, 300, 24900, 0, 5, 'ok', 1), "
						+ "('2001', 20, 3, '2026-12-01', 20000, 19000, 0, 18000, 1, 5, 'late', 0)",
				// Break is global and payable (not billable), Meeting payable and billable, Lunch neither.
				"INSERT INTO cfg_not_ready_reason VALUES (1, 'Break', 1), (2, 'Meeting', 0), (3, 'Lunch', 0)",
				"INSERT INTO cfg_payable_not_ready_reason VALUES (1, 10, 1, 0), (2, 10, 1, 1), (3, 10, 0, 0)",
				// 8 h less 30 min gives 27000 s, with 30 min of Break; 4 h gives 14400 s, with 15 min.
				"INSERT INTO cfg_work_period VALUES (1, 8, 30), (2, 4, 0)",
				"INSERT INTO cfg_global_nrr_duration VALUES (1, 1, 30), (1, 2, 15)",
				"INSERT INTO datamart_not_ready_reason (AGENT_ID, GRP_DBID, ACTIVITY, NOT_READY_REASON, T_NOT_READY, EVENT_TIME) VALUES "
						+ "('1001', 10, 3, 'Break', 2400, '2026-12-01 10:00:00'), ('1001', 10, 3, 'Lunch', 1800, '2026-12-01 12:00:00'), "
						+ "('1002', 10, 3, 'Break', 1200, '2026-12-01 11:00:00'), ('1002', 10, 3, 'Meeting', 600, '2026-12-01 14:00:00')");
		bean.setTenantDBID("1");
	}

	@Test
	void buildsTheDayReportWithNrrParts() {
		assertEquals("Success", bean.buildAgentGroupLoginProdReport("12/01/2026", true));
		assertEquals("Success", bean.calculateOverPaidNRR("12/01/2026"));
		assertEquals("Success", bean.calculateBillableNRRTime("12/01/2026"));

		// Agent 2001 is in tenant 2, so only tenant 1's agents 1001 and 1002 are built.
		assertEquals(2, bean.m_gAllDetails.size());
		beanAgentLoginProdInfo marie = (beanAgentLoginProdInfo) bean.m_gAllDetails.get(0);
		assertEquals("1001|10|Sales East|Tremblay, Marie|3|Production|5|ok|1", marie.login + "|" + marie.grp_id + "|"
				+ marie.grp_name + "|" + marie.name + "|" + marie.activity_type + "|" + marie.activity_name + "|"
				+ marie.acknowledged_by + "|" + marie.comments + "|" + marie.dayClosed);
		// Login 28800 past the 8 h period: 2400 of Break less its 1800 is over paid.
		assertEquals(List.of(28800L, 27000L, 1800L, 600L, 4200L, 300L), List.of(marie.totalLoginTime, marie.totalPaidTime,
				marie.totalNotPaidNRRTime, marie.overPaidNRR, marie.totalNotBillableNRRTime, marie.totalCorrectionTime));
		// The getters format seconds as hh:mm:ss, and both values here are the stored ones: 27000
		// and 24900.
		assertEquals("07:30:00|06:55:00", marie.getTotalPaidTime() + "|" + marie.getTotalBillableTime());

		beanAgentLoginProdInfo luc = (beanAgentLoginProdInfo) bean.m_gAllDetails.get(1);
		// 1002 has only login rows and no stored production row, so its dbid is -1 and its stored
		// paid time is 0.
		assertEquals("1002|Gagnon, Luc|-1", luc.login + "|" + luc.name + "|" + luc.dbid);
		// Login 18000 is under the 8 h net period but past the 4 h one: 1200 less 900.
		assertEquals(List.of(18000L, 0L, 0L, 300L, 1200L), List.of(luc.totalLoginTime, luc.totalPaidTime,
				luc.totalNotPaidNRRTime, luc.overPaidNRR, luc.totalNotBillableNRRTime));
		// With no stored paid time, the expected text equals login less over-paid NRR: 18000 - 300
		// = 17700 s.
		assertEquals("04:55:00", luc.getTotalPaidTime());
	}

	@Test
	void overPaidNrrUsesTheLastPeriodWhenLoginIsUnderEveryPeriod() throws Exception {
		// 6000 s is under both the 27000 s and the 14400 s net periods, yet the last period's 15
		// minutes still apply: 1200 - 900 = 300.
		exec("UPDATE datamart_cmp_info_no_agg SET T_LOGIN = 6000 WHERE AGENT_ID = '1002'");
		bean.buildAgentGroupLoginProdReport("12/01/2026", false);
		bean.calculateOverPaidNRR("12/01/2026");
		beanAgentLoginProdInfo luc = (beanAgentLoginProdInfo) bean.m_gAllDetails.get(1);
		assertEquals(300L, luc.overPaidNRR);
	}

	@Test
	void savesUpdatedAndInsertedHours() throws Exception {
		// A first insert record may stop after any field: the rest take their blank values.
		bean.saveAgentHours("5", "12/1/2026", "1003_10_3_02:00:00_01:30:00|"
				+ "1002_10_3_05:00:00_04:55:00_0_00:00:00_00:00:00_none_04:40:00_0_300_0",
				"1001_10_3_08:00:00_07:45:00_1_00:05:00_00:10:00_fixed_07:00:00_1800_600_1", "false");
		// The stored billable time adds the correction, on update as on insert.
		assertEquals(List.of("1001|28800|27900|1|300|600|fixed|25500|1800|600|1|5|0",
				"1002|18000|17700|0|0|0|none|16800|0|300|0|5|0", "1003|7200|5400|0|0|0||0|0|0|0|5|0"),
				rows("SELECT AGENT_ID, TOTAL_LOGIN_TIME, TOTAL_PAID_TIME, OVERRIDE, TOTAL_CORRECTION, TOTAL_OVERRIDE_TIME, "
						+ "COMMENTS, TOTAL_BILLABLE_TIME, TOTAL_NOT_PAID_NRR_TIME, TOTAL_OVER_PAID_NRR_TIME, DAY_CLOSED, ACK_BY, CLOSED_BY "
						+ "FROM wfm_production_time WHERE EVENT_DATE = '2026-12-01' AND GRP_ID = 10 ORDER BY AGENT_ID"));
	}

	@Test
	void reloadSetsClosedByAndABlankUpdateOnlyInserts() throws Exception {
		// With "true" the user also lands in CLOSED_BY. Billable 06:00:00 is 21600 s plus the
		// 00:10:00 correction, giving 22200.
		bean.saveAgentHours("7", "12/01/2026", "1001_10_3_08:00:00_07:00:00_0_00:10:00_00:00:00_again_06:00:00_0_0_1",
				" ", "true");
		// REPLACE overwrites the row of the same agent, group, activity and day.
		assertEquals(List.of("25200|22200|again|7|7"), rows("SELECT TOTAL_PAID_TIME, TOTAL_BILLABLE_TIME, COMMENTS, ACK_BY, "
				+ "CLOSED_BY FROM wfm_production_time WHERE AGENT_ID = '1001'"));
		// An update saved with "true" moves CLOSED_BY to the new user 8, while ACK_BY keeps 7.
		bean.saveAgentHours("8", "12/01/2026", "", "1001_10_3_08:00:00_07:00:00", "true");
		assertEquals(List.of("7|8"), rows("SELECT ACK_BY, CLOSED_BY FROM wfm_production_time WHERE AGENT_ID = '1001'"));
		// A malformed time field fails the save, and its connection is still given back.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> bean.saveAgentHours("8", "12/01/2026", "", "1001_10_3_8", "true"));
		assertEquals(0, open.get());
	}

	@Test
	void listsOverriddenRowsAsExceptions() {
		// Only 2001's stored row has OVERRIDE 1, so it alone comes back for the one-day range.
		bean.getExceptionsRecords("12/01/2026", "12/01/2026");
		assertEquals(1, bean.m_AllExceptions.size());
		assertEquals(0, open.get());
		beanAgentLoginProdInfo e = (beanAgentLoginProdInfo) bean.m_AllExceptions.get(0);
		assertEquals("2001|Support|Roy, Anne|Production|20000|19000|late|2026-12-01", e.agt_id + "|" + e.grp_name + "|"
				+ e.name + "|" + e.activity_name + "|" + e.totalLoginTime + "|" + e.totalPaidTime + "|" + e.comments + "|"
				+ e.event_date);
	}

	@Test
	void eventsAddTheMissingLoginAndLogout() throws Exception {
		// 1001's Break was stored after its logout: one agent's events come in time order.
		exec("INSERT INTO datamart_agent_details (AGENT_ID, GRP_DBID, EVENT, EVENTDETAILS, EVENT_TIME) VALUES "
				+ "('1001', 10, 'LOGIN', '', '2026-12-01 08:00:00'), ('1001', 10, 'LOGOUT', '', '2026-12-01 16:30:00'), "
				+ "('1001', 10, 'NOT_READY', 'Break', '2026-12-01 10:00:00'), ('1002', 10, 'WAITING_FOR_NEXT_CALL', '', '2026-12-01 09:00:00'), "
				+ "('1002', 10, 'NOT_READY', 'Break', '2026-12-01 11:00:00'), ('1002', 10, 'LOGIN', '', '2026-12-02 09:00:00')");
		assertEquals(List.of("LOGIN 2026-12-01 08:00:00", "NOT_READY 2026-12-01 10:00:00", "LOGOUT 2026-12-01 16:30:00"),
				events(bean.getEvents("1001", "2026-12-01")));
		// 1002 has no login or logout that day, so its list opens at that day's midnight and
		// closes at the next one. Its login of the following day is left out.
		assertEquals(List.of("LOGIN 2026-12-01 00:00:00", "WAITING_FOR_NEXT_CALL 2026-12-01 09:00:00",
				"NOT_READY 2026-12-01 11:00:00", "LOGOUT 2026-12-02 00:00:00"), events(bean.getEvents("1002", "2026-12-01")));
		// All agents: their events in order, the last agent's logout added.
		assertEquals(6, bean.getEvents("", "2026-12-01").size());
	}

	/**
	 * Turns each event into its name and time so order and added entries can be compared.
	 */
	static List<String> events(Vector v) {
		List<String> out = new ArrayList<>();
		for (Object o : v) {
			beanAgentLoginProdReport.events e = (beanAgentLoginProdReport.events) o;
			out.add(e.event + " " + e.event_time);
		}
		return out;
	}

	@Test
	void summarisesHoursPerGroup() {
		List<String> out = new ArrayList<>();
		for (Object o : bean.getSummary("AllGroups", "12/01/2026")) {
			beanAgentLoginProdReport.hoursSummary h = (beanAgentLoginProdReport.hoursSummary) o;
			out.add(h.name + "|" + h.queue + "|" + h.login_time + "|" + h.paid_time + "|" + h.billable_time);
		}
		// Sales East's paid 27300 is 1001's stored 27000 plus its 300 correction. 1002 adds
		// nothing without a stored row. Support of tenant 2 is listed too for "AllGroups".
		assertEquals(List.of("Sales East|q_east|28800|27300|24900", "Support|q_support|20000|19000|18000"), out);
		// A group id limits the summary to that group's single entry.
		assertEquals(1, bean.getSummary("20", "12/01/2026").size());
	}

	@Test
	void userInfoOfKnownAndUnknownIds() {
		// A known user gives name and role joined by "|", and an unknown id gives "".
		assertEquals("supervisor|ADMIN", bean.getUserInfo("5"));
		assertEquals("", bean.getUserInfo("99"));
	}

	@Test
	void timeHelpers() {
		// 1 h, 2 min and 3 s make 3600 + 120 + 3 = 3723, and a value in parentheses is read as
		// negative.
		assertEquals(3723, bean.convertTimeToSeconds("01:02:03"));
		assertEquals(-3723, bean.convertTimeToSeconds("(01:02:03)"));
		// Hours are not wrapped at 24: 360000 s is 100 h.
		assertEquals("01:02:03|(01:02:03)|100:00:00", bean.buildReadableTime(3723) + "|" + bean.buildReadableTime(-3723)
				+ "|" + bean.buildReadableTime(360000));
		beanAgentLoginProdInfo info = new beanAgentLoginProdInfo();
		assertEquals("01:02:05|(00:01:30)", info.buildReadableTime(3725) + "|" + info.buildReadableTime(-90));
		beanLoginProdSummary summary = new beanLoginProdSummary();
		// The summary bean shows a negative time as zero, while the report and info beans put it
		// in parentheses.
		assertEquals("01:02:05|00:00:00", summary.buildReadableTime(3725) + "|" + summary.buildReadableTime(-5));
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar counts months from 0, so 11 is the twelfth month. Both sides use the default
		// time zone.
		cal.set(2026, 11, 1, 8, 30, 15);
		assertEquals(cal.getTimeInMillis() / 1000, info.getTimeStamp("2026-12-01 08:30:15.0"));

		List<beanAgentLoginProdInfo> infos = new ArrayList<>();
		for (String login : new String[] { "b", "C", "a" }) {
			beanAgentLoginProdInfo one = new beanAgentLoginProdInfo();
			one.login = login;
			infos.add(one);
		}
		Collections.sort(infos);
		// Plain String order would put "C" first, as upper case sorts before lower case, so the
		// sort ignores case.
		assertEquals("a|b|C", infos.get(0).login + "|" + infos.get(1).login + "|" + infos.get(2).login);
	}
}
