package pt.brarotor.eos.rest.api.requestobjects;

import java.util.List;

import libs.com.blissapplications.android.utils.StringUtils;

/**
 * Builds query strings for geo requests. Each string starts with '?', and values are inserted as
 * given.
 */
public class EOSGeoPointPositionInfoDataRequest {

    /**
     * Gets the geo parameters to add in a get query.
     *
     * @param context_token the context token
     * @param search_string the search string
     * @return the geo parameters, or an empty string when there is no context token
     */
    public static String newGeoParameters(String context_token, String search_string) {

        String parameterPath = "";

        String terminator = "&";

        // With no context token the result is "", so the caller's path gets no query string at
        // all.
        if (!StringUtils.isEmpty(context_token)) {
            parameterPath += "?context_token=" + context_token + terminator;

            // polygon_info is the last pair and has no trailing '&'. For example, "abc" gives
            // "?context_token=abc&polygon_info=true".
            parameterPath += "polygon_info=true";
        }

        return parameterPath;
    }

    public static String newGeoParameters(String context_token, String token, String search_string) {

        String parameterPath = "";

        String terminator = "&";

        parameterPath += "?token=" + token + terminator;

        parameterPath += "polygon_info=true";

        return parameterPath;
    }

    public static String newChildrenGeoParameters(String parent_token ) {

        return "?parent_token=" + parent_token + "&polygon_info=true";
    }

    /**
     * Each token becomes its own repeated token= pair, and every pair ends with '&'. For example,
     * [a, b] gives "?token=a&token=b&", and an empty list gives just "?".
     */
    public static String newGeoParameters( List<String> token ) {

        String parameterPath = "?";

        for (String t : token) {
            parameterPath += "token=" + t + "&";
        }

        return parameterPath;
    }

    public static String newGeoPolygonParameters( String filter ) {

        // newGeoParameters already ends in polygon_info=true, and gives "" with no filter.
        String parameterPath = newGeoParameters(filter, "");
        if (parameterPath.isEmpty()) {
            parameterPath += "?polygon_info=true";
        }

        return parameterPath;
    }

}
