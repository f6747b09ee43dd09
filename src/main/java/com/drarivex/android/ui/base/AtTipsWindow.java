/*
 * Popup list shown at a screen location for picking an item. The ITipsListener passed to
 * setTipSelect supplies the list adapter, receives the clicked item and is told to start its task
 * when the popup shows. Calls must go setTipSelect, then init, then show, because init reads the
 * listener's adapter and show uses the dialog that init builds.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.drarivex.android.R;
import com.drarivex.android.model.User;

public class AtTipsWindow {
    private Context context;
    private LayoutInflater inflater;
    private View mainView;
    private LeftBottomPlacedDialog mDialog;
    private ListView lvUser;
    private BaseAdapter adapter;
    private User user;
    private ITipsListener tipListener;

    public User getUser() {
        return user;
    }

    public AtTipsWindow(Context mContext) {
        this.context = mContext;
    }

    public void setTipSelect(ITipsListener tipListener) {
        this.tipListener = tipListener;
    }

    /**
     * Shows the dialog first and then lets the listener start its task, which presumably fills the
     * adapter.
     */
    public void show(int[] location) {
        mDialog.show(location);
        tipListener.initGenericTask();
    }

    public void init() {
        mDialog = new LeftBottomPlacedDialog(context, false);
        inflater = LayoutInflater.from(context);
        mainView = inflater.inflate(R.layout.at_tips_windown, null);
        lvUser = (ListView) mainView.findViewById(R.id.lv_user_add);
        adapter = tipListener.getAdapter();
        lvUser.setAdapter(adapter);
        // Hands the adapter's item at the clicked position to the listener and closes the popup.
        lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                tipListener.setControl(parent.getItemAtPosition(position));
                mDialog.dismiss();
            }
        });
        mDialog.addView(mainView);
    }
}
