/*
 * Sets up the AdapteeManager with a fixed set of processing adaptees and then locks them. The
 * constructor always installs a CRC32 checksum, gzip and gunzip, a Base64 encoder and decoder, and
 * a statistics provider. It uses appHashKeys to choose between the V2 and the plain encryptor,
 * decryptor and signer. All eight setters for these adaptees are overridden as final and throw
 * IllegalStateException, so the constructor's choices cannot be replaced later. The statistics
 * provider has no such override in this class.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.AdapteeManager;
import com.jalnelix.android.lib.adaptee.Checksum;
import com.jalnelix.android.lib.adaptee.Decoder;
import com.jalnelix.android.lib.adaptee.Decryptor;
import com.jalnelix.android.lib.adaptee.Encoder;
import com.jalnelix.android.lib.adaptee.Encryptor;
import com.jalnelix.android.lib.adaptee.Signer;
import com.jalnelix.android.lib.adaptee.UnZip;
import com.jalnelix.android.lib.adaptee.Zip;
import com.jalnelix.android.lib.adapter.VDBase64Decoder;
import com.jalnelix.android.lib.adapter.VDBase64Encoder;
import com.jalnelix.android.lib.adapter.VDCrc32Checksum;
import com.jalnelix.android.lib.adapter.VDGzip;
import com.jalnelix.android.lib.adapter.VDStatisticsBaseProvider;
import com.jalnelix.android.lib.adapter.VDUnGzip;

/**
 * Description: Thor 适配器管理类
 */
final class ThorAdateeManager extends AdapteeManager {

    /**
     * appHashKeys is only checked for being non-null and non-empty. Its content is never passed
     * on; the chosen adaptees receive only the context.
     */
    ThorAdateeManager(final Context context, final String appHashKeys) {
        checksum = new VDCrc32Checksum();
        zip = new VDGzip();
        unzip = new VDUnGzip();
        encoder = new VDBase64Encoder();
        decoder = new VDBase64Decoder();
        // 有 hash key 时使用 V2 的加解密与签名
        if (appHashKeys != null && appHashKeys.length() > 0) {
            encryptor = new ThorV2Encryptor(context);
            decryptor = new ThorV2Decryptor(context);
            signer = new ThorV2Signer(context);
        } else {
            encryptor = new ThorEncryptor(context);
            decryptor = new ThorDecryptor(context);
            signer = new ThorSigner(context);
        }
        statisticsProvider = new VDStatisticsBaseProvider();
    }

    @Override
    public final void setChecksum(Checksum checksum) {
        // Throwing rather than ignoring the call makes any attempt to swap an adaptee fail loudly
        // where it is made.
        throw new IllegalStateException("you can't change checksum");
    }

    @Override
    public final void setZip(Zip zip) {
        throw new IllegalStateException("you can't change zip");
    }

    @Override
    public final void setUnzip(UnZip unzip) {
        throw new IllegalStateException("you can't change unzip");
    }

    @Override
    public final void setEncoder(Encoder encoder) {
        throw new IllegalStateException("you can't change encoder");
    }

    @Override
    public final void setDecoder(Decoder decoder) {
        throw new IllegalStateException("you can't change decoder");
    }

    @Override
    public final void setEncryptor(Encryptor encryptor) {
        throw new IllegalStateException("you can't change encryptor");
    }

    @Override
    public final void setDecryptor(Decryptor decryptor) {
        throw new IllegalStateException("you can't change decryptor");
    }

    @Override
    public final void setSigner(Signer signer) {
        throw new IllegalStateException("you can't change signer");
    }

}
