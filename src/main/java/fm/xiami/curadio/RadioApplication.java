/*
 * Builds the shared services every screen uses: a DataStore whose database name and version come
 * from the manifest meta-data, plus download, file, image and API helpers, all created once in
 * onCreate and handed out by getters. At startup it also reads the preferred APN to classify the
 * mobile network, and it answers device questions such as IP addresses, MAC, device id, model and
 * app version. User fields come from the in-memory profile map when it holds anything, otherwise
 * from values stored in the DataStore. The setters write only into a non-empty profile.
 */
package fm.xiami.curadio;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import fm.xiami.curadio.data.DBHelper;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.util.API;
import fm.xiami.curadio.util.DownloadSongsUtil;
import fm.xiami.curadio.util.FileUtil;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.ImageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class RadioApplication extends Application {
	
	/**
	 * Manifest meta-data keys that onCreate and createDbHelper read to name and version the
	 * database.
	 */
	private static final String META_DBNAME = "DB_NAME";
	private static final String META_DBVERSION = "DB_VERSION";
	
	DownloadSongsUtil mDownloadSongsUtil;
	DataStore mDataStore;
	ImageUtil mImageUtil;
	FileUtil mFileUtil;
	API mApi;
	
	/**
	 * Set only by getAPN. It stays 0 when there is no preferred APN row or the APN name ends in
	 * neither wap nor net.
	 */
	int mobileNetworkType;
	
	

	
	/**
	 * Empty until setProfile is called. While it is empty, the getters fall back to the DataStore
	 * and the setters change nothing.
	 */
	Map<String,String> profile;

	
	@Override
	public void onCreate() {
		// If the package lookup fails, mDataStore stays null, but the other helpers below are
		// still created.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			String dbName = ai.metaData.getString(META_DBNAME);
			int dbversion = ai.metaData.getInt(META_DBVERSION);
			mDataStore = new DataStore(this, new DBHelper(this,dbName,dbversion));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mDownloadSongsUtil = new DownloadSongsUtil(this);
		mFileUtil = new FileUtil(this);
		mImageUtil = new ImageUtil(this);
		mApi = new API(this);
		profile = new HashMap<String, String>();
		
		// Called once here only for its side effect of setting mobileNetworkType; the returned APN
		// name is ignored.
		getAPN();
		
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		Log.d("curadio", "onLowMemory!Close DB!");
		// Closes the database under memory pressure but keeps the same DataStore object in the
		// field.
		mDataStore.close();
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		mDataStore.close();
		super.onTerminate();
	}
	
	public boolean checkNetwork() {
		return FmSetting.checkNetwork(this,false);
	}
	
	public API getApi() {
		return mApi;
	}
	
	
	public DataStore getDataStore() {
		return mDataStore;
	}
	
	/**
	 * Each call builds a new DBHelper from the same meta-data as onCreate, separate from the one
	 * inside mDataStore. It returns null when the package lookup fails.
	 */
	public DBHelper createDbHelper() {
		DBHelper helper;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			String dbName = ai.metaData.getString(META_DBNAME);
			int dbversion = ai.metaData.getInt(META_DBVERSION);
			helper = new DBHelper(this,dbName,dbversion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			helper = null;
		}
		return helper;
	}
	
	public ImageUtil getImageUtil() {
		return mImageUtil;
	}
	
	public FileUtil getFileUtil() {
		return mFileUtil;
	}
	
	public DownloadSongsUtil getDownloadSongsUtil() {
		return mDownloadSongsUtil;
	}
	
	//获取外网IP
	public String GetNetIp(){  
	   URL infoUrl = null;     
	   InputStream inStream = null;    
	   HttpURLConnection httpConnection = null;
	   try{  
		   infoUrl = new URL("http://www.cmyip.com/");   
		   URLConnection connection = infoUrl.openConnection();    
	       httpConnection = (HttpURLConnection)connection;   
	       int responseCode = httpConnection.getResponseCode(); 
	       
	       if(responseCode == HttpURLConnection.HTTP_OK) {    
	            inStream = httpConnection.getInputStream(); 
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "utf-8"));   
	            StringBuilder strber = new StringBuilder();    
	            String line = null;    
	            while ((line = reader.readLine()) != null)     
	            strber.append(line + "\n");    
	            inStream.close();    
	            
	            return strber.toString();    
	       }
	   }catch(MalformedURLException e){    
	       e.printStackTrace();    
	   }catch(IOException e)
	   {
			   e.printStackTrace();   
	   }finally{
		   // Runs on every path, including the early return, so the stream is closed and the
		   // connection is released.
		   if(inStream != null)
			   try{
				   inStream.close();
			   }catch(IOException e){
				   e.printStackTrace();
			   }
		   if(httpConnection != null)
			   httpConnection.disconnect();
	   }

	   return "";   
	} 
	
	/*
	获取内网ip
	*/
	public String getLocalIp()
	{
		// Scans interfaces and their addresses in enumeration order and returns the first
		// non-loopback address, which may be IPv4 or IPv6. It returns null when none exists or
		// when any exception is thrown.
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> ipAddr = intf.getInetAddresses(); ipAddr.hasMoreElements();)
				{
					InetAddress inetAddress = ipAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress.getHostAddress();
					}
				}
				
			}
		}
		
		 catch (SocketException ex)
		{
			 
		}
		catch (Exception e)
		{
			
		}
		 return null;    
	}
	
	public String getAPN()
	{
		String apn = null;
		// Reads the telephony provider's preferred APN row. A name such as abcwap sets the WAP
		// type and abcnet sets the NET type; any other name leaves mobileNetworkType unchanged.
		// The method returns the APN name, or null when the cursor has no row.
		final Uri PREFERRED_APN_URI = Uri
		.parse("content://telephony/carriers/preferapn");
		Cursor cursor = getContentResolver().query(PREFERRED_APN_URI,
		        new String[] { "_id", "apn", "type"}, null,
		        null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
		{
			long id = cursor.getLong(0);
			apn = cursor.getString(1);
			String type = cursor.getString(2);
			// 2: wap access point, 1: net access point
			if( apn.endsWith("wap"))
			{
				mobileNetworkType = FmSetting.NETWORK_TYPE_WAP;
				
			}else if( apn.endsWith("net"))
			{
				mobileNetworkType = FmSetting.NETWORK_TYPE_NET;
			}
			System.out.println("id::" + id + "  apn::" + apn+"  type::" + type);
		}
		cursor.close();
		
		return apn;
	}
	
	public int getMobileNetworkType()
	{
		return mobileNetworkType;
	}
	
	/*
	 * 获取mac地址
	 */
	public String getMacAddress()
	{
		String macAddress = null;
	      WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	      // Yields null when the Wi-Fi service or its connection info is unavailable.
	      WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
	      if (null != wifiInfo) {
	              macAddress = wifiInfo.getMacAddress();
	      }
	      System.out.println("mac:"+macAddress);
	      return macAddress;
	}
	
	public String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	public String getDeviceName()
	{
		return Build.MODEL;
	}
	
	/**
	 * Falls back to 1 here, and getAppVersionName falls back to "1.0", when the package lookup
	 * fails.
	 */
	public int getAppVersionCode() {
		int versionCode = 1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	public String getAppVersionName() {
		String versionName = "1.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	public Map<String,String> getProfile() {
		return profile;
	}
	
	public void setProfile(Map<String,String> profile) {
		this.profile = profile;
	}
	
	/**
	 * Example: with an empty profile and no stored userId, the default "0" parses to 0. A
	 * non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getUserId() {
		if(!profile.isEmpty()) {
			return Integer.parseInt(profile.get("userId"));
		}else {
			return Integer.parseInt(mDataStore.getValue("userId","0"));
		}
		
	}

	public String getNickname() {
		if(!profile.isEmpty()) {
			return profile.get("nickname");
		}else {
			return mDataStore.getValue("nickname", "");
		}
		
	}
	
	/**
	 * Like setPassword and setProductStatus, this only updates a loaded profile. With an empty
	 * profile the new value is dropped and nothing is written to the DataStore.
	 */
	public void setNickName(String newName) {
		if(!profile.isEmpty()) {
			profile.put("nickname",newName);
		}
		
	}
	
	/**
	 * Uses the profile's user id only when a profile is loaded; otherwise it uses id 0, even if a
	 * userId is stored in the DataStore.
	 */
	public Bitmap getAvatar() {
		if(!profile.isEmpty()) {
			return mImageUtil.getCircleImage(getUserId());
		}else {
			return mImageUtil.getCircleImage(0);
		}
	}
	
	public String getTel() {
		if(!profile.isEmpty()) {
			return profile.get("telephone");
		}else {
			return mDataStore.getValue("telephone", "");
		}
		
	}
	
	public void setTel(String newTel) {
	}
	
	public String getPassword() {
		if(!profile.isEmpty()) {
			return profile.get("password");
			
		}else {
			return mDataStore.getValue("password", "");
		}
		
	}
	
	public void setPassword(String newPassword) {
		if(!profile.isEmpty()) {
			profile.put("password",newPassword);
		}
		
	}
	
	/**
	 * ConversationActivity only sends or shares a song when this returns "1". Without a profile or
	 * stored value it returns "0".
	 */
	public String getProductStatus() {
		if(!profile.isEmpty()) {
			return profile.get("activated");
		}else {
			return mDataStore.getValue("activated", "0");
		}
	}
	
	public void setProductStatus(String newStatus) {
		if(!profile.isEmpty()) {
			profile.put("activated",newStatus);
			
		}
	}
}
