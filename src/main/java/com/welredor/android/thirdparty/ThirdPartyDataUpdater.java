/*
 * Takes a map from string keys to any List subtype of strings.
 */
package com.welredor.android.thirdparty;

import java.util.List;
import java.util.Map;

public interface ThirdPartyDataUpdater {
    void update(Map<String, ? extends List<String>> thirdPartyData);
}
