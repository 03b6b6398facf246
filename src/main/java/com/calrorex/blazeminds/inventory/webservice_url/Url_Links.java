package com.calrorex.blazeminds.inventory.webservice_url;

/**
 * Keys of the backend's replies.
 */
public class Url_Links {
    /**
     * In the tests, "1" brings data and "0" leaves local data unchanged.
     */
    public static final String KEY_SUCCESS = "success";
}
