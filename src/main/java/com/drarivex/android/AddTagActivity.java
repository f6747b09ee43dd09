/*
 * Lets the user pick a tag, typed into a text field or chosen from a list of hot tags loaded in
 * the background, and returns it to the calling activity as a result. On creation an AsyncTask
 * fetches the hot tags and appends them to the shared tags list that backs the list adapter.
 * Submitting or tapping a tag passes it to a runnable on a thread pool, and that runnable reports
 * back through a Handler on the main thread. The handler shows a progress dialog, puts the tag
 * name in the result intent and finishes, or shows an error toast.
 */
package com.drarivex.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.drarivex.android.adapter.HotTagAdapter;
import com.drarivex.android.assist.RemoveSpecialCharTextWatcher;
import com.drarivex.android.runnable.AddTagRunnable;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.api.GetHotTagApi;
import com.pi.common.model.Tag;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class AddTagActivity extends SwipeRightActivity {

	ListView lvHotTag;

	EditText etAddTag;

	View tvAddTag;

	private List<Tag> tags;

	private HotTagAdapter hotTagAdapter;

	private GetHotTagTask getHotTagTask;

	private InputMethodManager imm;

	private View pbLoading;
	
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
		setContentView(R.layout.add_tag_activity);
		// Together with the next line, dims whatever lies behind this window to 75 percent so the
		// screen reads as an overlay.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;
		initView();
		getHotTag();
	}
	
	@Override
	protected void onResume() {
		// The height is set before super.onResume so the window fills the screen's height when it
		// is shown.
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		super.onResume();
	}

	/**
	 * A new task is made on each call because an AsyncTask can execute only once, and the RUNNING
	 * check stops two fetches from overlapping.
	 */
	private void getHotTag() {
		if (getHotTagTask == null
				|| getHotTagTask.getStatus() != AsyncTask.Status.RUNNING) {
			getHotTagTask = new GetHotTagTask();
			getHotTagTask.execute();
		}
	}

	private void initView() {
		initTouchView();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		etAddTag = (EditText) findViewById(R.id.et_tag_name);
		String tagNamePrompt = getString(R.string.tag_name_prompt);
		// Fills the prompt's format placeholder with the list of special characters before the
		// prompt is handed to the text watcher.
		tagNamePrompt = String.format(tagNamePrompt, "`'\"@%/()[]<>{}");
		etAddTag.addTextChangedListener(new RemoveSpecialCharTextWatcher(tagNamePrompt));
		tvAddTag = findViewById(R.id.tv_add_tag);
		lvHotTag = (ListView) findViewById(R.id.lv_hot_tag);
		pbLoading = findViewById(R.id.pb_loading);

		tvAddTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tagName = etAddTag.getText().toString();
				// Pressing add with an empty field closes the screen without setting a result.
				if (!StringUtil.isEmpty(tagName)) {
					addTag(tagName);
				} else {
					finish();
				}
			}
		});

		tags = new ArrayList<>();
		hotTagAdapter = new HotTagAdapter(tags, this);
		lvHotTag.setAdapter(hotTagAdapter);
		lvHotTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the same tags list the adapter displays, so the tapped row
				// maps directly to its Tag.
				String tag = tags.get(position).getTagName();
				addTag(tag);
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addTag(String tag) {
		AddTagRunnable addTagRunnable = new AddTagRunnable(tag);
		// The handler is created on the main thread, so its messages run there and may safely
		// touch views and finish the activity.
		addTagRunnable.setHandler(new addTagHandler());
		ThreadPoolUtil.getInstance().runTask(addTagRunnable);
	}

	@Override
	public void finish() {
		// Hides the keyboard before closing, and the swapped animations mirror the slide used on
		// entry.
		imm.hideSoftInputFromWindow(etAddTag.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
		super.finish();
	}

	class GetHotTagTask extends AsyncTask<String, Object, List<Tag>> {

		@Override
		protected void onPostExecute(List<Tag> result) {
			pbLoading.setVisibility(View.GONE);
			// If the request throws, doInBackground returns its empty list and nothing is added
			// here.
			tags.addAll(result);
			hotTagAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The loading spinner appears only while there are no tags to show yet.
			if (tags == null || tags.size() == 0) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<Tag> doInBackground(String... params) {
			List<Tag> tagList = new ArrayList<>();
			GetHotTagApi getHotTagApi = new GetHotTagApi();
			try {
				getHotTagApi.handleHttpGet();
				tagList = (List<Tag>) getHotTagApi.getResult();
			} catch (Exception e) {
			}
			return tagList;
		}
	}

	class addTagHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 opens the progress dialog, code 1 is success with msg.obj holding the tag
			// name, and any other code is treated as an error.
			switch (msg.what) {
			case 0:
				pd = new ProgressDialog(AddTagActivity.this, getString(R.string.adding_tag), null);
				pd.setCancelable(true);
				pd.show();
				break;
			case 1:
				if (pd != null) {
					pd.dismiss();
				}
				Bundle bundle = new Bundle();
				// The chosen tag name reaches the caller under the key tag_name.
				bundle.putString("tag_name", msg.obj.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
				break;
			default:
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(AddTagActivity.this, getString(R.string.network_or_connection_error), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
