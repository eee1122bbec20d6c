/*
 * Mutable description of one menu row: id, title, subtitle, a count held as text, and flags for a
 * red count, a separator row, a tip and a custom view.
 */
package me.papa.model;

public class MenuInfo {

	private int id;
	private String title;
	private String subTitle;
	/**
	 * Held as a String, so any text can be shown here, not only digits.
	 */
	private String count;
	private boolean redCount;
	private boolean seperator;
	private boolean tip;
	
	private boolean cumtomView;

	public MenuInfo() {

	}
	
	/**
	 * Only the separator flag is set; id stays 0, the texts stay null and the other flags false.
	 */
	public MenuInfo(boolean seperator) {
		setSeperator(seperator);
	}
	
	public String getCount() {
		return count;
	}

	public int getId() {
		return id;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCumtomView() {
		return cumtomView;
	}
	
	public boolean isRedCount() {
		return redCount;
	}
	
	public boolean isSeperator() {
  		return seperator;
  	}
	
	public boolean isTip() {
		return tip;
	}
	
	public void setCount(String count) {
		this.count = count;
	}

	public void setCumtomView(boolean cumtomView) {
		this.cumtomView = cumtomView;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setRedCount(boolean redCount) {
		this.redCount = redCount;
	}
	
	public void setSeperator(boolean seperator) {
		this.seperator = seperator;
	}
	
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public void setTip(boolean tip) {
		this.tip = tip;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
