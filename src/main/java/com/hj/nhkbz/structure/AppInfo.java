/*
 * Plain holder for one app entry: name, icon, description, version, download link and page link,
 * each set and read through a matching setter and getter with no checking or conversion.
 */
package com.hj.nhkbz.structure;

/**
 * All fields start null, and each getter returns whatever its setter last stored.
 */
public class AppInfo {
    private String appName;
    private String appIcon;
    private String desc;
    private String ver;
    private String downUrl;
    private String linkUrl;
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
    public String getAppIcon() {
        return appIcon;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public String getDesc() {
        return desc;
    }
    public void setVer(String ver) {
        this.ver = ver;
    }
    public String getVer() {
        return ver;
    }
    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }
    public String getDownUrl() {
        return downUrl;
    }
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
    public String getLinkUrl() {
        return linkUrl;
    }
}
