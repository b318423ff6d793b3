/*
 * Tests the exception report bean against rows seeded for each test. The report flags agents whose
 * production time runs past their login by more than a set share, agents logged in with no
 * production row, and integration days left unvalidated. Setup adds agents 1003 and 1004 to the
 * shared people. It then fills the login, production and agent-detail tables and builds a fresh
 * bean for tenant 1. Each test runs one report day and flattens the three result lists with
 * agents() so each list compares in one assertion.
 */
package jalroRio.wfm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentLoginProdExceptionReportTest extends DbTest {

	beanAgentLoginProdExceptionReport bean;

	@BeforeEach
	void rows() throws Exception {
		people();
		exec("INSERT INTO cfg_person (DBID, LOGIN_ID, FIRST_NAME, LAST_NAME, TENANT_DBID, AGENT_GROUP_DBID) VALUES "
				+ "(4, '1003', 'Paul', 'Cote', 1, 10), (5, '1004', 'Julie', 'Bouchard', 1, 10)",
				// 1001 logs 8500 s of 10000 s of production, 1003 logs 9500 s of 10000, 1002 has no production row.
				"INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, ACTIVITY_TYPE, EVENT_TIME, T_LOGIN) VALUES "
						+ "('1001', 10, 3, '2026-12-01 08:00:00', 5000), ('1001', 10, 3, '2026-12-01 13:00:00', 3500), "
						+ "('1002', 10, 3, '2026-12-01 09:00:00', 18000), ('1003', 10, 3, '2026-12-01 09:00:00', 9500), "
						+ "('1002', 10, 3, '2026-12-01 00:30:00', 700)",
				"INSERT INTO wfm_production_time (AGENT_ID, GRP_ID, ACTIVITY_TYPE, EVENT_DATE, PRODUCTION_TIME, INTEGRATION, COMMENTS) VALUES "
						+ "('1001', 10, 3, '2026-12-01', 10000, 0, 'short'), ('1003', 10, 3, '2026-12-01', 10000, 0, ''), "
						// 1004 was integrated on the 28th and the 30th but not on the 29th.
						+ "('1004', 10, 2, '2026-11-28', 0, 1, ''), ('1004', 10, 2, '2026-11-29', 0, 0, ''), "
						+ "('1004', 10, 2, '2026-11-30', 0, 1, '')",
				"INSERT INTO datamart_agent_details (AGENT_ID, GRP_DBID, EVENT, EVENT_TIME, firstLoginSTime, previousEventSTime) VALUES "
						+ "('1001', 10, 'LOGIN', '2026-12-01 08:00:00', '2026-12-01 08:00:00', '2026-12-01 08:00:00'), "
						+ "('1001', 10, 'LOGOUT', '2026-12-01 16:00:00', '2026-12-01 08:00:00', '2026-12-01 15:00:00')");
		bean = new beanAgentLoginProdExceptionReport();
		bean.setTenantDBID("1");
	}

	/**
	 * Turns each entry into id, group, last name, total login time and event date joined by "|".
	 * Only integration entries carry a date, so the other lists end in an empty field.
	 */
	static List<String> agents(Vector v) {
		List<String> out = new ArrayList<>();
		for (Object o : v) {
			beanAgentLoginProdInfo i = (beanAgentLoginProdInfo) o;
			out.add(i.agt_id + "|" + i.grp_id + "|" + i.last_name + "|" + i.totalLoginTime + "|" + i.event_date);
		}
		return out;
	}

	@Test
	void buildsTheThreeLists() {
		bean.buildExceptionReport("12/01/2026");
		// At the default share, 1001's 10000 s of production over 8500 s of login (about 18 %
		// more) is flagged. 1003's 10000 over 9500 (about 5 % more) is not.
		assertEquals(List.of("1001|10|Tremblay|8500|"), agents(bean.m_ProdGTLogin));
		assertEquals("short", ((beanAgentLoginProdInfo) bean.m_ProdGTLogin.get(0)).comments);
		// 1002's 700 s row logged half an hour after midnight falls outside the default start of
		// the window, so only its 18000 s count.
		assertEquals(List.of("1002|10|Gagnon|18000|"), agents(bean.m_NoProdButLogin));
		// Only the day whose integration flag is 0 is listed, with a login of 0.
		assertEquals(List.of("1004|10|Bouchard|0|2026-11-29"), agents(bean.m_IntegrationValidate));
	}

	@Test
	void percentageThresholdAndWindow() {
		// At 0.2 neither 1001's 18 % nor 1003's 5 % passes, and a window starting at midnight
		// takes in 1002's 700 s row, giving 18000 + 700 = 18700.
		bean.setPercentage(0.2);
		bean.setStartTime("00:00:00");
		bean.buildExceptionReport("12/01/2026");
		assertEquals(List.of(), agents(bean.m_ProdGTLogin));
		assertEquals(List.of("1002|10|Gagnon|18700|"), agents(bean.m_NoProdButLogin));
	}

	@Test
	void groupNameOfTheTenant() {
		// Group 20 belongs to tenant 2, so for this tenant-1 bean it reads "Unknown", as the
		// absent group 99 does.
		assertEquals("Sales East", bean.getAgentGroupName("10"));
		assertEquals("Unknown", bean.getAgentGroupName("20"));
		assertEquals("Unknown", bean.getAgentGroupName("99"));
	}
}
