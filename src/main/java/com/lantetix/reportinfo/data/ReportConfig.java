/*
 * Holds what PointsManager.parseReportConfig reads from the first start report's answer; code
 * starts at -1, so an answer without a code reads as -1.
 */
package com.lantetix.reportinfo.data;

/**
 * The start report's answer, as PointsManager.parseReportConfig reads it.
 */
public class ReportConfig {
	private int code = -1;
	private int a;
	private int kv;
	private String k;
	private String u;
	private int nh;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final void setA(int a) {
		this.a = a;
	}

	public final void setKv(int kv) {
		this.kv = kv;
	}

	public final void setK(String k) {
		this.k = k;
	}

	public final void setU(String u) {
		this.u = u;
	}

	public final void setNh(int nh) {
		this.nh = nh;
	}
}
