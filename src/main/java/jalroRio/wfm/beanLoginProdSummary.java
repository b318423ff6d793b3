package jalroRio.wfm;

//=====================================================================================
public class beanLoginProdSummary {
    //FIELD
    //-------------------------------------------------------------------------------------
    public	String campaign;
    public	String queue;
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
	int	refillZero;
	long hour, minute, sec;
	
	String readableTime = "";
	refillZero = (int)(00000L);
	long timeSubstract = seconds;
    // Negative durations are clamped to "00:00:00" instead of showing a minus sign.
    if(seconds < 0) return ("00:00:00");
	// Hours are not capped at 24, so values of 100 hours or more print with three or more digits.
	hour = timeSubstract / 3600;
	if (hour < 10 & hour > 0) readableTime += "0" + Long.toString(hour);
	else if (hour >= 10 & hour > 0) readableTime += Long.toString(hour);
	// Zero hours and zero minutes are padded separately because the branches above require a value
	// greater than zero.
	if (hour == 0) readableTime += "00";
	
	readableTime += ":";
	
	// Minutes come from what remains after whole hours, e.g. 3725 seconds leaves 125, giving 2
	// minutes.
	timeSubstract = seconds - (hour * 3600);
	minute = timeSubstract / 60;
	if (minute < 10 & minute > 0) readableTime += "0" + Long.toString(minute);
	else if (minute >= 10 & minute > 0) readableTime += Long.toString(minute);
	if (minute == 0) readableTime += "00";
	
	
	readableTime += ":";
	timeSubstract = seconds - (minute * 60);
	sec = timeSubstract % 3600;
	if (sec < 10) readableTime += "0" + Long.toString((long) sec);
	else readableTime += Long.toString((long) sec);
	
	return readableTime;
    }
    //-------------------------------------------------------------------------------------
}
//=====================================================================================
