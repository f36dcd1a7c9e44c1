/*
 * Plain holder for one entry in a book list. Every field is a String with no conversion or
 * validation and starts null until its setter runs. sortLetters is the key BookComparator orders
 * entries by, so a value other than a single uppercase letter places the entry after the A-Z
 * group.
 */
package com.miterix.books.utils;

/**
 * 书籍列表的一条记录：书本信息、所有者与按拼音首字母排序用的 sortLetters。
 */
public class BookModel {
	private String bookid;
	private String changeType;
	private String chubanshe;
	private String flag;
	private String flowcontent;
	private String id;
	private String jiage;
	private String jianjie;
	private String name;
	private String pagenum;
	private String shuming;
	/**
	 * Read by BookComparator; null here sorts the same as "#".
	 */
	private String sortLetters;
	private String tiaoma;
	private String trueName;
	private String type;
	private String userId;
	private String userName;
	private String zhubian;

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getChubanshe() {
		return chubanshe;
	}

	public void setChubanshe(String chubanshe) {
		this.chubanshe = chubanshe;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getFlowcontent() {
		return flowcontent;
	}

	public void setFlowcontent(String flowcontent) {
		this.flowcontent = flowcontent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJiage(String jiage) {
		this.jiage = jiage;
	}

	public String getJianjie() {
		return jianjie;
	}

	public void setJianjie(String jianjie) {
		this.jianjie = jianjie;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPagenum() {
		return pagenum;
	}

	public void setPagenum(String pagenum) {
		this.pagenum = pagenum;
	}

	public String getShuming() {
		return shuming;
	}

	public void setShuming(String shuming) {
		this.shuming = shuming;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getTiaoma() {
		return tiaoma;
	}

	public void setTiaoma(String tiaoma) {
		this.tiaoma = tiaoma;
	}

	public String getTrueName() {
		return trueName;
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getZhubian() {
		return zhubian;
	}

	public void setZhubian(String zhubian) {
		this.zhubian = zhubian;
	}
}
