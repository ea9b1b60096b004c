/*
 * JSON field names, plus the fixed product type value, that GysRestClient reads from response
 * bodies or writes into the pre-upload request.
 */
package com.gardevik.gys.rest.client.constant;

/**
 * @ClassName Constants
 * @Description 全局常量
 **/
public class Constants {

    public static final String INSPECTION = "inspection";

    public static final String SUCCESS = "success";

    public static final String DATA = "data";

    public static final String ERROR_VO = "errorVo";

    public static final String SIGNATURES = "signatures";

    public static final String CODE = "code";

    public static final String ERROR_MSG = "errorMsg";

    /**
     * This is the fallback message field, read only when errorMsg is missing or empty.
     */
    public static final String ERR_MSG = "errMsg";

}
