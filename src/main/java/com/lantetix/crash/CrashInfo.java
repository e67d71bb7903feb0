/*
 * Mutable record of a single crash: tag, message, time, OS, SDK and app versions, stack trace,
 * device model and IMEI, filled through setters and read through getters.
 */
package com.lantetix.crash;

/**
 * Every field starts as null, and crashTime as 0, until its setter runs; no setter checks its
 * value.
 */
public final class CrashInfo {

	/*====================== instance variable ======================*/
	private String crashTag;
	private String crashMessage;
	private String deviceModel;
	
	/**
	 * Stored as a raw long; no unit or conversion is applied here.
	 */
	private long crashTime;
	private String osVersion;
	private String sdkVersion;
	private String appVersion;
	private String stackTrace;
	private String imei;

	/* ====================== constructor ====================== */
	public CrashInfo() {
	}

	/* ====================== instance method ====================== */
	public final void setCrashTag(String crashTag){
		this.crashTag = crashTag;
	}
	
	public final void setCrashMessage(String crashMessage){
		this.crashMessage = crashMessage;
	}
	
	public final void setCrashTime(long crashTime){
		this.crashTime = crashTime;
	}
	
	public final void setOsVersion(String osVersion){
		this.osVersion = osVersion;
	}
	
	public final void setAppVersion(String appVersion){
		this.appVersion = appVersion;
	}
	
	public final void setSdkVersion(String sdkVersion){
		this.sdkVersion = sdkVersion;
	}
	
	public final void setStackTrace(String stackTrace){
		this.stackTrace = stackTrace;
	}
	
	public final void setImei(String imei){
		this.imei = imei;
	}
	
	/**
	 * Private, so the tag can be set from outside but only read inside this class.
	 */
	private String getCrashTag(){
		return this.crashTag;
	}
	
	public final String getCrashMessage(){
		return this.crashMessage;
	}
	
	public final void setDeviceModel(String deviceModel){
		this.deviceModel = deviceModel;
	}
	
	public final long getCrashTime(){
		return this.crashTime;
	}
	
	public final String getOsVersion(){
		return this.osVersion;
	}
	
	public final String getSdkVersion(){
		return this.sdkVersion;
	}
	
	public final String getAppVersion() {
		return this.appVersion;
	}

	public final String getStackTrace(){
		return this.stackTrace;
	}
	
	/**
	 * Returns null unless setDeviceModel has been called.
	 */
	public final String getDeviceModel(){
		return this.deviceModel;
	}
	
	public final String getImei(){
		return this.imei;
	}
}
