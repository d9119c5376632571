/*
 * Holds the login response: account fields, help and social links, share texts, welcome picture
 * schedules and update info, in nested types. Only WelcomeConfig has behavior: it logs its own
 * fields in a single line.
 */
package com.fc.share.data.model;

import com.fc.share.util.Logger;

import java.util.List;

public class tagLoginInfor {
	public int status;
	public String encryptId;
	public tagHelp help;
	public tagAbountData social;
	public int unReadMessageNum;
	public boolean isShowZK;
	public boolean isShowBuoy;
	public String zkPkg;
	public String zkIcon;
	public String zkUrl;

	public String nick;
	public String avatar;
	public int avatarCode;
	public String uid;
	public String token;

	/**
	 * An int, unlike the long begintime and endtime in WelcomeConfig.
	 */
	public int serverTime;
	public ShareConfig share;
	public List<WelcomeConfig> welcomePicConfig;
	public tagUpdate updateInfo;

	public static class tagHelp {
		public float ver;
		public String url;
	}

	public static class tagAbountData {
		public String qq;
		public String qqKey;
		public String sina;
		public String web;
		public String sinaUrl;
	}

	public static class ShareConfig {
		public int IDShare;
		public String Icon;
		public String Title;
		public String Content;
		public String Pic;
		public String UrlQQHy;
		public String UrlQQZone;
		public String UrlWeixinHY;
		public String UrlWeixinPYQ;
		public String UrlSinaWeiBo;
	}

	/**
	 * One welcome-picture schedule: its time window, how long it stays, and its picture URLs.
	 */
	public static class WelcomeConfig {
		public int id;
		public long begintime;
		public long endtime;
		public int stay;
		public String[] pic;

		public void printf(){
			// Joins pic with commas and no spaces, so {"a","b"} logs as [a,b], while a null or
			// empty array logs [].
			StringBuilder strBuf = new StringBuilder();
			if(pic != null){
				int size = pic.length;
				for(int i=0;i<size;++i){
					if(i==0){
						strBuf.append(pic[i]);
					}else {
						strBuf.append(","+pic[i]);
					}
				}
			}
			Logger.logError("tag","id："+id + "beginTime："+begintime + "   endTime："+endtime
					+ "   picUrl："+"["+strBuf.toString()+"]" + "   stay："+stay);
		}
	}

	/**
	 * Update info; apkSize is a String here, not a number.
	 */
	public static class tagUpdate{
		public int updateType;
		public String versionName;
		public String apkSize;
		public String updateContent;
		public String apkUrl;
		public long   delayTime;
	}
}
