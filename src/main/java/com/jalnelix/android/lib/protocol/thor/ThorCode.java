/*
 * Lists the result codes used by the protocol layer, each pairing a numeric code and sub-code with
 * a message and a description. Negative codes are client-side failures, grouped by their leading
 * digits: -10xx IO, -20xx parameters, -30xx parsing and checksum, -40xx HTTP, -50xx thread and
 * runtime errors, -60xx others, and -1 as the default. Positive codes 2, 19, 20 and 50 stand for
 * server states. Codes 2 and 50 each appear twice, so only the code and sub-code together identify
 * one constant.
 */
package com.jalnelix.android.lib.protocol.thor;

public enum ThorCode {

    // ~~~~~~~~~~~~~~~~~~~io error codes
    IO_ERROR(-10_00,               0, "IO ERROR", null),
    /**
     * The underscore only groups digits, so the value here is -1001.
     */
    IO_ERROR_ENCRYPT(-10_01,       0, "Encrypt Error", null),
    IO_ERROR_DECRYPT(-10_02,       0, "Decrypt Error", null),
    IO_ERROR_GZIP(-10_03,          0, "Gzip Error", null),
    IO_ERROR_UNGZIP(-10_04,        0, "UnGzip Error", null),
    IO_ERROR_ENCODE(-10_05,        0, "Encode Error", null),
    IO_ERROR_DECODE(-10_06,        0, "Decode Error", null),
    IO_ERROR_SIGN(-10_07,          0, "Sign error", null),

    IO_ERROR_SSL(-10_08,           0, "SSL ERROR", null),
    IO_ERROR_TIMEOUT(-10_09,       0, "Socket Timeout Error", null),
    IO_ERROR_CONNECT(-10_10,       0, "Socket Connect Error", null),
    IO_ERROR_INTERRUPTED(-10_11,   0, "Thread Interrupted Or Canceled", null),
    IO_ERROR_READ_BYTES(-10_12,    0, "Read Bytes Error", null),
    IO_ERROR_JNI(-10_13,           0, "JNI Error", null),
    IO_ERROR_DNS(-10_14,           0, "DNS Error", null),
    IO_ERROR_TLS(-10_15,           0, "TLS Error", null),
    IO_ERROR_JNI_UNSATISFIED_LINK(-10_16,  0, "JNI UnsatisfiedLinkError", null),

    // ~~~~~~~~~~~~~~~~~~~param error codes
    PARAM_ERROR_BUILDER(-20_02,         0, "Builder == Null", null),
    PARAM_ERROR_SCOPE(-20_03,           0, "Scope == Null", null),
    PARAM_ERROR_NAME(-20_04,            0, "Name == Null", null),
    PARAM_ERROR_VERSION(-20_05,         0, "Version == Null ", null),

    // ~~~~~~~~~~~~~~~~~~~response error codes
    PARSE_ERROR_API_RESPONSE(-30_01,   0, "Response == Null ", null),
    PARSE_ERROR_API_RESPONSE_BODY(-30_02,   0, "Response Body == Null ", null),
    PARSE_ERROR_JSON(-30_03,           0, "Json Parse Error", null),
    PARSE_ERROR_PARSE_TUPLE(-30_04,    0, "Can't Parse With Tuple", null),
    PARSE_ERROR_PARSE_STATUS(-30_05,   0, "Can't Parse Status", null),

    // ~~~~~~~~~~~~~~~~~~~checksum error codes
    CHECKSUM_ERROR_CALCULATE(-30_06,    0, "Calculate Crc32 Value Error", null),
    /**
     * The checksum codes -3006 and -3007 continue the -30xx parse range instead of starting a new
     * group.
     */
    CHECKSUM_ERROR_NOT_EQUAL(-30_07,    0, "Crc32 Value Not Equal", null),

    // ~~~~~~~~~~~~~~~~~~~http error codes
    HTTP_ERROR_STATUS_CODE(-40_01,      0, "Http Code Not In [200,400)", null),
    /**
     * Both HTTP entries use sub-code 0 and differ only in code: -4001 means a status outside 200
     * to 399, and -4002 means any status other than 200.
     */
    HTTP_ERROR_STATUS_CODE_NOT_200(-40_02,      0, "Http Code != 200", null),

    // ~~~~~~~~~~~~~~~~~~~thread error codes
    THREAD_ERROR_EXECUTE_ON_MAIN_THREAD(-50_01, 0, "Execute On Android Main Thread", null),

    // ~~~~~~~~~~~~~~~~~~~exception codes
    OUT_OF_MEMORY_ERROR(-50_02, 0, "OutOfMemory Error", null),
    SECURE_ERROR(-50_03, 0, "Security Error", null),
    NULL_POINTER_ERROR(-50_04, 0, "Null Pointer Error", null),

    // ~~~~~~~~~~~~~~~~~~~others error codes
    OTHER_ERROR(-60_01,    0, "Other Unknown Error", null),
    NOT_SUPPORT_ERROR(-60_02,      0, "Not Support Error", null),

    // ~~~~~~~~~~~~~~~~~~~default error codes
    DEFAULT_ERROR(-1, 0,
            "系统开小差，请稍后再试", null),

    // ~~~~~~~~~~~~~~~~~~~account error codes
    // args = code, subCode, message, description
    ACCOUNT_ERROR_NEED_LOGIN(2, 0,
            "LOGIN ERROR", null),
    /**
     * Shares code 2 with ACCOUNT_ERROR_NEED_LOGIN; only sub-code 31 tells the token case apart.
     */
    ACCOUNT_ERROR_TOKEN_OVERDATA(2, 31,
            "LOGIN TOKEN OVERDATE", null),
    ACCOUNT_ERROR_NO_ACCESS(19, 0,
            "该功能暂未对子账户开放，尚无操作权限，请联系店主开通。", null),
    ACCOUNT_ERROR_REAL_CERTIFY(20, 0,
            "根据最新《网络安全法》要求，您的操作需要进行实名认证，请更新到最新版本。", null),

    // ~~~~~~~~~~~~~~~~~~~redirect codes
    REDIRECT(50, 0,
            "Redirect to other page", null),
    /**
     * Shares code 50 with REDIRECT; sub-code 1 marks the H5 variant.
     */
    REDIRECT_H5(50, 1,
            "Redirect to other page", null),;

    /**
     * These fields are set once in the constructor and have no setters.
     */
    private int code;
    private int subCode;
    private String msg;
    private String desc;

    ThorCode(final int code, final int subCode, final String msg, final String desc) {
        this.code = code;
        this.subCode = subCode;
        this.msg = msg;
        this.desc = desc;
    }

    public int getCode() {
        return this.code;
    }

    public int getSubCode() {
        return this.subCode;
    }

    public String getMessage() {
        return this.msg;
    }

    /**
     * Every constant passes null as desc, so this returns null for all of them, and any caller
     * that displays it must handle null.
     */
    public String getDescription() {
        return this.desc;
    }

}
