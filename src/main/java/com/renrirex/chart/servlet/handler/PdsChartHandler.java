/*
 * Builds the data for one chart request. It turns each entry of the "condition" category list into
 * axis labels, with date categories split into time buckets. It then fetches one data series per
 * legend entry from a PDS client. Legend entries come from one of three sources: listed instances,
 * manual "instance@attribute" pairs, or attributes built as every combination of the attribute
 * categories. Each mode first resolves all record keys in one getIdByNames call. It then calls
 * setDataValue per series, which fetches records and lines them up on the shared time list. A
 * single static PdsClient is created on first use and shared by every handler instance.
 */
package com.renrirex.chart.servlet.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.common.utils.DateUtils;
import com.renrirex.xinsight.pds.client.PdsClient;
import com.renrirex.xinsight.pds.client.PdsRecordScanner;
import com.renrirex.xinsight.pds.client.exceptions.PdsDataException;
import com.renrirex.xinsight.pds.client.model.PdsPropertyName;
import com.renrirex.xinsight.pds.client.model.PdsRecordKey;
import com.renrirex.xinsight.pds.client.model.PdsRecordValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdsChartHandler extends ChartHandler {

	private static final Logger logger = LoggerFactory.getLogger(PdsChartHandler.class);
	/**
	 * Shared by every instance and created lazily inside handler under a class lock, using port
	 * 8000 and a timeout setting of 10000.
	 */
	public static PdsClient pdsClient;
	/**
	 * Joins one value from each attribute category, so "a" and "x" become "a_x".
	 */
	public static final String PDS_ATTRIBUTE_SEPARATOR = "_";
	
	
	public PdsChartHandler(String ajaxParam) {
		super(ajaxParam);
	}
	
	public JSONObject handler(HttpServletRequest request) throws Exception {
		// The class-level lock stops two concurrent first requests from each building a client.
		synchronized (PdsChartHandler.class) {
			if(pdsClient == null){
				pdsClient = new PdsClient(getPdsGatewayHost(), 8000);
				pdsClient.setTimeOut(10000);
			}
		}
		JSONObject returnObj = new JSONObject();
		// The session token is stored so that every later PDS call can pass it through getToken.
		this.setToken((String)request.getSession().getAttribute("token"));
		JSONObject ajaxParamObject=JSONObject.parseObject(this.getAjaxParam());
		
		JSONArray categoryLst = ajaxParamObject.getJSONArray("condition");
		String dataValueType = ajaxParamObject.getString("dataValueType");
		JSONObject chartRelate = (JSONObject)ajaxParamObject.get("chartRelate");
		Boolean legendManualGenerate = chartRelate.getBooleanValue("legendManualGenerate");
		
		JSONObject legendCategory = new JSONObject();
		List<Long> timeLst = new ArrayList<Long>();
		// Stays 0 unless a date category supplies a numeric "intervals". timeLst and intervals are
		// overwritten by each date category, so the last date category decides the time axis for
		// all series.
		long intervals = 0;
		for(int i = 0; i < categoryLst.size(); i++){
			JSONObject category = (JSONObject)categoryLst.get(i);
			JSONArray labelLst = new JSONArray();
			// category属性为日期类型时，其label也要通过日期截取获取
			if("date".equals(category.getString("type"))){
				String intervalsStr = "";
				String returnFormatter = category.getString("returnFormatter");
				JSONArray valueArray = category.getJSONArray("value");
				if(returnFormatter == null){
					returnFormatter = "yyyy-MM-dd HH:mm:ss";
				}
				if(category.get("intervals") != null){					
					intervals = category.getLongValue("intervals");
					// Appends an end bound to the request's own value array, so [t0, t1] with
					// intervals d becomes [t0, t1, t1+d]. The time list then spans t0 to t1+d.
					valueArray.add((long)valueArray.get(valueArray.size()-1) + intervals);
					timeLst = DateUtils.getTimeLstByIntervals((long)valueArray.get(0), (long)valueArray.get(valueArray.size()-1), intervals);
				}
				else{
					intervalsStr = category.getString("intervalsStr");
					// Same as above, but the end bound is one step of the text granularity
					// intervalsStr added to the last date.
					valueArray.add(DateUtils.addTimeGranStr(new Date((long)valueArray.get(valueArray.size()-1)), intervalsStr, 1).getTime());
					timeLst = DateUtils.getTimeLstByIntervalsStr((long)valueArray.get(0), (long)valueArray.get(valueArray.size()-1), intervalsStr);
				}
				// The last time point is only the end bound, so labels are made for bucket starts
				// only.
				for(int k = 0; k < timeLst.size() - 1; k++){
					Long tempDateTime = timeLst.get(k);
					labelLst.add(DateUtils.getPartInDateString(returnFormatter, new Date(tempDateTime)));
				}
			}
			else{
				// Non-date categories use labels sent by the client unchanged.
				labelLst = category.getJSONArray("label");
			}
			// The category whose item matches chartRelate's legendItem drives the legend. If none
			// matches, legendCategory stays an empty object and the attribute branch below is
			// taken unless legendManualGenerate is set.
			if(category.getString("item") != null && category.getString("item").equals(chartRelate.getString("legendItem"))){
				legendCategory = category;
			}
			// Labels are keyed by item, so a later category with the same item replaces an earlier
			// one.
			returnObj.put(category.getString("item"), labelLst);
		}
		// 需要查询的testid列表
		JSONArray instanceLst = generateInstanceLst(categoryLst);
		// 测号下的属性名
		JSONArray attributeLst = generateAttributeLst(categoryLst);

		JSONArray dataValueLst = new JSONArray();

		// One JAX-RS client per request, closed after all series are built.
		Client client = ClientBuilder.newClient();
		// legend为实例时的处理
		if (legendCategory.getBooleanValue("generateInstance") && !legendManualGenerate) {
			JSONArray instanceStrArray = legendCategory.getJSONArray("value");
			JSONArray instanceLabelArray = legendCategory.getJSONArray("label");
			// Names are collected first so all record keys are resolved in one call. The second
			// loop looks each key up again by an equal PdsPropertyName.
			PdsPropertyName[] pdsPropertyNameLst = new PdsPropertyName[instanceStrArray.size()];
			for (int i = 0; i < instanceStrArray.size(); i++) {
				String instanceValue = (String) instanceStrArray.get(i);
				// Only the first generated attribute is used, so each instance becomes one series
				// for that attribute.
				String attribute = (String) attributeLst.get(0);
				PdsPropertyName onePdsProperty = new PdsPropertyName(instanceValue, attribute);
				pdsPropertyNameLst[i] = onePdsProperty;
			}
			Map<PdsPropertyName, PdsRecordKey> proptyMap = pdsClient.getIdByNames(getToken(), pdsPropertyNameLst);
			for (int i = 0; i < instanceStrArray.size() ; i++) {
				String instanceValue = (String) instanceStrArray.get(i);
				String instanceLabel = (String) instanceLabelArray.get(i);
				JSONObject sery = new JSONObject();
				sery.put("name", instanceLabel);
				sery.put("value", instanceValue);
				String attribute = (String) attributeLst.get(0);
				PdsPropertyName queryPdsProperty = new PdsPropertyName(instanceValue, attribute);
				this.setDataValue(request, dataValueLst, queryPdsProperty, proptyMap, client, timeLst, intervals, sery, dataValueType);
			}
		}
		// 根据手动生成legend逻辑处理
		else if(legendManualGenerate){
			JSONArray legendItemArray = chartRelate.getJSONArray("legendItem");
			JSONArray legendItemLabelArray = chartRelate.getJSONArray("legendItemLabel");
			PdsPropertyName[] pdsPropertyNameLst = new PdsPropertyName[legendItemArray.size()];
			for (int i = 0; i < legendItemArray.size(); i++) {
				String oneLegend = (String) legendItemArray.get(i);
				// Each entry must contain "@"; without it, index 1 of the split throws
				// ArrayIndexOutOfBoundsException.
				String[] instanceAndAttribute = oneLegend.split("@");
				PdsPropertyName onePdsProperty = new PdsPropertyName(instanceAndAttribute[0], instanceAndAttribute[1]);
				pdsPropertyNameLst[i] = onePdsProperty;
			}
			Map<PdsPropertyName, PdsRecordKey> proptyMap = pdsClient.getIdByNames(getToken(), pdsPropertyNameLst);
			for (int i = 0; i < legendItemArray.size() ; i++) {
				String oneLegend = (String) legendItemArray.get(i);
				String oneLegendLabel = (String) legendItemLabelArray.get(i);
				String[] instanceAndAttribute = oneLegend.split("@");
				JSONObject sery = new JSONObject();
				sery.put("name", oneLegendLabel);
				// The series value keeps the whole "instance@attribute" string.
				sery.put("value", oneLegend);
				PdsPropertyName queryPdsProperty = new PdsPropertyName(instanceAndAttribute[0], instanceAndAttribute[1]);
				this.setDataValue(request, dataValueLst, queryPdsProperty, proptyMap, client, timeLst, intervals, sery, dataValueType);
			}
			
		}
		else {
			JSONArray attributeArray = legendCategory.getJSONArray("value");
			JSONArray attributeLabelArray = legendCategory.getJSONArray("label");
			// Attribute mode pairs every generated attribute with the first instance only. The
			// legend category's value and label arrays are read by the same index, so they need at
			// least as many entries as attributeLst.
			PdsPropertyName[] pdsPropertyNameLst = new PdsPropertyName[attributeLst.size()];
			for (int i = 0; i < attributeLst.size(); i++) {
				String instance = (String) instanceLst.get(0);
				String attribute = (String) attributeLst.get(i);
				PdsPropertyName onePdsProperty = new PdsPropertyName(instance, attribute);
				pdsPropertyNameLst[i] = onePdsProperty;
			}
			Map<PdsPropertyName, PdsRecordKey> proptyMap = pdsClient.getIdByNames(getToken(), pdsPropertyNameLst);
			for (int i = 0; i < attributeLst.size() ; i++) {
				String attributeValue = (String) attributeArray.get(i);
				String attributeLabel = (String) attributeLabelArray.get(i);
				JSONObject sery = new JSONObject();
				sery.put("name", attributeLabel);
				sery.put("value", attributeValue);
				String instance = (String) instanceLst.get(0);
				String attribute = (String) attributeLst.get(i);
				PdsPropertyName queryPdsProperty = new PdsPropertyName(instance, attribute);
				this.setDataValue(request, dataValueLst, queryPdsProperty, proptyMap, client, timeLst, intervals, sery, dataValueType);
			}
		}
		client.close();
		returnObj.put("dataValue", dataValueLst);
		return returnObj;
	}

	/**
	 * Returns the value array of the first category flagged generateInstance, or an empty array if
	 * there is none.
	 */
	private JSONArray generateInstanceLst(JSONArray categoryLst) {
		JSONArray instanceArray = new JSONArray();
		for (int i = 0; i < categoryLst.size(); i++) {
			JSONObject category = (JSONObject) categoryLst.get(i);
			if(category.getBooleanValue("generateInstance")) {
				instanceArray = category.getJSONArray("value");
				break;
			}
		}
		return instanceArray;
	}

	/**
	 * Builds the Cartesian product of every generateAttribute category. For ["a","b"] and
	 * ["x","y","z"], wholeSize is 6, giving a_x, a_y, a_z, b_x, b_y, b_z. An empty category makes
	 * wholeSize 0 and the result empty. With no attribute categories, the loop runs once and
	 * yields a single empty attribute.
	 */
	private JSONArray generateAttributeLst(JSONArray categoryLst) {
		JSONArray attributeLst = new JSONArray();
		JSONArray wholeAttributeLst = new JSONArray();
		for (int i = 0; i < categoryLst.size(); i++) {
			JSONObject category = (JSONObject) categoryLst.get(i);
			if(category.getBooleanValue("generateAttribute")){
				JSONArray valueArray = category.getJSONArray("value");
				wholeAttributeLst.add(valueArray);
			}
		}
		// One index per attribute category, all starting at 0. The last index changes fastest,
		// like an odometer.
		List<Integer> counterLst = new ArrayList<Integer>(wholeAttributeLst.size());
		// 判断需要循环多少次
		int wholeSize = 1;
		for (int i = 0; i < wholeAttributeLst.size(); i++) {
			JSONArray oneLst  = (JSONArray) wholeAttributeLst.get(i);
			counterLst.add(0);
			wholeSize *= oneLst.size();
		}
		// 设置计数器数组
		Integer[] counter = counterLst.toArray(new Integer[counterLst.size()]);
		// 下标
		int counterIndex = wholeAttributeLst.size() - 1;
		for (int i = 0; i < wholeSize; i++) {
			String attribute = "";
			// 为每个counter生成对应的attribute属性
			for (int j = 0; j < wholeAttributeLst.size() ; j++) {
				if(j > 0){
					attribute = attribute + PDS_ATTRIBUTE_SEPARATOR;
				}
				JSONArray selectAttributeLst  = (JSONArray) wholeAttributeLst.get(j);
				// 将某个属性数组中的某个属性加入attribute中
				attribute = attribute + selectAttributeLst.get(counter[j]);
			}
			attributeLst.add(attribute);
			// 进行下一次加1操作，没有属性类别时计数器为空，不需加1
			if(counterIndex >= 0){
				handlerDiKaEr(counter, counterIndex, wholeAttributeLst);
			}
		}
		return attributeLst;
	}
	
	// 处理计数器递增加1过程中的进位问题，采用递归方案
	private void handlerDiKaEr(Integer[] counter, int counterIndex, JSONArray wholeAttributeLst) {
		// Increments one position. When it reaches its array's size, it resets to 0 and carries
		// one into the position to its left. After the final combination every position wraps back
		// to 0, which is harmless because the caller's loop then ends.
		counter[counterIndex] += 1;
		JSONArray compareArray = (JSONArray) wholeAttributeLst.get(counterIndex);
		if(counter[counterIndex] >= compareArray.size()){
			counter[counterIndex] = 0;
			counterIndex--;
			if(counterIndex >= 0){
				handlerDiKaEr(counter, counterIndex, wholeAttributeLst);
			}
			counterIndex = wholeAttributeLst.size()-1;
		}
	}

	/**
	 * Appends one {series, data} object to dataValueLst. data holds one value or null per bucket
	 * start, that is timeLst.size() - 1 entries.
	 */
	private void setDataValue(HttpServletRequest request, JSONArray dataValueLst,
			PdsPropertyName queryPdsProperty, Map<PdsPropertyName, PdsRecordKey> proptyMap, Client client, List<Long> timeLst,
			long intervals, JSONObject sery, String dataValueType) throws Exception{
		PdsRecordKey pdsRecordKey = proptyMap.get(queryPdsProperty);
		PdsRecordScanner scanner = null;
		List<PdsRecordValue> pdsRecordStaticsValueLst = new ArrayList<PdsRecordValue>();
		// "real" asks for a range from the first to the last time with the numeric intervals. Any
		// other type asks for raw records at each bucket start.
		if ("real".equals(dataValueType)) {
			try {
				logger.debug("pdsRecordKey:"+pdsRecordKey.getInstId()+","+pdsRecordKey.getPropId()+"\ntime:"+timeLst.get(0)
						+","+timeLst.get(timeLst.size()-1)+"\n intervals:"+intervals);
				scanner = pdsClient.getRecords(
						getToken(), pdsRecordKey, timeLst.get(0), timeLst.get(timeLst.size()-1), intervals);
			} catch (PdsDataException e) {
				e.printStackTrace();
				scanner = null;
			}
		} else {
			// The end bound is excluded, giving one timestamp per bucket start.
			long[] longData = new long[timeLst.size()-1];

			for (int i = 0; i < timeLst.size()-1; i++) {
				longData[i] = timeLst.get(i);
			}
			try {
				logger.debug("pdsRecordKey:"+pdsRecordKey.getInstId()+","+pdsRecordKey.getPropId()+"\ntime:"+Arrays.toString(longData));
				pdsRecordStaticsValueLst = pdsClient.getRawRecords(getToken(), pdsRecordKey, longData);
			} catch (PdsDataException e) {
				e.printStackTrace();
				pdsRecordStaticsValueLst = new ArrayList<PdsRecordValue>();
			}
		}
		JSONObject oneSeryData = new JSONObject();
		JSONArray oneValueLst = new JSONArray();
		List<PdsRecordValue> pdsRecordValueLst = new ArrayList<PdsRecordValue>();
		if ("real".equals(dataValueType) && scanner != null) {
			// The scanner is drained into a list so both modes share the merge below.
			Iterator iter = scanner.iterator();
			while (iter.hasNext()) {
				pdsRecordValueLst.add((PdsRecordValue) iter.next());
			}
		} else {
			pdsRecordValueLst = pdsRecordStaticsValueLst;
		}
		// Two-pointer merge, which relies on records being in ascending timestamp order. Example:
		// buckets 0, 10, 20 and records at 5 and 10. At 0, the record at 5 is later, so null is
		// added. At 10, the record at 5 is earlier and skipped, then 10 matches and its value is
		// added. At 20, the records are used up, so null is added. The result is [null, v, null].
		int pdsValueIter = 0, timeLstIter = 0;
		if (pdsRecordValueLst.size() < timeLst.size() - 1 && pdsRecordValueLst.size() > 0) {
			for(; timeLstIter < timeLst.size() - 1;) {
				if(pdsValueIter<=pdsRecordValueLst.size()-1){
					PdsRecordValue pdsRecordValue = pdsRecordValueLst.get(pdsValueIter);
					Long time = timeLst.get(timeLstIter);
					if (pdsRecordValue.getTimestamp() == time) {
						oneValueLst.add(pdsRecordValue.getDoubleValue());
						pdsValueIter++;
						timeLstIter++;
					}
					else if (pdsRecordValue.getTimestamp() < time) {
						pdsValueIter++;
					}
					else {
						oneValueLst.add(null);
						timeLstIter++;
					}
				}else{
					oneValueLst.add(null);
					timeLstIter++;
				}
			}
		}
		else if (pdsRecordValueLst.size() >= timeLst.size() - 1 && pdsRecordValueLst.size() > 0) {
			for(; timeLstIter < timeLst.size() - 1;) {
				// 记录已用完时，剩余时间点补空值
				if (pdsValueIter > pdsRecordValueLst.size() - 1) {
					oneValueLst.add(null);
					timeLstIter++;
					continue;
				}
				PdsRecordValue pdsRecordValue = pdsRecordValueLst.get(pdsValueIter);
				Long time = timeLst.get(timeLstIter);
				if (pdsRecordValue.getTimestamp() == time) {
					oneValueLst.add(pdsRecordValue.getDoubleValue());
					pdsValueIter++;
					timeLstIter++;
				}
				else if (pdsRecordValue.getTimestamp() < time) {
					pdsValueIter++;
				}
				else {
					oneValueLst.add(null);
					timeLstIter++;
				}
			}
		} else if (pdsRecordValueLst.size() == 0) {
			for(; timeLstIter < timeLst.size() - 1;) {
				oneValueLst.add(null);
				timeLstIter++;
			}
		}
		// The series metadata travels with its aligned values so the client can pair legend
		// entries with data.
		oneSeryData.put("series", sery);
		oneSeryData.put("data", oneValueLst);
		dataValueLst.add(oneSeryData);
	}
}
