/*
 * Coordinates the SDK's config and points requests: each public request call starts a new thread
 * running ConfigTask, ConsumeTask or QueryTask. Those tasks call back into the package-level
 * helpers here for the server address and the URL. Their results return to the main looper through
 * mainHandler, wrapped in ConfigResultTask or CallbackTask, so listener callbacks and
 * onConfigLoaded run on the main thread. loadState keeps config loads from overlapping, and config
 * holds the last loaded item. Two static XML readers turn report responses into ReportConfig and
 * ReportData.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.lantetix.RGListener;
import com.lantetix.meta.ConfigItem;
import com.lantetix.reportinfo.data.ReportConfig;
import com.lantetix.reportinfo.data.ReportData;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.webstatus.manager.DownloadStatusManager;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PointsManager {
	
	/**
	 * The request codes QueryTask, ConsumeTask and CallbackTask pass.
	 */
	final static int QUERY_ACTION = 6;
	final static int CONSUME_ACTION = 7;
	
	/**
	 * Bound to the context's main looper; only the four-argument constructor sets it.
	 */
	Handler mainHandler;
	
	ConfigCallback configListener;
	
	Context context;
	String appId, devMode;
	RGListener listener;
	ConfigItem config;
	
	private int pending = 0;
    private int loadingFlag = 1;
    
    /**
     * loadConfig sets this to 1 and onConfigLoaded sets it back to 0, so a config load requested
     * while one is in flight is skipped.
     */
    int loadState = 0;// 0:none 1:loading
	
	
	public PointsManager(Context con, String appId, String devMode, RGListener listener) {
		this.context = con;
		this.appId = appId;
		this.devMode = devMode;
		this.listener = listener;
		mainHandler = new Handler(con.getMainLooper());
	}
	
	/**
	 * Leaves context, mainHandler and listener null. Requests through this instance need a context
	 * and a handler that it does not set.
	 */
	public PointsManager() {
	}
	
	public final void setListener(RGListener listener) {
		this.listener = listener;
	}
	
	public final void setConfigListener(ConfigCallback l) {
	    configListener = l;
	}
	
	public final ConfigItem getConfig() {
		return config;
	}

	public final void consume() {
		new Thread(new ConsumeTask(this)).start();
	}
	
	public final void query() {
		new Thread(new QueryTask(this)).start();
	}
	
	public final void loadConfig() {
	    RgLogger.info("");
	    if (loadState == 0) {
	        loadState = loadingFlag;
	        new Thread(new ConfigTask(this)).start();
	    }
	}
	
	// Returns the stored points server address, seeding it from the built-in default on first use.
	String getItglAddr() {
		SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		String itgl = settings.getString("RG_Itgl_Addr", null);
		// A missing or empty stored address is replaced by the decoded default. commit writes
		// synchronously, so the re-read below sees the new value.
		if (itgl == null || itgl.equals("")) {
			Editor e = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
			byte[] buff = DownloadStatusManager.decodeBase64(SdkUtils.integralUrl);
			e.putString("RG_Itgl_Addr", new String(buff));
			e.commit();
		}
		itgl = settings.getString("RG_Itgl_Addr", null);
		return itgl;
	}
	
	void postConfigResult(boolean success, String msg, ConfigItem item) {
		ConfigResultTask callTask = new ConfigResultTask(this, success, msg, item);
		mainHandler.post(callTask);
	}
	
	void onConfigLoaded(boolean success, String msg, ConfigItem item) {
	    // Config is replaced even on failure, so afterwards getConfig may return null or an item
	    // carrying an error code.
	    loadState = 0;
        config = item;
        if (configListener != null) {
            configListener.onlineConfigCallback(success, msg);
        }
        if (!success && listener != null) {
            // A failure without a usable code reports code 14 with 'other error'. Otherwise the
            // item's code string is parsed; e.g. code "3" reports 3 with whatever message
            // errorMessageForCode gives for it.
            if (item == null || TextUtils.isEmpty(item.getCode())) {
                listener.RGLoadFailedCallback(14,"其他错误");
            }else {
                String errorMessage = SdkUtils.errorMessageForCode(item.getCode());
                int code = Integer.parseInt(item.getCode());
                listener.RGLoadFailedCallback(code,errorMessage);
            }
        }
    }
	
	void postRequestResult(int action, boolean success, long pointNum, String msg) {
        // If no listener is set at post time, the result is dropped.
        if (listener != null) {
            CallbackTask callTask = new CallbackTask(this, action, success, msg, pointNum);
            mainHandler.post(callTask);
        }
    }
    
    String performRequest(String itglAddress, int action) {
    	String url = itglAddress;
		// The action picks the path suffix before the address goes through buildUrl; e.g. address
		// A with QUERY_ACTION builds from A + "/query". Any other action returns the address
		// unchanged.
		switch(action) {
		case CONSUME_ACTION:
			url = SdkUtils.buildUrl(context, itglAddress + "/consume", appId, devMode);
			RgLogger.error("Request_Spend" + url);
			break;
		case QUERY_ACTION:
			url = SdkUtils.buildUrl(context, itglAddress + "/query", appId, devMode);
			RgLogger.error("Request_Get" + url);
			break;
        }
		return url;
    }
	
    /**
     * Walks the pull events from the stream and fills fields from tags matched by name, ignoring
     * case. Unknown tags are skipped.
     */
    public static ReportConfig parseReportConfig(InputStream is) {
        ReportConfig reconf = new ReportConfig();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // Numeric tags go through Integer.parseInt. Any parse or read error ends the
                    // walk, and the object comes back with only the fields set so far; e.g. a bad
                    // <a> value after <code>2</code> still returns code 2.
                    if (name.equalsIgnoreCase("code")) {
                        reconf.setCode(Integer.parseInt(parser.nextText()));
                    } else if (name.equalsIgnoreCase("a")) {
                        reconf.setA(Integer.parseInt(parser.nextText()));
                    } else if (name.equalsIgnoreCase("kv")) {
                        reconf.setKv(Integer.parseInt(parser.nextText()));
                    } else if (name.equalsIgnoreCase("k")) {
                        reconf.setK(parser.nextText());
                    } else if (name.equalsIgnoreCase("u")) {
                        reconf.setU(parser.nextText());
                    } else if (name.equalsIgnoreCase("nh")) {
                        reconf.setNh(Integer.parseInt(parser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            
        } catch (IOException e) {
            
        } catch (Exception e) {
        }
        return reconf;
    }
    
    /**
     * Works the same way as parseReportConfig but reads only the code tag. On any error the
     * returned object keeps whatever was set before it.
     */
    public static ReportData parseReport(InputStream is) {
        ReportData req = new ReportData();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("code")) {
                        req.setCode(Integer.parseInt(parser.nextText()));
                    } 
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            
        } catch (IOException e) {
            
        } catch (Exception e) {
        }
        return req;
    }
    
}
