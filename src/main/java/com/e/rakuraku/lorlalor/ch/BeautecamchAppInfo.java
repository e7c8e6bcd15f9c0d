/*
 * Supplies the app's fixed metadata to Titanium through ITiAppInfo: each getter returns a literal,
 * so a value changes only by editing this class. BeautecamchApplication creates one instance at
 * startup and assigns it before postAppInfo runs.
 */
package com.e.rakuraku.lorlalor.ch;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class BeautecamchAppInfo implements ITiAppInfo {

    private static final String LCAT = "AppInfo";

    /**
     * The application argument is not kept, and no getter depends on it or on any runtime state.
     */
    public BeautecamchAppInfo(TiApplication app) {
    }

    @Override
    public String getDeployType() {
        return "production";
    }

    @Override
    public String getId() {
        return "com.e.rakuraku.lorlalor.ch";
    }

    @Override
    public String getName() {
        return "beautecamch";
    }

    @Override
    public String getVersion() {
        return "4507";
    }

    @Override
    public String getPublisher() {
        return "Example Co., Ltd.";
    }

    @Override
    public String getUrl() {
        return "http://support.example/";
    }

    @Override
    public String getCopyright() {
        return "Copyright(C) Example Co., Ltd. All Rights Reserved.";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getIcon() {
        return "appicon.png";
    }

    @Override
    public boolean isAnalyticsEnabled() {
        // Returns true unconditionally, so analytics report as enabled in every build.
        return true;
    }

    @Override
    public String getGUID() {
        return "YOUR_APP_GUID";
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public String getBuildType() {
    	return "";
    }

}
