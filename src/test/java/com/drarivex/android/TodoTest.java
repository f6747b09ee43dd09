package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.Todo;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.EditTodoTask;
import com.drarivex.api.AddTodoApi;
import com.drarivex.api.GetTodoListApi;
import com.pi.common.PiApplication;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** Todos on a record and on a shop. */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

	/**
	 * Explicit intent naming c, made from the running Robolectric application, as every Host.open
	 * call here takes.
	 */
	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/**
	 * The signed-in user's id, narrowed to int for GetTodoListApi's first argument.
	 */
	private static int me() {
		return (int) PiApplication.getUserForPre().getUserId();
	}

	@Test
	public void addTodosOnARecordAndAShopThenListAndOpenThem() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 12.5").step("type et_comment taxi")
				.step("click btn_add_finance_save").waitIdle(2000);
		// The span from the epoch to Long.MAX_VALUE / 2 covers any saved time, so get(0) is the
		// record just saved when it is the only one.
		Finance f = new FinanceProvider(PiApplication.piApplication.getDbHelper())
				.getFinancesOfTimeSlot(new Date(0), new Date(Long.MAX_VALUE / 2)).get(0);
		assertTrue(f.getFinanceId() > 0);
		// AddTodoActivity receives the record wrapped in a UserFinance that pairs it with the
		// signed-in user, under the "finance_pass_value_tag" extra.
		UserFinance uf = new UserFinance();
		uf.setUser(PiApplication.getUserForPre());
		uf.setFinance(f);
		host.open(intent(AddTodoActivity.class).putExtra("finance_pass_value_tag", uf), -1);
		host.step("type et_note pay back the taxi").step("click btn_save").waitIdle(1000);
		assertEquals(host.current().getString(R.string.todo_sent), ShadowToast.getTextOfLatestToast());

		// The shop is made by a direct form post to api/shop/, and its id is read from the reply's
		// shop_id. AddTodoActivity then gets a Shop holding only that id and the name under the
		// "SHOP" extra.
		PostFormApi addShop = new PostFormApi(true, PiUrl.BASE + "api/shop/", "shop_name", "Noodle House", "category", "1");
		addShop.handleHttpPost();
		Shop shop = new Shop();
		shop.setShopId(new JSONObject(addShop.getBody()).getInt("shop_id"));
		shop.setShopName("Noodle House");
		host.open(intent(AddTodoActivity.class).putExtra("SHOP", shop), -1);
		host.step("type et_note try the noodles").step("click btn_save").waitIdle(1000);
		assertEquals(MainActivity.class, host.current().getClass());

		host.open(intent(TodoActivity.class), -1).waitIdle(1500);
		String screen = host.screen();
		assertTrue(screen, screen.contains("Noodle House") && screen.indexOf("try the noodles") < screen.indexOf("pay back the taxi"));

		host.step("pick lv_todo 2").waitIdle(1500);
		assertEquals(TodoDetailActivity.class, host.current().getClass());
		screen = host.screen();
		// The record's detail shows its amount with two decimals, 12.5 as "12.50", next to its
		// comment "taxi".
		assertTrue(screen, screen.contains("pay back the taxi") && screen.contains("12.50") && screen.contains("taxi"));
		host.step("back").step("pick lv_todo 1").waitIdle(1500);
		screen = host.screen();
		assertTrue(screen, screen.contains("try the noodles") && screen.contains("Noodle House"));
		assertFalse(screen, screen.contains("12.50"));
	}

	@Test
	public void markedTodoListsUnderItsStatus() throws Exception {
		Host host = new Host().startMain();
		new AddTodoApi(0, 7, null, "open").handleHttpPost();
		new AddTodoApi(0, 7, null, "done").handleHttpPost();
		List<Todo> all = new GetTodoListApi(me(), -1, 1).getResult();
		assertEquals(2, all.size());
		new EditTodoTask(all.get(0).getTodoID(), 1, null, null).execute();
		// waitIdle lets the edit started by execute() finish before the lists are fetched again.
		host.waitIdle(1000);
		List<Todo> marked = new GetTodoListApi(me(), 1, 1).getResult();
		assertEquals(1, marked.size());
		assertEquals("done", marked.get(0).getTodoNote());
		assertEquals("open", new GetTodoListApi(me(), 0, 1).getResult().get(0).getTodoNote());
	}

	@Test
	public void noteCounterTurnsRedPast140AndBackWithin140() throws Exception {
		Host host = new Host().startMain();
		Shop shop = new Shop();
		shop.setShopId(1);
		// An id is all the shop needs for the note screen; no name is set.
		host.open(intent(AddTodoActivity.class).putExtra("SHOP", shop), -1);
		StringBuilder note = new StringBuilder();
		for (int k = 0; k < 140; k++) {
			note.append('a');
		}
		host.step("type et_note " + note);
		TextView chars = (TextView) host.find("tv_chars");
		int normal = chars.getCurrentTextColor();
		// At exactly 140 characters, the counter still reads count/limit in its normal colour,
		// which is kept for the last check.
		assertEquals("140/140", chars.getText().toString());
		host.step("type et_note " + note + "bcdef");
		// With 145 characters, five over the limit, the counter shows only the overflow as -5 in
		// red. Back at 3 characters, it returns to "3/140" in the colour read at 140.
		assertEquals("-5", chars.getText().toString());
		assertEquals(Color.RED, chars.getCurrentTextColor());
		host.step("type et_note abc");
		assertEquals("3/140", chars.getText().toString());
		assertEquals(normal, chars.getCurrentTextColor());
	}

	/** A first page with no todos still ends the pull-down refresh. */
	@Test
	public void emptyTodoListStopsRefreshing() throws Exception {
		Host host = new Host().startMain();
		host.open(intent(TodoActivity.class), -1).waitIdle(1500);
		// The text 正在刷新 ("refreshing") must be gone from the screen once the empty first page has
		// loaded.
		assertFalse(host.screen(), host.screen().contains("正在刷新"));
	}

	@Test
	public void unknownTodoShowsAnError() throws Exception {
		Host host = new Host().startMain();
		Todo todo = new Todo();
		todo.setTodoID(99999);
		host.open(intent(TodoDetailActivity.class).putExtra("TODO_PASS_VALUE_TAG", todo), -1).waitIdle(1500);
		assertEquals(TodoDetailActivity.class, host.current().getClass());
		assertEquals(host.current().getString(R.string.login_status_network_or_connection_error),
				ShadowToast.getTextOfLatestToast());
	}
}
