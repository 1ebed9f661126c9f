/*
 * Parses a two-level menu JSON into flat lists of titles and URLs, plus a map from each top-level
 * position to the flat positions of its submenu items. A top-level entry with a "menu" array adds
 * its children to the secondary lists; an entry without one adds its own URL to primaryUrl. The
 * raw string is kept in menuData only once the root object has been read. buildPAFunctionConfig
 * creates and fills an instance in one step.
 */
package com.common.gmacs.parse.pubcontact;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAFunctionConfig implements ParseWrappPAFunctionConfig {
    private ArrayList<String> primaryTitle = new ArrayList<>();
    private ArrayList<String> primaryUrl = new ArrayList<>();
    private ArrayList<String> secondaryTitle = new ArrayList<>();
    private ArrayList<String> secondaryUrl = new ArrayList<>();
    /**
     * The key is the top-level menu position. The value lists positions in secondaryTitle and
     * secondaryUrl, or holds -1 for an entry that links directly.
     */
    private HashMap<Integer, ArrayList<Integer>> secondaryContentIndex = new HashMap<>();

    /**
     * Stays null if the root could not be read as a JSON object.
     */
    private String menuData;

    public PAFunctionConfig() {
    }

    public String getMenuData() {
        return menuData;
    }

    public ArrayList<String> getPrimaryTitle() {
        return primaryTitle;
    }

    public void setPrimaryTitle(ArrayList<String> primaryTitle) {
        this.primaryTitle = primaryTitle;
    }

    public ArrayList<String> getSecondaryTitle() {
        return secondaryTitle;
    }

    public void setSecondaryTitle(ArrayList<String> secondaryTitle) {
        this.secondaryTitle = secondaryTitle;
    }

    public ArrayList<String> getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(ArrayList<String> primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public ArrayList<String> getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(ArrayList<String> secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public HashMap<Integer, ArrayList<Integer>> getSecondaryContentIndex() {
        return secondaryContentIndex;
    }

    public void setSecondaryContentIndex(HashMap<Integer, ArrayList<Integer>> secondaryContentIndex) {
        this.secondaryContentIndex = secondaryContentIndex;
    }

    @Override
    public void parseFromSDKPAFunctionConfig(String menuData) {
        /* 数据结构如下
         {
                "last_updated": "",
                "menu": [
                {
                    "title": "城市生活",
                    "menu": [
                    {
                        "title": "二手车",
                        "url": "http://menu-a.example"
                    },
                    {
                        "title": "汽车之家",
                        "url": "http://menu-b.example"
                    }
                    ]
                },
                {
                    "title": "QQ空间",
                    "url": "http://menu-c.example"
                },
                {
                    "title": "我的二维码",
                    "url": "http://menu-a.example",
                    "menu": [

                    ]
                }
                ]
            }
         */

        try {
            // Only the JSONObject constructor throws JSONException here, because the opt calls
            // return empty values instead. A failure therefore leaves the lists empty and menuData
            // null. The lists append to their existing contents, so calling this twice accumulates
            // entries.
            JSONArray jsonMenu = new JSONObject(menuData).optJSONArray("menu");
            if (jsonMenu != null) {
                int len = jsonMenu.length();
                for (int i = 0; i < len; i++) {
                    ArrayList<Integer> index = new ArrayList<>();
                    JSONObject menu = (JSONObject) jsonMenu.opt(i);
                    primaryTitle.add(menu.optString("title"));
                    JSONArray secondMenu = menu.optJSONArray("menu");
                    // An empty "menu" array, as in the sample's third entry, is still non-null: it
                    // adds no URL and maps to an empty index list.
                    if (secondMenu != null) {
                        int secondLen = secondMenu.length();
                        for (int j = 0; j < secondLen; j++) {
                            secondaryTitle.add(((JSONObject) secondMenu.opt(j)).optString("title"));
                            secondaryUrl.add(((JSONObject) secondMenu.opt(j)).optString("url"));
                            // Records the flat position just appended, so in the sample the first
                            // entry maps to [0, 1].
                            index.add(secondaryTitle.size() - 1);
                        }
                    } else {
                        // primaryUrl grows only for entries without a submenu, so its positions do
                        // not line up with primaryTitle; in the sample it holds just the second
                        // entry's URL.
                        primaryUrl.add(menu.optString("url"));
                        index.add(-1);
                    }
                    secondaryContentIndex.put(i, index);
                }
            }
            this.menuData = menuData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it returns an instance even when parsing
     * failed, and that instance then has a null menuData.
     */
    public static PAFunctionConfig buildPAFunctionConfig(String functionConfigString) {
        if (TextUtils.isEmpty(functionConfigString)) {
            return null;
        }
        PAFunctionConfig config = new PAFunctionConfig();
        config.parseFromSDKPAFunctionConfig(functionConfigString);
        return config;
    }
}
