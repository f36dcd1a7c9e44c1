/*
 * Holds one record of the user's activity list as plain fields with accessors and no logic:
 * whatever parses the server data calls the setters, and list code reads values back through the
 * getters. Nothing is checked or converted, so each String field stays null and type stays 0 until
 * its setter runs, and times, prices and page counts keep the textual form they were given.
 */
package com.miterix.books.utils;

/**
 * 我的动态（借还、申请、收书确认）列表的一条记录。
 */
public class WoGuanDongTaiModel {
	/**
	 * Timestamps are held as the raw strings received; any date handling happens in the code that
	 * reads them.
	 */
	private String addtime;
	private String bookid;
	private String changetime;
	private String changeType;
	private String chubanshe;
	private String flag;
	private String flowcontent;
	private String id;
	private String jiage;
	private String jianjie;
	private String linkid;
	private String linkname;
	private String linktrue;
	private String name;
	private String pagenum;
	private String peopleid;
	private String shuming;
	private String tiaoma;
	/**
	 * The only primitive field, so an unset record reads 0 rather than null; code that branches on
	 * it cannot tell an unset type from an explicit 0.
	 */
	private int type;
	private String xingming;
	private String yonghuming;
	private String zhubian;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getChangetime() {
		return changetime;
	}

	public void setChangetime(String changetime) {
		this.changetime = changetime;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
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

	public void setJianjie(String jianjie) {
		this.jianjie = jianjie;
	}

	public String getLinkid() {
		return linkid;
	}

	public void setLinkid(String linkid) {
		this.linkid = linkid;
	}

	public void setLinkname(String linkname) {
		this.linkname = linkname;
	}

	public String getLinktrue() {
		return linktrue;
	}

	public void setLinktrue(String linktrue) {
		this.linktrue = linktrue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPagenum(String pagenum) {
		this.pagenum = pagenum;
	}

	public String getPeopleid() {
		return peopleid;
	}

	public void setPeopleid(String peopleid) {
		this.peopleid = peopleid;
	}

	public String getShuming() {
		return shuming;
	}

	public void setShuming(String shuming) {
		this.shuming = shuming;
	}

	public void setTiaoma(String tiaoma) {
		this.tiaoma = tiaoma;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Stores the value as given; no range of allowed type codes is enforced here.
		this.type = type;
	}

	public String getXingming() {
		return xingming;
	}

	public void setXingming(String xingming) {
		this.xingming = xingming;
	}

	public void setYonghuming(String yonghuming) {
		this.yonghuming = yonghuming;
	}

	public void setZhubian(String zhubian) {
		this.zhubian = zhubian;
	}
}
