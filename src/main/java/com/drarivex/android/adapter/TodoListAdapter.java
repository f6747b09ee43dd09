package com.drarivex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.Todo;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.StringUtil;

import java.util.List;

public class TodoListAdapter extends BaseAdapter {

    private List<Todo> todos;
    private Context context;
    private LayoutInflater mLayoutInflater;

    public TodoListAdapter(Context context, List<Todo> todos) {
        this.context = context;
        this.todos = todos;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return todos.size();
    }

    @Override
    public Object getItem(int position) {
        return todos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return todos.get(position).getTodoID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder listItem;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_todo, null);
            listItem = initViewHolder(convertView);
            convertView.setTag(listItem);
        } else {
            listItem = (ViewHolder) convertView.getTag();
        }
        Todo todo = todos.get(position);
        if (todo.getFinanceId() != 0) {
            listItem.llTodoFinanceInfo.setVisibility(View.VISIBLE);
            listItem.tvTodoUserName.setText(todo.getFinanceUserName());
        } else {
            listItem.llTodoFinanceInfo.setVisibility(View.GONE);
        }
        if (todo.getShopid() != 0) {
            listItem.llTodoShopInfo.setVisibility(View.VISIBLE);
            listItem.tvTodoShopName.setText(todo.getShopName());
        } else {
            listItem.llTodoShopInfo.setVisibility(View.GONE);
        }
        listItem.tvTodoTime.setText(DateTimeUtil.getRelativeDate(todo.getTodoTime()));
        // An empty note removes the note view from the layout with GONE, so it takes no space. A
        // non-empty note restores it.
        if (!StringUtil.IsEmpty(todo.getTodoNote())) {
            listItem.tvTodoNote.setText(todo.getTodoNote());
            listItem.tvTodoNote.setVisibility(View.VISIBLE);
        } else {
            listItem.tvTodoNote.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Looks up each child once per inflated row, and the casts fix the widget types expected for
     * these ids in list_item_todo.
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder listItem = new ViewHolder();
        listItem.tvTodoTime = (TextView) convertView.findViewById(R.id.tv_todo_time);
        listItem.llTodoFinanceInfo = (LinearLayout) convertView.findViewById(R.id.ll_todo_finance_info);
        listItem.tvTodoUserName = (TextView) convertView.findViewById(R.id.tv_todo_username);
        listItem.tvTodoNote = (TextView) convertView.findViewById(R.id.tv_todo_note);
        listItem.llTodoShopInfo = (LinearLayout) convertView.findViewById(R.id.ll_todo_shop_info);
        listItem.tvTodoShopName = (TextView) convertView.findViewById(R.id.tv_todo_shop_name);
        return listItem;
    }

    private class ViewHolder {
        TextView tvTodoTime;
        LinearLayout llTodoFinanceInfo;
        TextView tvTodoUserName;
        TextView tvTodoNote;
        LinearLayout llTodoShopInfo;
        TextView tvTodoShopName;
    }
}
