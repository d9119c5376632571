package com.fc.share.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Dialog that hands the back key to its callback
 */
public class BackKeyDialog extends Dialog {
	
	DialogCallback listener;
	
    /**
     * The layout is fixed at construction from resLayout.
     */
    public BackKeyDialog(Context context, int theme, int resLayout) {

        super(context, theme);
        setContentView(resLayout);
    }

    /**
     * Sets the callback that receives the back key
     * 
     * @param listener
     */
	public void setActionListener(DialogCallback listener) {
	
		this.listener = listener;
	}
    
	/**
	 * The back key is passed to the callback, other keys go to the default handling
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	// setActionListener must be called first; listener is not null-checked here.
        	listener.onCancel();
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
