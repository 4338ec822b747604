/*
 * Read-only holder of three display strings for one history row, set once in the constructor and
 * read by HistoryListAdapter through getColumn1 to getColumn3.
 */
package com.alvenor.awards.settings;

/**
 * 히스토리 항목의 각 컬럼 정보를 가진다.<br>
 * <p>Define HistoryColumn class</p>
 *
 */
public class HistoryColumn {
	private String msColumn1 = null;
	private String msColumn2 = null;
	private String msColumn3 = null;
	
	public HistoryColumn(String sColumn1, String sColumn2, String sColumn3) {
		msColumn1 = sColumn1;
		msColumn2 = sColumn2;
		msColumn3 = sColumn3;
	}
	
	public String getColumn1() {
		return msColumn1;
	}
	
	public String getColumn2() {
		return msColumn2;
	}
	
	public String getColumn3() {
		return msColumn3;
	}
}
