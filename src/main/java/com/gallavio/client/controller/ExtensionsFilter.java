/*
 * Holds a label key, an icon id and a list of file extensions, and returns the extensions joined
 * with commas.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensionsFilter implements Serializable {


    private List<String> extensions = new ArrayList<String>();

    private String visibleName;

    private int iconId;

    public ExtensionsFilter(String visibleNameKey, int iconId, String...extensions) {
        this.visibleName = visibleNameKey;
        this.iconId = iconId;
        // Extensions keep the order they were passed in, and passing none leaves the list empty.
        this.extensions.addAll(Arrays.asList(extensions));
    }

    public String getVisibleName() {
        return visibleName;
    }

    public String getExtensionsString()
    {
       return StringUtil.join(extensions,",");
    }

    public int getIconId() { return  iconId;}
}
