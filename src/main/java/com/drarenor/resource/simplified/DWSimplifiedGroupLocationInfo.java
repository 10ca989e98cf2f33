package com.drarenor.resource.simplified;

import java.net.URL;

/**
 * Where a group declared by a META-INF/dap.info file lies: the group's name, its business
 * extension layer and the jar file or class path folder that holds the file.
 */
public class DWSimplifiedGroupLocationInfo {
    /**
     * 分组名称
     */
    private final String name;

    /**
     * 业务扩展层，0 为基础层
     */
    private final int businessLayer;

    /**
     * 分组的位置（jar文件或ClassPath目录的URL）
     */
    private final URL data;

    /**
     * 构造器
     */
    public DWSimplifiedGroupLocationInfo(String name, int businessLayer, URL data) {
        // Values are stored without checks; name may be null.
        this.name = name;
        this.businessLayer = businessLayer;
        this.data = data;
    }

    /**
     * 获取分组名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 获取业务扩展层
     */
    public int getBusinessLayer() {
        return this.businessLayer;
    }

    /**
     * 获取分组的位置
     */
    public Object getData() {
        // The value is the URL given to the constructor, typed as Object, so callers must cast it
        // back to URL.
        return this.data;
    }
}
