package com.cmcc.jx.ict.ganzhoushizhi.special.bean;

/**
 * Age and marriage state are strings here, unlike the int fields in FavoriteBean.
 */
public class MemberBean {
	public String memberPhone = "";//成员电话
	public int position = -1;//成员职位
	public String memberName = "";//成员姓名
	public String memberIcon = "";//成员的Iconurl
	public String memberAge = "";//成员年龄
	public boolean isMale = true;//成员是否为男性
	public String marryState = "";//成员婚姻情况
	public String interest = "";//兴趣
	public String birthDay = "";//生日
}
