/*
 * Tests the commission report bean for each treatment type. The types are a fixed hourly rate,
 * sales tiers per hour, week or unit, tiers on an agent's gap to the group's sales per hour, and
 * tiers on the call conversion rate, each capped by the treatment's maximum. Setup seeds group 30
 * with no pay plan, group 20 with its own fixed plan, and paid time, sales and call counts. Each
 * test installs treatment 100 for group 10 through treatment(), then reads flattened rows through
 * report().
 */
package jalroRio.wfm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommissionReportTest extends DbTest {

	beanCommissionReport bean;

	@BeforeEach
	void rows() throws Exception {
		people();
		// A NULL MOP_DBID gives group 30 no pay plan at all.
		exec("INSERT INTO cfg_agent_group (DBID, NAME, TENANT_DBID, MOP_DBID) VALUES (30, 'No pay plan', 1, NULL)",
				"INSERT INTO wfm_mop (DBID) VALUES (1), (2)",
				"INSERT INTO wfm_mop_treat VALUES (1, 100), (2, 200)",
				// Group 20 pays a fixed 5 an hour.
				"INSERT INTO wfm_treatment VALUES (200, 1, 0, 10)", "INSERT INTO wfm_treatment_commission VALUES (200, 0, 0, 5)",
				// 1001 works 15 h in group 10 and 2 h in group 20, 1002 works 5 h in group 10.
				"INSERT INTO wfm_production_time (AGENT_ID, GRP_ID, ACTIVITY_TYPE, EVENT_DATE, TOTAL_PAID_TIME, TOTAL_CORRECTION) VALUES "
						+ "('1001', 10, 3, '2026-12-01', 27000, 0), ('1001', 10, 3, '2026-12-02', 25200, 1800), "
						+ "('1002', 10, 3, '2026-12-01', 18000, 0), ('1001', 20, 3, '2026-12-03', 7200, 0), "
						+ "('1001', 10, 1, '2026-12-02', 3600, 0), ('1002', 30, 3, '2026-12-04', 3600, 0)",
				// Sales: 30 for 1001 and 5 for 1002 in group 10 (group: 35 in 20 h), 4 for 1001 in group 20.
				"INSERT INTO datamart_agent_sales VALUES (1, 10, 20, '2026-12-01 10:00:00'), (1, 10, 10, '2026-12-02 10:00:00'), "
						+ "(2, 10, 5, '2026-12-01 11:00:00'), (1, 20, 4, '2026-12-03 10:00:00'), (1, 10, 50, '2027-01-02 10:00:00')",
				// Calls: 100 for 1001 and 20 for 1002.
				"INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, EVENT_TIME, N_IN_CALL_INBOUND, N_IN_CALL_OUTBOUND, N_DIALING) "
						+ "VALUES ('1001', 10, '2026-12-01 09:00:00', 50, 40, 10), ('1002', 10, '2026-12-01 09:00:00', 20, 0, 0)");
		bean = new beanCommissionReport();
		bean.setTenantDBID("1");
	}

	/** Sets treatment 100 of group 10: its type, base, maximum and "min:max:amount" tiers. */
	static void treatment(int type, int basedOn, float max, String... tiers) throws Exception {
		// A tier written "min:max:amount" becomes the SQL values "min,max,amount" after the colons
		// are replaced.
		exec("INSERT INTO wfm_treatment VALUES (100, " + type + ", " + basedOn + ", " + max + ")");
		for (String tier : tiers) {
			exec("INSERT INTO wfm_treatment_commission VALUES (100, " + tier.replace(':', ',') + ")");
		}
	}

	List<String> report(String id, String type) {
		// Type "1" reads the id as a group, "2" as an agent. The range covers one month, so the
		// sale dated the next year is left out.
		assertEquals("success", bean.getCommissionDetails("12/01/2026", "12/31/2026", id, type));
		List<String> out = new ArrayList<>();
		for (Object o : bean.comDetails) {
			beanCommissionDetails d = (beanCommissionDetails) o;
			out.add(d.agent_id + "|" + d.agent_name + "|" + d.agent_group_name + "|" + d.agent_sales + "|" + d.agent_hours
					+ "|" + d.calculationBase + "|" + d.commission_base + "|" + d.total_commission_value);
		}
		return out;
	}

	@Test
	void groupReportPaysFixedRateCappedByTheMaximum() throws Exception {
		treatment(1, 0, 10, "0:0:12");
		// The 12 an hour tier is capped at 10. 1001's 27000 + 25200 paid seconds plus the 1800
		// correction make 15 h, so 150. 1002's 18000 s make 5 h, so 50.
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|0|15.0|Fixed|10.0|150.0",
				"1002|Gagnon, Luc|Sales East|0|5.0|Fixed|10.0|50.0"), report("10", "1"));
	}

	@Test
	void agentReportCoversEachGroupOfTheAgent() throws Exception {
		treatment(1, 0, 10, "0:0:8");
		// The agent report gives one row per group. The Support row uses group 20's own plan: 2 h
		// at 5 makes 10.
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|0|15.0|Fixed|8.0|120.0",
				"1001|Tremblay, Marie|Support|0|2.0|Fixed|5.0|10.0"), report("1001", "2"));
	}

	@Test
	void salesTiersPerHourWithTheCap() throws Exception {
		// Hours count every activity, corrections only when overridden: 1001 has 15.5 h.
		// 1001 sells 1.9 an hour: the upper tier, its 3 capped at 2.5; 1002 sells 1 an hour: the lower tier.
		treatment(2, 1, 2.5f, "0:1.5:1", "1.5:100:3");
		// The tier's amount is paid per sale: the capped 2.5 x 30 = 75, and 1 x 5 = 5.
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|30|15.5|Sales-based [per hour]|2.5|75.0",
				"1002|Gagnon, Luc|Sales East|5|5.0|Sales-based [per hour]|1.0|5.0"), report("10", "1"));
	}

	@Test
	void salesTiersPerWeekAndPerUnit() throws Exception {
		// 30 sales fall in the 10 to 100 tier, paying 2 each for 60. 5 sales fall in the lower
		// tier, paying 1 each.
		treatment(2, 2, 10, "0:10:1", "10:100:2");
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|30|15.5|Sales-based [per week]|2.0|60.0",
				"1002|Gagnon, Luc|Sales East|5|5.0|Sales-based [per week]|1.0|5.0"), report("10", "1"));
		exec("UPDATE wfm_treatment SET BASED_ON = 3");
		// Per unit picks the same tier from the same 30 sales, so the row is unchanged.
		assertEquals("1001|Tremblay, Marie|Sales East|30|15.5|Sales-based [per unit]|2.0|60.0", report("10", "1").get(0));
	}

	@Test
	void groupPerformanceTiersOnTheGapToTheGroupAverage() throws Exception {
		// Group: 35 sales in 20.5 h. 1001: 2 an hour, 17 % over; 1002: 5 in 5.5 h, 47 % under. Paid per hour.
		exec("UPDATE wfm_production_time SET TOTAL_CORRECTION = 1800 WHERE AGENT_ID = '1002' AND GRP_ID = 10");
		treatment(3, 2, 10, "-100:15:0.5", "15:50:2");
		// Paid per hour: 2 x 15 h = 30 and 0.5 x 5.5 h = 2.75. The 1800 s correction is what
		// brings 1002 to 5.5 h.
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|30|15.0|Group-based|2.0|30.0",
				"1002|Gagnon, Luc|Sales East|5|5.5|Group-based|0.5|2.75"), report("10", "1"));
		beanCommissionDetails first = (beanCommissionDetails) bean.comDetails.get(0);
		assertEquals("35|20.5", first.group_sales + "|" + first.group_hours);
		assertEquals("1001|Tremblay, Marie|Sales East|30|15.0|Group-based|2.0|30.0", report("1001", "2").get(0));
	}

	@Test
	void individualPerformanceTiersOnTheConversionRate() throws Exception {
		// 1001 converts 30 of 100 calls, 1002 5 of 20.
		treatment(4, 1, 3, "0:0.28:1", "0.28:1:4");
		assertEquals(List.of("1001|Tremblay, Marie|Sales East|30|0.0|Performance-based [convertion rate]|3.0|90.0",
				"1002|Gagnon, Luc|Sales East|5|0.0|Performance-based [convertion rate]|1.0|5.0"), report("10", "1"));
	}

	@Test
	void groupWithoutTreatmentReportsNothing() throws Exception {
		// No treatment() call here, so group 10 has no treatment 100 and group 30 has no plan.
		assertEquals(List.of(), report("30", "1"));
		// 1002 works in group 10, whose treatment is missing here, and in group 30.
		assertEquals(List.of(), report("1002", "2"));
	}

	@Test
	void userInfoAndReadableTime() {
		assertEquals("supervisor|ADMIN", bean.getUserInfo("5"));
		assertEquals("", bean.getUserInfo("6"));
		// The fraction of 3725.7 s is dropped, and a negative time is shown in parentheses.
		assertEquals("01:02:05|(100:00:00)", bean.buildReadableTime(3725.7f) + "|" + bean.buildReadableTime(-360000));
	}
}
