/*
 * RelativeLayout subclass whose setData hook has an empty body.
 */
package com.fc.share.ui.activity.transferrecord;

import android.widget.RelativeLayout;

public class ViewRecordItem extends RelativeLayout
{

    protected ViewRecordItem()
    {
        super(null);
    }

    public void setData()
    {

    }
}
