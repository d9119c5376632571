/*
 * Shows one storage root as a clickable row. setData copies the task's target path and file name
 * into fields, and a click on the row hands that pair to the owning ViewPageFile's showPathParts,
 * which opens that root's directory listing.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.model.TransferTask;
import com.feiniaokc.fc.R;

public class SdcardListItem extends LinearLayout {
    private TextView nameView;
    private RelativeLayout container;
    private ImageView icon;
    private String path, name;
    private ViewPageFile parentPage;
    public SdcardListItem(ViewPageFile parent) {
        super(parent.getContext());
        parentPage = parent;
        LayoutInflater inflater = (LayoutInflater) parentPage.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_page_file_disk_item, this);
        initViews();
    }

    private void initViews() {
        container = (RelativeLayout) this.findViewById(R.id.rl);
        icon = (ImageView) this.findViewById(R.id.icon);
        nameView = (TextView) this.findViewById(R.id.name);
        container.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                parentPage.showPathParts(path, name);
            }
        });
    }

    /**
     * Must run before the row is clicked, because the click listener reads path and name, which
     * stay null until then. The finished flag only picks the icon: other_rom when true, other_sd
     * when false.
     */
    public void setData(TransferTask task) {
        path = task.target;
        name = task.fileName;
        if (task.finished) {
            icon.setBackgroundResource(R.drawable.other_rom);
        } else {
            icon.setBackgroundResource(R.drawable.other_sd);
        }
        nameView.setText(name);
    }
}
