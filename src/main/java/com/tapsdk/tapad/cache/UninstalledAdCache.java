/*
 * Records downloaded but uninstalled ads in one static in-memory list.
 */
package com.tapsdk.tapad.cache;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存中记录已下载未安装的广告
 */
public class UninstalledAdCache {

    private static final List<UninstalledAdInfo> uninstalledAds = new ArrayList<>();

    /**
     * Synchronized on the class, so adds from several threads do not corrupt the shared ArrayList.
     */
    public static synchronized void add(UninstalledAdInfo info) {
        uninstalledAds.add(info);
    }
}
