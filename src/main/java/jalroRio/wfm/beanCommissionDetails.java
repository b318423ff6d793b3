/*
 * Carries one agent's commission figures, the agent's sales and hours beside the group's, and a
 * set of shared labels for the kinds of commission, for callers to fill and read directly.
 */
package jalroRio.wfm;

public class beanCommissionDetails {

	public String agent_id = "";
	public String agent_name = "";
	public String agent_group_id = "";
	public String agent_group_name = "";
	public int agent_sales = 0;
	public float agent_hours = 0;
	public int group_sales = 0;
	public float group_hours = 0;
	public String calculationBase = "";
	public float total_commission_value = 0;
	public String commission_id = "";
	public float commission_base = 0;
	/**
	 * Shared display labels for commission kinds; they are static, so every instance sees the same
	 * values.
	 */
	public static String com_fixed = "Fixed";
	public static String com_sales = "Sales-based";
	public static String com_sale_per_unit = "Sales-based [per unit]";
	public static String com_sale_per_hour = "Sales-based [per hour]";
	public static String com_sale_per_week = "Sales-based [per week]";
	public static String com_group = "Group-based";
	public static String com_perf = "Performance-based";
	public static String com_perf_conv = "Performance-based [convertion rate]";
	public static String com_perf_sales = "Performance-based [sales per week]";
}
