package com.fenvolin.jalbelor.video.center;

/** A row of the manager's lists with its view type (header 1, footer 2, video 3). */
public interface TypedItem {
    int getViewType();
}
