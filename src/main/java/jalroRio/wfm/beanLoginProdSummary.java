/*
 * Holds a campaign, a queue and a production time in seconds, and renders that time as an HH:MM:SS
 * string through buildReadableTime.
 */
package jalroRio.wfm;

//=====================================================================================
public class beanLoginProdSummary {
    //FIELD
    //-------------------------------------------------------------------------------------
    public	String campaign;
    public	String queue;
    /**
     * Production time in seconds, which getProductionTime formats, so a fresh bean shows 00:00:00.
     */
    public long prod_time;
    //-------------------------------------------------------------------------------------
    //CONSTRUCTOR
    //=====================================================================================
    public beanLoginProdSummary () {
	campaign = "";
	queue = "";
	prod_time = 0;
    }
    //METHOD
    //-------------------------------------------------------------------------------------
    public	String	getProductionTime() {
	return (buildReadableTime(prod_time));
    }
    //-------------------------------------------------------------------------------------
    public String	buildReadableTime(long seconds) {
	long hour, minute, sec;
	
	String readableTime = "";
	long timeSubtract = seconds;
    // Negative input is rendered as all zeros rather than split into fields.
    if(seconds < 0) return ("00:00:00");
	// Hours are not capped, so 100 hours prints as 100 with no padding.
	hour = timeSubtract / 3600;
	if (hour < 10 & hour > 0) readableTime += "0" + Long.toString(hour);
	else if (hour >= 10 & hour > 0) readableTime += Long.toString(hour);
	if (hour == 0) readableTime += "00";
	
	readableTime += ":";
	
	timeSubtract = seconds - (hour * 3600);
	minute = timeSubtract / 60;
	if (minute < 10 & minute > 0) readableTime += "0" + Long.toString(minute);
	else if (minute >= 10 & minute > 0) readableTime += Long.toString(minute);
	if (minute == 0) readableTime += "00";
	
	
	readableTime += ":";
	// Subtracting the minutes leaves hours times 3600 plus the seconds, so modulo 3600 keeps only
	// the seconds; 3725 gives 3605, then 5, for 01:02:05.
	timeSubtract = seconds - (minute * 60);
	sec = timeSubtract % 3600;
	if (sec < 10) readableTime += "0" + Long.toString(sec);
	else readableTime += Long.toString(sec);
	
	return readableTime;
    }
    //-------------------------------------------------------------------------------------
}
//=====================================================================================
