/*
 * Binds PeopleModel items to item_sort_listview rows, showing the catalog letter above the first
 * row of each letter in the same way as BookAdapter and reusing its firstLetter. The mode is fixed
 * at construction: 1 adds the address on a second line, and any other value shows the name alone.
 * updateListView replaces the list and asks the list view to redraw.
 */
package com.miterix.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.utils.PeopleModel;

import java.util.List;

/**
 * 按拼音首字母排好序的人员列表：mode 0 为好友/家人（显示姓名），mode 1 为机构（姓名下加地址）。
 * 每个字母的第一项上方显示该字母。
 */
public class PeopleAdapter extends BaseAdapter {
	private List<PeopleModel> list = null;
	private Context mContext;
	private int mode;

	public PeopleAdapter(Context mContext, List<PeopleModel> list, int mode) {
		this.mContext = mContext;
		this.list = list;
		this.mode = mode;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<PeopleModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final PeopleModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sort_listview, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 该分类首字母第一次出现时显示字母
		int section = BookAdapter.firstLetter(mContent.getSortLetters());
		// Compares against the first row with the same letter. With sort letters B, b, C, only
		// rows 0 and 2 show a letter, because b uppercases to B.
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		// A null name becomes empty, so the concatenation below never yields the text "null".
		String text = mContent.getName() == null ? "" : mContent.getName();
		if (mode == 1) {
			String address = mContent.getAddress();
			// Example in mode 1: name N and address X give two lines, N and then 地址：X. An empty or
			// null address leaves the name alone.
			if (address != null && address.length() > 0) {
				text = text + "\n地址：" + address;
			}
		}
		viewHolder.tvTitle.setText(text);

		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	/**
	 * 该首字母第一次出现的位置，没有则为 -1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (BookAdapter.firstLetter(list.get(i).getSortLetters()) == section) {
				return i;
			}
		}
		return -1;
	}
}
