package com.lantetix.reportinfo.data;

/**
 * A report's answer, as PointsManager.parseReport reads it; -1 until a code is read.
 */
public class ReportData {
	private int code = -1;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}
}
