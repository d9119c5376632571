/*
 * Feeds transfer groups into an expandable list. Each group header shows the peer, an avatar, the
 * file count and the total size. Its children form a flat sequence: in a multi-section group, each
 * section's title row is followed by that section's rows (four pictures per row, one row for
 * contacts, one row per item otherwise). getChildType, computeItemType, getChildrenCount and the
 * TransferGroup position helpers must all agree on this layout. Picture, file and contact rows are
 * built by three shared view holders that receive this adapter and the activity. The group menu
 * removes a group and deletes its task record on a background thread.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.data.ProtocolConfig;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.List;

/**
 * @ClassName: TransferRecordAdapter
 * @Description: 传输记录的适配器
 */
public class TransferRecordAdapter extends BaseExpandableListAdapter {
    /**
     * Null until setGroups runs, and getGroupCount reports zero groups until then; the list is the
     * caller's own, so removals here shrink it too.
     */
    private List<TransferGroup> groups;
    /**
     * Serves as the context for inflation, dialogs and ShareUtil calls, and is told about removals
     * through onStateChanged and deleteRecord.
     */
    private TransferRecordActivity activity;
    /**
     * One shared holder per row kind; getChildView routes child types 1, 2 and 3 to pictureRows,
     * fileRows and contactRows.
     */
    private PictureGridViewHolder pictureRows;
    private FileSendViewHolder fileRows;
    private ContactsSendViewHolder contactRows;

    public TransferRecordAdapter(TransferRecordActivity activity) {
        this.activity = activity;
        this.pictureRows = new PictureGridViewHolder(this, activity);
        this.fileRows = new FileSendViewHolder(this, activity);
        this.contactRows = new ContactsSendViewHolder(this, activity);
    }

    /**
     * Single-section groups index rows directly. Multi-section groups go through getItemAt, which
     * returns an Integer category for a title, a FileItem[4] for a picture row, the
     * TransferSection for contacts, or a single FileItem.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        TransferGroup group = this.groups.get(groupPosition);
        if (group.isSingleSection()) {
            return group.getChildAt(childPosition);
        } else {
            return group.getItemAt(childPosition);
        }
    }

    /**
     * The id is the flat position inside the group, so it is unique only within one group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Types are 0 for a title row, 1 for a picture row, 2 for a file row (the default) and 3 for a
     * contact row. In a multi-section group the loop places each section's title at position and
     * then advances past its rows. Example: 6 pictures then 2 files give title 0, picture rows 1
     * and 2, title 3, and file rows 4 and 5.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int childType = 2;
        TransferGroup group = this.groups.get(groupPosition);
        if (group.sections != null) {
            int sectionCount = group.sections.size();
            if (sectionCount > 1) {
                int position = 0;
                for (int i = 0; i < sectionCount; i++) {
                    TransferSection section = group.sections.get(i);
                    if (childPosition == position) {
                        return 0;
                    }
                    position = position + 1;
                    if (section.category == 3) {
                        if (section.items.size() % 4 == 0) {
                            position += section.items.size() / 4;
                        } else {
                            position += (section.items.size() / 4) + 1;
                        }
                    } else if (section.category == 6) {
                        position += 1;
                    } else {
                        position += section.items.size();
                    }
                    if (childPosition < position) {
                        if (section.category == 3) {
                            childType = 1;
                        } else if (section.category == 6) {
                            childType = 3;
                        }
                        return childType;
                    }
                }
                // A position past every section falls back to the title type.
                return 0;
            } else if (group.sections.get(0).category == 3) {
                return 1;
            } else if (group.sections.get(0).category == 6) {
                return 3;
            } else {
                return childType;
            }
        }
        return 0;
    }

    /**
    * @Description: 获取子视图的类型总数
    */
    @Override
    public int getChildTypeCount() {
        // Must cover every value getChildType returns, 0 through 3, so that the list recycles
        // views only within the same type.
        return 4;
    }

    /**
    * @Description: 获取子视图
    */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Title rows (type 0) are built here with a TitleHolder cached in the view tag. Other
        // types go to the matching holder together with the group, and that holder may reuse
        // convertView. Reuse is safe because the list passes back only views of the same child
        // type.
        View view = null;
        int childType = getChildType(groupPosition, childPosition);
        if (childType == 0) {
            TitleHolder holder = null;
            if (convertView == null) {
                holder = new TitleHolder();
                convertView = View.inflate(this.activity, R.layout.view_sendfile_item_title, null);
                holder.label = (TextView) convertView.findViewById(R.id.type);
                holder.divider = (ImageView) convertView.findViewById(R.id.divider);
                holder.container = (LinearLayout) convertView.findViewById(R.id.LL);
                convertView.setTag(holder);
            } else {
                holder = (TitleHolder) convertView.getTag();
            }
            // computeItemType counts a title row as part of its section, which yields the category
            // to label. A result of 0 skips setText, leaving any earlier label on a recycled view.
            int type = computeItemType(groupPosition, childPosition);
            if (type > 0) {
                holder.label.setText(getTitleResource(type));
            }
            // Only the first child gets the top background, and its divider shows only for a
            // picture section (category 3). Later titles use the centre background with the
            // padding cleared.
            if (childPosition == 0) {
                holder.container.setBackgroundResource(R.drawable.item_bg_top);
                if (type == 3) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.divider.setVisibility(View.INVISIBLE);
                holder.container.setBackgroundResource(R.drawable.item_bg_center);
                holder.container.setPadding(0, 0, 0, 0);
            }
            view = convertView;
            return view;
        }
        if (childType == 1) {
            view = this.pictureRows.getView(this.groups.get(groupPosition), groupPosition, childPosition, isLastChild, convertView, parent);
        } else if (childType == 2) {
            view = this.fileRows.getView(this.groups.get(groupPosition), groupPosition, childPosition, isLastChild, convertView, parent);
        } else if (childType == 3) {
            view = this.contactRows.getView(this.groups.get(groupPosition), groupPosition, childPosition, isLastChild, convertView, parent);
        }
        return view;
    }

    /**
    * @Description: 获取子视图的总数
    */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Delegates to TransferGroup.getChildCount, which includes title rows in multi-section
        // groups, so the count matches what getChildType and getItemAt expect.
        int count = this.groups.get(groupPosition).getChildCount();
        Logger.logError("tag", "groupPosition=" + groupPosition + ",ChildrenCount----->" + count);
        return count;
    }

    /**
    * @Description: 获取指定Group
    */
    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if (this.groups != null) {
            return this.groups.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the record's groupId rather than the position, so an id follows its
        // group after other groups are removed.
        return this.groups.get(groupPosition).groupId;
    }

    /**
    * @Description: 获取Group的视图
    */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = View.inflate(this.activity.getApplicationContext(), R.layout.view_record_groupview, null);
            holder.avatar = (CircularImageView) convertView.findViewById(R.id.avater);
            holder.operation = (ImageView) convertView.findViewById(R.id.operation);
            holder.sender = (TextView) convertView.findViewById(R.id.sender);
            holder.fileInfo = (TextView) convertView.findViewById(R.id.fileinfor);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        TransferGroup group = this.groups.get(groupPosition);
        // Direction 10 shows the local user's avatar from AppState with a "sent to" label. Any
        // other direction shows the peer's headIcon with a "from" label, and the value
        // "webTransfer" gets a fixed web avatar instead of a loaded one.
        if (group.direction == 10) {
            loadAvatar(groupPosition, holder.avatar, AppState.clientInfo.headName);
            holder.sender.setText("发至：" + group.senderName);
        } else {
            if (!TextUtils.isEmpty(group.headIcon) && group.headIcon.equals("webTransfer")) {
                holder.avatar.setImageResource(R.drawable.head_web);
            } else {
                loadAvatar(groupPosition, holder.avatar, group.headIcon);
            }
            holder.sender.setText("来自：" + group.senderName);
        }
        int totalCount = group.getFileCount();
        // The count comes from getFileCount, the sum of each item's fileCount, and the size is the
        // group total formatted by ShareUtil.formatSize.
        holder.fileInfo.setText(totalCount + "个文件，共" + ShareUtil.formatSize(group.getTotalSize()));
        // The listener is set on every bind, so a recycled header always opens the menu for its
        // current position.
        holder.operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferRecordAdapter.this.showGroupMenu(groupPosition);
            }
        });
        return convertView;
    }

    /**
    * @Description: 删除group
    */
    private void removeGroup(int groupPosition, boolean needDelete) {
        // The group is captured before removal so it can still be passed on once the list has
        // shrunk. The order is: remove and refresh, report state 0 to the activity if nothing is
        // left, let the activity delete the record when asked, and finally delete the task entry
        // (keyed by groupId and folder + name) on a new thread so that this work stays off the UI
        // thread.
        final TransferGroup group = this.groups.get(groupPosition);
        this.groups.remove(groupPosition);
        notifyDataSetChanged();
        if (this.groups.size() == 0) {
            this.activity.onStateChanged(0);
        }
        if (needDelete) {
            this.activity.deleteRecord(group);
        }
        new Thread() {
            @Override
            public void run() {
                TaskRecordDao.getInstance().deleteTask(group.groupId, group.folder + group.name);
            }
        }.start();
    }

    /**
    * @Description: 根据group 的类型，来展示操作的菜单
    */
    private void showGroupMenu(final int groupPosition) {
        // Dialog 11 lists the actions. Item 0 removes the group and also calls deleteRecord. Any
        // other item removes the group and deletes its task entry without calling deleteRecord.
        DialogController controller = new DialogController(this.activity);
        // The controller is copied to a final local so that the anonymous callback can dismiss it.
        final DialogController dialog = controller;
        controller.show(11, new DialogCallback() {
            @Override
            public void onItemClick(int position) {
                dialog.cancelDialog();
                if (position == 0) {
                    TransferRecordAdapter.this.removeGroup(groupPosition, true);
                } else {
                    TransferRecordAdapter.this.removeGroup(groupPosition, false);
                }
            }

            @Override
            public void onCancel() {
                super.onCancel();
                dialog.cancelDialog();
            }
        });
        // Sent groups (direction 10) call showChoiceList(false) and received groups call
        // showChoiceList(true), so the menu differs by direction.
        if (this.groups.get(groupPosition).direction == 10) {
            dialog.showChoiceList(false);
        } else {
            dialog.showChoiceList(true);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.showDialog();
    }

    /**
    * @Description: 加载头像
    */
    private void loadAvatar(int groupPosition, final CircularImageView avatar, String headIconName) {
        // A custom head is loaded asynchronously from a file under ShareUtil.getSdcardPath named
        // by ShareUtil.getHeadFileName. Only a non-null bitmap changes the view, switching it to
        // CENTER_CROP and clearing its background; start, failure and cancel do nothing. A
        // built-in head is looked up in ProtocolConfig.headIconIds by the index from
        // ShareUtil.getHeadIndex.
        if (ShareUtil.isCustomHead(headIconName)) {
            String iconFilePath = ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(headIconName);
            ImageRequest req = new ImageRequest();
            req.url = iconFilePath;
            req.type = 3;
            req.path = iconFilePath;
            req.sourceType = 1;
            ImageLoader.getInstance().load(req, avatar, new ImageLoadListener() {
                @Override
                public void onLoadStart(ImageRequest request, View view) {

                }

                @Override
                public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {

                    if (bitmap != null) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setImageBitmap(bitmap);
                        avatar.setBackgroundResource(0);
                    }
                }

                @Override
                public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {

                }

                @Override
                public void onLoadCancelled(ImageRequest request, View view) {

                }
            });
            // Returning here keeps the built-in icon below from being set over a custom head.
            return;
        }
        avatar.setImageResource(ProtocolConfig.headIconIds[ShareUtil.getHeadIndex(headIconName)]);
    }

    /**
    * @Description: 获取标题资源
    */
    public int getTitleResource(int category) {
        // Maps section categories 1 to 6 to the title strings for files, apps, pictures, music,
        // video and contacts; any other value returns 0.
        switch (category) {
            case 1:
                return R.string.choicefile_page_title_file;
            case 2:
                return R.string.choicefile_page_title_app;
            case 3:
                return R.string.choicefile_page_title_picture;
            case 4:
                return R.string.choicefile_page_title_music;
            case 5:
                return R.string.choicefile_page_title_video;
            case 6:
                return R.string.choicefile_page_title_contact;
            default:
                return 0;

        }
    }

    /**
    * @Description: 获取指定group的片段数目
    */
    public int getSectionCount(int groupPosition) {
        return this.groups.get(groupPosition).sections.size();
    }

    /**
    * @Description: 获取子项的类型
    */
    public int getGroupItemType(int groupPosition, int childPosition) {
        // Single-section groups have no title rows, so the first section's category applies to
        // every child; otherwise the category is found from the flat position.
        if (isSingleSection(groupPosition)) {
            return this.groups.get(groupPosition).sections.get(0).category;
        }
        return computeItemType(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
    * @Description: 设置子项的背景
    */
    public void setGroupBackground(LinearLayout Container, int groupPosition, int childPosition, boolean isLastChild) {
        // Chooses a top, centre, bottom or standalone background from where the row sits. With one
        // section, a lone row gets item_bg and the first row gets the top background. With several
        // sections the title row owns the top, so data rows use only centre or bottom. Padding is
        // cleared at the end, except on the two early returns.
        int childCount = getChildrenCount(groupPosition);
        if (getSectionCount(groupPosition) == 1) {
            //只有一个片段
            if (childCount == 1) {
                Container.setBackgroundResource(R.drawable.item_bg);
                return;
            } else if (childPosition == 0) {
                Container.setBackgroundResource(R.drawable.item_bg_top);
                return;
            } else {
                if (isLastChild) {
                    Container.setBackgroundResource(R.drawable.item_bg_bottom);
                } else {
                    Container.setBackgroundResource(R.drawable.item_bg_center);

                }
            }
        } else {
            //有多个片段
            if (!isLastChild) {
                Container.setBackgroundResource(R.drawable.item_bg_center);
            } else {
                Container.setBackgroundResource(R.drawable.item_bg_bottom);

            }
        }
        Container.setPadding(0, 0, 0, 0);
    }

    /**
    * @Description: 设置Item上下左右留白
    */
    public void setItemPadding(TransferGroup group, LinearLayout convertView, RelativeLayout Container, int groupPosition, int childPosition, boolean isLastChild) {
        // 8.5dp, converted to pixels, frames the rows so that a run of rows looks like one card.
        // convertView gets top padding only on the first row of a block and bottom padding only on
        // the last.
        int padding = ShareUtil.dpToPx(activity, 8.5f);

        int childCount = this.getChildrenCount(groupPosition);
        if (this.getSectionCount(groupPosition) == 1) {
            if (childCount == 1) {
                Container.setBackgroundResource(R.drawable.item_bg);
                convertView.setPadding(padding, padding, padding, padding);
            } else if (childPosition == 0) {
                Container.setBackgroundResource(R.drawable.item_bg_top);
                Container.setPadding(0, 0, 0, 0);
                convertView.setPadding(padding, padding, padding, 0);
            } else if (isLastChild) {
                Container.setBackgroundResource(R.drawable.item_bg_bottom);
                Container.setPadding(0, 0, 0, 0);
                convertView.setPadding(padding, 0, padding, padding);
            } else {
                Container.setBackgroundResource(R.drawable.item_bg_center);
                Container.setPadding(0, 0, 0, 0);
                convertView.setPadding(padding, 0, padding, 0);
            }
        } else if (childCount == 1) {
            Container.setBackgroundResource(R.drawable.item_bg_center);
            Container.setPadding(0, 0, 0, 0);
            convertView.setPadding(padding, padding, padding, padding);
        } else if (isLastChild) {
            Container.setBackgroundResource(R.drawable.item_bg_bottom);
            Container.setPadding(0, 0, 0, 0);
            convertView.setPadding(padding, 0, padding, padding);
        } else {
            Container.setBackgroundResource(R.drawable.item_bg_center);
            Container.setPadding(0, 0, 0, 0);
            // hasSpecialLayout is checked first, so childPosition 1 (the first row after the first
            // title) gets top padding even if it also ends a section. Other rows get bottom
            // padding where isSectionEnd finds a section's last row.
            if (hasSpecialLayout(group, childPosition)) {
                convertView.setPadding(padding, padding, padding, 0);
            } else if (isSectionEnd(group, childPosition)) {
                convertView.setPadding(padding, 0, padding, padding);
            } else {
                convertView.setPadding(padding, 0, padding, 0);
            }
        }
    }


    class GroupHolder {
        public TextView fileInfo;
        public CircularImageView avatar;
        public TextView sender;
        public ImageView operation;

        GroupHolder() {
        }
    }

    class TitleHolder {
        public LinearLayout container;
        public ImageView divider;
        public TextView label;

        TitleHolder() {
        }
    }

    /**
    * @Description: 绑定相应的操作点击事件
    */
    private void bindOperateClick(TextView operateName, int operation, String filePath, String packageName) {

        // The parameters are copied to finals so the anonymous listener can capture them. On click
        // the file's existence is checked first, even for launching an app by package, and a
        // missing file shows a toast instead. Operations are 1 install APK, 2 launch package, 3
        // play music, 4 play video and 5 open generically; other codes do nothing.
        final String targetPath = filePath;
        final int targetOperation = operation;
        final String targetPackage = packageName;
        operateName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(targetPath);
                if (file.exists()) {
                    switch (targetOperation) {
                        case 1:
                            ShareUtil.installApk(TransferRecordAdapter.this.activity, targetPath);
                            return;
                        case 2:
                            ShareUtil.launchApp(TransferRecordAdapter.this.activity, targetPackage);
                            return;
                        case 3:
                            ShareUtil.playMusic(TransferRecordAdapter.this.activity, targetPath);
                            return;
                        case 4:
                            ShareUtil.playVideo(TransferRecordAdapter.this.activity, targetPath);
                            return;
                        case 5:
                            ShareUtil.openFile(TransferRecordAdapter.this.activity, targetPath, targetPath);
                            return;
                        default:
                            return;
                    }
                }
                ToastUtil.getInstance().show("文件已删除", 0);
            }
        });
    }

    /**
    * @Description: 根据文件类型设置操作按钮的文字和点击事件
    */
    public void setOperateText(int operateType, TextView operateName, String filePath, String packageName) {
        // For type 1, FileCategory decides: 3 is treated as a package, 4 plays as music, 6 as
        // video, anything else with the generic opener. Type 3 and unknown types set no text and
        // no listener.
        switch (operateType) {
            case 1:
                int category = FileCategory.getCategory(filePath);
                // For an APK whose package name can be read, the archive's version code is
                // compared with the installed one: equal or lower means Run (operation 2), higher
                // means Update. An unreadable name gives Install, and both Update and Install bind
                // operation 1.
                if (category == 3) {
                    String apkPackageName = ShareUtil.getApkPackageName(this.activity, filePath);
                    if (!TextUtils.isEmpty(apkPackageName)) {
                        int installedVerCode = ShareUtil.getInstalledVersionCode(this.activity, apkPackageName);
                        if (ShareUtil.getApkVersionCode(this.activity, filePath) <= installedVerCode) {
                            operateName.setText(R.string.operate_run);
                            bindOperateClick(operateName, 2, filePath, apkPackageName);
                            return;
                        }
                        operateName.setText(R.string.operate_update);
                    } else {
                        operateName.setText(R.string.operate_install);
                    }
                    bindOperateClick(operateName, 1, filePath, apkPackageName);
                    return;
                }
                operateName.setText(R.string.operate_open);
                if (category == 4) {
                    bindOperateClick(operateName, 3, filePath, "");
                    return;
                } else if (category == 6) {
                    bindOperateClick(operateName, 4, filePath, "");
                    return;
                } else {
                    bindOperateClick(operateName, 5, filePath, "");
                    return;
                }
            case 2:
                // An empty packageName is filled in from the APK file. An installed app whose
                // version code is equal or newer gets Run; otherwise the label is Update, or
                // Install when the app is absent.
                if (TextUtils.isEmpty(packageName)) {
                    packageName = ShareUtil.getApkPackageName(this.activity, filePath);
                }
                if (ShareUtil.isAppInstalled(this.activity, packageName)) {
                    int installedVersionCode = ShareUtil.getInstalledVersionCode(this.activity, packageName);
                    if (ShareUtil.getApkVersionCode(this.activity, filePath) <= installedVersionCode) {
                        operateName.setText(R.string.operate_run);
                        bindOperateClick(operateName, 2, filePath, packageName);
                        return;
                    }
                    operateName.setText(R.string.operate_update);
                } else {
                    operateName.setText(R.string.operate_install);
                }
                bindOperateClick(operateName, 1, filePath, packageName);
                return;
            // Types 4 and 5 both show Play but bind music (3) and video (4) respectively; type 6
            // uses the generic opener (5).
            case 4:
                operateName.setText(R.string.operate_play);
                bindOperateClick(operateName, 3, filePath, packageName);
                return;
            case 5:
                operateName.setText(R.string.operate_play);
                bindOperateClick(operateName, 4, filePath, packageName);
                return;
            case 6:
                operateName.setText(R.string.operate_open);
                bindOperateClick(operateName, 5, filePath, packageName);
                return;
            default:
                return;
        }
    }

    /**
    * @Description: 判断指定group是否只有一个片段
    */
    public boolean isSingleSection(int groupPosition) {
        return this.groups.get(groupPosition).isSingleSection();
    }

    /**
    * @Description: 判断子项是否位于片段末尾
    */
    public boolean isSectionEnd(TransferGroup group, int childPosition) {
        // Positions run across the whole group, each section taking one title row plus its rows.
        // The check passes when childPosition is the last row of any section: for example 3 for a
        // leading 9-picture section.
        boolean flag = false;
        int position = 0;
        int sectionCount = group.sections.size();
        for (int i = 0; i < sectionCount; i++) {
            int itemCount = group.sections.get(i).items.size();
            if (group.sections.get(i).category == 3) {
                int remainder = itemCount % 4;
                int rows = itemCount / 4;
                if (remainder != 0) {
                    rows++;
                }
                position += rows + 1;
            } else if (group.sections.get(i).category == 6) {
                // A contact section always spans its title plus one row.
                position += 2;
            } else {
                position += itemCount + 1;
            }
            if (childPosition == position - 1) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
    * @Description: 判断子项是否需要顶部留白
    */
    public boolean hasSpecialLayout(TransferGroup group, int childPosition) {
        // The result is true only when childPosition is 1 and the group has at least one section,
        // which is the row right after the first title.
        boolean flag = false;
        int sectionCount = group.sections.size();
        for (int i = 0; i < sectionCount; i++) {
            if (childPosition == 1) {
                flag = true;
                break;
            }
            int count = group.sections.get(i).items.size();
            if (group.sections.get(i).category == 3) {
                int remainder = count % 4;
                int rows = count / 4;
            } else {
                int category = group.sections.get(i).category;
            }
        }
        return flag;
    }

    /**
    * @Description: 设置传输记录数据
    */
    public void setGroups(List<TransferGroup> groups) {
        // Stores the given list itself and refreshes; removeGroup later calls remove on it, so the
        // list must support removal.
        this.groups = groups;
        notifyDataSetChanged();
    }

    /**
     * Turns a flat child position into a data index: directly for single-section groups, otherwise
     * relative to the first picture row through toSectionPosition, which gives -1 when there is no
     * picture section.
     */
    public int getRealPosition(int groupPosition, int childPosition) {
        TransferGroup group = this.groups.get(groupPosition);
        if (group.isSingleSection()) {
            return group.getChildIndex(childPosition);
        }
        return group.toSectionPosition(childPosition);
    }

    /**
    * @Description: 计算子项的类型
    */
    public int computeItemType(int groupPosition, int childPosition) {
        // Each section spans its title plus its rows (ceil(n/4) for pictures, one for contacts, n
        // otherwise). The first section whose end passes childPosition gives its category, and a
        // position past the end gives 0. Example: 5 files then 6 pictures: positions 0 to 5 give
        // the files' category and 6 to 8 give 3.
        TransferGroup group = this.groups.get(groupPosition);
        int itemCount = group.sections.size();
        int pos = 0;
        int i = 0;
        while (i < itemCount) {
            int tmp;
            TransferSection section = group.sections.get(i);
            if (section.category == 3) {
                if (section.items.size() % 4 == 0) {
                    tmp = section.items.size() / 4;
                } else {
                    tmp = (section.items.size() / 4) + 1;
                }
            } else if (section.category == 6) {
                tmp = 1;
            } else {
                tmp = section.items.size();
            }
            pos = (pos + 1) + tmp;
            if (childPosition < pos) {
                return section.category;
            }
            i++;
        }
        return 0;
    }

}
