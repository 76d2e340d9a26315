/*
 * Lets the user pick the flash interval from five fixed values (200, 500, 1000, 2000 and 5000) and
 * save it. Each option click stores its value in curSpace and moves the highlight. Only the OK
 * button writes curSpace to the shared LightRingManager, which saves it and notifies its listener,
 * and then the dialog is dismissed. setCurSpace and setTryClickListener reach into the inflated
 * view, so they work only after createDialogView has run.
 */
package com.weldera.lightring;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 闪光灯间隔时间Dialog
 */

public class LightTimeSpaceDialog extends BasePopup {
    /**
     * The choice not yet saved. It starts at 1000, the manager's default, until setCurSpace or a
     * click changes it.
     */
    private int curSpace = 1000;
    /**
     * Root of the inflated layout, kept so later calls can find the option and button views.
     */
    private View view;

    LightTimeSpaceDialog(Context context) {
        // Full width, and only as tall as its content.
        super(context, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Used to preselect a value such as the saved interval; a value outside the five leaves the
     * highlights as they were.
     */
    public void setCurSpace(int curSpace) {
        this.curSpace = curSpace;
        setCurrentBackground();
    }

    public int getCurSpace() {
        return curSpace;
    }

    /**
     * The dialog sets no handler of its own on the try button; the caller's handler can read
     * getCurSpace to run a trial at the chosen interval.
     */
    public void setTryClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.setting_try).setOnClickListener(listener);
    }

    @Override
    protected View createDialogView(final Context context, LayoutInflater layoutInflater) {
        // Inflated with a null root, so the layout's own root layout params are not applied here.
        view = layoutInflater.inflate(R.layout.dialog_light_ring_setting, null);
        view.findViewById(R.id.item_200).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curSpace = 200;
                setCurrentBackground();
            }
        });
        view.findViewById(R.id.item_500).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curSpace = 500;
                setCurrentBackground();
            }
        });
        view.findViewById(R.id.item_1000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curSpace = 1000;
                setCurrentBackground();
            }
        });
        view.findViewById(R.id.item_2000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curSpace = 2000;
                setCurrentBackground();
            }
        });
        view.findViewById(R.id.item_5000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curSpace = 5000;
                setCurrentBackground();
            }
        });

        // Saves through getManager, so the dialog needs no reference to the service.
        // setLightNotifySpace passes the value to the manager's listener, and LightRingService
        // relays it to its client.
        view.findViewById(R.id.setting_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LightRingManager manager = LightRingManager.getManager(context);
                manager.setLightNotifySpace(context, curSpace);
                dismissDialog();
            }
        });
        return view;
    }

    /**
     * No cleanup is needed; a choice that was not saved simply stays in curSpace.
     */
    @Override
    protected void onDismissDialog() {
    }

    /**
     * Highlights exactly one option: the matching item gets touch_background_dark and the other
     * four get touch_background. For curSpace 2000 only item_2000 is dark. Any other value matches
     * no branch and leaves the backgrounds unchanged.
     */
    private void setCurrentBackground() {
        if (curSpace == 200) {
            view.findViewById(R.id.item_200).setBackgroundResource(R.drawable.touch_background_dark);
            view.findViewById(R.id.item_500).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_1000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_2000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_5000).setBackgroundResource(R.drawable.touch_background);
        } else if (curSpace == 500) {
            view.findViewById(R.id.item_200).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_500).setBackgroundResource(R.drawable.touch_background_dark);
            view.findViewById(R.id.item_1000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_2000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_5000).setBackgroundResource(R.drawable.touch_background);
        } else if (curSpace == 1000) {
            view.findViewById(R.id.item_200).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_500).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_1000).setBackgroundResource(R.drawable.touch_background_dark);
            view.findViewById(R.id.item_2000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_5000).setBackgroundResource(R.drawable.touch_background);
        } else if (curSpace == 2000) {
            view.findViewById(R.id.item_200).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_500).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_1000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_2000).setBackgroundResource(R.drawable.touch_background_dark);
            view.findViewById(R.id.item_5000).setBackgroundResource(R.drawable.touch_background);
        } else if (curSpace == 5000) {
            view.findViewById(R.id.item_200).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_500).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_1000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_2000).setBackgroundResource(R.drawable.touch_background);
            view.findViewById(R.id.item_5000).setBackgroundResource(R.drawable.touch_background_dark);
        }
    }
}
