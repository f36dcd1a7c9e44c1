/*
 * Mutable bean for one timeline group: a status name and its list of steps, both null until set.
 * StatusExpandAdapter treats a null list as having no children.
 */
package com.miterix.books.entity;

import java.util.List;

/**
 * 时间轴的一级状态（如“借出”），含其下的二级状态列表。
 */
public class OneStatusEntity {
	private String statusName;
	private List<TwoStatusEntity> twoList;

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public List<TwoStatusEntity> getTwoList() {
		return twoList;
	}

	public void setTwoList(List<TwoStatusEntity> twoList) {
		this.twoList = twoList;
	}
}
