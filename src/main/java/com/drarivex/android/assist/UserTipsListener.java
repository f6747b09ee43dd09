/*
 * Backs a picker of users for a comment field. initGenericTask loads the friend list into
 * userList, which UserListAdapter displays, and copies it into tempFileList. The watcher from
 * getTextWatcher rebuilds userList from tempFileList on every edit, and choosing a user inserts
 * that user's string into the comment field at the cursor. initGenericTask must run before
 * filtering can show anything, and the caller must attach the watcher to an input.
 */
package com.drarivex.android.assist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.drarivex.android.adapter.UserListAdapter;
import com.drarivex.android.ui.base.ITipsListener;
import com.pi.common.model.PiUser;
import com.pi.common.util.FollowingCacheUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserTipsListener implements ITipsListener {
	private Context mContext;
	private EditText mEtComment;
	private List<PiUser> userList = new ArrayList<PiUser>();
	private List<PiUser> tempFileList = new ArrayList<PiUser>();
	private UserListAdapter userListAdapter;
	private InputMethodManager imm;
	
	public UserTipsListener(Context context, EditText etComment) {
		this.mContext = context;
		this.mEtComment = etComment;
		
		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		userListAdapter = new UserListAdapter(mContext, userList);
	}

	/**
	 * This PiUser overload does nothing, and a call whose argument is typed PiUser binds here
	 * rather than to the Object version.
	 */
	public void setControl(PiUser user) {}
	
	public void setControl(Object obj) {
		PiUser user = (PiUser) obj;
		
		String addString = StringUtil.getAddString(user.getUserName(), user.getUserId());
		String s = mEtComment.getText().toString();
		// The cursor lands just after the insert: with the selection starting at 5 and an insert
		// of length 8, it goes to 13.
		int afterSelection = mEtComment.getSelectionStart() + addString.length();
		StringBuilder sb = new StringBuilder();
		// Any selected range is replaced: the text before the selection start, then the insert,
		// then the text from the selection end.
		sb.append(s.substring(0, mEtComment.getSelectionStart())).append(addString).append(s.substring(mEtComment.getSelectionEnd(), s.length()));
		s = sb.toString();
		
		mEtComment.setText(s);
		mEtComment.setSelection(afterSelection);
		
		// Focus and the soft keyboard are requested 200 ms later on the view's queue, after
		// setText and setSelection have run.
		mEtComment.postDelayed(new Runnable() {
			public void run() {
				mEtComment.requestFocus();
				imm.showSoftInput(mEtComment, 1);
			}
		}, 200);
	}

	public void initGenericTask() {
		getFriendLisetener handler = new getFriendLisetener();
		// The list returned by getFriendList is posted to this handler as message 1; the handler
		// itself is also passed to getFriendList.
		handler.obtainMessage(1, FollowingCacheUtil.getFriendList(handler, true)).sendToTarget();
	}
	
	private class getFriendLisetener extends Handler {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				List<PiUser> getUserList = (List<PiUser>) msg.obj;
				// A null or empty result leaves both lists and the adapter unchanged.
				if (getUserList != null && getUserList.size() > 0) {
					userList.clear();
					userList.addAll(getUserList);
					userListAdapter.notifyDataSetChanged();
					tempFileList.clear();
					// tempFileList keeps the full list, so later filtering can bring back users
					// that an earlier query removed.
					tempFileList.addAll(userList);
				}
				break;
			}
		}
	}

	public BaseAdapter getAdapter() {
		return userListAdapter;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		CharSequence temp;
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void afterTextChanged(Editable s) {
			List<PiUser> tempList = new ArrayList<PiUser>();
			for (PiUser user : tempFileList) {
				// The match is a case-sensitive substring test, and an empty query keeps every
				// user.
				if (user.getUserName().contains(s.toString())) {
					tempList.add(user);
				}
			}
			
			userList.clear();
			userList.addAll(tempList);
			userListAdapter.notifyDataSetChanged();
		}
	};
	
	public TextWatcher getTextWatcher() {
		return textWatcher;
	}
}
