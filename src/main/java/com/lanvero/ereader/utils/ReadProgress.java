package com.lanvero.ereader.utils;

/**
 * 阅读进度类
 */

public class ReadProgress {
	
	/**
	 * 返回进度百分比
	 * @param currnetpage 当前页
	 * @param totalpage   总页数
	 * @return 阅读进度百分比
	 */
	public int saveReadProgress(int currnetpage,int totalpage) {
		// Integer division truncates: page 37 of 150 gives 3700/150 = 24. A totalpage of 0 throws
		// ArithmeticException.
		return currnetpage*100/totalpage;
	}
}
