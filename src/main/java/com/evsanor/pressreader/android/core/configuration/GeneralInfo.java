/*
 * Builds one process-wide snapshot of device and app identity that the rest of the app reads
 * through static getters: a device id, manufacturer and model, app version, network operator,
 * service name, edition flag and affiliation. The static initializer fills the single instance
 * from GApp.sInstance, so GApp must exist before any member here is touched. It picks the device
 * id through resetDeviceId's fallback chain and ends with restorePreinstalledAffilation. The
 * device id also feeds getDeviceUserName, getClientNumber and createDevicePassword, so changing
 * how it is chosen changes all three.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.model.Extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class GeneralInfo
{

	private static final String SECRET_WORD = "SECRET_WORD_PLACEHOLDER";
	private static final String USER_NAME_PREFIX = "android_";
	
	/**
	 * Id sources in the order resetDeviceId tries them; the numeric order matters because each
	 * step runs only while mDeviceIdAlgorithm is below its own value.
	 */
	public static final int DEVICE_ID_NONE = 0;
	public static final int DEVICE_ID_IMEI = 1;
	public static final int DEVICE_ID_SERIALNO = 2;
	public static final int DEVICE_ID_ANDROID = 3;
	public static final int DEVICE_ID_MACADDR = 4;
	public static final int DEVICE_ID_UDDI = 5;
	
	
	private String mDeviceId;
	/**
	 * DEVICE_ID_* value of the source that produced mDeviceId; resetDeviceId resumes its search
	 * after this source.
	 */
	private int mDeviceIdAlgorithm;
	
	private String mSystemManufacturer;
	private String mSystemModel;
	private String mAppVersion;
	
	private String mNetworkId;
	
	private String mServiceName;
	private String mAffiliation;
	private boolean mSmartEdition;
	
	
	private static final GeneralInfo instance;

	static
	{
		Context context = GApp.sInstance;
		
		instance = new GeneralInfo();

		instance.mDeviceId = null;
		instance.mDeviceIdAlgorithm = DEVICE_ID_NONE;
		
		resetDeviceId(context);

		// resetDeviceId always leaves a non-null id here, ending with a UUID if every other source
		// fails; the suffix makes the id differ per package on the same device.
		if (GApp.sInstance.getAppConfiguration().isUserIdPackageAppend())
		{
			instance.mDeviceId += "." + GApp.sInstance.getPackageName();
		}
		
		instance.mSystemManufacturer = Build.MANUFACTURER;
		instance.mSystemModel = Build.MODEL;
		instance.mAppVersion = context.getString(R.string.app_version);
		try 
		{
			instance.mAppVersion = GApp.sInstance.getPackageManager().getPackageInfo(GApp.sInstance.getPackageName(), 0).versionName;
			String[] versionParts = instance.mAppVersion.split("\\.");
			if (versionParts.length == 3)
			{
				instance.mAppVersion = versionParts[0] + ".2." + versionParts[1] + "." + versionParts[2];
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			instance.mAppVersion = "4.0.12.0445";
		}
		instance.mNetworkId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		instance.mServiceName = context.getString(R.string.service_name);
		instance.mSmartEdition = GApp.sInstance.getAppConfiguration().isSmartEdition();
		instance.mAffiliation = context.getString(R.string.affiliation_postloaded);
		
		restorePreinstalledAffilation(context);
	}

	
	private GeneralInfo()
	{
	}
	
	public static String getDeviceId()
	{
		return (instance == null) ? null : instance.mDeviceId;
	}
	
	public static String getDeviceUserName() 
	{
		return USER_NAME_PREFIX + getDeviceId();
	}
	
	public static String getSystemManufacturer()
	{
		return (instance == null) ? null : instance.mSystemManufacturer;
	}
	
	public static String getSystemModel()
	{
		return (instance == null) ? null : instance.mSystemModel;
	}
	
	public static int getClientNumber()
	{
		// Uses String.hashCode of the id, so a UUID-based id, which is regenerated on every
		// process start, gives a different number each launch.
		return (instance == null) ? 0 : instance.mDeviceId.hashCode();
	}
	
	public static String getNetworkOperatorName()
	{
		return (instance == null) ? null : instance.mNetworkId;
	}
	
	public static String createDevicePassword()
	{
		String result = null; 
		if (instance != null)
		{
	        MessageDigest md5 = null;       
	        try 
	        { 
	            md5 = MessageDigest.getInstance("MD5"); 
	        } 
	        catch (NoSuchAlgorithmException exc) 
	        { 
				Log.e(GeneralInfo.class.getName(), "MD5 algorythm is not supported", exc);
	            return null; 
	        } 
	        
	        md5.update((SECRET_WORD + getDeviceUserName()).getBytes()); 
	        byte[] digest = md5.digest(); 
	        
	        // Signum 1 keeps the value non-negative, and toString(16) drops leading zero nibbles,
	        // so a digest starting with byte 0x0F gives 31 hex chars and one '0' is prepended
	        // below.
	        BigInteger bigInt = new BigInteger(1, digest); 
	        String hashtext = bigInt.toString(16); 
	  
	        // Zero pad to the full 32 chars.
	        int length = digest.length * 2;
	        if (hashtext.length() != length) 
	        { 
	        	StringBuilder sb = new StringBuilder(length);
	            int c = length - hashtext.length();
	            while (c > 0)
	            {
	            	sb.append('0');
	            	c--;
	            }
	            sb.append(hashtext);
	            hashtext = sb.toString();
	        }
	        result = hashtext; 
		}
		return result;
	}
	
	public static String getAppVersion()
	{
		return (instance == null) ? null : instance.mAppVersion; 
	}
	
    @SuppressWarnings("deprecation")
	public static Date getAppVersionDate(String appVersion)
    {
    	Date versionDate = null;
    	try
    	{
    		// Year comes from part 2, month and day from the first four chars of part 3, passed to
    		// the deprecated constructor that counts years from 1900 and months from 0;
    		// "1.2.115.0612" gives Date(115, 6, 12). A missing or short part, or non-digits, ends
    		// in the catch and null is returned.
    		versionDate = new Date(Integer.parseInt(appVersion.split("\\.")[2]), 
    				Integer.parseInt(appVersion.split("\\.")[3].substring(0, 2)), 
    				Integer.parseInt(appVersion.split("\\.")[3].substring(2, 4)));		
    	}
    	catch (Exception ex)
    	{
    		Log.e("PressReader", "Version date parsing error: " + ex.getMessage());
    	}
    	return versionDate;
    }
    
	public static String getServiceName()
	{
		return (instance == null) ? null : instance.mServiceName;
	}
	
	public static String getAffiliation()
	{
		return (instance == null) ? null : instance.mAffiliation;
	}
	
	public static boolean isSmartEdition()
	{
		return (instance == null) ? false : instance.mSmartEdition;
	}
	
	/**
	 * Tries IMEI, serial number, ANDROID_ID, Wi-Fi MAC and then a random UUID, starting after the
	 * source in mDeviceIdAlgorithm and stopping at the first id isValidDeviceId accepts; returns
	 * the source used. A second call therefore moves on: a valid IMEI (1) is replaced by the
	 * serial number, and at DEVICE_ID_UDDI each call makes a fresh UUID.
	 */
	public static int resetDeviceId(Context context)
	{
		if (instance == null)
		{
			return DEVICE_ID_IMEI;
		}
		
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_IMEI)
		{
			instance.mDeviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(); 
			instance.mDeviceIdAlgorithm = DEVICE_ID_IMEI;
			if (isValidDeviceId())
			{
				return instance.mDeviceIdAlgorithm;
			}
		}
		
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_SERIALNO)
		{
			instance.mDeviceId = getSystemProperty("ro.serialno"); 
			instance.mDeviceIdAlgorithm = DEVICE_ID_SERIALNO;
			if (isValidDeviceId())
			{
				return instance.mDeviceIdAlgorithm;
			}
		}

		if (instance.mDeviceIdAlgorithm < DEVICE_ID_ANDROID)
		{
			instance.mDeviceId = 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			instance.mDeviceIdAlgorithm = DEVICE_ID_ANDROID;
			
			if (isValidDeviceId())
			{
				return instance.mDeviceIdAlgorithm;
			}
		}

		if (instance.mDeviceIdAlgorithm < DEVICE_ID_MACADDR)
		{
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();			
			instance.mDeviceId = info.getMacAddress();
			instance.mDeviceIdAlgorithm = DEVICE_ID_MACADDR;

			if (isValidDeviceId())
			{
				return instance.mDeviceIdAlgorithm;
			}
		}
		
		// Uses <= unlike the earlier steps, so this step always runs when reached and the chain
		// never ends without an id.
		if (instance.mDeviceIdAlgorithm <= DEVICE_ID_UDDI)
		{
			instance.mDeviceId = UUID.randomUUID().toString();
			instance.mDeviceIdAlgorithm = DEVICE_ID_UDDI;
		}
		
		return instance.mDeviceIdAlgorithm;
	}

	/**
	 * Picks no new id; getDeviceId returns null until resetDeviceId runs again, starting from
	 * IMEI.
	 */
	public static void initDeviceId()
	{
		if (instance != null)
		{
			instance.mDeviceId = null;
			instance.mDeviceIdAlgorithm = DEVICE_ID_NONE;
		}
	}
			
	private static boolean isValidDeviceId()
	{
		if (instance.mDeviceId != null) 
		{
			// Zeros become spaces and trim removes them, so "000000000000000", an empty string or
			// getSystemProperty's empty fallback is invalid, while "0a0" is valid.
			String clearedId = instance.mDeviceId.replace('0', ' ').trim();
			if (clearedId.length() > 0)
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Calls android.os.SystemProperties.get(String) by reflection; invoke ignores the receiver for
     * a static method. Any failure is swallowed and the empty string returned.
     */
    private static String getSystemProperty(String name)
    {
        String value = "";
        try 
        {

            Class<?> c = Class.forName("android.os.SystemProperties");
            Class<?>[] paramTypes = new Class<?>[1];
            paramTypes[0] = String.class;
            Method get = c.getMethod("get", paramTypes);
            Object[] params = new Object[1];
            params[0] = name;
            value = (String) get.invoke(c, params);

        }
        catch (Exception ise) {};
        return value;
    }

	public static boolean isSamsungDevice()
	{
		return Extensions.containsIgnoreCase(instance.mSystemManufacturer, "samsung");
	}
	
	public static boolean isDialog()
	{
		// Reading SCREEN_SIZE runs GlobalConfiguration's static initializer on first access; large
		// and xlarge pass because their layout constants are not below LARGE.
		return GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE &&
			   Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	/**
	 * An updated system app looks for an affiliation in the system image and caches it under
	 * "savedAffiliation" in custom settings; a plain system app gets the preloaded string and
	 * other installs keep the postloaded default. Any exception is printed and mAffiliation stays
	 * unchanged.
	 */
	private static void restorePreinstalledAffilation(final Context context)
	{
		try
		{
			final PackageManager pm = context.getPackageManager();
	        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_DISABLED_COMPONENTS);

			if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
	        {
	        	// A mutable holder lets the anonymous filter, which can capture only effectively
	        	// final locals, store what it finds.
	        	final NDWrapper<String> savedAffiliation = new NDWrapper<String>(GApp.sInstance.getUserSettings().getCustom().getString("savedAffiliation", null));
	        	if (TextUtils.isEmpty(savedAffiliation.value))
	        	{
		        	File sysApps = new File("/system/app");
		        	// Used for its side effect: while nothing is found it reads
		        	// affiliation_postloaded from each APK with this package name. It returns true
		        	// only when that read throws, so pressReaders holds just those APKs, and only
		        	// they are searched for the asset file below.
		        	String[] pressReaders = sysApps.list(new FilenameFilter()
		        	{
						public boolean accept(File dir, String filename)
						{
							if (filename.endsWith(".apk"))
			        		{
								if (TextUtils.isEmpty(savedAffiliation.value))
								{
									PackageInfo  pi = pm.getPackageArchiveInfo(new File(dir, filename).getAbsolutePath(), 0);
									if (pi != null && pi.packageName.equals(context.getPackageName()))
									{
										try
										{
											// Pointing both source dirs at the archive makes
											// PackageManager build Resources from the system APK
											// rather than the installed update.
											pi.applicationInfo.sourceDir = new File(dir, filename).getAbsolutePath();
											pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
											Resources res = pm.getResourcesForApplication(pi.applicationInfo);
											savedAffiliation.value = res.getString(res.getIdentifier("affiliation_postloaded", "string", pi.packageName));
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
											return true;
										}
									}
								}
			        		}
	
							return false;
						}
	        		});
		        	
		        	if (TextUtils.isEmpty(savedAffiliation.value))
		        	{
		        		BufferedReader bufferedReader = null;
			        	ZipFile zipFile = null;
		        		
		        		try
		        		{
		        			for (String pressReader : pressReaders)
		        			{
		        				zipFile = new ZipFile(new File(sysApps, pressReader).getAbsolutePath());
		        				ZipEntry zipEntry = zipFile.getEntry("assets/affiliation_system.txt");
		        				if (zipEntry != null)
			        			{
		        					bufferedReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));
			        			}
		        				if (bufferedReader != null)
		        				{
		        					savedAffiliation.value = bufferedReader.readLine();
		        					break;
		        				}
		        			}
		        		}
		        		catch (Exception ex)
		        		{
		        			ex.printStackTrace();
		        		}
		        		finally
		        		{
		        			if (bufferedReader != null)
		        			{
		        				try {bufferedReader.close();} catch (IOException ioex) {};
		        			}
		        			if (zipFile != null)
		        			{
		        				try {zipFile.close();} catch (IOException ioex) {};
		        			}
		        		}
		        	}
		        	
		        	if (!TextUtils.isEmpty(savedAffiliation.value))
		        	{
		        		instance.mAffiliation = savedAffiliation.value;
		        	}
		        	// Saves the found value or the postloaded default, so later launches take the
		        	// else branch and skip the scan.
		        	GApp.sInstance.getUserSettings().getCustom().edit().putString("savedAffiliation", instance.mAffiliation).commit();
	        	}
	        	else
	        	{
	        		instance.mAffiliation = savedAffiliation.value;
	        	}
	        }
	        else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
	        {
	        	instance.mAffiliation = context.getString(R.string.affiliation_preloaded);
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
