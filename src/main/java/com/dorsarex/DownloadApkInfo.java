package com.dorsarex;

/**
 * 用于保存下载安装的app信息。
 */
public class DownloadApkInfo {
	public String apkId;
	public String apkName;
	public String apkPage;
	public String savePath;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(
				"DownloadApkInfo [apkId=");
		sb.append(apkId);
		sb.append(", apkName=");
		sb.append(apkName);
		sb.append(", apkPage=");
		sb.append(apkPage);
		sb.append("]");
		return sb.toString();
	}
}
