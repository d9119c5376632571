/*
 * Crop screen launched by ImagePicker. It decodes the image from the resdata uri, fits it to the
 * screen with scaleBitmap once the root layout has a size, and shows it in Crop_Canvas with the
 * requested output size. Confirm writes the canvas selection as a JPEG to the output uri and
 * returns that uri as the result data with RESULT_OK. Cancel, the back key or a failed save return
 * RESULT_CANCELED with an empty intent.
 */
package com.fc.share.ui.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fc.share.data.AppState;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.IOException;
import java.io.OutputStream;

public class ImgCutActivity extends Activity{
	private Crop_Canvas canvas;
	private Button confirmButton, cancelButton;
	private RelativeLayout rootLayout;
	private Uri sourceUri;
	private Uri outputUri;
	/**
	 * Last value seen by the layout listener; it starts at 0, so the first layout always draws the
	 * bitmap.
	 */
	private int lastLayoutWidth;
	private View.OnClickListener clickListener = new View.OnClickListener() {				//set up the listener for the onclick
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comfirm:
				OutputStream outputStream = null;
				try {
					// The selection is downsized by ShareUtil and then written at JPEG quality 100
					// through the content resolver, which accepts both file and content uris.
					Bitmap temp_bitmap=ShareUtil.compressBitmap(canvas.getSubsetBitmap(), 200L);
	                outputStream = getContentResolver().openOutputStream(outputUri);
	                temp_bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
	                outputStream.flush();
	                outputStream.close();
	                temp_bitmap.recycle();
					Intent intent = new Intent();
					// ImagePicker reads this data uri in its mode-3 branch and decodes the saved
					// crop from it.
					intent.setData(outputUri);
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					if (outputStream!=null) {
	                    try {
	                        outputStream.flush();
	                        outputStream.close();
	                    } catch (IOException e1) {
	                        e1.printStackTrace();
	                    }
	                }
				}
				// 保存失败时按取消处理
			case R.id.cancel:
				cancel();
				break;
			default:
				break;
			}
		}
	};
	private Bitmap sourceBitmap;
	private int outputX, outputY;
	
	//绑定位图的方法
	private void updateCanvasBitmap() {
		// Nothing is drawn while sourceBitmap is null.
		if (sourceBitmap != null) {
			canvas.setBitmap(scaleBitmap(sourceBitmap, AppState.screenWidth,
					lastLayoutWidth), outputX, outputY);
		}
	}

	/**
	 * Scales uniformly to fit inside cw by ch, using the axis that reaches its bound first. A
	 * 1000x500 image fitted into 500x500 has aspect 2, which is above 1, so the scale is 0.5 and
	 * the result is 500x250.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int cw, int ch) {  
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
        float scaleWidth  = (float)cw/ (float) width;  
        float scaleHeight = (float)ch/(float) height; 
        
        Logger.logError("tag", "dstWidth=="+cw+",dstHeight=="+ch); 
        
        float scale=0;
        if (width / (float)height > cw / (float) ch)
        	scale=scaleWidth;
        else
        	scale=scaleHeight; 
        
        scaleWidth=scale;
        scaleHeight=scale;
        
        //缩放矩阵
        Matrix matrix = new Matrix();  
        
        //调整图片长和宽的比例
        matrix.postScale(scaleWidth, scaleHeight);  
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,  
                height, matrix, false);  
        
        Logger.logError("tag", "resizedBitmap.width=="+resizedBitmap.getWidth()+",resizedBitmap.Height=="+resizedBitmap.getHeight());
        return resizedBitmap;  
    }  
	
	//返回上一页
	public void cancel()
	{
		// The empty intent has no data, action or extras, so ImagePicker.onActivityResult returns
		// without calling back.
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	//下面是活动的主函数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_cut);
		
		//set up some element on activity page by id
		canvas = (Crop_Canvas) findViewById(R.id.myCanvas);
		confirmButton = (Button) findViewById(R.id.comfirm);
		cancelButton = (Button) findViewById(R.id.cancel);
		confirmButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		
		//get the parameters bundles
		
		Intent intent = getIntent();
		// Expects the extras set by ImagePicker.startCropActivity; the source is decoded at screen
		// width.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			outputX = bundle.getInt("outputX");
			outputY = bundle.getInt("outputY");
			sourceUri = (Uri) bundle.getParcelable("resdata");
			outputUri = (Uri) bundle.getParcelable("output");
			sourceBitmap = ShareUtil.decodeBitmap(sourceUri, AppState.screenWidth);
		}
		
		rootLayout=(RelativeLayout)findViewById(R.id.RL);
		rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View view, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// layoutWidth holds bottom minus top, and the canvas bitmap is rebuilt only when
				// it changes, because the fit computed in scaleBitmap depends on it.
				int layoutWidth=bottom-top;
				if(lastLayoutWidth!=layoutWidth)
				{
					lastLayoutWidth=layoutWidth;
					updateCanvasBitmap();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through cancel, so the caller gets RESULT_CANCELED and the key is
		// consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
