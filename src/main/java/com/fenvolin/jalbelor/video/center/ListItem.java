package com.fenvolin.jalbelor.video.center;

/** A row of the manager's lists that the batch page can check. */
public interface ListItem {
    boolean isChecked();

    void setChecked(boolean checked);
}
