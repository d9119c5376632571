/*
 * Runs an image flow for one CropRequest at a time. takePhoto or pickPhoto launches the camera or
 * gallery, and the host activity forwards results to onActivityResult. That method may launch
 * ImgCutActivity for a crop, and once the crop returns it decodes, optionally rotates, downsizes
 * and saves the image before handing an ImageResult to the callback. The request's mode field
 * records which step is pending (1 camera, 2 gallery, 3 crop), so each result is read according to
 * the step that launched it. One temp path, fixed when the picker is built, serves as both camera
 * output and crop output and is deleted after each delivery.
 */
package com.fc.share.ui.crop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fc.share.base.BaseActivity;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 此类用于创建头像
 */
public class ImagePicker {

	/**
	 * Current request; its mode and outputUri are rewritten as the flow moves from capture or pick
	 * to crop.
	 */
	private CropRequest request;
	private ImageCallback callback;
	/**
	 * Timestamped file under the sd card path, reused by every request made through this picker.
	 */
	private String tempPath;
	private BaseActivity activity;

	public ImagePicker(BaseActivity context) {
		activity = context;
		tempPath = ShareUtil.getSdcardPath() + "/temp_" + createTempFileName();
	}

	/**
	 * Detect a picture rotation
	 * 
	 * @param imagePath
	 *            Image full path
	 * @return Rotation degree
	 */
	public static int getExifRotation(String imagePath) {
		// Only the three pure rotation tags map to degrees; mirrored or missing orientation tags
		// and an unreadable file all yield 0.
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				break;
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Rotate a picture
	 * 
	 * @param degrees
	 *            Rotation degree
	 * @param bitmap
	 *            Image bitmap
	 * @return Rotated bitmap
	 */
	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {

		// Rotation is about the origin, and createBitmap shifts the result into its new bounds, so
		// width and height swap for 90 and 270; filtering smooths the resampling.
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Create a temporary file name
	 * 
	 * @return Temporary file name
	 */
	public static String createTempFileName() {

		Date date = new Date(System.currentTimeMillis());
		// The name has one-second resolution, so two pickers built in the same second share one
		// temp name.
		SimpleDateFormat format = new SimpleDateFormat("'TMPIMG'_yyyyMMdd_HHmmss");
		return format.format(date) + ".jpg";
	}

	/**
	 * Save picture
	 * 
	 * @param fileName
	 *            File name of picture in the image directory
	 * @param bitmap
	 *            Image bitmap
	 * @param quality
	 *            Max size of the file in KB
	 * @return Full path of the saved file, or null on failure
	 */
	public static String saveBitmapToFile(String fileName, Bitmap bitmap, int quality) {

		// quality is a size limit in KB, not a JPEG quality. The file is created after
		// compression finishes.
		String fileFullPath = ShareUtil.getSdcardPath() + "/" + fileName;

		FileOutputStream outputStream = null;

		// Any exception, including a failed open or write, returns null instead of the path, while
		// the finally block still flushes and closes a stream that was opened.
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int nowQuality = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, nowQuality, outStream);

			// Each pass tests the previous output. With a 200 KB limit and a first 350 KB JPEG,
			// the image is redone at 100 (nowQuality becomes 90), then at 90, 80 and so on until
			// an output fits, and only that last output is written.
			while (outStream.toByteArray().length / 1024 > quality) {
				outStream.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, nowQuality, outStream);
				nowQuality -= 10;
			}

			outputStream = new FileOutputStream(fileFullPath);
			outputStream.write(outStream.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileFullPath;
	}

	/**
	 * A null bitmap or a failed save gives status 0 with no path. On success the bitmap is
	 * downsized to request.size and saved under request.path, and the downsized bitmap is
	 * returned. The temp file is deleted only after the callback returns, so the callback can
	 * still read it.
	 */
	private void deliverBitmap(Bitmap bitmap) {
		ImageResult result = new ImageResult();
		result.requestCode = request.requestCode;
		if (bitmap != null) {
			Bitmap resizeBitmap = ShareUtil.compressBitmap(bitmap, request.size);
			String filePath = saveBitmapToFile(request.path, resizeBitmap, request.quality);
			if (filePath != null) {
				result.status = 1;
				result.filePath = filePath;
				result.bitmap = resizeBitmap;
			} else {
				result.status = 0;
			}
		} else {
			result.status = 0;
		}
		callback.onImageReady(result);

		File file = new File(tempPath);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Same as deliverBitmap but also records the source uri string; used for gallery picks and
	 * crop results.
	 */
	private void deliverBitmapWithSource(Bitmap bitmap, String sourcePath) {
		ImageResult result = new ImageResult();
		result.requestCode = request.requestCode;
		result.sourcePath = sourcePath;
		if (bitmap != null) {
			Bitmap resizeBitmap = ShareUtil.compressBitmap(bitmap, request.size);
			String filePath = saveBitmapToFile(request.path, resizeBitmap, request.quality);
			if (filePath != null) {
				result.status = 1;
				result.filePath = filePath;
				result.bitmap = resizeBitmap;
			} else {
				result.status = 0;
			}
		} else {
			result.status = 0;
		}
		callback.onImageReady(result);

		File file = new File(tempPath);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	private void cropUri(Uri uri) {
		startCropActivity(uri, request, tempPath);
	}

	/**
	 * Switches the request to mode 3 before launching, so the returning result is read as a crop.
	 * The crop output goes to the temp file, and 80 by 80 is passed to the crop screen as its
	 * output size.
	 */
	private void startCropActivity(Uri uri, CropRequest request, String tempPath) {
		Uri outputUri = Uri.fromFile(new File(tempPath));
		
		request.mode = 3;
		request.outputUri = outputUri;
		Intent cutIntent = new Intent();
		cutIntent.setClass(activity, ImgCutActivity.class);
		cutIntent.putExtra("outputX", 80); // the size of output image
		cutIntent.putExtra("outputY", 80);
		cutIntent.putExtra("resdata", uri);
		cutIntent.putExtra("output", outputUri);
		activity.startActivityForResult(cutIntent, request.getCodeWithFlag());
	}

	/**
	 * Sets mode 2 before launching; if no gallery app can handle the intent, a toast is shown
	 * instead.
	 */
	private void pickFromGallery(CropRequest request) {
		try {
			request.mode = 2;
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activity.startActivityForResult(intent, request.getCodeWithFlag());
		} catch (ActivityNotFoundException e) {
			ToastUtil.getInstance().show("很抱歉，无法打开相册", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sets mode 1 and directs the camera output to the temp file through a uri from ShareUtil,
	 * which is also kept in request.outputUri.
	 */
	private void captureWithCamera(CropRequest request, String tempPath) {
		try {
			request.mode = 1;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Uri imageUri = ShareUtil.getFileUri(intent, activity, new File(tempPath));
			request.outputUri = imageUri;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			activity.startActivityForResult(intent, request.getCodeWithFlag());

		} catch (ActivityNotFoundException e) {
			ToastUtil.getInstance().show("很抱歉，无法打开照相机", Toast.LENGTH_SHORT);
		}
	}

	// 处理拍照、选图和裁剪页面返回的结果
	public void onActivityResult(int requestCode, Object data) {
		Intent resData = (Intent) data;
		// Results with other request codes, or arriving before setRequest, are ignored; with the
		// flag bits, request code 5 matches only 0xf0005.
		if (request == null || requestCode != request.getCodeWithFlag()) {
			return;
		}
		
		Bitmap result = null;
		// For gallery and crop, a result without a Uri in getData takes this fallback. A crop
		// result may carry its image uri in the action string; otherwise the image comes from the
		// crop output uri or the inline data extra. An intent with no extras, such as
		// ImgCutActivity's cancel intent, delivers nothing.
		if (request.mode != 1) {

			if (resData == null || (resData.getData() instanceof Uri) != true
					|| (request.mode != 2 && request.mode != 3)) {

				if (resData != null && request.mode == 3
						&& resData.getAction() != null && (resData.getAction().indexOf("content") != -1 || resData
								.getAction().indexOf("file") != -1)) {
					Uri inttemp = Uri.parse(resData.getAction());
					result = ShareUtil.decodeBitmap(inttemp, request.size);
					deliverBitmap(result);
					return;
				}
				if (resData == null || resData.getExtras() == null) {
					return;
				} else {
					if (request.mode == 3 && request.outputUri != null) {
						result = ShareUtil.decodeBitmap(request.outputUri, request.size);
					} else {
						result = (Bitmap) resData.getExtras().get("data");
					}
					deliverBitmap(result);
					return;
				}
			}
		}

		// Only camera results, or gallery and crop results whose data is a Uri, reach this switch.
		switch (request.mode) {
		case 1: {// 拍照
			// The camera writes to the temp file; if that file does not exist, nothing is
			// delivered.
			File file = new File(tempPath);
			if (file.exists() && file.isFile()) {

				Uri mainUri = Uri.fromFile(file);
				// With useTempFile the photo goes to the crop screen and delivery waits for the
				// crop result; otherwise it is decoded and turned upright from its EXIF tag.
				if (request.useTempFile) {
					cropUri(mainUri);
				} else {
					result = ShareUtil.decodeBitmap(mainUri, request.size);

					if (result != null) {
						final int rotate = getExifRotation(file.getAbsolutePath());
						boolean isRotate = rotate == 90 || rotate == 180 || rotate == 270;
						if (isRotate) {
							result = rotateBitmap(rotate, result);
						}
					}

					deliverBitmap(result);
				}
			}
			break;
		}

		case 2:// 选图
		case 3: {// 裁剪完毕
			Uri uri = resData.getData();
			// A gallery pick is cropped first when useTempFile is set; a crop result (mode 3) is
			// always decoded and delivered here.
			if (request.useTempFile && request.mode == 2) {
				cropUri(uri);
			} else {
				result = ShareUtil.decodeBitmap(uri, request.size);

				// 选图时按图片宽高决定是否旋转
				if (request.mode == 2 && request.readExif) {
					// Rotation is decided from the image dimensions, not from EXIF. Only
					// landscape images are rotated. A 0 first value delivers a failure.
					int[] size = ShareUtil.getImageSize(uri);

					// Both branches leave isRotated true, so a nonzero width always delivers:
					// 4000x3000 is rotated 90 degrees, while 3000x4000 passes unchanged.
					if (size[0] != 0) {
						boolean isRotated = size[0] <= size[1];

						if (size[0] > size[1]) {
							result = result != null ? rotateBitmap(90, result) : null;
							isRotated = true;
						}
						if (isRotated) {
							deliverBitmapWithSource(result, uri.toString());
						} else {
							if (result != null) {
								result.recycle();
							}
						}
					} else {
						deliverBitmap(null);
					}

				} else {
					deliverBitmapWithSource(result, uri.toString());
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Must run before takePhoto or pickPhoto, which write the mode into this request.
	 */
	public void setRequest(CropRequest request, ImageCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public void takePhoto() {
		captureWithCamera(request, tempPath);
	}

	public void pickPhoto() {
		pickFromGallery(request);
	}
}
