/*
 * Plain data holder for a club: strings start as empty strings, the member count starts at 0 and
 * both flags start false.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.bean;

public class ClubBean {
	public String clubId = "";
	public String clubGroupId = "";//群Id
	public String clubName = "";
	public String clubIntro = "";
	public String clubServerIcon = "";
	public int clubMemberNum = 0;
	public String clubOwner = "";
	public String lastClubActionTime = "";
	public boolean isInClub = false;
	public boolean hasNewClubAction = false;
}
