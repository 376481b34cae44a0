/*
 * Maps a chart data pattern to a handler: pds gets a new PdsChartHandler built from the parameter
 * text, while ots and any other value get null.
 */
package com.renrirex.chart.servlet.handler;

public class ChartHandlerFactory {
	
	public final static String OTS_QUERY = "ots";
	public final static String  PDS_QUERY = "pds";
	
	public static ChartHandler getChartHandler(String type, String ajaxParam){
		if (OTS_QUERY.equals(type)) {
			//ots取值
			return null;
		} else if (PDS_QUERY.equals(type)) {
			//pds取值
			return new PdsChartHandler(ajaxParam);
		}
		return null;
	}
}
