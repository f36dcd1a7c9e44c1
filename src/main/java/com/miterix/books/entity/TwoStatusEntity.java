/*
 * Mutable bean for one timeline step. The time is kept as display text, not parsed, and isfinished
 * defaults to false, which StatusExpandAdapter draws in grey.
 */
package com.miterix.books.entity;

/**
 * 时间轴的二级状态：名称、完成时间、是否已完成。
 */
public class TwoStatusEntity {
	private String statusName;
	private String completeTime;
	private boolean isfinished;

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}

	public boolean isIsfinished() {
		return isfinished;
	}

	public void setIsfinished(boolean isfinished) {
		this.isfinished = isfinished;
	}
}
