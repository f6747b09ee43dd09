package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * todo 模版实体类
 */
public class Todo implements Serializable {

	// todo类型:完成一个finance类型的todo和为shop添加finance的todo
	// 数据库中无此字段，需要根据是否有finance_id判定
	// 根据todo_type，可判定展示哪个finance！！！！！！！！
	private int todoType;

	private static final long serialVersionUID = 1L;

	// todo ID
	private int todoID;
	// todo 状态
	private int todoStatus;
	// todo 开始时间
	private Date todoTime;
	// todo 结束时间
	private Date todoEndTime;

	// finance ID
	private int financeId;
	// finance 用户名
	private String financeUserName;
	// finance 用户ID
	private int financeUserId;

	// Shop ID
	private int shopid;
	// shop 名字
	private String shopName;

	// 此todo创建者id
	private int userId;
	// 此todo创建者的用户名
	// 当完成一项finance类的todo时，也无从取finance用户信息
	private String usrName;
	// 头像
	private String avatar;
	// gender
	private int gender;

	// todo 信息
	private String todoNote;

	public int getTodoID() {
		return todoID;
	}

	public void setTodoID(int todoID) {
		this.todoID = todoID;
	}

	public int getTodoStatus() {
		return todoStatus;
	}

	public void setTodoStatus(int todoStatus) {
		this.todoStatus = todoStatus;
	}

	public Date getTodoTime() {
		return todoTime;
	}

	public void setTodoTime(Date todoTime) {
		this.todoTime = todoTime;
	}

	public Date getTodoEndTime() {
		return todoEndTime;
	}

	public void setTodoEndTime(Date todoEndTime) {
		this.todoEndTime = todoEndTime;
	}

	public int getTodoType() {
		return todoType;
	}

	public void setTodoType(int todoType) {
		this.todoType = todoType;
	}

	public int getShopid() {
		return shopid;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public int getFinanceId() {
		return financeId;
	}

	public void setFinanceId(int financeId) {
		this.financeId = financeId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getUsrName() {
		return usrName;
	}

	public void setUsrName(String usrName) {
		this.usrName = usrName;
	}

	public String getTodoNote() {
		return todoNote;
	}

	public void setTodoNote(String todoNote) {
		this.todoNote = todoNote;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getFinanceUserId() {
		return financeUserId;
	}

	public void setFinanceUserId(int financeUserId) {
		this.financeUserId = financeUserId;
	}

	public String getFinanceUserName() {
		return financeUserName;
	}

	public void setFinanceUserName(String financeUserName) {
		this.financeUserName = financeUserName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public static Todo format(JSONObject jsonObject) throws JSONException,
			ParseException {

		Todo todo = new Todo();

		// todo 类型
		if (!jsonObject.isNull("finance_id")) {
			todo.setFinanceId(jsonObject.getInt("finance_id"));
			// financeUser
			if (!jsonObject.isNull("username")) {
				todo.setFinanceUserName(jsonObject.getString("username"));
			}
			if (!jsonObject.isNull("user_id")) {
				todo.setFinanceUserId(jsonObject.getInt("user_id"));
			}
			// 一次finance类todo
			todo.setTodoType(0);
		} else {
			// 无finance_id的todo
			todo.setTodoType(1);
		}
		// shop模块
		if (!jsonObject.isNull("shop_id")) {
			// shop_name is read only inside this branch, so a record with a name but no shop_id
			// leaves shopName null.
			todo.setShopid(jsonObject.getInt("shop_id"));

			if (!jsonObject.isNull("shop_name")) {
				todo.setShopName(jsonObject.getString("shop_name"));
			}
		}
		// todo_end_time
		if (!jsonObject.isNull("todo_end_time")) {
			String todo_end_time = jsonObject.getString("todo_end_time");
			// Any ParseException from DateTimeUtil.getDateForT propagates out of format and ends
			// formatList too.
			todo.setTodoEndTime(DateTimeUtil.getDateForT(todo_end_time));
		}
		// todo_id
		if (!jsonObject.isNull("todo_id")) {
			todo.setTodoID(jsonObject.getInt("todo_id"));
		}
		// todo_status
		if (!jsonObject.isNull("todo_status")) {
			todo.setTodoStatus(jsonObject.getInt("todo_status"));
		}
		// todo_time
		if (!jsonObject.isNull("todo_time")) {
			String todo_time = jsonObject.getString("todo_time");
			todo.setTodoTime(DateTimeUtil.getDateForT(todo_time));
		}
		// todo_note
		if (!jsonObject.isNull("todo_note")) {
			todo.setTodoNote(jsonObject.getString("todo_note"));
		}
		// todo创建者
		// 头像
		if (!jsonObject.isNull("todo_avatar")) {
			todo.setAvatar(jsonObject.getString("todo_avatar"));
		}
		// 用户id
		if (!jsonObject.isNull("todo_user_id")) {
			todo.setUserId(jsonObject.getInt("todo_user_id"));
		}
		// 用户名
		if (!jsonObject.isNull("todo_username")) {
			todo.setUsrName(jsonObject.getString("todo_username"));
		}
		// 性别
		if (!jsonObject.isNull("todo_gender")) {
			todo.setGender(jsonObject.getInt("todo_gender"));
		}
		return todo;
	}

	// 将JosnObjectList --> List
	public static List<Todo> formatList(JSONArray jsonArray)
			throws JSONException, ParseException {
		List<Todo> todoList = new ArrayList<Todo>();
		// The list keeps array order, and an empty array gives an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Todo todo = Todo.format(jsonObject);
			todoList.add(todo);
		}
		return todoList;
	}

}
