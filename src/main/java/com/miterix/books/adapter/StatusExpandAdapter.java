/*
 * Feeds an ExpandableListView with a two-level timeline. Each OneStatusEntity is a group row
 * showing its status name, and each TwoStatusEntity in its twoList is a child row with a name and
 * a completion time, coloured by its finished flag. Ids are plain positions, hasStableIds returns
 * false, and children are not selectable. Views are recycled through holders kept in each row's
 * tag.
 */
package com.miterix.books.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.entity.OneStatusEntity;
import com.miterix.books.entity.TwoStatusEntity;

import java.util.List;

/**
 * 时间轴：一级状态为组，二级状态（名称与完成时间）为组内各项；已完成的深色，未完成的灰色。
 */
public class StatusExpandAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater = null;
	private List<OneStatusEntity> oneList;

	public StatusExpandAdapter(Context context, List<OneStatusEntity> oneList) {
		this.oneList = oneList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		// A null group list shows nothing.
		return oneList == null ? 0 : oneList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose twoList is null reports zero children.
		List<TwoStatusEntity> twoList = oneList.get(groupPosition).getTwoList();
		return twoList == null ? 0 : twoList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return oneList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return oneList.get(groupPosition).getTwoList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, so they are unique only together with the group
		// position.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids are positions, which shift whenever the lists change.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.one_status_item, null);
			holder.groupName = (TextView) convertView.findViewById(R.id.one_status_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		holder.groupName.setText(oneList.get(groupPosition).getStatusName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildViewHolder viewHolder = null;
		TwoStatusEntity entity = (TwoStatusEntity) getChild(groupPosition, childPosition);
		if (convertView == null) {
			viewHolder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.two_status_item, null);
			viewHolder.twoStatusName = (TextView) convertView.findViewById(R.id.two_status_name);
			viewHolder.twoCompleteTime = (TextView) convertView.findViewById(R.id.two_complete_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		viewHolder.twoStatusName.setText(entity.getStatusName());
		viewHolder.twoCompleteTime.setText(entity.getCompleteTime());
		// Finished steps get a dark name and a green time; unfinished steps are grey. Both
		// branches set colours because a recycled row may still carry the other state's colours.
		if (entity.isIsfinished()) {
			viewHolder.twoStatusName.setTextColor(Color.parseColor("#333333"));
			viewHolder.twoCompleteTime.setTextColor(Color.parseColor("#2E8B57"));
		} else {
			viewHolder.twoStatusName.setTextColor(Color.parseColor("#999999"));
			viewHolder.twoCompleteTime.setTextColor(Color.parseColor("#999999"));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable as items.
		return false;
	}

	private class GroupViewHolder {
		TextView groupName;
	}

	private class ChildViewHolder {
		TextView twoStatusName;
		TextView twoCompleteTime;
	}
}
