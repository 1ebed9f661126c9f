package com.common.gmacs.parse.pubcontact;

/**
 * Fills a public account's menu config from the menu JSON that the SDK returns.
 */
public interface ParseWrappPAFunctionConfig {

    /**
     * menuData is the menu JSON text exactly as the SDK returns it.
     */
    void parseFromSDKPAFunctionConfig(String menuData);
}
