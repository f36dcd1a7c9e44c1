/*
 * Plain holder for one entry in a person list, with every field a String that starts null until
 * set. It has no logic. Its sortLetters field plays the same ordering role as in BookModel, but
 * BookComparator accepts only BookModel.
 */
package com.miterix.books.utils;

/**
 * 好友、家人或机构列表的一条记录，sortLetters 为姓名拼音的首字母。
 */
public class PeopleModel {
	private String address;
	private String dianhua;
	private String id;
	private String name;
	private String peopleid;
	private String qq;
	private String shouji;
	/**
	 * A key that is null or not a single uppercase letter would belong to the group after A-Z if
	 * ordered by the same rule as BookComparator.
	 */
	private String sortLetters;
	private String weixin;
	private String xingming;
	private String yonghuming;
	private String youxiang;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDianhua(String dianhua) {
		this.dianhua = dianhua;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeopleid() {
		return peopleid;
	}

	public void setPeopleid(String peopleid) {
		this.peopleid = peopleid;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getShouji() {
		return shouji;
	}

	public void setShouji(String shouji) {
		this.shouji = shouji;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getXingming() {
		return xingming;
	}

	public void setXingming(String xingming) {
		this.xingming = xingming;
	}

	public String getYonghuming() {
		return yonghuming;
	}

	public void setYonghuming(String yonghuming) {
		this.yonghuming = yonghuming;
	}

	public String getYouxiang() {
		return youxiang;
	}

	public void setYouxiang(String youxiang) {
		this.youxiang = youxiang;
	}
}
