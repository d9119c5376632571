/*
 * Backs a multi-select friend list in which each row shows an avatar, the target's address as its
 * name, and a check image. The avatar comes from ProtocolConfig.headIconIds, at an index derived
 * from the target's extra value. Tapping a row flips the selected flag on the ShareTarget object
 * in the list passed in and repaints only that row. That list therefore holds the selection state
 * that getSelectedNames later reads.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.ProtocolConfig;
import com.fc.share.ui.model.ShareTarget;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class FriendChoiceAdapter extends BaseAdapter {
	private List<ShareTarget> friends;
	private LayoutInflater inflater;
	private int blackColor;
	private int grayColor;
	
	public FriendChoiceAdapter(Context context, List<ShareTarget> friends) {
		this.friends = friends;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		blackColor = context.getResources().getColor(R.color.black);
		grayColor = context.getResources().getColor(R.color.gray);
	}
	

	/**
	 * 获取所有选中好友的列表
	 * @return
	 */
	public List<String> getSelectedNames(){
		// Collects the label, not the displayed address, of each selected target in list order,
		// and returns an empty list when none is selected.
		List<String> names = new ArrayList<String>();
		for (int i=0; i<friends.size(); i++) {
			if (friends.get(i).selected)
				names.add(friends.get(i).label);
		}
		return names;
	}
	
	@Override
	public int getCount() {
		if (friends != null) {
			return friends.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder = null;
		View rowView = null;
		// A new row is inflated, with its child views cached in a holder, only when no convertView
		// is given to reuse.
		if (convertView == null) {
			holder = new FriendViewHolder();
			rowView = inflater.inflate(R.layout.choice_friends_item, null, false);
			holder.root = (RelativeLayout)rowView.findViewById(R.id.rl);
			holder.avatar = (CircularImageView) rowView.findViewById(R.id.head);
			holder.nick = (TextView)rowView.findViewById(R.id.nick);
			holder.check = (ImageView) rowView.findViewById(R.id.check);
			rowView.setTag(holder);
		}
		else {
			holder = (FriendViewHolder)convertView.getTag();
			rowView = convertView;
		}
		
		//设置数据
		ShareTarget friend = friends.get(position);
		holder.avatar.setImageResource(ProtocolConfig.headIconIds[ShareUtil.getHeadIndex(friend.extra)]);
		holder.nick.setText(friend.address);
		
		// Every bind sets both the text color and the check image, so a recycled row never keeps
		// the look of the item it showed before.
		if (friends.get(position).selected) {
			holder.nick.setTextColor(blackColor);//set text color
			holder.check.setImageResource(R.drawable.select_2);
		}
		else {
			holder.nick.setTextColor(grayColor);
			holder.check.setImageResource(R.drawable.select_1);
		}
		
		// The holder is also stored on the root, because the click listener receives the root view
		// and reads the holder from its tag.
		holder.root.setTag(holder);
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendViewHolder vholder = (FriendViewHolder)v.getTag();
				// Updates the row's views directly instead of calling notifyDataSetChanged; for
				// example, a selected row turns gray, shows select_1, and its flag becomes false.
				if (friends.get(position).selected) {//change to unselect
					vholder.nick.setTextColor(grayColor);
					vholder.check.setImageResource(R.drawable.select_1);
					friends.get(position).selected = false;
				}
				else {//change to select
					vholder.nick.setTextColor(blackColor);
					vholder.check.setImageResource(R.drawable.select_2);
					friends.get(position).selected = true;
				}
			}
		});
		
		return rowView;
	}

	
	
	class FriendViewHolder{
		public RelativeLayout root;
		public CircularImageView avatar;
		public TextView nick;
		public ImageView check;
	}
}
