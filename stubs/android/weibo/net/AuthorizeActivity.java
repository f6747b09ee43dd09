// Stand-in for the Sina Weibo sign-in screen: asks the user to let the app use this device's Weibo account and
// returns its uid, token and lifetime to the caller of Weibo.authorize.
package android.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthorizeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle values = Weibo.issueToken(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		TextView tvMessage = new TextView(this);
		tvMessage.setTextSize(18);
		tvMessage.setText("微博授权\n帐号 " + values.getString("uid") + "\n允许应用使用你的微博帐号发布内容？");
		root.addView(tvMessage);

		Button btnAllow = new Button(this);
		btnAllow.setText("授权");
		btnAllow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtras(values));
				finish();
			}
		});
		root.addView(btnAllow);

		Button btnCancel = new Button(this);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		root.addView(btnCancel);

		setContentView(root);
	}
}
