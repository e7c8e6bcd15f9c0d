/*
 * Starts the Titanium application. It registers fixed app metadata, installs an asset decryptor
 * and creates a V8 runtime with four native modules bound by id. It then starts the Kroll runtime,
 * lets modules hook app creation and records their descriptive info. The order in onCreate
 * matters: metadata comes before postAppInfo, module bootstraps before KrollRuntime.init, and
 * module hooks after postOnCreate.
 */
package com.e.rakuraku.lorlalor.ch;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class BeautecamchApplication extends TiApplication {

    private static final String TAG = "BeautecamchApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before postAppInfo runs so that call sees this app's metadata.
        appInfo = new BeautecamchAppInfo(this);
        postAppInfo();

        // Installed before the runtime is initialised, so asset reads that follow it go through
        // this decryptor.
        KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

        V8Runtime v8 = new V8Runtime();
        // Each bootstrap class is registered under its module id, and every registration has to
        // precede KrollRuntime.init below.
        v8.addExternalModule("com.lorlalor.ti.module.androidskincheck", com.lorlalor.ti.module.androidskincheck.AndroidskincheckBootstrap.class);
        v8.addExternalModule("android.gcm", android.gcm.AndroidgcmBootstrap.class);
        v8.addExternalModule("sg.flurry", sg.flurry.AndroidflurryBootstrap.class);
        v8.addExternalModule("facebook", facebook.FacebookBootstrap.class);
        KrollRuntime.init(this, v8);

        postOnCreate();

        // Three of the four modules get an onAppCreate hook; sg.flurry only has its info recorded.
        com.lorlalor.ti.module.androidskincheck.AndroidskincheckModule.onAppCreate(this);
        KrollModule.addCustomModuleInfo(new KrollModuleInfo("androidskincheck", "com.lorlalor.ti.module.androidskincheck", "663da367-88c8-4eff-b265-2137fe57c586", "1.0.2", "Example Camera Module", "Taro Yamada", "Specify your license", "Copyright (c) 2015 company.example"));
        
        android.gcm.AndroidgcmModule.onAppCreate(this);
        KrollModule.addCustomModuleInfo(new KrollModuleInfo("AndroidGCM", "android.gcm", "511b3e98-8a71-4ab7-b137-6b1b00c2940f", "1.0.1", "Example GCM Module", "Taro Yamada", "Specify your license", "Copyright (c) 2015 company.example"));
        
        KrollModule.addCustomModuleInfo(new KrollModuleInfo("androidflurry", "sg.flurry", "bdbeae58-dcd9-4460-9e18-367f44b2306c", "2.0", "Flurry for android", "John Smith", "The MIT License (MIT)", "Copyright (c) 2013 by Sample Works"));
        facebook.TiFacebookModule.onAppCreate(this);
        KrollModule.addCustomModuleInfo(new KrollModuleInfo("Facebook", "facebook", "e4f7ac61-1ee7-44c5-bc27-fa6876e2dce9", "4.0.5", "facebook", "Alex Sample and Sam Sample (Appcelerator)", "Apache License Version 2.0", "Copyright (c) 2014 by Alex Sample, Copyright (c) 2009-2015 by Appcelerator"));
    }

    /**
     * Left empty, so no module check runs for the root activity.
     */
    @Override
    public void verifyCustomModules(TiRootActivity rootActivity) {
    }
}
