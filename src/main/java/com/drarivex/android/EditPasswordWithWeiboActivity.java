/*
 * Lets a user set a new password after linking a Weibo account. The save button starts hidden.
 * authListener shows it and the password group on a successful bind or a network-error callback,
 * and hides them again on the other callbacks. Tapping save checks the two entries, builds an
 * EditPasswordRunnable from either a Weibo credential or the decrypted old password, and runs it
 * on the shared thread pool. The runnable reports back through editPasswordHanlder, whose message
 * codes drive the progress dialog, the toasts and the final finish().
 */
package com.drarivex.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.weibo.net.Weibo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.PiApplication;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.EditPasswordRunnable;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.NativeUtil;
import com.pi.common.util.SecureUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.weibo.WeiboAuthDialogListener;
import com.pi.common.weibo.WeiboUtil;

public class EditPasswordWithWeiboActivity extends SwipeRightActivity {
	
	private ProgressDialog pd;
	
	private View btnSave;
	private AppSharedPreference mPref;

	/**
	 * One static Weibo instance is shared by all instances of this screen, and onActivityResult
	 * forwards authorization results to it.
	 */
	private static Weibo weibo = Weibo.getInstance();
	
	private View llPassword;
	private EditText etNewPassword;
	private EditText etCheckPassword;
	private Button btnWeibo;
	   
	private EditPasswordRunnable editPasswordRunnable;
    /**
     * Each callback switches between two UI states: save button and password fields shown with the
     * Weibo button hidden, or the reverse.
     */
    private WeiboAuthDialogListener authListener = new WeiboAuthDialogListener(this){

		@Override
		public void successBind() {
			btnSave.setVisibility(View.VISIBLE);
		    btnWeibo.setVisibility(View.GONE);
			llPassword.setVisibility(View.VISIBLE);
			Toast.makeText(EditPasswordWithWeiboActivity.this, R.string.check_binded_weibo_success, Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void errorNetwork() {
			btnSave.setVisibility(View.VISIBLE);
		    btnWeibo.setVisibility(View.GONE);
			llPassword.setVisibility(View.VISIBLE);
			Toast.makeText(EditPasswordWithWeiboActivity.this, R.string.check_binded_weibo_success, Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void errorThisUserBindOtherUid() {
			btnSave.setVisibility(View.GONE);
		    btnWeibo.setVisibility(View.VISIBLE);
			llPassword.setVisibility(View.GONE);
			Toast.makeText(PiApplication.mContext, getString(R.string.exist_weibo), Toast.LENGTH_LONG).show();
			
		}

		@Override
		public void errorOtherUserBindThisUid() {
			btnSave.setVisibility(View.GONE);
		    btnWeibo.setVisibility(View.VISIBLE);
			llPassword.setVisibility(View.GONE);
			Toast.makeText(PiApplication.mContext, getString(R.string.weibo_binded_to_other_user), Toast.LENGTH_LONG).show();
			
		}

		@Override
		public void weiboCancel() {
			btnSave.setVisibility(View.GONE);
		    btnWeibo.setVisibility(View.VISIBLE);
			llPassword.setVisibility(View.GONE);
			
		}

		@Override
		public void weiboError() {
			btnSave.setVisibility(View.GONE);
		    btnWeibo.setVisibility(View.VISIBLE);
			llPassword.setVisibility(View.GONE);
			
		}
    	
    };
    
    /**
     * Codes arrive from the runnable: 0 shows progress, 1 closes with RESULT_OK, 5 and 4 toast an
     * error, and every other code just dismisses the dialog.
     */
    Handler editPasswordHanlder = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case 0:
				// Each message 0 builds a new dialog and overwrites pd, so the later cases only
				// dismiss the most recent one.
				pd = new ProgressDialog(EditPasswordWithWeiboActivity.this, getString(R.string.message_loading), null);
				pd.setCancelable(true);
				pd.show();
				break;
			case 1: 
				if(pd != null){
					pd.dismiss();
				}
				Toast.makeText(EditPasswordWithWeiboActivity.this, getString(R.string.edit_password_success), Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the calling activity that the password was changed before this
				// screen closes.
				setResult(RESULT_OK);
				finish();
				break;
			case 5:
				Toast.makeText(PiApplication.mContext, R.string.login_status_invalid_password, Toast.LENGTH_SHORT).show();
				if(pd != null){
					pd.dismiss();
				}
				break;
			case 4:
				Toast.makeText(PiApplication.mContext, R.string.network_or_connection_error, Toast.LENGTH_SHORT).show();
				if(pd != null){
					pd.dismiss();
				}
				break;
			default:
				if(pd != null){
					pd.dismiss();
				}
				break;
			}
		}
    	
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
		setContentView(R.layout.edit_password_with_weibo_activity);
		
		
		
		// The window behind this activity is dimmed at 0.75, so the screen looks like an overlay.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;
		mPref = AppSharedPreference.getInstance();
		initView();
        initListener();
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the Weibo instance first, so an authorization started from authWeibo
		// can complete.
		weibo.authorizeCallBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Reverse animations are applied after super.finish() so the exit slides back the other
		// way from the entry.
		overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
	}
	
	@Override
	protected void onResume() {
		// The window height is forced to MATCH_PARENT before super.onResume() each time the screen
		// resumes.
		getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		super.onResume();
	}
	
	private void initView(){
	   initTouchView();
	   
	   btnSave = (Button) findViewById(R.id.btn_save);
	   // The save button stays hidden until authListener reports a bind or a network error.
	   btnSave.setVisibility(View.GONE);
	   llPassword = findViewById(R.id.ll_password); 
	   etNewPassword = (EditText) findViewById(R.id.et_new_password);
	   etCheckPassword = (EditText) findViewById(R.id.et_check_password);
	   btnWeibo = (Button)findViewById(R.id.btn_weibo);
	   
	   findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	   });
	   
	}
	
	private void authWeibo(){
		// The listener's first-complete flag is reset on every tap, and then Weibo authorization
		// starts with this listener receiving its callbacks.
		authListener.setIsFirstComplete(true);
        WeiboUtil.initWeiboInfo(EditPasswordWithWeiboActivity.this, authListener);
	}

	
	
	private void initListener(){
		btnWeibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				authWeibo();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newpw = etNewPassword.getText().toString();
				String oldpw = null;

				// The stored password is kept encrypted and is decrypted only when non-empty;
				// otherwise oldpw stays null.
				String spPassword = mPref.getPassword();
				if(!StringUtil.isEmpty(spPassword)){
				    oldpw = NativeUtil.decrypt(mPref.getPassword());
				}
			    

			    String checkpw = etCheckPassword.getText().toString();
			    
			    // Only the first failing check shows a toast. For example, "abc" (length 3) fails
			    // the 6–30 length check, while a 6-character entry that differs from the
			    // confirmation fails the equality check.
			    if(StringUtil.isEmpty(newpw)){
	    			   Toast.makeText(EditPasswordWithWeiboActivity.this, getString(R.string.new_password_empty_error), Toast.LENGTH_SHORT).show();
	    		}else if(newpw.length() < 6 || newpw.length() > 30){
		    			Toast.makeText(EditPasswordWithWeiboActivity.this, getString(R.string.check_password_legth), Toast.LENGTH_SHORT).show();
		    			return;
		    	}else if(!newpw.equals(checkpw)){
					   Toast.makeText(EditPasswordWithWeiboActivity.this, getString(R.string.check_password), Toast.LENGTH_SHORT).show();
				}else if(StringUtil.compareString(oldpw, newpw)){
					   Toast.makeText(EditPasswordWithWeiboActivity.this, getString(R.string.check_password_old), Toast.LENGTH_SHORT).show();
				}else{
					// For Weibo logins no old password is sent. If a Weibo password is stored, it
					// is decrypted and sent. If not, the Weibo uid is RSA-encrypted and the
					// four-argument constructor is used with true.
					if(mPref.getWeiboLogin()){
						String wbPassword = null;
						
						long weiboUid = mPref.getWeiboUid();
						String spWeiboPassword = mPref.getWeiboPassword();
						if(StringUtil.isEmpty(spWeiboPassword)){
							try {
								wbPassword = SecureUtil.doSecuryByRSA(Long.toString(weiboUid));
							} catch (Exception e) {
								// If RSA encryption throws, the exception is only logged, and a
								// null wbPassword is still passed to the runnable.
								LogUtil.recordException(this.toString(), e);
							}
							editPasswordRunnable = new EditPasswordRunnable(newpw, null, wbPassword, true);
						}else{
							wbPassword = NativeUtil.decrypt(spWeiboPassword);
							editPasswordRunnable = new EditPasswordRunnable(newpw, null, wbPassword);
						}
					
					}else{
						// Accounts without a Weibo login send both the new and the decrypted old
						// password.
						editPasswordRunnable = new EditPasswordRunnable(newpw, oldpw, null);
					}
					// The handler has to be attached before the task is queued, otherwise its
					// status messages would not reach this screen.
					editPasswordRunnable.setHandler(editPasswordHanlder);
					ThreadPoolUtil.getInstance().runTask(editPasswordRunnable);
				}
			}
		});
	}

	

}
