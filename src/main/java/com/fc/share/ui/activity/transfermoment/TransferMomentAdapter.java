/*
 * Backs an expandable transfer list in which each group is a ShareResult whose code decides its
 * children. Codes 2 and 3 carry a ModelTask whose categories are flattened into child rows: when
 * there are several categories, each gets a title row followed by its item rows. getChildType
 * turns a child position into one of eight view types, and getChildView either builds a message or
 * title row itself or hands the row to one of six renderers. The padding, background and row-index
 * helpers repeat the same row arithmetic so that each renderer can tell where its row sits inside
 * its category.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.model.ShareInfo;
import com.fc.share.ui.model.ShareResult;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Expandable-list adapter for transfer groups; the groups list is handed to the base class through
 * setItems, so it must be changed only through addGroup.
 */
public class TransferMomentAdapter extends TransferMomentAdapter2 {
	private TransferDoorActivity activity4;
    /**
     * One entry per group; ShareResult.data is a ShareInfo for message children and a ModelTask
     * for codes 2 and 3.
     */
    private List<ShareResult> groups;
    /**
     * Each renderer below is built with this adapter, so it can call back into the padding,
     * background and gallery helpers while it binds a row.
     */
    private UrlPicRenderer firstGridFactory;
    private FileItemRenderer contactRowFactory;
    private ContactItemRenderer videoRowFactory;
    private FourPicRenderer pictureGridFactory;
    private SendFileViewBuilder musicRowFactory;
    private ReceiveFileViewBuilder fileGridFactory;
	/**
	 * Holds the message text view of a type-0 child so that recycled rows skip findViewById.
	 */
	class TextViewHolder {
		public TextView message;
	}
	/**
	 * Holds the views of a type-1 category title row.
	 */
	class TitleViewHolder {
		public LinearLayout layout;
		public ImageView divider;
		public TextView title; 
	}
	
	/**
	 * Creates the six renderers and registers the empty group list with the base adapter before
	 * any group is added.
	 */
	public TransferMomentAdapter(TransferDoorActivity context) {
		super(context);
		this.activity4 = context;
		firstGridFactory = new UrlPicRenderer(this, context);
		pictureGridFactory = new FourPicRenderer(this, context);
		fileGridFactory = new ReceiveFileViewBuilder(this, context);
		musicRowFactory = new SendFileViewBuilder(this, context);
		contactRowFactory = new FileItemRenderer(this, context);
		videoRowFactory = new ContactItemRenderer(this, context);
		this.groups = new ArrayList<ShareResult>();
		this.setItems(this.groups);
	}

	/**
	 * Action codes: 1 install the APK at path, 2 launch packageName, 3 play music, 4 play video, 5
	 * open the file; any other code does nothing.
	 */
	private void bindClickAction(Button button, final int action, final String path, final String packageName) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file check runs on every click, even for launching an app, so a file deleted
				// after the row was bound shows a toast instead of starting the action.
				if (new File(path).exists()) {
					if (action == 1) {
						ShareUtil.installApk(activity4, path);
					} else if (action == 2) {
						ShareUtil.launchApp(activity4, packageName);
					} else if (action == 3) {
						ShareUtil.playMusic(activity4, path);
					} else if (action == 4) {
						ShareUtil.playVideo(activity4, path);
					} else if (action == 5) {
						ShareUtil.openFile(activity4, path, path);
					}
				} else {
					ToastUtil.getInstance().show("\u6587\u4ef6\u5df2\u5220\u9664", 0);
				}
			}
		});
	}

	/**
	 * Must cover every value getChildType can return, which is 0 through 7.
	 */
	@Override
	public int getChildTypeCount() {
		return 8;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// Code 4 has exactly one child, which getChildType maps to type 0, the message row; codes
		// 1 and 5 show no children.
		ShareResult item = this.groups.get(groupPosition);
		switch (item.code) {
			case 1 :
				 return 0;
			case 2 :
			case 3 :
				 ModelTask task = (ModelTask) item.data;
				 // The child count for a task comes from ModelTask, so it has to agree with the
				 // row layout that getChildType walks.
				 return task.getUIChildrenCount();
			case 4 :
				 return 1;
			case 5 :
				 return 0;
			default :
				return 0;
		}
	}
	/**
	 * Maps a child to a view type: category type 3 gives 2, or 4 when task.type is 9; category
	 * type 6 gives 6, or 7 when task.type is 9; any other category gives 3, or 5 when task.type is
	 * 9; title rows give 1.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		ShareResult item = this.groups.get(groupPosition);
		int type = item.code;
		switch (type) {
			case 1 :
				return 0;
			case 2 :
			case 3 :
				 ModelTask task = (ModelTask) item.data;
				 List<ModelCategoryList> dataList = task.data.data;
				 if (dataList == null) {
					return 0;
				 }
				 int categoryCount = dataList.size();
				 // With a single category there are no title rows, so every child gets that
				 // category's row type.
				 if (categoryCount <= 1) {
					ModelCategoryList category0 = task.data.data.get(0);
					if (category0.type == 3) {
						if (task.type != 9) {
							return 2;
						}
						 return 4;
					 }
					if (category0.type == 6) {
						if (task.type == 9) {
							return 7;
						} else {
							return 6;
						}
					 }
					if (task.type == 9) {
						return 5;
					} else {
						return 3;
					}
				 }
				 // Walks the categories, adding up one title row plus that category's row count.
				 // Example: pictures with 5 items and then files with 2 give child 0 as title, 1–2
				 // as picture rows (5 items at 4 per row is 2 rows), 3 as title and 4–5 as file
				 // rows.
				 int categoryIndex = 0;
				 int clildIndex = 0;
				 do {
					ModelCategoryList cateofy = task.data.data.get(categoryIndex);
					 if (childPosition == clildIndex) {
						return 1;
					 }
					int clildLen;
					if (cateofy.type == 3) {
						 // Pictures take four per row, so the row count is the item count divided
						 // by 4 and rounded up, plus one for the title.
						 clildLen = ((cateofy.dataList.size() % 4 == 0) ? cateofy.dataList.size() / 4 : cateofy.dataList.size() / 4 + 1) + 1;
					} else if (cateofy.type == 6) {
						// A contact category takes one row plus its title.
						clildLen = 2;
					} else {
						 clildLen = cateofy.dataList.size() + 1;
					}
					clildIndex += clildLen;
					if (childPosition < clildIndex) {
						if (cateofy.type == 3) {
							if (task.type == 9) {
								 return 4;
							} else {
								 return 2;
							}
						} else if (cateofy.type == 6) {
							if (task.type == 9) {
								 return 7;
							} else {
								 return 6;
							}
						} else {
							if (task.type == 9) {
								 return 5;
							} else {
								 return 3;
							}
						}
					}
					categoryIndex += 1;
				 } while (categoryIndex < categoryCount);
				// Reached only when childPosition lies past the last category.
				return 0;
			case 4 :
				 return 0;
			case 5 :
				 return 0;
			default :
				return 0;
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)  {
		// Types 2 to 7 hand the view and the ModelTask to the matching renderer, which does its
		// own inflating and recycling.
		int type = getChildType(groupPosition, childPosition);
		if (type == 0) {
			TextViewHolder h;
			if (convertView == null) {
                convertView = View.inflate(this.activity4.getApplicationContext(), R.layout.view_sendmsg, null);
				h = new TextViewHolder();
				h.message = (TextView)convertView.findViewById(R.id.msg);
				convertView.setTag(h);
            } else {
				 h = (TextViewHolder) convertView.getTag();
			}
			// A type-0 row shows the token of the group's ShareInfo.
			ShareInfo msg = (ShareInfo) groups.get(groupPosition).data;
			h.message.setText(msg.token);
		} else if (type == 1) {
			TitleViewHolder h;
			if (convertView == null) {
				h = new TitleViewHolder();
                convertView = View.inflate(this.activity4, R.layout.view_sendfile_item_title, null);
				h.title = (TextView)convertView.findViewById(R.id.type);
				h.divider = (ImageView)convertView.findViewById(R.id.divider);
				h.layout = (LinearLayout)convertView.findViewById(R.id.LL);
				convertView.setTag(h);
            } else {
				h = (TitleViewHolder)convertView.getTag();
			}
			// Finds the category type for this position, and from it the title string; 0 means no
			// category matched and the old text is left.
			int titleType = getCategoryForPosition(groupPosition, childPosition);
	        if (titleType > 0) {
	        	h.title.setText(getTitleResource(titleType));
	        }
            // Only the first child gets the top rounded background; titles lower down are drawn as
            // middle sections. The divider shows only under a first title for pictures.
            if (childPosition == 0) {
            	h.layout.setBackgroundResource(R.drawable.item_bg_top);
            	if (titleType == 3) {
            		h.divider.setVisibility(View.VISIBLE);
            	} else {
            		h.divider.setVisibility(View.INVISIBLE);
            	}
            } else {
            	h.divider.setVisibility(View.INVISIBLE);
            	h.layout.setBackgroundResource(R.drawable.item_bg_center);
            	h.layout.setPadding(0, 0, 0, 0);
            }
		} else if (type == 2) {
			convertView = firstGridFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		} else if (type == 3) {
			convertView = fileGridFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		} else if (type == 4) {
			convertView = pictureGridFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		} else if (type == 5) {
			convertView = musicRowFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		} else if (type == 6) {
			convertView = contactRowFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		} else if (type == 7) {
			convertView = videoRowFactory.getView((ModelTask) groups.get(groupPosition).data, groupPosition, childPosition, isLastChild, convertView, parent);
		}
		return convertView;
	}
	
    /**
     * Sets the label and click action of a received-file button. fileType 1 picks the action from
     * the file's category, types 4, 5 and 6 play or open, type 2 treats downloadUrl2 as a package
     * name, and any other fileType leaves the button unchanged.
     */
    public void bindActionButton(int fileType, final Button actionBtn,
            final String fileSavePath1, String downloadUrl2) {
        // set button text and click action
        if (fileType == 1) {
            int category = FileCategory.getCategory(fileSavePath1);
            if (category == 3) {
                // apk: install, update or run
                String downloadUrl = ShareUtil.getApkPackageName(this.activity4, fileSavePath1);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    int installedVersion = ShareUtil.getInstalledVersionCode(this.activity4, downloadUrl);
                    int version = ShareUtil.getApkVersionCode(this.activity4, fileSavePath1);
                    // An APK whose version code is not above the installed one gets a Run button
                    // and returns early; a higher version falls through to the install action,
                    // labelled as an update.
                    if (version <= installedVersion) {
                        // already installed
                        actionBtn.setText(R.string.operate_run);
                        bindClickAction(actionBtn, 2, fileSavePath1, downloadUrl);
                        return;
                    } else {
                        // update
                        actionBtn.setText(R.string.operate_update);
                    }
                } else {
                    // install
                    actionBtn.setText(R.string.operate_install);
                }
                bindClickAction(actionBtn, 1, fileSavePath1, downloadUrl);
            } else {
                actionBtn.setText(R.string.operate_open);
                if (category == 4) {
                    bindClickAction(actionBtn, 3, fileSavePath1, "");
                } else if (category == 6) {
                    bindClickAction(actionBtn, 4, fileSavePath1, "");
                } else {
                    bindClickAction(actionBtn, 5, fileSavePath1, "");
                }
            }
        } else if (fileType == 4) {
            actionBtn.setText(R.string.operate_play);
            bindClickAction(actionBtn, 3, fileSavePath1, downloadUrl2);
        } else if (fileType == 5) {
            actionBtn.setText(R.string.operate_play);
            bindClickAction(actionBtn, 4, fileSavePath1, downloadUrl2);
        } else if (fileType == 6) {
            actionBtn.setText(R.string.operate_open);
            bindClickAction(actionBtn, 5, fileSavePath1, "");
        } else if (fileType == 2) {
            // When no package name is passed, it is read from the APK on disk before checking
            // whether the app is installed.
            if (TextUtils.isEmpty(downloadUrl2)) {
                downloadUrl2 = ShareUtil.getApkPackageName(this.activity4, fileSavePath1);
            }
            if (ShareUtil.isAppInstalled(this.activity4, downloadUrl2)) {
                int installedVersion1 = ShareUtil.getInstalledVersionCode(this.activity4, downloadUrl2);
                int version = ShareUtil.getApkVersionCode(this.activity4, fileSavePath1);
                if (version <= installedVersion1) {
                    // already installed
                    actionBtn.setText(R.string.operate_run);
                    bindClickAction(actionBtn, 2, fileSavePath1, downloadUrl2);
                } else {
                    // update
                    actionBtn.setText(R.string.operate_update);
                    bindClickAction(actionBtn, 1, fileSavePath1, downloadUrl2);
                }
            } else {
                // install
                actionBtn.setText(R.string.operate_install);
                bindClickAction(actionBtn, 1, fileSavePath1, downloadUrl2);
            }
        }
    }
	/**
	 * Sets background and inner padding for a renderer row. 8.5dp of padding goes on the outer
	 * edges of each block. With one file type, child 0 is the top of the block; with several
	 * types, child 0 is a title row, so rows only pad the top of each category's first row and the
	 * bottom of its last.
	 */
	public void setItemPadding(ModelTask task, LinearLayout childLayout, RelativeLayout parentLayout, final int groupPosition, final int childPosition, final boolean isLastChild) {
		 int randomNum = ShareUtil.dpToPx(this.activity4, 8.5f);
		 int categoryNum = getChildrenCount(groupPosition);
		 // Mixed and single-type tasks differ because only mixed tasks have title rows before each
		 // category.
		 if (getFileTypeCount(groupPosition) == 1) {//同种类型
			if (categoryNum == 1) {
				parentLayout.setBackgroundResource(R.drawable.item_bg);
				childLayout.setPadding(randomNum, randomNum, randomNum, randomNum);
			} else if (childPosition == 0) {
				parentLayout.setBackgroundResource(R.drawable.item_bg_top);
				childLayout.setPadding(randomNum, randomNum, randomNum, 0);
			} else {

				if (isLastChild) {
					parentLayout.setBackgroundResource(R.drawable.item_bg_bottom);
					parentLayout.setPadding(0, 0, 0, 0);
					childLayout.setPadding(randomNum, 0, randomNum, randomNum);
				} else {
					parentLayout.setBackgroundResource(R.drawable.item_bg_center);
					parentLayout.setPadding(0, 0, 0, 0);
					childLayout.setPadding(randomNum, 0, randomNum, 0);
				}
			}
		 } else {
			// In a mixed task a lone child is drawn as a middle section padded on all sides.
			if (categoryNum == 1) {
				parentLayout.setBackgroundResource(R.drawable.item_bg_center);
				parentLayout.setPadding(0, 0, 0, 0);
				childLayout.setPadding(randomNum, randomNum, randomNum, randomNum);
			} else if (isLastChild) {
				parentLayout.setBackgroundResource(R.drawable.item_bg_bottom);
				parentLayout.setPadding(0, 0, 0, 0);
				childLayout.setPadding(randomNum, 0, randomNum, randomNum);
			} else {
				parentLayout.setBackgroundResource(R.drawable.item_bg_center);
				parentLayout.setPadding(0, 0, 0, 0);
				// Example with 5 pictures and then 2 files: rows 1 and 4 pad on top, and rows 2
				// and 5 pad on the bottom, although row 5 as the last child is handled above.
				if (isFirstRowOfCategory(task, childPosition)) {
					childLayout.setPadding(randomNum, randomNum, randomNum, 0);
				} else if (isLastRowIndex(task, childPosition)) {
					childLayout.setPadding(randomNum, 0, randomNum, randomNum);
				} else {
					childLayout.setPadding(randomNum, 0, randomNum, 0);
				}
			}
		 }
	}
	/**
	 * Same background choice as setItemPadding, but for a single content layout; the single-child
	 * and first-child cases return early and keep their existing padding, while the rest have it
	 * cleared.
	 */
	public void setItemBackground(LinearLayout content, final int groupPosition, final int childPosition, final boolean isLastChild) {
		 int categoryNum = getChildrenCount(groupPosition);
		 if (getFileTypeCount(groupPosition) == 1) {//同种类型
			if (categoryNum == 1) {
				content.setBackgroundResource(R.drawable.item_bg);
				return;
			} else if (childPosition == 0) {
				content.setBackgroundResource(R.drawable.item_bg_top);
				return;
			} else {
				if (isLastChild) {
					content.setBackgroundResource(R.drawable.item_bg_bottom);
				} else {
					content.setBackgroundResource(R.drawable.item_bg_center);
				}
			}
		 } else {
			if (isLastChild) {
				content.setBackgroundResource(R.drawable.item_bg_bottom);
			} else {
				content.setBackgroundResource(R.drawable.item_bg_center);
			}
		 }
		 content.setPadding(0, 0, 0, 0);
	}
	/**
	 * Delegates to ModelTask, so it should only be called for groups with code 2 or 3.
	 */
	public int getFileTypeCount(int groupPosition) {
		ShareResult item = this.groups.get(groupPosition);
		ModelTask task = (ModelTask) item.data;
		return task.fileTypeCount();
	}
	/**
	 * Returns the type of the category that covers childPosition, counting a title row for every
	 * category, or 0 when the position lies past all of them. Example with 5 pictures and then 2
	 * files: positions 0–2 give 3, and 3–5 give the files' type.
	 */
	public int getCategoryForPosition(int groupPosition, int childPosition) {
		  int rows;
		  ShareResult item = this.groups.get(groupPosition);
		  ModelTask task = (ModelTask) item.data;
		  int countNum = task.data.data.size();
		  int childIdNum = 0;
		  int rowPos = 0;
		  while (rowPos < countNum) {
			  ModelCategoryList cate = task.data.data.get(rowPos);
			  if (cate.type == 3) {
				  rows = cate.dataList.size() % 4 == 0 ? cate.dataList.size() / 4 : cate.dataList.size() / 4 + 1;
			  } else if (cate.type == 6) {
				  rows = 1;
			  } else {
				 rows = cate.dataList.size();
			  }
			  childIdNum += (rows + 1);
			  if (childPosition < childIdNum) {
				return cate.type;
			  }
			  rowPos += 1;
		  }
		return 0;
	}
	/**
	 * For a single-type task every child belongs to the first category; otherwise the category is
	 * found by position.
	 */
	public int getGroupType2(int groupPosition, int childPosition) {
	    if (getFileTypeCount(groupPosition) == 1) {
            ModelTask task = (ModelTask) this.groups.get(groupPosition).data;
	        return task.data.data.get(0).type;
        } else {
            return getCategoryForPosition(groupPosition, childPosition);
        }
	}
	/**
	 * True when rowPos is the first item row just after a category title. Example with 5 pictures
	 * and then 2 files: the category starts are 0 and 3, so rows 1 and 4 match.
	 */
	public boolean isFirstRowOfCategory(ModelTask task, int rowPos) {
		int countNum = task.data.data.size();
		int categoryPos = 0;
		int rowStart = 0;
		while (categoryPos < countNum) {
			if (rowPos == rowStart + 1) {
				return true;
			}
			// Non-picture, non-contact categories use one row per item, as in getChildType.
			int rows = task.data.data.get(categoryPos).dataList.size();
			if (task.data.data.get(categoryPos).type == 3) {
				int remainder = rows % 4;
				int fullRows = rows / 4;
				rows = remainder == 0 ? fullRows : fullRows + 1;
			} else {
				int categoryType = task.data.data.get(categoryPos).type;
				if (categoryType == 6) {
					rows = 1;
				}
			}
			rowStart += rows + 1;
			categoryPos += 1;
		}
		return false;
	}
	
	/**
	 * True when rowPos is the last row of any category; with 5 pictures and then 2 files the
	 * category ends are 3 and 6, so rows 2 and 5 match.
	 */
	public boolean isLastRowIndex(ModelTask task, int rowPos) {
		int rows;
		int countNum = task.data.data.size();
		int cagePos = 0;
		int rowEnd = 0;
		// Each category's last row offset is added onto the rows of the categories before it.
		while (cagePos < countNum) {
			rows = task.data.data.get(cagePos).dataList.size();
			 if (task.data.data.get(cagePos).type == 3) {
				 rows = (rows % 4 == 0 ? rows / 4 : rows / 4 + 1) + 1;
			 } else if (task.data.data.get(cagePos).type == 6) {
				 rows = 2;
			 } else {
				 rows = rows + 1;
			 }
			rowEnd += rows;
			if (rowPos == rowEnd - 1) {
				return true;
			}
			cagePos += 1;
		}
		return false;
	}
	/**
	 * Opens the gallery on the first picture category alone; the loop breaks after it. Only items
	 * whose file exists are passed, so the start index is taken in that filtered list.
	 */
	public void openGallery(final ModelTask task, int row, int column) {
        int curIndex = 0;
        ArrayList<String> urls = new ArrayList<String>();
        // pictures are laid out four per row
        int position = (row * 4) + column;
        for (int i2 = 0; i2 < task.data.data.size(); i2++) {
            ModelCategoryList cat = task.data.data.get(i2);
            if (cat.type == 3) {
                List datas = cat.dataList;
                for (int k = 0; k < datas.size(); k++) {
                    ModelCategoryItem it = (ModelCategoryItem) datas.get(k);
                    String url;
                    // For task type 10 the picture's url field is used as the file path, and for
                    // other tasks its save path.
                    if (task.type == 10) {
                        url = it.fileList.get(0).url;
                    } else {
                        url = it.fileList.get(0).getSavePath();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        if (new File(url).exists()) {
                            urls.add(url);
                            if (position == k) {
                                // If the tapped item is skipped as missing, curIndex stays 0 and
                                // the gallery opens on the first picture.
                                curIndex = urls.size() - 1;
                            }
                        }
                    }
                }
                break;
            }
        }
        Bundle args = new Bundle();
        args.putInt("image_index", curIndex);
        args.putStringArrayList("image_urls", urls);
        ActivityUtil.startActivity(this.activity4, GalleryActivity.class, args);
	}
	/**
	 * Returns 0 for any type not in 1–6; callers must not pass 0 to setText.
	 */
	public int getTitleResource(int type) {
	     int resId = 0;
	        switch (type) {
            case 1:
                resId = R.string.choicefile_page_title_file;
                break;
            case 2:
                resId = R.string.choicefile_page_title_app;
                break;
            case 3:
                resId = R.string.choicefile_page_title_picture;
                break;
            case 4:
                resId = R.string.choicefile_page_title_music;
                break;
            case 5:
                resId = R.string.choicefile_page_title_video;
                break;
            case 6:
                resId = R.string.choicefile_page_title_contact;
                break;
            default:
                break;
	     }
	     return resId;
	}
    /**
     * Appends the group, re-registers the list with the base adapter and refreshes the list, so
     * new groups appear at the end.
     */
    public void addGroup(ShareResult itemInfo) {
        this.groups.add(itemInfo);
		this.setItems(this.groups);
		notifyDataSetChanged();
	}
}
