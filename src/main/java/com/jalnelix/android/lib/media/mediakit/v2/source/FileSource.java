/*
 * A DataSource that holds a String path. The no-argument constructor leaves the path null until
 * setDataSource is called.
 */
package com.jalnelix.android.lib.media.mediakit.v2.source;

public class FileSource implements DataSource<String> {
    private String path;

    public FileSource(String path) {
        this.path = path;
    }

    public FileSource() {
    }

    @Override
    public void setDataSource(String dataSource) {
        this.path = dataSource;
    }

    @Override
    public String getDataSource() {
        return path;
    }
}
