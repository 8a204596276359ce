// Stand-in for the command router library: reads a command URI scheme://handler/command?name=value.
package com.imasson.commandrouter.driver;

import android.net.Uri;

import java.util.Map;

public class UriDriver {

    /**
     * Fills params with the decoded query and returns {handler alias, command alias}, or null
     * when the text names no handler and command.
     */
    public String[] parse(String command, Map<String, String> params) {
        Uri uri = Uri.parse(command);
        String path = uri.getPath();
        if (uri.getHost() == null || path == null) {
            return null;
        }
        path = path.replaceAll("^/+|/+$", "");
        if (path.isEmpty()) {
            return null;
        }
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return new String[]{uri.getHost(), path};
    }
}
