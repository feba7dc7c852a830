package com.aldatia.niceplaytoollist;

/** 工具列按鈕的動作: 1 內嵌網頁, 2/4/5 瀏覽器, 3 無 **/

public class NPButtonAction {

	private int actiontype;
	private String iconurl;
	private String actionurl;
	private String appid;
	private String useraccount;
	private String userpwd;
	private String apikey;

	public NPButtonAction(int actiontype, String iconurl, String actionurl, String appid, String useraccount, String userpwd, String apikey) {
		this.actiontype = actiontype;
		this.iconurl = iconurl;
		this.actionurl = actionurl;
		this.appid = appid;
		this.useraccount = useraccount;
		this.userpwd = userpwd;
		this.apikey = apikey;
	}

	public int getActionType() {
		return actiontype;
	}

	public String getIconurl() {
		return iconurl;
	}

	public String getActionUrl() {
		return actionurl;
	}

	public String getAppId() {
		return appid;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public String getUserpwd() {
		return userpwd;
	}

	public String getApikey() {
		return apikey;
	}
}
