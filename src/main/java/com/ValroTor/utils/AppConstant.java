/*
 * Shared constants for requests: the two HTTP method names, the API endpoint and the key under
 * which a category is passed.
 */
package com.ValroTor.utils;

public class AppConstant {

    public static final String M_GET = "GET";
    public static final String M_POST = "POST";

    public static final String API_URL = "http://api-host.example/api.php";

    public static final String EXTRA_CATEGORY = "category";
}
