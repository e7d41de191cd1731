/*
 * Turns a MediaCodec.CodecException into one readable line. The error code is mapped to a symbolic
 * name, which is then combined with the exception's diagnostic info and its transient and
 * recoverable flags.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.media.MediaCodec;
import android.os.Build;

public class ErrorCodeUtils {

    /**
     * A null exception gives an empty string.
     */
    public static String getErrorMessage(MediaCodec.CodecException e){
        if(null == e){
            return "";
        }
        // Stays "UN_KNOWN_ERROR" below API 23, where getErrorCode() is not available, and for any
        // code without a case, such as 0.
        String errorMsg = "UN_KNOWN_ERROR";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int errorCode = e.getErrorCode();
            // The cases come in groups. Small negative values carry generic status names, and
            // codes from Integer.MIN_VALUE + 1 to + 8 carry transaction names. -4000 to -4018,
            // together with -4500 and -4999, give CAS names. -2000 to -2016, together with -2500,
            // -2999 and -3000, give DRM names. -1000 to -1014 give media error and info names.
            switch (errorCode){
                case -4999:
                    errorMsg = "ERROR_CAS_VENDOR_MIN"; break;
                case -4500:
                    errorMsg = "ERROR_CAS_VENDOR_MAX"; break;
                case -2500:
                    errorMsg = "ERROR_DRM_VENDOR_MAX"; break;
                case -88:
                    errorMsg = "INVALID_OPERATION"; break;
                case -32:
                    errorMsg = "DEAD_OBJECT"; break;
                case -22:
                    errorMsg = "BAD_VALUE"; break;
                case -19:
                    errorMsg = "NO_INIT"; break;
                case -17:
                    errorMsg = "ALREADY_EXISTS"; break;
                case -12:
                    errorMsg = "NO_MEMORY"; break;
                case -3000:
                    errorMsg = "ERROR_HEARTBEAT_TERMINATE_REQUESTED"; break;
                case -2999:
                    errorMsg = "ERROR_DRM_VENDOR_MIN"; break;
                case -2:
                    errorMsg = "NAME_NOT_FOUND"; break;
                case -1:
                    errorMsg = "PERMISSION_DENIED"; break;
                // These cases sit just above the bottom of the int range, far from the other
                // groups, so they cannot collide with them.
                case Integer.MIN_VALUE + 1:
                    errorMsg = "BAD_TYPE"; break;
                case Integer.MIN_VALUE + 2:
                    errorMsg = "FAILED_TRANSACTION"; break;
                case Integer.MIN_VALUE + 7:
                    errorMsg = "FDS_NOT_ALLOWED"; break;
                case Integer.MIN_VALUE + 8:
                    errorMsg = "UNEXPECTED_NULL"; break;
                case -4018:
                    errorMsg = "ERROR_CAS_REBOOTING"; break;
                case -4017:
                    errorMsg = "ERROR_CAS_BLACKOUT"; break;
                case -4016:
                    errorMsg = "ERROR_CAS_CARD_INVALID"; break;
                case -4015:
                    errorMsg = "ERROR_CAS_CARD_MUTE"; break;
                case -4014:
                    errorMsg = "ERROR_CAS_NO_CARD"; break;
                case -4013:
                    errorMsg = "ERROR_CAS_NEED_PAIRING"; break;
                case -4012:
                    errorMsg = "ERROR_CAS_NEED_ACTIVATION"; break;
                case -4011:
                    errorMsg = "ERROR_CAS_INSUFFICIENT_OUTPUT_PROTECTION"; break;
                case -4010:
                    errorMsg = "ERROR_CAS_RESOURCE_BUSY"; break;
                case -4009:
                    errorMsg = "ERROR_CAS_DEVICE_REVOKED"; break;
                case -4008:
                    errorMsg = "ERROR_CAS_NOT_PROVISIONED"; break;
                case -4007:
                    errorMsg = "ERROR_CAS_TAMPER_DETECTED"; break;
                case -4006:
                    errorMsg = "ERROR_CAS_CANNOT_HANDLE"; break;
                case -4005:
                    errorMsg = "ERROR_CAS_DECRYPT"; break;
                case -4004:
                    errorMsg = "ERROR_CAS_DECRYPT_UNIT_NOT_INITIALIZED"; break;
                case -4003:
                    errorMsg = "ERROR_CAS_SESSION_NOT_OPENED"; break;
                case -4002:
                    errorMsg = "ERROR_CAS_LICENSE_EXPIRED"; break;
                case -4001:
                    errorMsg = "ERROR_CAS_NO_LICENSE"; break;
                case -4000:
                    errorMsg = "ERROR_CAS_UNKNOWN"; break;
                case -2016:
                    errorMsg = "ERROR_DRM_INVALID_STATE"; break;
                case -2015:
                    errorMsg = "ERROR_DRM_SESSION_LOST_STATE"; break;
                case -2014:
                    errorMsg = "ERROR_DRM_RESOURCE_CONTENTION"; break;
                case -2013:
                    errorMsg = "ERROR_DRM_FRAME_TOO_LARGE"; break;
                case -2012:
                    errorMsg = "ERROR_DRM_INSUFFICIENT_SECURITY"; break;
                case -2011:
                    errorMsg = "ERROR_DRM_INSUFFICIENT_OUTPUT_PROTECTION"; break;
                case -2010:
                    errorMsg = "ERROR_DRM_RESOURCE_BUSY"; break;
                case -2009:
                    errorMsg = "ERROR_DRM_DEVICE_REVOKED"; break;
                case -2008:
                    errorMsg = "ERROR_DRM_NOT_PROVISIONED"; break;
                case -2007:
                    errorMsg = "ERROR_DRM_TAMPER_DETECTED"; break;
                case -2006:
                    errorMsg = "ERROR_DRM_CANNOT_HANDLE"; break;
                case -2005:
                    errorMsg = "ERROR_DRM_DECRYPT"; break;
                case -2004:
                    errorMsg = "ERROR_DRM_DECRYPT_UNIT_NOT_INITIALIZED"; break;
                case -2003:
                    errorMsg = "ERROR_DRM_SESSION_NOT_OPENED"; break;
                case -2002:
                    errorMsg = "ERROR_DRM_LICENSE_EXPIRED"; break;
                case -2001:
                    errorMsg = "ERROR_DRM_NO_LICENSE"; break;
                case -2000:
                    errorMsg = "ERROR_DRM_UNKNOWN"; break;
                case -1014:
                    errorMsg = "INFO_OUTPUT_BUFFERS_CHANGED"; break;
                case -1013:
                    errorMsg = "INFO_DISCONTINUITY"; break;
                case -1012:
                    errorMsg = "INFO_FORMAT_CHANGED"; break;
                case -1011:
                    errorMsg = "ERROR_END_OF_STREAM"; break;
                case -1010:
                    errorMsg = "ERROR_UNSUPPORTED"; break;
                case -1009:
                    errorMsg = "ERROR_BUFFER_TOO_SMALL"; break;
                case -1008:
                    errorMsg = "ERROR_OUT_OF_RANGE"; break;
                case -1007:
                    errorMsg = "ERROR_MALFORMED"; break;
                case -1005:
                    errorMsg = "ERROR_CONNECTION_LOST"; break;
                case -1004:
                    errorMsg = "ERROR_IO"; break;
                case -1003:
                    errorMsg = "ERROR_CANNOT_CONNECT"; break;
                case -1002:
                    errorMsg = "ERROR_UNKNOWN_HOST"; break;
                case -1001:
                    errorMsg = "ERROR_NOT_CONNECTED"; break;
                case -1000:
                    errorMsg = "ERROR_ALREADY_CONNECTED"; break;
                default:
                    break;
            }
        }
        // Example on API 23 or later with code -22: "MediaCodec ErrorCode:<diagnostic info>
        // ErrorMessage:BAD_VALUE transient:<flag> recoverable:<flag>". Below API 21 the mapped
        // name is dropped and the exception's own message is returned, which may be null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorMsg = "MediaCodec ErrorCode:"+e.getDiagnosticInfo()+" ErrorMessage:" + errorMsg+ " transient:"+e.isTransient()+" recoverable:"+e.isRecoverable();
        } else {
            errorMsg = e.getMessage();
        }
        return errorMsg;
    }
}
