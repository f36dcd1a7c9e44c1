/*
 * Binds a list of BookModel items to item_sort_listview rows, showing the catalog letter only on
 * the first row whose sort letter matches. The title falls back from name to shuming when the name
 * is null or empty. updateListView swaps in a new list and redraws. getPositionForSection scans
 * from the top, so each row costs a linear search over the list.
 */
package com.miterix.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.utils.BookModel;

import java.util.List;

/**
 * 按拼音首字母排好序的书籍列表：每个字母的第一本书上方显示该字母。
 */
public class BookAdapter extends BaseAdapter {
	private List<BookModel> list = null;
	private Context mContext;

	public BookAdapter(Context mContext, List<BookModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<BookModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty, but getItem and getView read the list directly.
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
		final BookModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so layout params from the XML root are not applied.
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sort_listview, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 根据position获取分类的首字母的char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// Example: sort letters A, A, B give sections 65, 65, 66, so rows 0 and 2 show their
			// letter and row 1 hides it.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		String name = mContent.getName();
		if (name == null || name.length() == 0) {
			name = mContent.getShuming();
		}
		viewHolder.tvTitle.setText(name);

		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	private int getSectionForPosition(int position) {
		return firstLetter(list.get(position).getSortLetters());
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置，没有则为 -1
	 */
	public int getPositionForSection(int section) {
		// Returns the first match in list order, so a letter's header marks a group's top only
		// when the list is grouped by letter.
		for (int i = 0; i < getCount(); i++) {
			if (firstLetter(list.get(i).getSortLetters()) == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uppercases the string and takes its first char, so "abc" and "A" both give 'A' (65). A null
	 * or empty string groups under '#'. PeopleAdapter uses it too.
	 */
	static int firstLetter(String sortStr) {
		if (sortStr == null || sortStr.length() == 0) {
			return '#';
		}
		return sortStr.toUpperCase().charAt(0);
	}
}
