/*
 * Static helpers for an Android SDK. They build a request URL from device query parameters plus
 * app id and dev mode, map numeric server error codes to readable messages, list installed
 * packages, and read an APK archive's package name or a manifest meta-data value. They also check
 * five manifest permissions and hand an APK file to the system installer. The methods do not call
 * each other. The only shared state is the public static version and URL fields, assigned once by
 * the static initializer when the class loads.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lantetix.systeminfo.DeviceInfoProvider;
import com.lantetix.systeminfo.RgLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SdkUtils
{

    /**
     * The device query string goes straight after "?" with no separator added, so it must end with
     * "&" (or be empty) for app_id to be its own parameter. For example, a query of "a=1&" yields
     * base?a=1&app_id=X&dev_mode=Y. URLEncoder.encode(String) uses the platform default charset,
     * and a null appId or devMode throws NullPointerException.
     */
    public static String buildUrl(Context context, String baseUrl, String appId, String devMode)
    {
        RgLogger.debug("buildUrl");
        // Base URL followed by the device query parameters, then app_id and dev_mode
        String withDeviceInfo = baseUrl + "?" + DeviceInfoProvider.getInstance(context).getQueryString();
        String withAppId = withDeviceInfo + "app_id=" + URLEncoder.encode(appId) + "&";
        return withAppId + "dev_mode=" + URLEncoder.encode(devMode);
    }

    /**
     * Returns null when context is null, when the asset cannot be opened, or when BitmapFactory
     * cannot decode the stream. An IOException is printed and swallowed rather than rethrown.
     */
    private static Bitmap loadAssetBitmap(Context context, String fileName)
    {
        Bitmap bitmap = null;
        if(context != null)
        {
            AssetManager assets = context.getResources().getAssets();
            try
            {
                InputStream input = assets.open(fileName);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // Returns null for code 0, otherwise a readable message for the server's error code
    public static String errorMessageForCode(String code)
    {
    	// Integer.parseInt throws NumberFormatException for null or non-numeric input, so callers
    	// must pass a decimal string such as "0" or "12". The code is parsed twice: once here for
    	// the zero check and again for the switch.
    	if(Integer.parseInt(code) == 0)
    		return null;
        switch (Integer.parseInt(code))
        {
        // Any code without a case, including negative values and unlisted numbers such as 15,
        // falls to this generic message. Each case returns, so the order of the cases has no
        // effect.
        default:
        	return "其他错误";
        case 2:
        	return "服务端错误";
        case 3:
        	return "应用被冻结";
        case 4:
        	return "无合适匹配";
        case 5:
        	return "应用账户不存在";
        case 1:
        	return "参数错误";
        case 8:
        	return "禁用SDK（当客户端SDK存在异常，禁用SDK）";
        case 9:
        	return "应用关闭";
        case 10:
        	return "消费失败";
        case 11:
        	return "应用停止";
        case 12:
        	return "cp无权限";
        case 13:
        	return "应用不存在";
        case 14:
        	return "拉取失败";
        case 7:
        	return "获取为空";
        case 6:
        	return "频繁请求";
        case 101:
        	return "网络请求失败";
        }
    }

    /**
     * Every value is true, so the map works as a set keyed by package name. A repeated name just
     * overwrites the same key. Flag 0 asks for no extra package details.
     */
    public static Map<String, Boolean> getInstalledPackageMap(Context context)
    {
        HashMap<String, Boolean> installed = new HashMap<String, Boolean>();
        Iterator<PackageInfo> iterator = context.getPackageManager().getInstalledPackages(0).iterator();
        while(iterator.hasNext())
        {
            PackageInfo packageinfo = iterator.next();
            String packageName = packageinfo.applicationInfo.packageName;
            // Empty or null package names are skipped, so they never become keys.
            if(!TextUtils.isEmpty(packageName))
                installed.put(packageName, Boolean.valueOf(true));
        }
        return installed;
    }

    /**
     * Returns null when the path is empty, when there is no PackageManager, or when the archive
     * cannot be parsed, because getPackageArchiveInfo then returns null.
     */
    public static String getArchivePackageName(Context context, String archivePath)
    {
        String packageName = null;
        if(TextUtils.isEmpty(archivePath))
            return null;
        PackageManager packagemanager = context.getPackageManager();
        if(packagemanager != null)
        {
            PackageInfo archiveInfo = packagemanager.getPackageArchiveInfo(archivePath, PackageManager.GET_ACTIVITIES);
            if(archiveInfo != null && archiveInfo.applicationInfo != null)
                packageName = archiveInfo.applicationInfo.packageName;
        }
        return packageName;
    }

    public static String getMetaDataString(Context context, String key)
    {
        String value = null;
        // Going through the application context reads the host app's own manifest, whatever kind
        // of context was passed in.
        Context appContext = context.getApplicationContext();
        try
        {
            ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null)
                value = applicationInfo.metaData.get(key) == null ? null : String.valueOf(applicationInfo.metaData.get(key));
            else
                Log.e("com.example.RG", "\u6570\u636E\u6807\u7B7E\u672A\u6B63\u786E\u8BBE\u7F6E\uFF0C\u5E94\u653E\u5230applaction\u4E0B");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean hasRequiredPermissions(Context context)
    {
        // Each permission is checked independently and logs its own error, so every missing one is
        // reported before the method returns. It returns true only when none of the five is
        // denied.
        boolean granted = true;
        String packageName = context.getApplicationInfo().packageName;
        PackageManager packageManager = context.getPackageManager();
        if(packageManager.checkPermission("android.permission.INTERNET", packageName) == PackageManager.PERMISSION_DENIED)
        {
            Log.e("com.example.sdk", "\u5FC5\u987B\u6DFB\u52A0android.permission.INTERNET\u6743\u9650");
            granted = false;
        }
        if(packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) == PackageManager.PERMISSION_DENIED)
        {
            Log.e("com.example.sdk", "\u5FC5\u987B\u6DFB\u52A0android.permission.ACCESS_NETWORK_STATE\u6743\u9650");
            granted = false;
        }
        if(packageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", packageName) == PackageManager.PERMISSION_DENIED)
        {
            Log.e("com.example.sdk", "\u5FC5\u987B\u6DFB\u52A0android.permission.ACCESS_WIFI_STATE\u6743\u9650");
            granted = false;
        }
        if(packageManager.checkPermission("android.permission.READ_PHONE_STATE", packageName) == PackageManager.PERMISSION_DENIED)
        {
            Log.e("com.example.sdk", "\u5FC5\u987B\u6DFB\u52A0android.permission.READ_PHONE_STATE\u6743\u9650");
            granted = false;
        }
        if(packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName) == PackageManager.PERMISSION_DENIED)
        {
            Log.e("com.example.sdk", "\u5FC5\u987B\u6DFB\u52A0android.permission.WRITE_EXTERNAL_STORAGE\u6743\u9650");
            granted = false;
        }
        return granted;
    }

    public static void installApk(Context context, String apkPath)
    {
        if(!TextUtils.isEmpty(apkPath) && context != null)
        {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity,
            // such as an application context. Without it, that call throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static String sdkVersion = "1.0.9";
    /**
     * useTestServer is a final false constant, so the ternaries in the static block always take
     * their second string.
     */
    public static final Boolean useTestServer = false;
    public static String configUrl;
    public static String integralUrl;
    public static String reportUrl;
    public static String mismatchUrl;
    
    static {
        configUrl = useTestServer ? "aHR0cDovL3Rlc3QudGVjaDYucnJnZGV2LmNvbS9hdy90ZXN0L2FwaS9hdy9jb25maWc=" : "aHR0cDovL3dhbGwuYWRiYy5yZW5yZW4uY29tL2F3L2NvbmZpZw==";

        integralUrl = useTestServer ? "aHR0cDovL3Rlc3QudGVjaDYucnJnZGV2LmNvbS9hdy90ZXN0L2FwaS9hdy9pbnRlZ3JhbA==" : "aHR0cDovL3dhbGwuYWRiYy5yZW5yZW4uY29tL2F3L2ludGVncmFs";

        // reportUrl and mismatchUrl have a single value, so useTestServer does not affect them.
        reportUrl = "aHR0cDovL3dhbGwuYWRiYy5yZW5yZW4uY29tL2F3L3JlcG9ydC9zZXR1cA==";

        mismatchUrl = "aHR0cDovL2FkYmMyLmFkZXIubW9iaS9yZXBvMw==";
    }
}
