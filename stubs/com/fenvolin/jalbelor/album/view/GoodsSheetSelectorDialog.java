/*
 * Stand-in for the host's album module (com.fenvolin.jalbelor.album, not in the repo): a sheet of
 * items at the bottom of the page, handed on to the platform's list dialog; the listener hears the
 * item's index.
 */
package com.fenvolin.jalbelor.album.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import com.fenvolin.jalbelor.album.model.GoodsBottomSelect;

import java.util.List;

public class GoodsSheetSelectorDialog {

    public static class Builder {
        private final Context context;
        private List<GoodsBottomSelect> items;
        private DialogInterface.OnClickListener listener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItems(List<GoodsBottomSelect> items) {
            this.items = items;
            return this;
        }

        public Builder setOnItemClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** cancelable: whether back or a touch outside closes the sheet. */
        public Builder setOnItemClickListener(DialogInterface.OnClickListener listener, boolean cancelable) {
            this.cancelable = cancelable;
            return setOnItemClickListener(listener);
        }

        public AlertDialog show() {
            CharSequence[] titles = new CharSequence[items.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = items.get(i).title;
            }
            AlertDialog dialog = new AlertDialog.Builder(context).setItems(titles, listener)
                    .setCancelable(cancelable).create();
            dialog.show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            return dialog;
        }
    }
}
