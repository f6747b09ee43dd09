package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.TodoListAdapter;
import com.drarivex.android.model.Todo;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetTodoListTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.PullToRefreshListView;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 待办
 */
public class TodoActivity extends Activity {
    private LayoutInflater inflater;
    /**
     * Status sent with every request; showTodo sets it to -1 each time, so no other value reaches
     * the task.
     */
    private int todoStatus;

    private PullToRefreshListView lvTodo;
    private TodoListAdapter todoListAdapter;
    private List<Todo> todos;
    private GetTodoListTask getTodoListTask;

    private View mLoadingLayout;
    private TextView mLoadingText;
    private View mLoadingProgress;

    /**
     * Last page that came back with TaskResult.OK, even if that page was empty; a successful
     * refresh resets it to 1. Failed or cancelled requests leave it unchanged, so the next
     * load-more asks for the same page again.
     */
    private int page = 1;

    private final String photoPath = SavePathUtil.getInstance().getImagePath();

    private ImageView ivAvatar;
    private TextView tvUserName;

    private AdapterView.OnItemClickListener onTodoItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent mIntent = new Intent(TodoActivity.this, TodoDetailActivity.class);
            // position 0 is the pull-to-refresh header
            Todo ai = todos.get(position - 1);
            ai.setAvatar(GetcaiApplication.getUserForPre().getAvatarUrl());
            ai.setUserId((int) GetcaiApplication.getUserForPre().getUserId());
            ai.setUsrName(GetcaiApplication.getUserForPre().getUserName());
            ai.setGender(GetcaiApplication.getUserForPre().getGender());

            mIntent.putExtra("TODO_PASS_VALUE_TAG", ai);
            startActivity(mIntent);
        }
    };

    private View.OnClickListener mTodoMore = new View.OnClickListener() {
        public void onClick(View v) {
            // Example: after page 2 loaded, a tap requests page 3; page itself moves to 3 only if
            // that request succeeds.
            showTodo(page + 1);
        }
    };

    private PullToRefreshListView.OnRefreshListener onRefresh = new PullToRefreshListView.OnRefreshListener() {
        public void onRefresh() {
            showTodo(1);
        }
    };

    private TaskListener todoListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            // Page 1 is a pull-to-refresh load, so the footer keeps its text; later pages swap the
            // text for the spinner. In both cases the text stops taking taps, and only a non-empty
            // page makes it clickable again.
            int pageNum = ((GetTodoListTask) task).getPageNum();
            if (pageNum != 1) {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.GONE);
            }
            mLoadingText.setClickable(false);
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                int pageNum = ((GetTodoListTask) task).getPageNum();
                List<Todo> todoList = (List<Todo>) ((GetTodoListTask) task).getResult();
                if (todoList != null && todoList.size() > 0) {
                    // A refresh replaces the list instead of appending, so page 1 results never
                    // duplicate items already shown.
                    if (pageNum == 1) {
                        todos.clear();
                    }
                    todos.addAll(todoList);
                    mLoadingText.setText(R.string.text_show_more);
                    mLoadingText.setClickable(true);
                    todoListAdapter.notifyDataSetChanged();
                    lvTodo.onRefreshComplete(DateTimeUtil.getRelativeDate(new Date()));
                } else {
                    // A null or empty page marks the end; the footer stops taking taps, but
                    // pulling down still reloads page 1.
                    mLoadingText.setText(getString(R.string.no_more));
                    mLoadingText.setClickable(false);
                }
                page = pageNum;
            } else {
                Toast.makeText(TodoActivity.this, getString(R.string.login_status_network_or_connection_error),
                        Toast.LENGTH_SHORT).show();
            }
            // The footer goes back to text-only, and the header stops refreshing, after every outcome,
            // including failures and empty pages.
            mLoadingProgress.setVisibility(View.GONE);
            mLoadingText.setVisibility(View.VISIBLE);
            lvTodo.onRefreshComplete();
        }

        @Override
        public void onCancelled(GenericTask task) {
            mLoadingProgress.setVisibility(View.GONE);
            mLoadingText.setVisibility(View.VISIBLE);
        }

        @Override
        public String getName() {
            return "todoListener";
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_list_activity);

        inflater = LayoutInflater.from(this);

        initView();
        showUser();

        // Runs after initView, because the list, adapter, footer and listeners it relies on are
        // set up there.
        lvTodo.onRefresh();
    }

    private void showUser() {
        tvUserName.setText(GetcaiApplication.getUserForPre().getUserName());
        ImageManageUtil.showAvater(ivAvatar, GetcaiApplication.getUserForPre());
    }

    private void initView() {
        lvTodo = (PullToRefreshListView) findViewById(R.id.lv_todo);
        ivAvatar = (ImageView) findViewById(R.id.iv_title_bar_avater);
        tvUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);

        todos = new ArrayList<Todo>();
        todoListAdapter = new TodoListAdapter(this, todos);
        lvTodo.setAdapter(todoListAdapter);

        mLoadingLayout = inflater.inflate(R.layout.loading, null);
        // isSelectable false keeps footer taps out of onTodoItemClick; only mLoadingText's own
        // click listener loads more.
        lvTodo.addFooterView(mLoadingLayout, null, false);
        mLoadingProgress = mLoadingLayout.findViewById(R.id.view_loading);
        mLoadingText = (TextView) mLoadingLayout.findViewById(R.id.loading_text1);
        mLoadingText.setOnClickListener(mTodoMore);
        lvTodo.setOnRefreshListener(onRefresh);
        lvTodo.setOnItemClickListener(onTodoItemClick);
    }

    private void showTodo(int page) {
        todoStatus = -1;
        // A request made while another is running is dropped, not queued, so a pull-down during a
        // load-more (or the reverse) does nothing.
        if (getTodoListTask == null || getTodoListTask.getStatus() != AsyncTask.Status.RUNNING) {
            int userId = (int) GetcaiApplication.getUserForPre().getUserId();
            getTodoListTask = new GetTodoListTask(userId, todoStatus, page);
            getTodoListTask.setmTaskListener(todoListener);
            getTodoListTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        showUser();
        super.onResume();
    }
}
