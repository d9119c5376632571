/*
 * Resolves the vault's directories under the app's external files dir and builds lists of
 * encrypted pictures and videos. Each directory getter creates its directory when missing and
 * returns "" when storage is not mounted or the directory cannot be made, so callers test for
 * empty. The list methods read each file name as three underscore-separated parts: encoded name,
 * encoded media type and a 15-character timestamp. They prefer the database row for that dataId
 * and rebuild the item from the name when there is none. The FilenameFilter does the collecting
 * inside accept; the array listFiles returns is ignored.
 */
package com.fc.share.ui.activity.box;

import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.EncryptInfoDao;
import com.fc.share.util.FileUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据存储位置
 */
public class LockBoxStorage
{
	/**
	 * 获取保险箱路径
	 */
	public static String getLockBoxDir()
	{
		// The path is only built when external storage is mounted.
		if ( FileUtil.isSdCardMounted() )
		{
			String path = FcShareApp.getInstance()
					.getExternalFilesDir( null ).getAbsolutePath()
					+ "/.LockBox";
			File dir = new File( path );
			// The path is returned only if the directory is present afterwards, whether it already
			// existed or was just created.
			if ( dir.exists() || dir.mkdirs() )
			{
				return path;
			}
		}
		// The empty string is the "unavailable" signal that every caller checks.
		return "";
	}

	/**
	 * 剩余空间是否能支付非配给定数据长度+100MB
	 */
	public static boolean hasEnoughSpace( long fileSize )
	{
		// 100MB
		long reserveSpace = 100 * 1024 * 1024L;
		long availableSpace = ShareUtil
				.getAvailableSpace( getLockBoxDir() );
		// A reserve of 100 * 1024 * 1024 = 104,857,600 bytes must remain free after the file.
		// Example: a 50 MB file needs at least 150 MB available.
		return availableSpace >= ( fileSize + reserveSpace );
	}
	
	public static boolean hasEnoughSpaceIn( long fileSize, String dirPath )
	{
		// 100MB
		long reserveSpace = 100 * 1024 * 1024L;
		long availableSpace = ShareUtil
				.getAvailableSpace( dirPath );
		// Same reserve rule as hasEnoughSpace, but the directory is given by the caller.
		return availableSpace >= ( fileSize + reserveSpace );
	}
	
	/**
	 * 加密照片存放路径
	 */
	public static String getPicturesDir()
	{
		if ( FileUtil.isSdCardMounted() )
		{
			String path = FcShareApp.getInstance()
					.getExternalFilesDir( null ).getAbsolutePath()
					+ "/.LockBox/data/pictures";
			File dir = new File( path );
			if ( dir.exists() || dir.mkdirs() )
			{
				return path;
			}
		}
		return "";
	}
	
	/**
	 * 缩略图目录
	 */
	public static String getThumbnailsDir()
	{
		if ( FileUtil.isSdCardMounted() )
		{
			String path = FcShareApp.getInstance()
					.getExternalFilesDir( null ).getAbsolutePath()
					+ "/.LockBox/data/.thumbnails";
			File dir = new File( path );
			if ( dir.exists() || dir.mkdirs() )
			{
				return path;
			}
		}
		return "";
	}
	
	/**
	 * 加密视频存放路径
	 */
	public static String getVideosDir()
	{
		if ( FileUtil.isSdCardMounted() )
		{
			String path = FcShareApp.getInstance()
					.getExternalFilesDir( null ).getAbsolutePath()
					+ "/.LockBox/data/videos";
			File dir = new File( path );
			if ( dir.exists() || dir.mkdirs() )
			{
				return path;
			}
		}
		return "";
	}

	public static List<BoxFileItem> listPictures()
	{
		// Declared final so the anonymous filter can add to it; this list, not listFiles' return
		// value, is the result.
		final List<BoxFileItem> picList = new ArrayList<BoxFileItem>();
		String dir = LockBoxStorage.getPicturesDir();
		if ( ! TextUtils.isEmpty( dir ) )
		{
			File picDir = new File( dir );
			picDir.listFiles( new FilenameFilter() {
				@Override
				public boolean accept( File dir, String filename )
				{
					// Names without a dot are skipped.
					if ( filename.contains( "." ) )
					{
						// 1. dataId
						String dataId = filename.substring( 0, filename.indexOf( "." ) );
						// 2. 解析出来原始文件名，文件类型、时间戳
						String[] array = dataId.split( "_" );
						String name = null;
						String mediaType = null;
						String timeString = null;
						// Exactly three parts are required, so a dataId with more or fewer
						// underscores is rejected.
						if( array != null && array.length == 3 )
						{
							if( ! TextUtils.isEmpty( array[0] ) 
									&& ! TextUtils.isEmpty( array[1] )
									&& ! TextUtils.isEmpty( array[2] ) )
							{
								name = ShareUtil.decodeName( array[0] );
								mediaType = ShareUtil.decodeName( array[1] );
								timeString = array[2];
								Logger.logDebug( "tag", "dataId==" + dataId 
										+  ",name==" + name 
										+ ",type==" + mediaType
										+ ",timeStr==" + timeString );
								// The timestamp must be exactly 15 characters; non-digits make
								// Long.valueOf throw, which is caught below and drops the file.
								if( ! TextUtils.isEmpty( name ) 
										&& TextUtils.equals( mediaType, "picture" ) 
										&& ( timeString.length() == 15 ) )
								{
									try
									{
										long createTime = Long.valueOf( timeString );
										// A database row wins over the parsed name; its display
										// name becomes the file name of its stored original path.
										BoxFileItem itemData = EncryptInfoDao.getInstance().queryById( dataId );
										if( itemData != null )
										{
											Logger.logDebug( "tag", "db data itemData.dataId==" + itemData.dataId );
											String originPath = itemData.path;
											String originName = ShareUtil.getFileName( originPath );
											itemData.name = originName;
										}
										else
										{
											Logger.logDebug( "tag", "db data is null" );
											// With no database row, the item is rebuilt from the
											// file name alone: path under getSaveDir(3), type
											// 1, empty duration.
											itemData = new BoxFileItem();
											itemData.dataId = dataId;
											itemData.name = name;
											String saveFolder = ShareUtil.getSaveDir( 3 );
											itemData.path = saveFolder + "/" + name;
											itemData.type = 1;
											itemData.duration = "";
										}
										// createTime always comes from the file name, even when a
										// database row exists.
										itemData.createTime = createTime;
										File encryptFile = new File( dir, filename );
										// fileSize is the size of the encrypted file on disk.
										long fileSize =  ShareUtil.getFileSize( encryptFile );
										itemData.fileSize = fileSize;
										picList.add( itemData );
										return true;
									} catch ( Exception e )
									{
										// A failure drops only this file; the listing continues.
										e.printStackTrace();
									}
								}
							}
						}
						else
						{
							if( array == null )
							{
								Logger.logDebug( "tag", "array==null" );
							}
							else
							{
								Logger.logDebug( "tag", "array.len==" + array.length );
							}
						}
					}
					return false;
				}
				
			} );
		}
		Logger.logDebug( "tag", "picList.size==" + picList.size() );
		return picList;
	}

	/**
	 * 视频列表
	 */
	public static List<BoxFileItem> listVideos()
	{
		// Same parsing rules as listPictures, but part1 must decode to "video". Items rebuilt
		// without a row get type 2, a path under getSaveDir(5), and a duration taken from
		// ShareUtil.getMediaDuration.
		final List<BoxFileItem> videoList = new ArrayList<BoxFileItem>();
		String dir = LockBoxStorage.getVideosDir();
		if ( ! TextUtils.isEmpty( dir ) )
		{
			File videoDir = new File( dir );
			videoDir.listFiles( new FilenameFilter() {
				@Override
				public boolean accept( File dir, String filename )
				{
					if ( filename.contains( "." ) )
					{
						// 1. dataId
						String dataId = filename.substring( 0, filename.indexOf( "." ) );
						// 2. 解析出来原始文件名，文件类型、时间戳
						String[] array = dataId.split( "_" );
						String name = null;
						String mediaType = null;
						String timeString = null;
						// Same three-part rule as listPictures; here rejected names are not
						// logged.
						if( array != null && array.length == 3 )
						{
							if( ! TextUtils.isEmpty( array[0] ) 
									&& ! TextUtils.isEmpty( array[1] )
									&& ! TextUtils.isEmpty( array[2] ) )
							{
								name = ShareUtil.decodeName( array[0] );
								mediaType = ShareUtil.decodeName( array[1] );
								timeString = array[2];
								Logger.logDebug( "tag", "dataId==" + dataId 
										+  ",name==" + name 
										+ ",type==" + mediaType
										+ ",timeStr==" + timeString );
								if( ! TextUtils.isEmpty( name ) 
										&& TextUtils.equals( mediaType, "video" ) 
										&& ( timeString.length() == 15 ) )
								{
									try
									{
										long createTime = Long.valueOf( timeString );
										BoxFileItem itemData = EncryptInfoDao.getInstance().queryById( dataId );
										if( itemData != null )
										{
											Logger.logDebug( "tag", "db data itemData.dataId==" + itemData.dataId );
											String originPath = itemData.path;
											String originName = ShareUtil.getFileName( originPath );
											itemData.name = originName;
										}
										else
										{
											Logger.logDebug( "tag", "db data is null" );
											itemData = new BoxFileItem();
											itemData.dataId = dataId;
											itemData.name = name;
											String saveFolder = ShareUtil.getSaveDir( 5 );
											itemData.path = saveFolder + "/" + name;
											itemData.type = 2;
											// The duration is read between two toggleEncryption
											// calls on the same file. The second call runs only
											// when the first returned true; if the first fails,
											// the duration is "0".
											String filePath = LockBoxStorage.getVideosDir() + "/" + filename;
											if( ShareUtil.toggleEncryption( filePath ) )
											{
												long duration = ShareUtil.getMediaDuration( filePath );
												itemData.duration = duration + "";
												ShareUtil.toggleEncryption( filePath );
											}
											else
											{
												itemData.duration = "0";
											}
										}
										itemData.createTime = createTime;
										File encryptFile = new File( dir, filename );
										long fileSize =  ShareUtil.getFileSize( encryptFile );
										itemData.fileSize = fileSize;
										videoList.add( itemData );
										// Returning true marks the file as accepted, but only
										// videoList carries the result.
										return true;
									} catch ( Exception e )
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
					return false;
				}
				
			} );
		}
		return videoList;
	}
}
