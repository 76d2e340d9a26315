package com.weldera.lightring;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup base: the content is built at once in the constructor through createDialogView, so a
 * subclass can reach its views right after construction. onDismissDialog runs whenever it closes.
 */
public abstract class BasePopup {
    private Activity activity;
    private PopupWindow popupWindow;

    public BasePopup(Context context, int width, int height) {
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        activity = (Activity) context;
        // createDialogView runs here, inside the superclass constructor, before a subclass's own
        // field initializers and constructor body, so it must not read subclass fields they set.
        popupWindow = new PopupWindow(createDialogView(context, LayoutInflater.from(context)), width, height, true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every close, whether from dismissDialog or from a touch outside the
                // focusable popup.
                onDismissDialog();
            }
        });
    }

    protected abstract View createDialogView(Context context, LayoutInflater layoutInflater);

    protected abstract void onDismissDialog();

    public void showDialogAtCenter() {
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismissDialog() {
        popupWindow.dismiss();
    }
}
