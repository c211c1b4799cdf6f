/*
 * Lists conversations, one row each showing the other user's avatar, name, unread count, last post
 * text and time. replace swaps in a new list and refreshes the view. getView reuses recycled rows
 * through a ViewHolder kept as the row's tag, so each row looks up its children only once. Item
 * ids are the other user's id from getWithUser.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Conversation;
import fm.xiami.curadio.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	List<Conversation> mData;
	ImageUtil mImageUtil;

	public ConversationAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
		mData = new ArrayList<Conversation>();
	}

	/**
	 * Clears first, so a null list empties the adapter instead of failing.
	 */
	public void replace(List<Conversation> cs) {
		mData.clear();
		if (null != cs) {
			mData.addAll(cs);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the other user's id, so rows have distinct ids as long as each conversation is
		// with a different user.
		return mData.get(position).getWithUser();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.conversation_list_item,
					null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.cover_img);
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.unreadCount = (TextView) convertView
					.findViewById(R.id.txt_unread_count);
			holder.time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.txt_content);
			// Storing the holder as the tag lets the else branch fetch it when this row is
			// recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Conversation conversation = mData.get(position);
		holder.avatar.setImageBitmap(mImageUtil
				.getRound8Image(conversation));
		holder.name.setText(conversation.getWithUserName());
		// INVISIBLE rather than GONE keeps the badge's space, so the row layout is the same with
		// or without unread posts.
		if (conversation.getUnread() > 0) {
			holder.unreadCount.setVisibility(View.VISIBLE);
		} else {
			holder.unreadCount.setVisibility(View.INVISIBLE);
		}
		// The count text is set even when hidden, so a recycled row never keeps another
		// conversation's number.
		holder.unreadCount.setText(Integer.toString(conversation.getUnread()));
		holder.content.setText(conversation.getLastPost());
		// last post time is in seconds
		holder.time.setText(new SimpleDateFormat("MM-dd HH:mm")
				.format(new Date(conversation.getLastPostTime() * 1000L)));

		return convertView;
	}

	/**
	 * Caches one inflated row's child views; one instance is created per inflated row.
	 */
	class ViewHolder {
		ImageView avatar;
		TextView content;
		TextView name;
		TextView time;
		TextView unreadCount;
	}

}
