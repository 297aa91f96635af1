/*
 * Reports whether the companion package is both installed and enabled by looking it up through
 * PackageManager. A package that is not found, or is found but disabled, gives false.
 */
package com.teltario.selfiemaster.zenimoji;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ZenimojiChecker {
	
	private static final String PACKAGE_NAME = "com.teltario.zenimoji";
    
    public static boolean isZenimojiInstalled(Context context) {
        boolean isInstalled = false;
        
    	try {
			ApplicationInfo applicationInfo = 
							context.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
			if(applicationInfo != null) {
				// A package that is present but disabled is treated as not installed.
				if(applicationInfo.enabled) {
					isInstalled = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
    	
    	return isInstalled;
    }
}
