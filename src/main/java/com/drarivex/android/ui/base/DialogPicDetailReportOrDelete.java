/*
 * Builds the options dialog for one picture item and runs the chosen action. The owner of the item
 * gets delete, edit and, under conditions, share buttons; anyone else gets report. Save is enabled
 * only when the large image is already cached. The constructor picks the image name for
 * photoIndex, then wires the layout. configureView runs again in show(), so button state follows
 * the current login and cache on every display. The toDelete flag is set only by the delete button
 * and cleared on show and report, so a caller can read getToDelete after the dialog closes to tell
 * whether deletion was requested.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.drarivex.android.FinanceEditActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.weibo.ShareFinanceUtil;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AddAccuseRunnable;
import com.pi.common.runnable.SavePicDowloadRunnable;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.weibo.WeiboUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogPicDetailReportOrDelete extends CenterDialog {
    /**
     * Request code passed to startActivityForResult when editing, so the hosting Activity can
     * recognise the editor's result in onActivityResult.
     */
    private static final int EditCode = 2;

    private Button btnReport;
    private Button btnDelete;
    private Button btnSave;
    private Button btnShare;
    private Button btnEdit;
    private Button btnCancel;

    private Context mContext;
    private PiCommonInfo mPic;
    /**
     * Stays null when the item has no picture or photoIndex is past the end of the name list; a
     * null or empty name disables the save button.
     */
    private String picName;
    private FinanceProvider mFinanceProvider;
    /**
     * Read by callers through getToDelete once the dialog is dismissed; true means the delete
     * confirmation was opened.
     */
    private boolean toDelete = false;

    public DialogPicDetailReportOrDelete(Context context, PiCommonInfo pic,
            int photoIndex) {
        super(context);
        mContext = context;
        mPic = pic;
        List<String> imageNames = new ArrayList<String>();
        if (!StringUtil.isEmpty(mPic.getPicNameFirst())) {
            if (mPic instanceof Finance) {
                // Entries are separated by ';' and only the text before the first ',' of each
                // entry is kept, e.g. "a.jpg,x;b.jpg,y" gives a.jpg and b.jpg, and photoIndex 1
                // selects b.jpg.
                String[] names = ((Finance) mPic).getPicNameAll().split(";");
                for (String s : names) {
                    imageNames.add(s.split(",")[0]);
                }
            } else {
                imageNames.add(mPic.getPicNameFirst());
            }
            // An index equal to or beyond the list size leaves picName unset rather than throwing.
            if (imageNames.size() > photoIndex) {
                picName = imageNames.get(photoIndex);
            }
        }
        setContentView(R.layout.dialog_pic_detail_report_or_delete);
        mFinanceProvider = new FinanceProvider(PiApplication.piApplication
                .getDbHelper());
        // initView must run first, because configureView dereferences the button fields it fills.
        initView();
        configureView();
    }

    private void initView() {
        btnReport = (Button) findViewById(R.id.btn_report);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnEdit = (Button) findViewById(R.id.btn_edit);
        btnShare = (Button) findViewById(R.id.btn_share);
        btnSave = (Button) findViewById(R.id.btn_save_pic);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
    }

    private void configureView() {

        // Owner check compares the item's user id with the logged-in user.
        if (AppSharedPreference.getInstance().isMyself(
                mPic.getUser().getUserId())) {
            btnReport.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.VISIBLE);
            // sharing is only offered for public finances with a picture
            if (mPic instanceof Finance
                    && ((Finance) mPic).getShared() == 2
                    && !StringUtil.isEmpty(mPic.getPicNameFirst())
                    && WeiboUtil.checkWeiboAuthed()) {
                btnShare.setVisibility(View.VISIBLE);
            } else {
                btnShare.setVisibility(View.GONE);
            }
        } else {
            btnReport.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }

        // Enabled only when a file for the large image URL of picName exists in the "picache"
        // cache.
        if (StringUtil.isEmpty(picName)) {
            btnSave.setEnabled(false);
        } else if (FileUtil.picExists("picache",
                PiUrl.getImageType(mPic).getLargeImageUrl(picName))) {
            btnSave.setEnabled(true);
        } else {
            btnSave.setEnabled(false);
        }

        // Listeners are reassigned on every configureView call, including each show(); assigning
        // the same listener again has no extra effect.
        btnSave.setOnClickListener(saveClick);
        btnReport.setOnClickListener(reportClick);
        btnDelete.setOnClickListener(deleteClick);
        btnEdit.setOnClickListener(editClick);
        btnShare.setOnClickListener(shareClick);
        btnCancel.setOnClickListener(cancelClick);
    }

    private View.OnClickListener cancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    private View.OnClickListener saveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SavePicDowloadRunnable runnable = new SavePicDowloadRunnable(PiUrl
                    .getImageType(mPic).getLargeImageUrl(picName));
            // The Handler is created on the UI thread during the click; only result code 1 shows a
            // toast, and any other code is ignored.
            runnable.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        Toast.makeText(mContext,
                                R.string.pic_options_save_success,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ThreadPoolUtil.getInstance().runTask(runnable);
            // The dialog closes at once while the task keeps running; the toast uses mContext, not
            // the dismissed dialog.
            dismiss();
        }
    };

    private View.OnClickListener shareClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPic instanceof Finance) {
                try {
                    // mContext must be an Activity here; any exception, including a failed cast,
                    // is swallowed and the dialog simply closes.
                    ShareFinanceUtil.shareFinance((Finance) mPic,
                            (Activity) mContext);
                } catch (Exception e) {
                }
            }
            dismiss();
        }
    };
    private View.OnClickListener editClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPic instanceof Finance) {
                Finance finance = (Finance) mPic;
                Intent intent = new Intent(mContext, FinanceEditActivity.class);
                // When only the server id is known, the local id is copied from the database row
                // found by that server id; the record is then reloaded by local id so the editor
                // receives the stored version.
                if (finance.getLocalId() == 0 && finance.getId() != 0) {
                    finance.setLocalId(mFinanceProvider.queryFinanceForFinancId(
                            finance.getId()).getLocalId());
                }
                finance = mFinanceProvider.queryFinance(finance.getLocalId());
                intent.putExtra("picommon_pass_value", finance);
                // A result can only be requested from an Activity context; otherwise the editor
                // starts without returning a result.
                if (Activity.class.isInstance(mContext)) {
                    ((Activity) mContext).startActivityForResult(intent, EditCode);
                } else {
                    mContext.startActivity(intent);
                }
            }
            dismiss();
        }
    };

    private View.OnClickListener reportClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The success toast appears immediately, before the background report task has
            // finished.
            toDelete = false;
            AddAccuseRunnable accuseRunnable = new AddAccuseRunnable(mPic);
            ThreadPoolUtil.getInstance().runTask(accuseRunnable);
            Toast.makeText(getContext(), R.string.pic_options_report_succeed,
                    Toast.LENGTH_SHORT).show();
            dismiss();
        }
    };
    private View.OnClickListener deleteClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Set before dismiss() so anything that checks getToDelete when this dialog closes
            // already sees true; the confirmation dialog is shown only after this one is gone.
            toDelete = true;
            DialogPicDeleteComfirm d = new DialogPicDeleteComfirm(mContext,
                    mPic);
            dismiss();
            d.show();
        }
    };

    @Override
    public void show() {
        // Recomputes button state before each display and clears any earlier delete request.
        configureView();
        toDelete = false;
        super.show();
    }

    public boolean getToDelete() {
        return toDelete;
    }
}
