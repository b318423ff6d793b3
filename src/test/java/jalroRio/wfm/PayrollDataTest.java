package jalroRio.wfm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

class PayrollDataTest extends DbTest {

	beanPayrollData bean = new beanPayrollData();

	@BeforeEach
	void rows() throws Exception {
		people();
		exec("INSERT INTO wfm_mop VALUES (1, 'TRN', '', 'INT', '', 'REG', '', 'COM', '', 'CTR', '', 'OT', '', 10, 1.5)",
				// Group 10 pays a fixed 12 an hour of production, capped at 10.
				"INSERT INTO wfm_mop_treat VALUES (1, 100)", "INSERT INTO wfm_treatment VALUES (100, 1, 0, 10)",
				"INSERT INTO wfm_treatment_commission VALUES (100, 0, 0, 12)",
				// 1001: 2 h of training, then 7.5 h and 5 h of production; 1002: 4 h of integration and 4 h of production.
				"INSERT INTO wfm_production_time (AGENT_ID, GRP_ID, ACTIVITY_TYPE, EVENT_DATE, TOTAL_PAID_TIME, DAY_CLOSED) VALUES "
						+ "('1001', 10, 1, '2026-12-01', 7200, 1), ('1001', 10, 3, '2026-12-02', 27000, 1), "
						+ "('1001', 10, 3, '2026-12-03', 18000, 1), ('1002', 10, 2, '2026-12-02', 14400, 1), "
						+ "('1002', 10, 3, '2026-12-03', 14400, 1), ('1002', 10, 3, '2026-12-08', 14400, 0)");
		assertTrue(bean.openConnection());
	}

	@Test
	void payLinesSplitHoursPastTheOvertimeLimit() throws Exception {
		exec("INSERT INTO wfm_ceridian_report (AGENT_ID, ACTIVITY_TYPE, ACTIVITY_DATE) VALUES ('9999', 3, '2026-12-05')");
		List<String> lines = new ArrayList<>();
		for (Object o : bean.traiter_donnees("12/01/2026", "12/07/2026")) {
			beanPayrollData.agt_pay_info p = (beanPayrollData.agt_pay_info) o;
			lines.add(p.agt_id + "|" + p.agt_grp + "|" + p.training_code + " " + p.training_time + "|" + p.integration_code + " "
					+ p.integration_time + "|" + p.production_code + " " + p.production_time + " over " + p.production_over + " "
					+ p.overtime_code + "|" + p.commission_code + " " + p.commission_value);
		}
		// The 10 h limit falls 1800 s into 1001's last day; commission is 10 an hour of production.
		assertEquals(List.of("1001|10|TRN 7200.0| 0.0|REG 28800.0 over 16200.0 OT|COM 125.0",
				"1002|10| 0.0|INT 14400.0|REG 14400.0 over 0.0 OT|COM 40.0"), lines);
		assertEquals(List.of("10|1001|7200.0|1|TRN|1|1|0.0|2026-12-01", "10|1001|27000.0|3|REG|1|1|0.0|2026-12-02",
				"10|1001|18000.0|3|REG|1|1|0.0|2026-12-03", "10|1001|0.0|5|COM|1|1|125.0|2026-12-03",
				"10|1002|14400.0|2|INT|1|1|0.0|2026-12-02", "10|1002|14400.0|3|REG|1|1|0.0|2026-12-03",
				"10|1002|0.0|5|COM|1|1|40.0|2026-12-03"),
				rows("SELECT AGENT_GROUP_DBID, AGENT_ID, TOTAL_TIME, ACTIVITY_TYPE, ACTIVITY_CODE, MOP_ID, COM_TYPE, COM_VALUE, "
						+ "ACTIVITY_DATE FROM wfm_ceridian_report ORDER BY AGENT_ID, ACTIVITY_DATE, ACTIVITY_TYPE"));
		// A period with no production gives no pay lines and gives its connection back.
		assertEquals(0, bean.traiter_donnees("01/01/2027", "01/07/2027").size());
		assertEquals(0, open.get());
	}

	@Test
	void commissionTypesOfThePayLines() throws Exception {
		// In group 10, 1001 sells 25 in 12.5 h of production out of 100 calls, 1002 sells 4 in 4 h out of 10 calls.
		exec("INSERT INTO datamart_agent_sales VALUES (1, 10, 25, '2026-12-02 10:00:00'), (2, 10, 4, '2026-12-03 10:00:00')",
				"INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, EVENT_TIME, N_IN_CALL_INBOUND, N_DIALING) VALUES "
						+ "('1001', 10, '2026-12-02 09:00:00', 60, 40), ('1002', 10, '2026-12-03 09:00:00', 10, 0)");
		assertEquals("75.0|4.0", commissions(2, 1, "0,1.5,1", "1.5,100,3"));
		// Group: 29 sales in 16.5 hours; 1001 is 14 % over that average, 1002 43 % under.
		assertEquals("25.0|2.0", commissions(3, 2, "-100,12,0.5", "12,50,2"));
		assertEquals("25.0|16.0", commissions(4, 1, "0,0.3,1", "0.3,1,4"));
		assertEquals("28.125|4.5", commissions(5, 0));
	}

	String commissions(int type, int basedOn, String... tiers) throws Exception {
		exec("UPDATE wfm_treatment SET TYPE = " + type + ", BASED_ON = " + basedOn, "DELETE FROM wfm_treatment_commission");
		for (String tier : tiers) {
			exec("INSERT INTO wfm_treatment_commission VALUES (100, " + tier + ")");
		}
		Vector pay = bean.traiter_donnees("12/01/2026", "12/07/2026");
		return ((beanPayrollData.agt_pay_info) pay.get(0)).commission_value + "|"
				+ ((beanPayrollData.agt_pay_info) pay.get(1)).commission_value;
	}

	@Test
	void periodIsClosedOnlyWhenEveryDayIs() {
		// A new bean has its DataSource before any openConnection.
		assertTrue(new beanPayrollData().dataClosed("2026-12-01", "2026-12-07"));
		assertFalse(bean.dataClosed("2026-12-01", "2026-12-08"));
	}

	/** Campaign 1 of group 10 pays day by day per sale of disposition 1, on sales per logged hour. */
	void commissionSetup() throws Exception {
		exec("INSERT INTO cfg_campaign VALUES (1, 'Camp', 'Outbound', 10)",
				"INSERT INTO commission_setup VALUES (1, 1, 'Daily bonus', '', 0, 0, 1, '2026-11-01', '2001-01-01')",
				"INSERT INTO dispo VALUES (1, 'Sale'), (2, 'Callback')", "INSERT INTO commission_object VALUES (1, 1)",
				// 1 to 3 sales an hour pay 2 a sale, 3 or more pay 5.
				"INSERT INTO commission_rule VALUES (1, 3, 1, 3, 2), (1, 1, 3, 0, 5)",
				// A day with less than 2 logged hours earns nothing.
				"INSERT INTO commission_admissibility_rule VALUES (1, 'Min 2h', 0, 0, 3, 2, 1)",
				"INSERT INTO commission_admi_assoc VALUES (1, 1)",
				"INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, EVENT_TIME, T_LOGIN) VALUES "
						+ "('1001', 10, '2026-12-01 08:00:00', 14400), ('1001', 10, '2026-12-02 08:00:00', 3600), "
						+ "('1002', 10, '2026-12-01 08:00:00', 7200)",
				"INSERT INTO sales VALUES ('1001', 10, 1, 8, '2026-12-01 10:00:00'), ('1001', 10, 2, 10, '2026-12-01 11:00:00'), "
						+ "('1001', 10, 1, 4, '2026-12-02 10:00:00'), ('1002', 10, 1, 7, '2026-12-01 10:00:00')");
	}

	@Test
	void commissionExportLines() throws Exception {
		commissionSetup();
		List<String> lines = bean.getCommissionV2Ceridian("2026-12-01", "2026-12-02");
		bean.closeConnections();
		Collections.sort(lines);
		// 1001: 8 sales in 4 h pay 2 each; its 4 sales in 1 h on the 2nd fail the 2 h rule. 1002: 7 in 2 h pay 5.
		assertEquals(List.of("0076,COSTING,000001001,REG,O39,16.00", "0076,COSTING,000001002,REG,O39,35.00"), lines);
		// Once closed, the bean opens new connections for the next export.
		assertEquals(2, bean.getCommissionV2Ceridian("2026-12-01", "2026-12-02").size());
		bean.closeConnections();
		assertEquals(0, open.get());
	}

	@Test
	void weeklyExportPaysFlatAmountsToAgentsPastTheWeeklyRule() throws Exception {
		commissionSetup();
		exec("UPDATE commission_setup SET BASE = 2, CALCULATION_TYPE = 1",
				"UPDATE commission_admissibility_rule SET NAME = 'Min 20h a week', VAL = 20, BASE = 2",
				// Week of Sunday 12/06: 1001 logs 25 h with 30 sales, 1002 logs 5 h with 10.
				// Week of Sunday 12/13, the period's last: 1001 logs 25 h with 100 sales.
				"INSERT INTO datamart_cmp_info_no_agg (AGENT_ID, GRP_DBID, EVENT_TIME, T_LOGIN) VALUES "
						+ "('1001', 10, '2026-12-07 08:00:00', 50000), ('1001', 10, '2026-12-12 08:00:00', 40000), "
						+ "('1002', 10, '2026-12-08 08:00:00', 18000), ('1001', 10, '2026-12-14 08:00:00', 90000)",
				"INSERT INTO sales VALUES ('1001', 10, 1, 30, '2026-12-09 10:00:00'), ('1002', 10, 1, 10, '2026-12-08 10:00:00'), "
						+ "('1001', 10, 1, 100, '2026-12-19 10:00:00')");
		List<String> lines = bean.getCommissionV2Ceridian("2026-12-06", "2026-12-19");
		bean.closeConnections();
		assertEquals(List.of("0076,COSTING,000001001,REG,O39,2.00", "0076,COSTING,000001001,REG,O39,5.00"), lines);
	}

	@Test
	void exportRefusesMoreThan31DaysAndSwapsReversedDates() throws Exception {
		commissionSetup();
		assertEquals(List.of(), bean.getCommissionV2Ceridian("2026-12-01", "2027-01-05"));
		assertEquals(2, bean.getCommissionV2Ceridian("2026-12-02", "2026-12-01").size());
		bean.closeConnections();
		assertEquals("12.50|3.00|5.00|-2.50", bean.getMyNumberFormat(12.5, 2) + "|" + bean.getMyNumberFormat(3, 2) + "|"
				+ bean.getMyNumberFormat(4.996, 2) + "|" + bean.getMyNumberFormat(-2.5, 2));
	}

	@Test
	void mailsTheExportFile(@TempDir File dir) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			File file = new File(dir, "ceridian.csv");
			Files.writeString(file.toPath(), "0076,COSTING,000001001,REG,O39,16.00\n");
			bean.sendMessage("payroll@example.com", "hr@example.com", file.getPath());
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("Please find attached " + file.getPath(), got[0].getSubject());
			Multipart parts = (Multipart) got[0].getContent();
			assertEquals(file.getName(), new File(parts.getBodyPart(1).getFileName()).getName());
			assertEquals("0076,COSTING,000001001,REG,O39,16.00", GreenMailUtil.getBody(parts.getBodyPart(1)).trim());
		} finally {
			smtp.stop();
		}
	}
}
