/*
 * Keeps the signed-in user's account details, third-party login ids, device details, screen flags,
 * cached counts and the currently selected friend as key/value pairs in one private
 * SharedPreferences file. Each setter writes a single key with apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a getter called right after a
 * setter already sees the new value. Each getter supplies its own default for a key that was never
 * written: empty text for most strings, false for most flags, "0" for counts, 0 for the login
 * type, true for first use.
 */
package com.miterix.books.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录状态和用户信息（一个SharedPreferences文件，每项一个键）
 */
public class SharePreferenceUtil {
	/**
	 * Name of the preferences file; changing it makes every stored value read as unset, because
	 * all getters would then look in a new, empty file.
	 */
	private static final String FILE_NAME = "miterix_books";
	/**
	 * Handle to the preferences file, fetched once in the constructor and shared by every
	 * accessor; instances keep no other state, so any number of them read and write the same
	 * values.
	 */
	private final SharedPreferences sp;

	public SharePreferenceUtil(Context context) {
		// MODE_PRIVATE limits the file to this app, and the same name from any Context refers to
		// the same file, so an Activity and a Service see each other's writes.
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	// 登录用户ID
	public void setUserID(String value) {
		// Each setter opens its own editor and applies one key, so storing several related keys is
		// several separate apply() calls, not one batch that lands all at once.
		sp.edit().putString("UserID", value).apply();
	}

	public String getUserID() {
		// Returns "" rather than null when no user has been stored, so callers should test for
		// empty text.
		return sp.getString("UserID", "");
	}

	// 登录用户名
	public void setUserName(String value) {
		sp.edit().putString("UserName", value).apply();
	}

	public String getUserName() {
		return sp.getString("UserName", "");
	}

	// 登录密码
	public void setPassWord(String value) {
		// Saved as the plain string passed in, under the key "PassWord".
		sp.edit().putString("PassWord", value).apply();
	}

	public String getPassWord() {
		return sp.getString("PassWord", "");
	}

	// 用户编号
	public void setPeopleNu(String value) {
		sp.edit().putString("PeopleNu", value).apply();
	}

	// 手机号
	public void setMoblie(String value) {
		// The setter and getter must use the identical key text "Moblie"; changing the spelling in
		// only one of them makes the getter return "" even after a value was saved.
		sp.edit().putString("Moblie", value).apply();
	}

	public String getMoblie() {
		return sp.getString("Moblie", "");
	}

	// QQ号
	public void setQQ(String value) {
		sp.edit().putString("QQ", value).apply();
	}

	public String getQQ() {
		return sp.getString("QQ", "");
	}

	// 旺旺号
	public void setWW(String value) {
		sp.edit().putString("WW", value).apply();
	}

	public String getWW() {
		return sp.getString("WW", "");
	}

	// 邮箱
	public void setEmail(String value) {
		sp.edit().putString("Email", value).apply();
	}

	public String getEmail() {
		return sp.getString("Email", "");
	}

	// 所在城市（空=全部城市）

	public String getCity() {
		// With nothing stored this returns "", which the comment above treats as meaning every
		// city.
		return sp.getString("City", "");
	}

	// 是否已登录
	public void setIfLogin(boolean value) {
		sp.edit().putBoolean("IfLogin", value).apply();
	}

	public boolean getIfLogin() {
		// Defaults to false, so a fresh install or cleared data reads as logged out.
		return sp.getBoolean("IfLogin", false);
	}

	// 是否记住账号（自动登录）
	public void setIfSaveUserName(boolean value) {
		sp.edit().putBoolean("IfSaveUserName", value).apply();
	}

	public boolean getIfSaveUserName() {
		// Defaults to false, so the account is not remembered until this flag is written as true.
		return sp.getBoolean("IfSaveUserName", false);
	}

	// 第三方登录类型 0普通 1QQ 2微信 3新浪微博
	public void setIfThreeLogin(int value) {
		// Stored as an int under "IfThreeLogin"; the getter returns 0 when nothing was written,
		// which is the ordinary-login code.
		sp.edit().putInt("IfThreeLogin", value).apply();
	}

	public int getIfThreeLogin() {
		return sp.getInt("IfThreeLogin", 0);
	}

	// QQ openid
	public void setQQUid(String value) {
		sp.edit().putString("QQUid", value).apply();
	}

	// 微信 openid
	public void setWXUid(String value) {
		sp.edit().putString("WXUid", value).apply();
	}

	public String getWXUid() {
		return sp.getString("WXUid", "");
	}

	// 新浪微博 uid
	public void setSINAUid(String value) {
		sp.edit().putString("SINAUid", value).apply();
	}

	// 是否第一次使用（第一次时保存手机信息）
	public void setIsFirstUse(boolean value) {
		sp.edit().putBoolean("IsFirstUse", value).apply();
	}

	public boolean getIsFirstUse() {
		// Unlike the other flags this one defaults to true, so every read reports first use until
		// setIsFirstUse(false) has been stored.
		return sp.getBoolean("IsFirstUse", true);
	}

	// 手机品牌
	public void setBrand(String value) {
		sp.edit().putString("Brand", value).apply();
	}

	// 手机型号
	public void setModel(String value) {
		sp.edit().putString("Model", value).apply();
	}

	// 手机系统版本号
	public void setRelease(String value) {
		sp.edit().putString("Release", value).apply();
	}

	// 手机SIM卡识别码
	public void setImei(String value) {
		sp.edit().putString("Imei", value).apply();
	}

	// 手机设备ID
	public void setMeid(String value) {
		sp.edit().putString("Meid", value).apply();
	}

	// 上次检查版本的日期 yyyy年MM月dd日
	public void setDateNow(String value) {
		// Stored as whatever text the caller passes; nothing here checks it against the date
		// format in the comment above, and an unset value reads as "".
		sp.edit().putString("DateNow", value).apply();
	}

	public String getDateNow() {
		return sp.getString("DateNow", "");
	}

	// 数据是否有变化（列表需要重新加载）
	public void setIfChange(boolean value) {
		sp.edit().putBoolean("IfChange", value).apply();
	}

	public boolean getIfChange() {
		// Reading the flag does not reset it; it stays true until some caller explicitly writes
		// false.
		return sp.getBoolean("IfChange", false);
	}

	// 购书申请
	public void setGouShuShenQing(boolean value) {
		// This and the following per-list flags are plain booleans that default to false, so a
		// screen whose flag was never written is treated as unchanged.
		sp.edit().putBoolean("GouShuShenQing", value).apply();
	}

	public boolean getGouShuShenQing() {
		return sp.getBoolean("GouShuShenQing", false);
	}

	// 还书申请
	public void setHuanShuShenQing(boolean value) {
		sp.edit().putBoolean("HuanShuShenQing", value).apply();
	}

	public boolean getHuanShuShenQing() {
		return sp.getBoolean("HuanShuShenQing", false);
	}

	// 借书申请
	public void setJieShuShenQing(boolean value) {
		sp.edit().putBoolean("JieShuShenQing", value).apply();
	}

	public boolean getJieShuShenQing() {
		return sp.getBoolean("JieShuShenQing", false);
	}

	// 漂流申请
	public void setPiaoLiuShenQing(boolean value) {
		sp.edit().putBoolean("PiaoLiuShenQing", value).apply();
	}

	public boolean getPiaoLiuShenQing() {
		return sp.getBoolean("PiaoLiuShenQing", false);
	}

	// 购书收书
	public void setGouShuShouShu(boolean value) {
		sp.edit().putBoolean("GouShuShouShu", value).apply();
	}

	public boolean getGouShuShouShu() {
		return sp.getBoolean("GouShuShouShu", false);
	}

	// 还书收书
	public void setHuanShuShouShu(boolean value) {
		sp.edit().putBoolean("HuanShuShouShu", value).apply();
	}

	public boolean getHuanShuShouShu() {
		return sp.getBoolean("HuanShuShouShu", false);
	}

	// 借书收书
	public void setJieShuShouShu(boolean value) {
		sp.edit().putBoolean("JieShuShouShu", value).apply();
	}

	public boolean getJieShuShouShu() {
		return sp.getBoolean("JieShuShouShu", false);
	}

	// 漂流收书
	public void setPiaoLiuShouShu(boolean value) {
		sp.edit().putBoolean("PiaoLiuShouShu", value).apply();
	}

	public boolean getPiaoLiuShouShu() {
		return sp.getBoolean("PiaoLiuShouShu", false);
	}

	// 我的关于动态
	public void setIfShowWoguandongtai(boolean value) {
		sp.edit().putBoolean("IfShowWoguandongtai", value).apply();
	}

	// 待确认的收书信息
	public void setIfShowShouShuqueren(boolean value) {
		sp.edit().putBoolean("IfShowShouShuqueren", value).apply();
	}

	// 好友申请
	public void setHaoYouShenQing(boolean value) {
		sp.edit().putBoolean("HaoYouShenQing", value).apply();
	}

	public boolean getHaoYouShenQing() {
		return sp.getBoolean("HaoYouShenQing", false);
	}

	// 在借书籍
	public void setZaiJieShuJi(boolean value) {
		sp.edit().putBoolean("ZaiJieShuJi", value).apply();
	}

	public boolean getZaiJieShuJi() {
		return sp.getBoolean("ZaiJieShuJi", false);
	}

	// 发出信息
	public void setFaChuXinXi(boolean value) {
		sp.edit().putBoolean("FaChuXinXi", value).apply();
	}

	public boolean getFaChuXinXi() {
		return sp.getBoolean("FaChuXinXi", false);
	}

	// 收到信息
	public void setShouDaoXinXi(boolean value) {
		sp.edit().putBoolean("ShouDaoXinXi", value).apply();
	}

	public boolean getShouDaoXinXi() {
		return sp.getBoolean("ShouDaoXinXi", false);
	}

	// 借出未还
	public void setJieChuWeiHuan(boolean value) {
		sp.edit().putBoolean("JieChuWeiHuan", value).apply();
	}

	public boolean getJieChuWeiHuan() {
		return sp.getBoolean("JieChuWeiHuan", false);
	}

	// 借入在读
	public void setJieRuZaiDu(boolean value) {
		sp.edit().putBoolean("JieRuZaiDu", value).apply();
	}

	public boolean getJieRuZaiDu() {
		return sp.getBoolean("JieRuZaiDu", false);
	}

	// 收藏数量
	public void settv_shoucang_num(String value) {
		// Counts are kept as text, not numbers, so they can be shown directly; code doing
		// arithmetic on them must parse the string itself.
		sp.edit().putString("tv_shoucang_num", value).apply();
	}

	public String gettv_shoucang_num() {
		// Defaults to "0" rather than "", so an unset count still displays a number.
		return sp.getString("tv_shoucang_num", "0");
	}

	// 出借数量
	public void settv_chujie_num(String value) {
		sp.edit().putString("tv_chujie_num", value).apply();
	}

	public String gettv_chujie_num() {
		return sp.getString("tv_chujie_num", "0");
	}

	// 出售数量
	public void settv_chushou_num(String value) {
		sp.edit().putString("tv_chushou_num", value).apply();
	}

	public String gettv_chushou_num() {
		return sp.getString("tv_chushou_num", "0");
	}

	// 漂流数量
	public void settv_piaoliu_num(String value) {
		sp.edit().putString("tv_piaoliu_num", value).apply();
	}

	public String gettv_piaoliu_num() {
		return sp.getString("tv_piaoliu_num", "0");
	}

	// 借出中数量
	public void settv_jiechuzhong_num(String value) {
		sp.edit().putString("tv_jiechuzhong_num", value).apply();
	}

	public String gettv_jiechuzhong_num() {
		return sp.getString("tv_jiechuzhong_num", "0");
	}

	// 借入中数量
	public void settv_jieruzhong_num(String value) {
		sp.edit().putString("tv_jieruzhong_num", value).apply();
	}

	public String gettv_jieruzhong_num() {
		return sp.getString("tv_jieruzhong_num", "0");
	}

	// 选中的是机构（否则是好友）
	public void setIsJiGou(boolean value) {
		// A true value marks an organisation as selected; the false default means a friend is
		// assumed when nothing was stored.
		sp.edit().putBoolean("IsJiGou", value).apply();
	}

	public boolean getIsJiGou() {
		return sp.getBoolean("IsJiGou", false);
	}

	// 选中好友的用户编号
	public void setFriend_peopleid(String value) {
		// The Friend_ keys together describe one selected contact; selecting another friend
		// overwrites them key by key, so any field not rewritten still holds the previous friend's
		// value.
		sp.edit().putString("Friend_peopleid", value).apply();
	}

	public String getFriend_peopleid() {
		return sp.getString("Friend_peopleid", "");
	}

	// 选中好友的ID
	public void setFriend_trueid(String value) {
		sp.edit().putString("Friend_trueid", value).apply();
	}

	public String getFriend_trueid() {
		return sp.getString("Friend_trueid", "");
	}

	// 选中好友的用户名
	public void setFriend_yonghuming(String value) {
		sp.edit().putString("Friend_yonghuming", value).apply();
	}

	public String getFriend_yonghuming() {
		return sp.getString("Friend_yonghuming", "");
	}

	// 选中好友的姓名
	public void setFriend_xingming(String value) {
		sp.edit().putString("Friend_xingming", value).apply();
	}

	public String getFriend_xingming() {
		return sp.getString("Friend_xingming", "");
	}

	// 选中好友的昵称
	public void setFriend_nicheng(String value) {
		sp.edit().putString("Friend_nicheng", value).apply();
	}

	public String getFriend_nicheng() {
		return sp.getString("Friend_nicheng", "");
	}

	// 选中好友的QQ
	public void setFriend_qq(String value) {
		sp.edit().putString("Friend_qq", value).apply();
	}

	public String getFriend_qq() {
		return sp.getString("Friend_qq", "");
	}

	// 选中好友的微信
	public void setFriend_weixin(String value) {
		sp.edit().putString("Friend_weixin", value).apply();
	}

	public String getFriend_weixin() {
		return sp.getString("Friend_weixin", "");
	}

	// 选中好友的邮箱
	public void setFriend_youxiang(String value) {
		sp.edit().putString("Friend_youxiang", value).apply();
	}

	public String getFriend_youxiang() {
		return sp.getString("Friend_youxiang", "");
	}

	// 选中好友的手机
	public void setFriend_shouji(String value) {
		sp.edit().putString("Friend_shouji", value).apply();
	}

	public String getFriend_shouji() {
		return sp.getString("Friend_shouji", "");
	}

	// 选中好友的地址
	public void setFriend_address(String value) {
		sp.edit().putString("Friend_address", value).apply();
	}

	public String getFriend_address() {
		return sp.getString("Friend_address", "");
	}
}
