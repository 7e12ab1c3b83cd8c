/*
 * Wraps a data object with a type, ITEM or SECTION, and an optional section view, so that one list
 * can mix data rows with section rows.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.view.View;

public class SectionListItem {
	private Object dataObject; // 数据对象
	private int type = 0; // 0：Adapter数据项  1:Adapter显示项
	private View sectionView;

	public static final int ITEM = 0;
	public static final int SECTION = 1;

	public SectionListItem(Object dataObject, int type){
		this.dataObject = dataObject;
		this.type = type;
	}
	
	public Object getDataObject(){
		return this.dataObject;
	}
	
	public void setType(int type){
		this.type = type;
	}

	public int getType(){
		return type;
	}
	
	/**
	 * sectionView stays null until it is set here.
	 */
	public void setSectionView(View v){
		sectionView = v;
	}

	public View getSectionView(){
		return sectionView;
	}	
}
