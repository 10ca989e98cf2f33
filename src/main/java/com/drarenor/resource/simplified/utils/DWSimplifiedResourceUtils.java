/*
 * Parses the comma-separated list of business extension layers and maps a layer name to its
 * position counted from 1, with 0 meaning the base layer.
 */
package com.drarenor.resource.simplified.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the business extension layers in order and gives each layer's position.
 */
public final class DWSimplifiedResourceUtils {
    /**
     * 业务扩展层名称，按顺序
     */
    private static volatile List<String> businessExtensionLayers = new ArrayList<>();

    private DWSimplifiedResourceUtils() {
    }

    /**
     * 初始化业务扩展层，layersString 为逗号分隔的层名称
     */
    public static void initBusinessExtensionLayers(String layersString) {
        List<String> layers = new ArrayList<>();

        if(layersString != null) {
            for(String layer: layersString.split(",")) {
                // Blank pieces from input such as "a,,b" or a trailing comma are dropped, so they
                // never take up a position.
                if(!layer.isBlank()) {
                    layers.add(layer.trim());
                }
            }
        }

        // The new list replaces the old one in a single volatile write, so readers see either the
        // old list or the new one whole.
        businessExtensionLayers = layers;
    }

    /**
     * 获取业务层：层名称在列表中的位置（从1开始），无名称或不在列表中为 0（基础层）
     */
    public static int getBusinessLayer(String layerName) {
        // With layers "other, custom", the name " custom " trims to "custom" and gives 2. An
        // unknown name gives indexOf -1, plus 1, which is 0, the same as no name.
        return layerName == null ? 0 : businessExtensionLayers.indexOf(layerName.trim()) + 1;
    }
}
