/*
 * Holds one report row per agent, group or date, filled field by field by the report builders and
 * read directly by callers. The getters turn duration fields, counted in seconds, into hh:mm:ss
 * text through buildReadableTime. getTimeStamp turns a database timestamp string into epoch
 * seconds.
 */
package jalroRio.wfm;

import java.util.Calendar;

public class beanAgentLoginProdInfo implements Comparable{

	public int dbid = -1;
	public String login = "";
	public String agt_id = null;
	public String grp_id = "";
	public String grp_name = "";
	public String first_name = "";
	public String last_name = "";
	public String name = "";
	public long totalLoginTime = 0;
	public long totalPaidTime = 0;
	public long totalBillableTime = 0;
	public long totalNotPaidNRRTime = 0;
	public long totalNotBillableNRRTime = 0;
	public long overPaidNRR = 0;
	public int override = 0;
	public long totalCorrectionTime = 0;
	public long totalOverrideTime = 0;
	public int activity_type = 0;
	public String activity_name = "";
	public String acknowledged_by = "";
	public String event_date = "";
	public String comments = "";
	public int dayClosed = 0;

	/**
	 * Orders case-insensitively by login; passing anything that is not this type throws
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		beanAgentLoginProdInfo info = (beanAgentLoginProdInfo)obj;

		return login.toLowerCase().compareTo(info.login.toLowerCase());
	}

	public String getTotalLoginTime() {
		return buildReadableTime(totalLoginTime);
	}

	public String getNotPaidNRRTime() {
		return buildReadableTime(totalNotPaidNRRTime);
	}

	public String getOverPaidNRRTime() {
		return buildReadableTime(overPaidNRR);
	}

	/**
	 * A paid time of zero or less falls back to login minus unpaid NRR minus overpaid time, for
	 * example 30000 - 1800 - 600 = 27600 s, shown as 07:40:00.
	 */
	public String getTotalPaidTime() {
		if (totalPaidTime > 0)
			return buildReadableTime(totalPaidTime);
		else{
			System.out.println("Inside getTotalPaidTime() - Agent id = " + agt_id + " Login time = " + totalLoginTime + "Not paid NRR = " + totalNotPaidNRRTime + " Over paid time = " + overPaidNRR);
			return buildReadableTime(totalLoginTime - totalNotPaidNRRTime - overPaidNRR);
		}
	}

	/**
	 * Billable time is login minus non-billable NRR, plus corrections.
	 */
	public String getTotalBillableTime() {
		return buildReadableTime((totalLoginTime - totalNotBillableNRRTime) + totalCorrectionTime);
	}

	public String getTotalCorrectionTime(){
		return buildReadableTime(totalCorrectionTime);
	}

	public String getTotalOverrideTime(){
		return buildReadableTime(totalOverrideTime);
	}

	/*
	 * Build readable time (hh:mm:ss) from seconds, negative values in parentheses
	 */
	public String buildReadableTime(long totalTime){
		// A negative input is made positive and the result is wrapped in parentheses, so -3725
		// gives (01:02:05); hours of 100 or more print in full.
		String sResult = "";

		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		long currentValue = 0;

		boolean isNegative = false;
		if (totalTime < 0){
			isNegative = true;
			totalTime *= -1;
		}

		currentValue = totalTime;

		hours = currentValue / 3600;
		if (hours < 10 & hours > 0)
			sResult += "0" + Long.toString(hours);
		else if (hours >= 10 & hours > 0)
			sResult += Long.toString(hours);
		if (hours == 0)
			sResult += "00";
		sResult += ":";

		minutes = (currentValue - (hours * 3600)) / 60;
		if (minutes < 10 & minutes > 0)
			sResult += "0" + Long.toString(minutes);
		else if (minutes >= 10 & minutes > 0)
			sResult += Long.toString(minutes);
		if (minutes == 0)
			sResult += "00";

		sResult += ":";

		// Removing the minutes and taking the rest modulo 3600 leaves only seconds: for 3725 this
		// is (3725 - 120) % 3600 = 5.
		seconds = (currentValue - (minutes * 60)) % 3600;
		if (seconds < 10 )
			sResult += "0" + Long.toString(seconds);
		else
			sResult += Long.toString(seconds);

		if (isNegative){
			sResult = "(" + sResult + ")";
		}

		return sResult;
	}

	/**
	 * Expects YYYY-MM-DD HH:MM:SS with an optional fraction after a dot, which is dropped; input
	 * without a space throws from substring.
	 */
	public long getTimeStamp(String sDate){
		String tmp[] = sDate.split("\\.");
		String subTmp = "";

		subTmp = tmp[0].substring(0, tmp[0].indexOf(" "));
		String tmpDate = subTmp;
		subTmp = tmp[0].substring((tmp[0].indexOf(" ") + 1), tmp[0].length());
		String tmpTime = subTmp;

		String dateToken[] = tmpDate.split("-");
		String timeToken[] = tmpTime.split(":");

		int year = 0;
		int month = 0;
		int day = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		for (int i = 0; i <= dateToken.length; i++) {
			if (i == 0) {
				year = Integer.parseInt(dateToken[i]);
			}
			if (i == 1) {
				month = Integer.parseInt(dateToken[i]);
			}
			if (i == 2) {
				day = Integer.parseInt(dateToken[i]);
			}
		}

		for (int i = 0; i <= timeToken.length; i++) {
			if (i == 0) {
				hours = Integer.parseInt(timeToken[i]);
			}
			if (i == 1) {
				minutes = Integer.parseInt(timeToken[i]);
			}
			if (i == 2) {
				seconds = Integer.parseInt(timeToken[i]);
			}
		}

		// Uses the JVM default time zone; the calendar is cleared so milliseconds are zero, and
		// the month is made zero-based for Calendar.
		Calendar objCal = Calendar.getInstance();
		// Clear the Calendar
		objCal.clear();

		// set the date components
		objCal.set(year, month - 1, day, hours , minutes , seconds);

		// return seconds since the epoch
		return (objCal.getTimeInMillis() / 1000);
	}
}
