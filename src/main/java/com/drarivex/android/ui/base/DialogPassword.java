/*
 * Shows a full-screen number pad that must be answered with the locally stored password before the
 * dialog closes. Each button press writes the button's text into the first empty of four boxes.
 * The four boxes are then joined and compared with AppSharedPreference's local password. A match
 * sets passwordRight and dismisses. A full but wrong entry clears the boxes, shows an error text
 * and runs a short shake, during which presses are ignored. getInputs picks between the main and
 * repeat box sets using isRepeating, and every helper reads through it. show does nothing when no
 * local password is stored.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局密码Dialog
 * 
 */

public class DialogPassword extends Dialog {

	/**
	 * Holds both box rows; the error shake is applied to this container.
	 */
	private LinearLayout llInputsAndRepeatsContainer;
	/**
	 * 重复密码的4个输入框
	 */
	private List<EditText> etRepeatInputs;
	/**
	 * 密码的4个输入框
	 */
	private List<EditText> etInputs;
	/**
	 * 0,1,2,3,4,5,6,7,8,9
	 */
	private List<Button> btnNumbers;
	private Button btnClear;
	private ImageButton ibtnDelete;
	private TextView tvPasswordTopInfo;
	private TranslateAnimation errorShake;
	/**
	 * Read by the caller through getPasswordRight after dismissal; reset to false on every show.
	 */
	private boolean passwordRight = false;
	private boolean isRepeating = false;
	/**
	 * True from the start to the end of the shake; numberClick ignores presses meanwhile, so
	 * digits cannot land in the boxes just cleared.
	 */
	private boolean isAnimating = false;
	private Context mContext;
	private Window mWindow;
	/**
	 * When true, back closes the host Activity instead of the dialog, and touches outside the
	 * window are not held by it.
	 */
	private boolean toFinish;
	private AppSharedPreference mPref;
	private View.OnClickListener clearClick = new View.OnClickListener() {

		public void onClick(View v) {
			clearInputs();
		}
	};

	private View.OnClickListener deleteClick = new View.OnClickListener() {

		// Backspace clears the last filled box, wherever it sits; with every box empty, nothing
		// happens.
		public void onClick(View v) {
			EditText et = getLastInput();// 获得前一个已经被填充好的输入框
			if (et != null) {
				et.setText("");
			}
		}
	};

	private View.OnClickListener numberClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isAnimating) {
				Button button = (Button) v;
				// getCurrentInputBox returns null once all boxes are filled; the press is then
				// dropped, but the check below still runs.
				EditText et = getCurrentInputBox();
				if (et != null) {
					et.setText(button.getText());
				}
				// Runs after every press. checkPassword stays false until all four main boxes hold
				// text, so typing "1", "2", "3" never triggers the error path.
				if (checkPassword()) {
					passwordRight = true;
					dismiss();
				} else {
					passwordRight = false;
					if (checkAllFilled()) {// 如果密码全部填充好了，但是密码还是不对
						// 重置已填写的密码并且动画提示用户
						clearInputs();
						tvPasswordTopInfo.setText(R.string.input_local_password_error);
						llInputsAndRepeatsContainer.startAnimation(errorShake);
					}
				}
			}
		}
	};

	public DialogPassword(Context context, boolean toFinish) {
		super(context,R.style.tipsDialog);

		mContext = context;
		mWindow = getWindow();
		this.toFinish = toFinish;
		setCanceledOnTouchOutside(false);
		// With both flags false, Dialog's own back handling does not cancel. The only ways out are
		// a correct password, or back when toFinish is set.
		setCancelable(false);

		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (toFinish) {
			// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
		mWindow.getAttributes().windowAnimations = R.style.passwordDialogAnimation;
		mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.dialog_password);
		mPref = AppSharedPreference.getInstance();
		initView();
		initClick();
	}

	@Override
	public void onBackPressed() {
		if (toFinish) {
			((Activity) mContext).finish();
			((GetcaiApplication)mContext.getApplicationContext()).onTerminate();
		} else {
			// Here the dialog is not cancelable, so this call does not close it.
			super.onBackPressed();
		}

	}

	public void show() {
		tvPasswordTopInfo.setText(R.string.input_local_password);
		passwordRight = false;
		// With no stored local password the dialog stays hidden, and getPasswordRight keeps
		// returning false.
		if(!StringUtil.isEmpty(mPref.getLocalPassword())){
			super.show();
		}
	}
	

	public boolean getPasswordRight() {
		return passwordRight;
	}

	private void initClick() {
		for (Button btn : btnNumbers) {
			btn.setOnClickListener(numberClick);
		}
		btnClear.setOnClickListener(clearClick);
		ibtnDelete.setOnClickListener(deleteClick);
	}

	private EditText getLastInput() {
		List<EditText> list = getInputs();
		int length = list.size();
		// Scans from the last box back to the first, so with boxes "1","2","","" it returns the
		// second box.
		for (int i = length - 1; i > -1; i--) {
			EditText et = list.get(i);
			if (!StringUtil.isEmpty(et.getText().toString())) {
				return et;
			}
		}
		return null;
	}
	

	private void clearInputs() {
		List<EditText> list = getInputs();
		int length = list.size();
		for (int i = 0; i < length; i++) {
			list.get(i).setText("");
		}
	}

	private boolean checkAllFilled() {
		List<EditText> list = getInputs();
		int length = list.size();
		for (int i = 0; i < length; i++) {
			if (StringUtil.isEmpty(list.get(i).getText().toString())) {
				return false;
			}
		}
		return true;
	}

	private boolean checkPassword() {
		int length = etInputs.size();
		String password = "";
		// Joins the four box texts in order, e.g. "1","2","3","4" becomes "1234". Any empty box
		// returns false before the comparison.
		for (int i = 0; i < length; i++) {
			String number = etInputs.get(i).getText().toString();

			if (StringUtil.isEmpty(number)) {
				return false;
			} else {
				password += number;
			}
		}
		return StringUtil.compareString(password, mPref.getLocalPassword());
	}

	private EditText getCurrentInputBox() {
		List<EditText> list = getInputs();
		int length = list.size();
		for (int i = 0; i < length; i++) {
			EditText et = list.get(i);
			if (StringUtil.isEmpty(et.getText().toString())) {
				return et;
			}
		}
		return null;
	}

	private List<EditText> getInputs() {
		// Every helper except checkPassword goes through here, so they follow whichever row
		// isRepeating selects.
		return isRepeating ? etRepeatInputs : etInputs;
	}

	private void initView() {
		llInputsAndRepeatsContainer = (LinearLayout) findViewById(R.id.ll_password_input_and_repeat_container);
		// 初始化提示
		tvPasswordTopInfo = (TextView) findViewById(R.id.tv_password_top_info);
		tvPasswordTopInfo.setText(R.string.input_local_password);
		// 初始化添加输入框
		etInputs = new ArrayList<EditText>();
		EditText et = (EditText) findViewById(R.id.et_password_input_1);
		etInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_2);
		etInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_3);
		etInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_4);
		etInputs.add(et);

		// 初始化重复输入框
		etRepeatInputs = new ArrayList<EditText>();
		et = (EditText) findViewById(R.id.et_password_input_repeat_1);
		etRepeatInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_repeat_2);
		etRepeatInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_repeat_3);
		etRepeatInputs.add(et);
		et = (EditText) findViewById(R.id.et_password_input_repeat_4);
		etRepeatInputs.add(et);

		// 0-9数字
		btnNumbers = new ArrayList<Button>();
		Button btn = (Button) findViewById(R.id.btn_password_0);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_1);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_2);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_3);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_4);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_5);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_6);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_7);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_8);
		btnNumbers.add(btn);
		btn = (Button) findViewById(R.id.btn_password_9);
		btnNumbers.add(btn);

		// clear
		btnClear = (Button) findViewById(R.id.btn_password_clear);
		// delete
		ibtnDelete = (ImageButton) findViewById(R.id.btn_password_delete);

		// Only the main row of four boxes is visible.
		findViewById(R.id.ll_password_input_repeat).setVisibility(View.GONE);

		// 错误提示抖动动画
		errorShake = new TranslateAnimation(-10, 10, 0, 0);
		errorShake.setDuration(20);
		errorShake.setRepeatCount(4);
		errorShake.setRepeatMode(Animation.REVERSE);
		errorShake.setFillAfter(false);
		errorShake.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
			}
		});

	}

	public void dismiss() {
		// Any exception from Dialog.dismiss is caught and ignored, so the keypad click that calls
		// this never sees it.
		try {
			super.dismiss();
		} catch (Exception e) {

		}
	}
	
}
