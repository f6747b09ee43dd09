/*
 * A dialog that sets a four-digit local password using an on-screen keypad instead of the
 * keyboard. The digits go into four boxes; when all four are filled, the boxes slide aside and a
 * second row of four boxes asks for the same digits again. If both rows match, the password is
 * saved to the shared preferences and the dialog closes; otherwise the rows slide back and entry
 * starts over. isRepeating chooses which row every helper works on, allEmpty decides whether the
 * Clear button clears or closes, and isAnimating blocks digit presses while a row is sliding.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改本地密码的对话框
 */
public class DialogEditPassword extends Dialog {
    private Context mContext;
    private Window mWindow;
    /**
     * isRepeating selects the repeat row in getInputs; isAnimating is true from the start of a
     * slide to its end.
     */
    private boolean isRepeating = false, isAnimating = false;
    /**
     * Kept up to date after every change to the boxes, because the Clear button reads it.
     */
    private boolean allEmpty = true;
    private List<EditText> etInputs, etRepeatInputs;
    private List<Button> btnNumbers;
    private Button btnClear;
    private ImageButton ibtnDelete;
    private LinearLayout llInputs, llRepeats, llInputsAndRepeatsContainer;
    /**
     * One slides from the first row to the repeat row, the other slides back.
     */
    private TranslateAnimation transInputs, transBackInputs;

    private TextView tvPasswordTopInfo;

    private AppSharedPreference mPref;

    public DialogEditPassword(Context context)
    {
        super(context, R.style.tipsDialog);

        mContext = context;
        mWindow = getWindow();

        // Only the back key cancels; a touch outside the dialog does not.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 背景变暗
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.getAttributes().windowAnimations = R.style.passwordDialogAnimation;
        // Dims what lies behind the dialog to half strength.
        mWindow.getAttributes().dimAmount = 0.5f;

        setContentView(R.layout.dialog_password);

        mPref = AppSharedPreference.getInstance();

        // 获取控件
        initView();
        // 绑定点击
        initClick();
    }

    @Override
    public void show()
    {
        // Resets the title, both rows and both flags so every opening starts on a blank first
        // entry.
        tvPasswordTopInfo.setText(R.string.input_new_local_password);
        isRepeating = false;
        isAnimating = false;
        for (EditText et : etInputs)
            et.setText("");
        for (EditText et : etRepeatInputs)
            et.setText("");
        // The first row may have been set to GONE by an earlier slide to the repeat row.
        llInputs.setVisibility(View.VISIBLE);
        allEmpty = checkAllEmpty(getInputs());
        super.show();
    }

    /** 数字按钮的点中响应 */
    private View.OnClickListener numberClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // Digits are ignored during a slide, since the row being typed into is switching.
            if (isAnimating)
                return;

            Button btn = (Button) v;

            // Each digit goes into the first empty box of the active row; with all four filled
            // nothing is written.
            EditText currentInputBox = getCurrentInputBox();
            if (currentInputBox != null)
            {
                currentInputBox.setText(btn.getText());
                allEmpty = checkAllEmpty(getInputs());
            }

            // 如果全部填了
            if (checkAllFilled())
            {
                // The first full row moves to the repeat row; a full repeat row is then compared
                // with the first row.
                if (isRepeating == false)   // 第1遍输入，则转到输入界面
                    turnToRepeat();
                else if (isRepeating == true && checkSame())    // 第2遍输入且和前次相同
                {
                    // The repeat row is saved; after a match it holds the same digits as the first
                    // row.
                    mPref.setLocalPassword(getPassword(etRepeatInputs));
                    Toast.makeText(mContext, R.string.local_password_will_work_next_time_you_run_getcai, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
                else
                    // 第二次和第一次不一样
                    turnFromRepeat();
            }
        }

    };

    /** 清空所有输入 */
    private View.OnClickListener clearClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // With digits present the button clears the active row; with nothing entered it closes
            // the dialog.
            if (allEmpty == false) {
                clearInputs();
                allEmpty = checkAllEmpty(getInputs());
            } else {
                dismiss();
            }
        }

    };

    /** 删除最后一个数字 */
    private View.OnClickListener deleteClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // Erases the rightmost filled box, so digits are removed from right to left.
            EditText last = getLastInput();
            if (last != null)
            {
                last.setText("");
                allEmpty = checkAllEmpty(getInputs());
            }

        }

    };

    private void initClick()
    {
        for(Button btn : btnNumbers)
            btn.setOnClickListener(numberClick);

        btnClear.setOnClickListener(clearClick);
        ibtnDelete.setOnClickListener(deleteClick);
    }

    // 全部空，返回true
    private boolean checkAllEmpty(List<EditText> eTInputs)
    {
        // Besides the result, labels the Clear button "C" as soon as a filled box is found.
        for(EditText et: eTInputs)
        {
            if (StringUtil.isEmpty(et.getText().toString()) == false)
            {
                btnClear.setText("C");
                return false;
            }
        }

        return true;
    }

    /**
     * Joins the box texts in order, for example boxes 1, 2, 3, 4 give "1234".
     */
    private String getPassword(List<EditText> eTInputs)
    {
        String result = "";
        int count = eTInputs.size();
        for (int i = 0; i < count; i++)
            result += eTInputs.get(i).getText().toString();

        return result;
    }

    private boolean checkSame()
    {
        String inputText = getPassword(etInputs);
        String repeat = getPassword(etRepeatInputs);
        return inputText.equals(repeat);
    }

    /** 转到重复输入 */
    private void turnToRepeat()
    {
        // Set before the slide starts, so the clearInputs call in onAnimationStart empties the
        // repeat row and new digits go there.
        isRepeating = true;

        transInputs.setAnimationListener(new TransInputsListener(mContext.getString(R.string.input_local_password_again), llInputs));
        llInputsAndRepeatsContainer.startAnimation(transInputs);
    }

    /** 从重复输入返回 */
    private void turnFromRepeat()
    {
        // Cleared before the slide, so onAnimationStart empties the first row for a fresh entry.
        isRepeating = false;

        transBackInputs.setAnimationListener(new TransInputsListener(mContext.getString(R.string.input_local_password_diffrent), llRepeats));
        llInputsAndRepeatsContainer.startAnimation(transBackInputs);
    }

    /** 获取最后一个字符输入框 */
    private EditText getLastInput()
    {
        List<EditText> ets = getInputs();

        int count = ets.size();
        // Scans from the end; for boxes "1", "2", "", "" it returns the second box, and null when
        // all are empty.
        for(int i = count - 1; i > -1; i--)
        {
            EditText e = ets.get(i);
            if (StringUtil.isEmpty(e.getText().toString()) == false)
                return e;
        }

        return null;
    }

    /** 清空所有的输入框 */
    private void clearInputs()
    {
        List<EditText> ets = getInputs();

        int count = ets.size();
        for (int i = 0; i < count; i++)
            ets.get(i).setText("");

        // 重新检测是否全部清空了
        allEmpty = checkAllEmpty(getInputs());
    }

    /** 检测是否全部输入了 */
    private boolean checkAllFilled() {
        List<EditText> ets = getInputs();

        int count = ets.size();
        for (int i = 0; i < count; i++)
        {
            EditText e = ets.get(i);
            if (StringUtil.isEmpty(e.getText().toString()))
                return false;
        }

        return true;
    }

    /** 获取当前输入框，若都输入了则为null */
    private EditText getCurrentInputBox() {
        List<EditText> ets = getInputs();

        int count = ets.size();
        for (int i = 0; i < count; i++)
        {
            EditText e = ets.get(i);
            // First empty box from the left, which keeps the digits in order without gaps.
            if (StringUtil.isEmpty(e.getText().toString()))
                return e;
        }

        return null;
    }

    /** 根据当前编辑的是重复输入还是输入，获取那个输入框集合 */
    private List<EditText> getInputs()
    {
        return (isRepeating ? etRepeatInputs : etInputs);
    }

    private void initView()
    {
        llInputsAndRepeatsContainer = (LinearLayout) findViewById(R.id.ll_password_input_and_repeat_container);

        tvPasswordTopInfo = (TextView) findViewById(R.id.tv_password_top_info);
        tvPasswordTopInfo.setText(R.string.input_new_local_password);

        etInputs = new ArrayList<EditText>();
        etInputs.add((EditText) findViewById(R.id.et_password_input_1));
        etInputs.add((EditText) findViewById(R.id.et_password_input_2));
        etInputs.add((EditText) findViewById(R.id.et_password_input_3));
        etInputs.add((EditText) findViewById(R.id.et_password_input_4));

        etRepeatInputs = new ArrayList<EditText>();
        etRepeatInputs.add((EditText) findViewById(R.id.et_password_input_repeat_1));
        etRepeatInputs.add((EditText) findViewById(R.id.et_password_input_repeat_2));
        etRepeatInputs.add((EditText) findViewById(R.id.et_password_input_repeat_3));
        etRepeatInputs.add((EditText) findViewById(R.id.et_password_input_repeat_4));

        btnNumbers = new ArrayList<Button>();
        btnNumbers.add((Button) findViewById(R.id.btn_password_0));
        btnNumbers.add((Button) findViewById(R.id.btn_password_1));
        btnNumbers.add((Button) findViewById(R.id.btn_password_2));
        btnNumbers.add((Button) findViewById(R.id.btn_password_3));
        btnNumbers.add((Button) findViewById(R.id.btn_password_4));
        btnNumbers.add((Button) findViewById(R.id.btn_password_5));
        btnNumbers.add((Button) findViewById(R.id.btn_password_6));
        btnNumbers.add((Button) findViewById(R.id.btn_password_7));
        btnNumbers.add((Button) findViewById(R.id.btn_password_8));
        btnNumbers.add((Button) findViewById(R.id.btn_password_9));

        btnClear = (Button) findViewById(R.id.btn_password_clear);
        ibtnDelete = (ImageButton) findViewById(R.id.btn_password_delete);

        llInputs = (LinearLayout) findViewById(R.id.ll_password_input);
        llRepeats = (LinearLayout) findViewById(R.id.ll_password_input_repeat);

        // Moves the container one parent width to the left. Because fillAfter is false, the view
        // jumps back when the slide ends, and the first row being set to GONE then leaves the
        // repeat row in its place.
        transInputs = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        transInputs.setDuration(300);
        transInputs.setFillAfter(false);
        transInputs.setInterpolator(new AccelerateDecelerateInterpolator());

        // Starts one parent width to the left, where the repeat row is visible, and slides back to
        // show the first row; the repeat row is then set to GONE.
        transBackInputs = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        transBackInputs.setDuration(300);
        transBackInputs.setFillAfter(false);
        transBackInputs.setInterpolator(new AccelerateDecelerateInterpolator());

        allEmpty = checkAllEmpty(getInputs());
    }

    @Override
    public void dismiss() {
        try
        {
            // Any exception from the base dismiss is caught and discarded.
            super.dismiss();
        }
        catch(Exception e) {}
    }

    /**
     * Prepares the side-by-side layout when a slide starts; when it ends it shows the new title
     * and hides the row that slid out.
     */
    private class TransInputsListener implements Animation.AnimationListener
    {
        String message;
        View view;

        public TransInputsListener(String message, View toHideView) {
            this.message = message;
            this.view = toHideView;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            isAnimating = true;

            View parent = (View) llInputsAndRepeatsContainer.getParent();

            // Both rows take the parent width and the container twice that, for example 600 px
            // rows in a 1200 px container, so a shift of one parent width moves exactly one row
            // out of view.
            int w = parent.getWidth();
            llInputs.getLayoutParams().width = w;
            llRepeats.getLayoutParams().width = w;

            llInputsAndRepeatsContainer.getLayoutParams().width = w * 2;
            parent.getLayoutParams().width = w;
            // Both rows must be visible during the slide, even though one of them was GONE
            // beforehand.
            llInputs.setVisibility(View.VISIBLE);
            llRepeats.setVisibility(View.VISIBLE);
            // 清空所有的输入
            clearInputs();
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Digits are accepted again only once the slide has finished.
            isAnimating = false;
            tvPasswordTopInfo.setText(message);
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

}
