package com.e.rakuraku.lorlalor.ch;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Asset crypt handed to the runtime. The app ships no encrypted assets, so nothing is decoded and
 * every asset is read as a plain one.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt {

    @Override
    public String readAsset(String path) {
        return null;
    }
}
