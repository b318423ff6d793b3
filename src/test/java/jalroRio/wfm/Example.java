/*
 * Calls every report bean once, in a set order. It runs the day report with its NRR passes,
 * overridden rows, one agent's events and the group summary, then the exception report and the
 * group and agent commissions. Payroll follows: pay lines, the commission export file, and mailing
 * that file. Standard output is swapped for a null stream while the beans run. Results go through
 * the saved stream in out, which is put back at the end. All settings have defaults, so a run
 * needs only the four arguments.
 */
package jalroRio.wfm;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * README's example: does the servlet container's part (binds jdbc/aheevaccs in JNDI, see WfmJndi),
 * then calls each report bean as a page would and prints what it returns or fills.
 * Arguments: from and to dates (MM/DD/YYYY), a group id and an agent id.
 */
public class Example {

	/**
	 * Keeps the real standard output before main replaces it.
	 */
	static PrintStream out = System.out;

	public static void main(String[] args) throws Exception {
		// With fewer than four arguments this throws ArrayIndexOutOfBoundsException.
		String from = args[0], to = args[1], group = args[2], agent = args[3];
		String tenant = WfmJndi.setting("wfm.tenant", "1");
		WfmJndi.bind(WfmJndi.setting("wfm.db.name", "wfm"));
		// The beans log every step on standard output; only their results are shown here.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));

		beanAgentLoginProdReport prod = new beanAgentLoginProdReport();
		prod.setTenantDBID(tenant);
		out.println("== Login/production report of " + from + ": " + prod.buildAgentGroupLoginProdReport(from, true));
		// Both NRR passes fill fields on the entries the build just left in m_gAllDetails, so they
		// must follow it.
		prod.calculateOverPaidNRR(from);
		prod.calculateBillableNRRTime(from);
		for (Object o : prod.m_gAllDetails) {
			beanAgentLoginProdInfo i = (beanAgentLoginProdInfo) o;
			out.println(i.login + " " + i.name + " [" + i.grp_name + ", " + i.activity_name + "] login " + i.getTotalLoginTime()
					+ " paid " + i.getTotalPaidTime() + " billable " + i.getTotalBillableTime() + " not paid NRR "
					+ i.getNotPaidNRRTime() + " over paid NRR " + i.getOverPaidNRRTime() + " correction "
					+ i.getTotalCorrectionTime() + " closed " + i.dayClosed);
		}
		prod.getExceptionsRecords(from, to);
		out.println("== Overridden rows from " + from + " to " + to);
		for (Object o : prod.m_AllExceptions) {
			beanAgentLoginProdInfo i = (beanAgentLoginProdInfo) o;
			out.println(i.event_date + " " + i.agt_id + " " + i.name + " [" + i.grp_name + ", " + i.activity_name + "] paid "
					+ i.getTotalPaidTime() + " override " + i.getTotalOverrideTime() + " acknowledged by " + i.acknowledged_by + " ("
					+ prod.getUserInfo(i.acknowledged_by) + ") " + i.comments);
		}
		// getEvents, dataClosed and the commission export take year-month-day dates, unlike the
		// MM/DD/YYYY arguments.
		String isoFrom = prod.changeFormatDate(from), isoTo = prod.changeFormatDate(to);
		out.println("== Events of agent " + agent + " on " + isoFrom);
		for (Object o : prod.getEvents(agent, isoFrom)) {
			beanAgentLoginProdReport.events e = (beanAgentLoginProdReport.events) o;
			out.println(e.event_time + " " + e.event + " " + e.detail);
		}
		out.println("== Hours summary of all groups on " + from);
		for (Object o : prod.getSummary("AllGroups", from)) {
			beanAgentLoginProdReport.hoursSummary h = (beanAgentLoginProdReport.hoursSummary) o;
			out.println(h.name + " (" + h.queue + ") login " + prod.buildReadableTime(h.login_time) + " paid "
					+ prod.buildReadableTime(h.paid_time) + " billable " + prod.buildReadableTime(h.billable_time));
		}

		beanAgentLoginProdExceptionReport exc = new beanAgentLoginProdExceptionReport();
		exc.setTenantDBID(tenant);
		exc.buildExceptionReport(from);
		out.println("== Exception report of " + from + " (group " + group + ": " + exc.getAgentGroupName(group) + ")");
		printAgents("Production at or past " + exc.percentage + " over login", exc.m_ProdGTLogin);
		printAgents("Logged in with no production", exc.m_NoProdButLogin);
		printAgents("Integration to validate", exc.m_IntegrationValidate);

		beanCommissionReport com = new beanCommissionReport();
		com.setTenantDBID(tenant);
		// "1" reads the id as a group and "2" as an agent. comDetails is refilled by each call, so
		// it is printed right after.
		out.println("== Commission report of group " + group + ": " + com.getCommissionDetails(from, to, group, "1"));
		printCommissions(com.comDetails);
		out.println("== Commission report of agent " + agent + ": " + com.getCommissionDetails(from, to, agent, "2"));
		printCommissions(com.comDetails);

		beanPayrollData pay = new beanPayrollData();
		// The pay lines and the export use the connections opened here, and closeConnections
		// follows the export.
		pay.openConnection();
		out.println("== Payroll from " + from + " to " + to + ", every day closed: " + pay.dataClosed(isoFrom, isoTo));
		for (Object o : pay.traiter_donnees(from, to)) {
			beanPayrollData.agt_pay_info p = (beanPayrollData.agt_pay_info) o;
			out.println(p.agt_id + " group " + p.agt_grp + ": training " + p.training_code + " " + p.training_time + " s (over "
					+ p.training_over + "), integration " + p.integration_code + " " + p.integration_time + " s (over "
					+ p.integration_over + "), production " + p.production_code + " " + p.production_time + " s (over "
					+ p.production_over + "), continuing training " + p.continuing_training_code + " "
					+ p.continuing_training_time + " s (over " + p.continuing_training_over + "), overtime code "
					+ p.overtime_code + ", commission " + p.commission_code + " " + p.commission_value);
		}
		List<String> lines = pay.getCommissionV2Ceridian(isoFrom, isoTo);
		pay.closeConnections();
		File file = new File(WfmJndi.setting("wfm.export.file", "target/ceridian-export.csv"));
		// Files.write puts each line followed by a line separator, creating or truncating the
		// file.
		Files.write(file.toPath(), lines);
		out.println("== Commission export (" + file + ")");
		lines.forEach(out::println);

		String host = WfmJndi.setting("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.host", host);
		System.setProperty("mail.smtp.port", WfmJndi.setting("mail.smtp.port", "3025"));
		GreenMail smtp = null;
		if (Boolean.parseBoolean(WfmJndi.setting("wfm.smtp.start", "true"))) {
			// Integer.getInteger reads the port property just set, so the local SMTP server
			// listens where the bean will send.
			smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"), host, ServerSetup.PROTOCOL_SMTP));
			smtp.start();
		}
		pay.sendMessage(WfmJndi.setting("wfm.mail.from", "payroll@localhost"), WfmJndi.setting("wfm.mail.to", "hr@localhost"),
				file.getPath());
		if (smtp != null) {
			for (jakarta.mail.internet.MimeMessage m : smtp.getReceivedMessages()) {
				out.println("== Mail received by the local SMTP server: " + m.getSubject() + ", attachment "
						+ ((jakarta.mail.Multipart) m.getContent()).getBodyPart(1).getFileName());
			}
			smtp.stop();
		}
		// Puts back the standard output saved before the beans ran.
		System.setOut(out);
	}

	/**
	 * Only integration entries carry a date, so " on" is added just for them.
	 */
	static void printAgents(String title, List<?> agents) {
		out.println("-- " + title);
		for (Object o : agents) {
			beanAgentLoginProdInfo i = (beanAgentLoginProdInfo) o;
			out.println(i.agt_id + " " + i.last_name + ", " + i.first_name + " group " + i.grp_id + " login "
					+ i.getTotalLoginTime() + (i.event_date.isEmpty() ? "" : " on " + i.event_date));
		}
	}

	/**
	 * Prints each commission row with the group's sales beside the agent's.
	 */
	static void printCommissions(List<?> details) {
		for (Object o : details) {
			beanCommissionDetails d = (beanCommissionDetails) o;
			out.println(d.agent_id + " " + d.agent_name + " [" + d.agent_group_name + "] " + d.calculationBase + ": sales "
					+ d.agent_sales + ", hours " + d.agent_hours + ", group sales " + d.group_sales + ", unit "
					+ d.commission_base + ", commission " + d.total_commission_value);
		}
	}
}
