/*
 * Holds the fields of an app update description as plain strings: an update flag, an app store
 * type, a version number, a version description and a download address. It is Serializable, so the
 * whole object can be passed to code that accepts serialized objects, and it only stores and
 * returns values without checking them.
 */
package com.cyvovo.tvclient.requestEntity;

import java.io.Serializable;

public class UpdateInfo implements Serializable{

	// 升级标识
	private  String forceupdate;
	public String getForceupdate() {
		return forceupdate;
	}

	public void setForceupdate(String forceupdate) {
		this.forceupdate = forceupdate;
	}

	public String getApp_store_type() {
		return app_store_type;
	}

	public void setApp_store_type(String app_store_type) {
		this.app_store_type = app_store_type;
	}

	public String getVersionnum() {
		return versionnum;
	}

	public void setVersionnum(String versionnum) {
		this.versionnum = versionnum;
	}

	public String getVersiondescription() {
		return versiondescription;
	}

	public void setVersiondescription(String versiondescription) {
		this.versiondescription = versiondescription;
	}

	public String getUpdateurl() {
		return updateurl;
	}

	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}

	private String app_store_type;
	// 版本号
	private String versionnum;
	// 版本描述
	private String versiondescription;
	// 下载地址
	private String updateurl;
}
