/*
 * Feeds a ListView with chat entries, each row showing the entry's nickname followed by a colon,
 * then its message text. The adapter reads the list it was given, so callers append to that same
 * list and call notifyDataSetChanged; setAdpter swaps in another list.
 */
package me.papa.live.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.papa.R;

class ChatAdapter extends BaseAdapter {
	Context context;
	private List<ChatEntity> items;

	public ChatAdapter(Context context, List<ChatEntity> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled row is reused when the ListView supplies one and the chat layout is inflated
		// only otherwise; both text views are set on every call, so recycled rows show no stale
		// text.
		View v = convertView;
		if (v == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			v = mInflater.inflate(R.layout.live_layout_chat, null);
		}
		ChatEntity entity = items.get(pos);
		TextView textview_msg = (TextView) v.findViewById(R.id.textview_msg);
		TextView textview_nickname = (TextView) v.findViewById(R.id.textview_nickname);
		String nickname = new String();

		textview_nickname.setText(entity.m_nickName + ":");
		textview_msg.setText(entity.m_user_msg);

		return v;
	}

	public void setAdpter(List<ChatEntity> m_entities) {
		this.items = m_entities;
	}

}
