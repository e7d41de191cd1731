/*
 * Stand-in for the maker's design library (com.fenvolin.lib.design, not in the repo): an alert with
 * a title, a message or a view of the caller's layout (the expand view), and two buttons; handed on
 * to the platform's AlertDialog. A title or a message shows whenever it is set, also once the dialog
 * is made (the platform's alert drops the views of those empty when it is made), and hides when empty.
 */
package com.fenvolin.lib.design.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TextAlertDialog extends AlertDialog {

    protected TextAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        show("topPanel", !TextUtils.isEmpty(title));
        show("textSpacerNoTitle", TextUtils.isEmpty(title));
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        show("contentPanel", !TextUtils.isEmpty(message));
        show("titleDividerNoCustom", !TextUtils.isEmpty(message));
    }

    /** Shows or hides the platform's view of that id, once the dialog is made. */
    private void show(String id, boolean shown) {
        View view = getWindow().peekDecorView() != null
                ? findViewById(getContext().getResources().getIdentifier(id, "id", "android")) : null;
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A button's text and listener once the dialog is made (its button is set up again); with
     * dismiss false a click leaves the dialog open.
     */
    public void setButton(final int whichButton, CharSequence text, final DialogInterface.OnClickListener listener,
                          final boolean dismiss) {
        setButton(whichButton, text, listener);
        android.widget.Button button = getButton(whichButton);
        if (button != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(this, whichButton);
                }
                if (dismiss) {
                    dismiss();
                }
            });
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private boolean cancelable = true;
        private int expandLayout;
        private ViewGroup.LayoutParams expandParams;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The layout shown in the dialog's body, with its layout params (null for the default). */
        public Builder setExpandView(int layoutRes, ViewGroup.LayoutParams params) {
            this.expandLayout = layoutRes;
            this.expandParams = params;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** The dialog, with its views made (so findViewById works before show). */
        public TextAlertDialog create() {
            TextAlertDialog dialog = new TextAlertDialog(context);
            // not empty, so that the platform makes their views; the caller's are set once it is made
            dialog.setTitle(" ");
            dialog.setMessage(" ");
            dialog.setCancelable(cancelable);
            if (expandLayout != 0) {
                View view = LayoutInflater.from(context).inflate(expandLayout, null, false);
                if (expandParams != null) {
                    view.setLayoutParams(expandParams);
                }
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.create();
            dialog.setTitle(title);
            dialog.setMessage(message);
            return dialog;
        }

        public TextAlertDialog show() {
            TextAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
