package com.dorsarex;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.share.FcShareApp;

public class PreferenceHelper {
		
		private static PreferenceHelper instance;   
		private final String prefName = "setting";
		
		private Context context;
		
		private PreferenceHelper(){
			context = FcShareApp.getInstance().getApplicationContext();
		}
		
		public static PreferenceHelper getInstance(){
			if(instance == null)   
				instance = new PreferenceHelper();   
			   
			return instance;
		}
		
		public String getString(String keyName,String defValue){
			String ret = "";
			ret = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(keyName, defValue);
			return ret;
		}
		
		public boolean getBoolean(String keyName,boolean defValue){
			boolean  ret = false;
			ret = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(keyName, defValue);
			return ret;
		}

		public boolean putString(String keyName,String value){
			SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
			editor.putString(keyName, value);
			return editor.commit();
		}
		
}
