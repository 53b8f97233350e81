/*
 * The host's groups for an admin page's group drop-down, found by the start of their name.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class GroupSearchUtil {

    private GroupSearchUtil() {
    }

    /** Every group whose name starts with filter ("" for all), each as a map with its "name". */
    public static List<Map<String, String>> getGroupsAsListMap(String filter, UserManager userManager) {
        List<Map<String, String>> groups = new ArrayList<>();
        for (String name : userManager.findGroupNamesByPrefix(StringUtils.defaultString(filter), 0, -1)) {
            groups.add(Map.of("name", name));
        }
        return groups;
    }
}
