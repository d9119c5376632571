package com.dorsarex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.io.File;
import java.io.PrintWriter;

public class ApkUtils {

	public static void installApk(Context context, String pkgName,String apkfile,boolean isPrivate,android.os.Handler handler) {
		if(isPrivate) {
			SilentInstallThread installThread=new SilentInstallThread(context,pkgName,apkfile,isPrivate,handler);
		    installThread.start();
		} else {
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ShareUtil.setDataAndType(intent2,context, new File(apkfile),"application/vnd.android.package-archive");
			context.startActivity(intent2);
			if(handler != null) {
				Message msg = Message.obtain();
				msg.what = 11;
				handler.sendMessage(msg);
			}
		}
	}

	public static class SilentInstallThread extends Thread{
	    Context context;
	    Handler handler;
	    String apkPath;
	    boolean replace;
	    private String packageName;
	    
	    SilentInstallThread(Context context,String packageName,String apkPath,boolean replace,Handler handler){
	        this.context = context;
	        this.handler = handler;
	        this.apkPath = apkPath;
	        this.replace = replace;
	        this.packageName = packageName;
	    }
	    
	    @Override
	    public void run() {
	        File file = new File(apkPath);
	        boolean success = false;
	        Logger.logError("sysCall", "自动安装开始");
	        success = installWithSu(apkPath);
	        Logger.logError("sysCall", "自动安装结束：success=="+success);
	        if(success) {
	        	if(!TextUtils.isEmpty(packageName)) {
	        		 //等待一段时间后再次检查应用是否已安装成功，未成功则调起安装
	                try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                boolean installed = isPackageInstalled(context, packageName);
	                if(!installed) {
	                	 Intent install2 = new Intent();
	                 	install2.setAction(Intent.ACTION_VIEW);
	                 	install2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	            ShareUtil.setDataAndType(install2,context,new File(apkPath),"application/vnd.android.package-archive");
	                 	context.startActivity(install2);
	                }
	        	}
	        } else {
	        	if(isArchiveValid(context, apkPath)) {
	        		boolean installed = isArchiveInstalled(context,apkPath);
	        		if(installed) {
	        			return;
	        		} else {
	        			Intent install2 = new Intent();
	                	install2.setAction(Intent.ACTION_VIEW);
	                	install2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                ShareUtil.setDataAndType(install2,context,new File(apkPath),"application/vnd.android.package-archive");
	                	context.startActivity(install2);
	        		}
	        	} else {
	        		if(file.exists()) {
	        			file.delete();
	        		}
	        		return;
	        	}
	        }
	        if(handler != null) {
	        	Message msg = Message.obtain();
				msg.what = 11;
				handler.sendMessage(msg);
			}
	    }
	    
	    @SuppressWarnings("resource")
		private boolean installWithSu(String apkPath) {
	        Process process = null;
	        try {
	            process = Runtime.getRuntime().exec("su");
	            PrintWriter pw = new PrintWriter(process.getOutputStream());
	            pw.println("chmod 777 "+shellQuote(apkPath));
	            pw.println("export LD_LIBRARY_PATH=/vendor/lib:/system/lib");
	            pw.println("pm install -r "+shellQuote(apkPath));
	            pw.flush();
	            pw.close();
	            int value = process.waitFor();
	            return value == 0;
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if(process!=null) {
	                process.destroy();
	                process = null;
	            }
	        }
	        return false;
	    }

	    private static String shellQuote(String arg) {
	        return "'" + arg.replace("'", "'\\''") + "'";
	    }
	}
	
	public static void addTmpValue(String progName,int value) {
		String vstr = PreferenceHelper.getInstance().getString("tmp_"+progName, "");
		if(TextUtils.isEmpty(vstr)) {
			vstr = value + "";
		} else {
			if(!vstr.contains(value+"")) {
				vstr += value;
			}
		}
		PreferenceHelper.getInstance().putString("tmp_"+progName, vstr);
	}
	
	public static boolean hasTmpValue(String progName) {
		String vstr = PreferenceHelper.getInstance().getString("tmp_"+progName, "");
		if(TextUtils.isEmpty(vstr)) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean isArchiveValid(Context context, String archiveFilePath) {  
	    boolean result = true;  
	    try {  
	        PackageManager pManager = context.getPackageManager();  
	        PackageInfo pInfo = pManager.getPackageArchiveInfo(archiveFilePath,  
	                PackageManager.GET_ACTIVITIES);  
	        if(pInfo == null) {
	        	result = false;
	        }  
	    } catch (Exception e) {  
	        result = false;  
	    }  
	    return result;  
    } 
	
	public static boolean isArchiveInstalled(Context context,String archiveFilePath) {
		boolean result = false;
		if (context != null) {
			try {
				PackageInfo packInfo = context.getPackageManager().getPackageArchiveInfo(archiveFilePath,
						PackageManager.GET_ACTIVITIES);
				if (packInfo != null) {
					String pkgName = packInfo.applicationInfo.packageName;
					if (context.getPackageManager().getPackageInfo(pkgName, 0) != null) {
						result = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * 判断安装包是否安装成功
	 * @param context 上下文环境
	 * @param pkgName 安装包包名
	 * @return
	 */
	 public static boolean isPackageInstalled(Context context,String pkgName) {
		    PackageInfo packageInfo = null;
		    try {
		        packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		    } catch (PackageManager.NameNotFoundException e) {
		    }
		    if (packageInfo == null) {
		        return false;
		    } else {
		        return true;
		    }
		}

	public static boolean isNetworkAvailable(Context context) {  
		if(context == null) {
			context = FcShareApp.getInstance().getApplicationContext();
		}
	    try{  
	        ConnectivityManager connectivity = (ConnectivityManager) context  
	                .getSystemService(Context.CONNECTIVITY_SERVICE);  
	        if (connectivity != null) {  
	  
	            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();  
	            if (networkInfo != null && networkInfo.isConnected()) {  
	                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {  
	                    return true;  
	                }  
	            }  
	        }  
	    }catch(Exception e){  
	        return false;  
	    }  
	    return false;  
	}
	
	public static boolean isMobileConnected() {  
		Context context =  FcShareApp.getInstance().getApplicationContext();
		boolean active = false;
	    ConnectivityManager connectivity = (ConnectivityManager) context  
	            .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivity != null) {
	        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();  
	        if (networkInfo != null && networkInfo.isConnected()) {  
	            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {  
	               active=true;
	            } else {
	            	active=false;
	            }
	        } else {
        	active=false;
        	}
	    }   else {
    	active=false;
    	}
	    return active;
	}
	
}
