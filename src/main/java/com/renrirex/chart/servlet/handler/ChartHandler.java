/*
 * Base type for chart data handlers. A subclass implements handler to turn the request into the
 * chart's JSON, using the raw ajaxParam text, the token field and the PDS settings that
 * ChartHandlerController sets before the call. It also offers an in-place quicksort of a JSON
 * array of objects by their integer order field.
 */
package com.renrirex.chart.servlet.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

public abstract class ChartHandler {

	/**
	 * Raw JSON parameter text, set by the one-argument constructor or setAjaxParam.
	 */
	protected String ajaxParam;
	/**
	 * Neither constructor sets this; it stays null until setToken is called.
	 */
	protected String token;
	private String  pdsHost;
	private String pdsRestServiceName;
	private String  pdsGatewayHost;

	/**
	 * Leaves ajaxParam null until setAjaxParam is called.
	 */
	public ChartHandler() {
	}

	/**
	 * 处理请求，返回处理后的数据
	 * 
	 * @return 图表外界需要的数据
	 * @throws Exception
	 */
	public abstract JSONObject handler(HttpServletRequest request) throws Exception;

	public ChartHandler(String ajaxParam) {
		this.ajaxParam = ajaxParam;
	}
	
	/**
	 * 快速排序（分区和递归方式）
	 * @param categoryLst
	 * @param left
	 * @param right
	 */
	public void quickSortCategoryLst(JSONArray categoryLst, int left, int right) {
		// 当序列为空时停止寻找停留位置
		if (left < right) {
			// 获取分支点的下标值
			int dp = partition(categoryLst, left, right);
			// 向左扫描
			quickSortCategoryLst(categoryLst, left, dp - 1);
			// 向右扫描
			quickSortCategoryLst(categoryLst, dp + 1, right);
		}
	}

	/**
	 * 寻找分隔点
	 * 
	 * @param categoryLst
	 * @param left
	 * @param right
	 * @return 分支点的下标值
	 */
	private int partition(JSONArray categoryLst, int left, int right) {
		// 第一个数字为基准数
		JSONObject pivot = categoryLst.getJSONObject(left);
		// 当左右指针不重合时，继续分区
		while (left < right) {
			// 当序列从右向左没有找到比基准值小的数时，继续向左寻找
			while (left < right
					&& compareCategory(categoryLst.getJSONObject(right), pivot) >= 0) {
				// 从右侧缩小寻找范围
				right--;
			}
			// 左窝被占，右窝填坑
			if (left < right) {
				// An element below the pivot fills the hole at left, the hole moves to right, and
				// left steps past the filled slot.
				categoryLst.set(left++, categoryLst.getJSONObject(right));
			}
			// 当序列从左向右没有找到比基准值大的数时，继续向右寻找
			while (left < right
					&& compareCategory(categoryLst.getJSONObject(left), pivot) <= 0) {
				// 从左侧缩小寻找范围
				left++;
			}
			// 右窝被占，左窝填坑
			if (left < right) {
				// An element above the pivot fills the hole at right, the hole moves back to left,
				// and right steps down.
				categoryLst.set(right--, categoryLst.getJSONObject(left));
			}
		}
		// 将基准值填入坑内
		categoryLst.set(left, pivot);
		// For orders 3,1,2 over 0..2, the 2 fills slot 0, the left scan stops at index 2, and the
		// pivot 3 lands there, giving 2,1,3 and index 2; sorting 0..1 then yields 1,2.
		return left;
	}
	
	/**
	 * 比较两个分类对象属性order的大小
	 * 
	 * @param oneCategory
	 * @param twoCategory
	 * @return 1、-1或0
	 */
	private int compareCategory(JSONObject oneCategory, JSONObject twoCategory){
		int result = 0;
		// Every element must carry order, because the comparisons below unbox these values.
		Integer oneOrder = oneCategory.getInteger("order");
		Integer twoOrder = twoCategory.getInteger("order");
		if(oneOrder > twoOrder)
			result = 1;
		else if (oneOrder < twoOrder)
			result = -1;
		else
			result = 0;
		
		return result;
	}

	public String getAjaxParam() {
		return ajaxParam;
	}

	public void setAjaxParam(String ajaxParam) {
		this.ajaxParam = ajaxParam;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPdsHost() {
		return pdsHost;
	}

	public void setPdsHost(String pdsHost) {
		this.pdsHost = pdsHost;
	}

	public String getPdsRestServiceName() {
		return pdsRestServiceName;
	}

	public void setPdsRestServiceName(String pdsRestServiceName) {
		this.pdsRestServiceName = pdsRestServiceName;
	}

	public String getPdsGatewayHost() {
		return pdsGatewayHost;
	}

	public void setPdsGatewayHost(String pdsGatewayHost) {
		this.pdsGatewayHost = pdsGatewayHost;
	}

}
