/*
 * Binds a list of finance comments to reusable rows and lets the user resend comments that failed
 * to post. A comment whose id is -1 counts as unsent and shows a resend frame. Clicking that frame
 * runs an AddCommentTask. While the task runs, the comment sits in an identity set, so that a
 * recycled row rebuilt by getView shows the same sending state. When the task finishes, the frame
 * is updated, the application's unsent record is dropped on success, and message 1 goes to the
 * comment-list handler if one is registered.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.CommentActivity;
import com.drarivex.android.FinanceDetailActivity;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceComment;
import com.drarivex.android.model.User;
import com.drarivex.android.task.AddCommentTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class CommentListAdapter extends BaseAdapter {
	
	private List<FinanceComment> commentList;
	private Context context;
	private Finance finance;
	private LayoutInflater mLayoutInflater;
	/**
	 * Compared by reference rather than equals, so two unsent comments with equal fields are
	 * tracked apart. getView reads membership here instead of trusting a recycled row's widgets.
	 */
	private final Set<FinanceComment> sendingComments = Collections.newSetFromMap(new IdentityHashMap<FinanceComment, Boolean>());
	
	public CommentListAdapter(Context context, List<FinanceComment> commentList, Finance finance){
		this.context = context;
		this.commentList=commentList;
		this.finance = finance;
		this.mLayoutInflater = LayoutInflater.from(context);
	}
	
	
	@Override
	public int getCount() {
		
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// All unsent comments share the id -1, so ids are not unique while any are pending.
		return commentList.get(position).getCommentId();
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.list_item_comments, null);
			viewHolder = new ViewHolder();
			
			viewHolder.ivAvater=(ImageView)convertView.findViewById(R.id.iv_avater);
			viewHolder.tvCommentNote=(TextView)convertView.findViewById(R.id.tv_finance_comment_note);
			viewHolder.tvCommentTime=(TextView)convertView.findViewById(R.id.tv_finance_comment_time);
			viewHolder.tvCommentUserName=(TextView)convertView.findViewById(R.id.tv_finance_comment_username);
			viewHolder.ivCommentReply = (ImageView) convertView.findViewById(R.id.iv_finance_comment_reply);
			viewHolder.llSendAgain = (FrameLayout) convertView.findViewById(R.id.ll_comment_send_again);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		FinanceComment comment = commentList.get(position);
		{//设置评论内容
			viewHolder.tvCommentNote.setText(comment.getCommentNote());
			TextHelperUtil.setUserText(viewHolder.tvCommentNote, comment.getCommentNote());
			viewHolder.tvCommentTime.setText(DateTimeUtil.getRelativeDate(comment.getCommentTime()));
		}
		
		User user = comment.getCommentUser();
		// With no user, the name, avatar and their listeners are cleared.
		if (user != null) {
			viewHolder.tvCommentUserName.setText(user.getUserName());
			viewHolder.tvCommentUserName.setOnClickListener(new UserClick(user));
			
			viewHolder.ivCommentReply.setOnClickListener(new ReplyClick(user));
			
			ImageManageUtil.showAvater(viewHolder.ivAvater, user);
			viewHolder.ivAvater.setOnClickListener(new UserClick(user));
		} else {
			viewHolder.tvCommentUserName.setText("");
			viewHolder.tvCommentUserName.setOnClickListener(null);
			viewHolder.ivCommentReply.setOnClickListener(null);
			viewHolder.ivAvater.setImageDrawable(null);
			viewHolder.ivAvater.setOnClickListener(null);
		}
		// Re-bound on every call because a recycled row may have belonged to another comment, and
		// the listener must capture this position's comment.
		viewHolder.llSendAgain.setOnClickListener(new SendAgainClick(comment));
		// Id -1 marks a comment that has not reached the server, so reply is hidden and the resend
		// frame is shown instead.
		if(comment.getCommentId() == -1){
			viewHolder.ivCommentReply.setVisibility(View.INVISIBLE);
			viewHolder.ivCommentReply.setClickable(false);
			viewHolder.llSendAgain.setVisibility(View.VISIBLE);
			// Child 0 is the idle resend view and child 1 the in-progress view; while sending,
			// child 1 shows and the frame ignores clicks, mirroring what onPreExecute sets.
			boolean sending = sendingComments.contains(comment);
			viewHolder.llSendAgain.setClickable(!sending);
			viewHolder.llSendAgain.getChildAt(0).setVisibility(sending ? View.GONE : View.VISIBLE);
			viewHolder.llSendAgain.getChildAt(1).setVisibility(sending ? View.VISIBLE : View.GONE);
		}else{
			viewHolder.ivCommentReply.setVisibility(View.VISIBLE);
			viewHolder.ivCommentReply.setClickable(true);
			viewHolder.llSendAgain.setVisibility(View.GONE);
			viewHolder.llSendAgain.setClickable(false);
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView tvCommentUserName;
		TextView tvCommentNote;
		TextView tvCommentTime;
		ImageView ivAvater;
		ImageView ivCommentReply;
		FrameLayout llSendAgain;
	}

	public String transformUrl(Matcher match, String url) {
		return null;
	}
	
	/**
	 * Opens UserActivity with the captured user passed as an extra.
	 */
	class UserClick implements View.OnClickListener{
		private User user;
		public UserClick(User user){
			this.user = user;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			context.startActivity(intent);
		}
	}
	
	class ReplyClick implements View.OnClickListener{
		private User user;
		public ReplyClick(User user){
			this.user = user;
		}
		@Override
		public void onClick(View v) {
			// The context must be a FinanceDetailActivity, because the reply screen is started
			// through it for result code 3025, carrying both the replied-to user and the adapter's
			// finance.
			Intent intent = new Intent(context, CommentActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			intent.putExtra("finance_pass_value_tag", finance);
			((FinanceDetailActivity)context).startActivityForResult(intent, 3025);
		}
	}
	
	/**重发评论的点击处理*/
	private class SendAgainClick implements View.OnClickListener{
		
		private FinanceComment comment;
		public SendAgainClick(FinanceComment comment){
			this.comment = comment;
		}
		
		public void onClick(View view) {
			// Takes the finance id from the comment itself, not from the adapter's finance field,
			// and resends the same note text.
			AddCommentTask addComment = new AddCommentTask(comment.getFinance().getFinanceId(), comment.getCommentNote());
			// Removes the comment from the sending set before the shared handler updates the
			// frame, so a later getView sees it as idle again.
			addComment.setmTaskListener(new AddCommentAdapter((FrameLayout)view){
				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					sendingComments.remove(comment);
					super.onPostExecute(task, result);
				}
			});
			// Added before execute, so a row rebound while the task runs already shows the sending
			// state.
			sendingComments.add(comment);
			addComment.execute();
		}
	}
	
	/**重发评论执行的结果处理*/
	private class AddCommentAdapter extends TaskAdapter{
		
		/**
		 * The frame that was clicked; the handler changes its children directly instead of going
		 * through getView.
		 */
		private FrameLayout v;
		
		public AddCommentAdapter(FrameLayout v){
			this.v = v;
		}

		@Override
		public void onPreExecute(GenericTask task) {
			v.setClickable(false);
			v.getChildAt(0).setVisibility(View.GONE);
			v.getChildAt(1).setVisibility(View.VISIBLE);
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.sending_comment), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The spinner is swapped back to the idle view in both outcomes, before the result
			// decides whether the frame stays.
			v.getChildAt(0).setVisibility(View.VISIBLE);
			v.getChildAt(1).setVisibility(View.GONE);
			// On success the whole frame is hidden, and the application's unsent record is removed
			// by the finance id and note the task carries, so the comment is not offered for
			// resending again.
			if(result == TaskResult.OK){
				Toast.makeText(context.getApplicationContext(), context.getString(R.string.comment_sent), Toast.LENGTH_SHORT).show();
				v.setVisibility(View.GONE);
				GetcaiApplication.removeUnsentComment(((AddCommentTask)task).getFinanceId(), ((AddCommentTask)task).getNote());
			}else{
				// On failure the frame becomes clickable again so the user can retry.
				v.setClickable(true);
				Toast.makeText(context.getApplicationContext(), context.getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
			}
			
			//发现评论列表的Handler是否存在
			Handler h = GetcaiApplication.getCommentHandler();
			// Sends message 1 only when a comment-list handler is registered with the application,
			// so that list can refresh after either outcome.
			if(h != null){
				Message message = new Message();
				message.what = 1;
				message.setTarget(h);
				message.sendToTarget();
			}
		}
		
		@Override
		public String getName() {
			return "postcomment";
		}
		
	}

}
