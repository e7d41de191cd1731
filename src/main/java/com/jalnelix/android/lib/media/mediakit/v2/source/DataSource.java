/*
 * Contract for a source of type T that can be set and read back.
 */
package com.jalnelix.android.lib.media.mediakit.v2.source;

public interface DataSource<T> {

    void setDataSource(T dataSource);

    T getDataSource();
}
