/*
 * Static helpers for app-id checks and for slash-separated id paths such as "/0/12/34/".
 * getIdFromPath and appendPathId treat "0" as the id for a null or "/" path. mappingIdPath lines
 * up a name path against an id path segment by segment.
 */
package com.melrolia.cloudagent2v;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class CloudAgentUtils {


    /**
     * True exactly when appId is non-null and non-empty.
     */
    public static boolean isNeedHandlerResponese2(String appId) {
        return TextUtils.isEmpty(appId)? false: true;
    }

    /**
     * Returns the last segment: "/0/12/34/" loses its trailing separator to become "/0/12/34" and
     * yields "34". Null or "/" yields "0", and a string with no separator is returned whole.
     */
    public static String getIdFromPath(String pathId) {
        String data;
        int number;

        if (pathId == null) {
            data = "0";
        } else {
            if (pathId.equals(File.separator)) {
                data = "0";
            } else {
                if (pathId.endsWith(File.separator)) {
                    data = pathId.substring(0, pathId.length() - 1);
                } else {
                    data = pathId;
                }

                number = data.lastIndexOf(File.separator);
                data = data.substring(number + 1);
            }
        }

        return data;
    }


    /**
     * A null pathId becomes "/0/". Only a path without a trailing separator also gets one after
     * singlePathId: "/0/12" with "34" gives "/0/12/34/", but "/0/12/" gives "/0/12/34".
     */
    public static String appendPathId(String pathId, String singlePathId) {
        String pathIds;

        if (pathId == null) {
            pathId = "/0".concat(File.separator);
        }

        if (pathId.endsWith(File.separator)) {
            pathIds = pathId.concat(singlePathId);
        } else {
            pathIds = pathId.concat(File.separator).concat(singlePathId).concat(File.separator);
        }
        return pathIds;
    }

    /**
     * Takes one more id than fromPath has segments, because split yields a leading empty element
     * and the loop runs to from.length. So fromPath "/a/b" (split length 3) with toIdPath
     * "/0/12/34/56" gives "/0/12/34", and "/" gives "/0". When toIdPath runs out, a bare separator
     * is still appended and an error is logged; a null argument throws NullPointerException.
     */
    public static String mappingIdPath(String fromPath, String toIdPath)  {
        String target;
        String to[] = toIdPath.split(File.separator);
        int to_size = to.length;
        if (fromPath.equals(File.separator)) {
            target = File.separator + to[1];

        } else {
            String from[] = fromPath.split(File.separator);
            StringBuilder sb = new StringBuilder();
            for(int i=1; i < from.length+1; i++) {
                sb.append(File.separator);
                if (i < to_size) {
                    sb.append(to[i]);
                } else {
                   Log.e("CloudAgentLog", "mappingIdPath->" + "java.lang.ArrayIndexOutOfBoundsException; fromPath= " + fromPath + " toIdPath= " + toIdPath);
                }
            }
            target = sb.toString();
        }
        return target;
    }
}
