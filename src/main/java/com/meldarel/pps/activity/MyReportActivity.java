/*
 * Shows the user's report list, fetched from the server ten rows at a time, and lets one row be
 * selected at a time. Mytask loads the first page as a form POST. Pull-to-refresh runs refresh()
 * and load-more runs more(), each on a plain thread. Tapping a row whose isNormal is "0" fetches
 * its details with getProdetail() on another thread. The worker threads never touch views: they
 * fill shared fields (list, newlist, yc_list, nexturl, has_nonext) and send numbered messages to
 * handler, which updates the adapter and list view on the main thread.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.adapter.MyReport_ItemAdapter;
import com.meldarel.pps.entity.Annex;
import com.meldarel.pps.entity.ProDetails;
import com.meldarel.pps.utils.Charsets;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.HttpUtils;
import com.meldarel.pps.utils.ToastUtil;
import com.meldarel.pps.utils.apptool;
import com.meldarel.pps.view.ListViewOnNet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReportActivity extends BaseActivity {

	HttpClient httpClient;
	Gson gson;
	TextView header_titile;
	ImageButton header_left_bt;
	LayoutInflater mInflater;

	TextView errortx;

	View view_loading;
	ListViewOnNet listview;

	MyReport_ItemAdapter itemAdapter;

	public List<Annex> list;
	/**
	 * Rows from refresh(), built off the main thread; message 0 swaps them into list so the
	 * adapter's list is replaced only on the main thread.
	 */
	List<Annex> newlist;
	public List<ProDetails> yc_list;
	/**
	 * Query string of the next page, appended to API_URL_MYREPORTLIST_MORE; the server sends
	 * "nonext" when there is no further page, and that value closes load-more.
	 */
	String nexturl = "";
	/**
	 * True exactly when nexturl is "nonext"; passed to each new adapter.
	 */
	boolean has_nonext = true;// 是否没有下一页
	/**
	 * True when the loaded list is empty; passed to the adapter and used to hide the list footer.
	 */
	boolean nodate = true;// 是否没有数据
	String uuid = "";
	String mu_id = "";

	/**
	 * Id of the last tapped row; getProdetail reads it on its worker thread.
	 */
	String an_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_list);

		mInflater = LayoutInflater.from(this);

		httpClient = CustomerHttpClient.getHttpClient();
		gson = new Gson();
		uuid = apptool.getAndroid_Id(MyReportActivity.this);
		mu_id = apptool.getPreferencesByKey(this, "mu_id");
		init();
	}

	private void init() {
		header_titile = (TextView) findViewById(R.id.header_titile);
		header_titile.setText("我的报告");
		header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
		header_left_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		view_loading = findViewById(R.id.view_loading);
		errortx = (TextView) findViewById(R.id.error_text);

		listview = (ListViewOnNet) findViewById(R.id.listview);
		listview.setDividerHeight(0);
		listview.setOnRefreshListener(new ListViewOnNet.OnRefreshLoadingMoreListener() {

			@Override
			public void onRefresh() {
				listview.setClickable(false);
				new Thread(LoadRefreshrunnable).start();
			}

			@Override
			public void onLoadMore() {
				new Thread(LoadMorerunnable).start();

			}
		});

		new Mytask().execute("");
	}

	
	// 刷新
	private void refresh() throws InterruptedException, JSONException {
		// Always re-reads page 1, so a refresh replaces the whole list rather than merging; the
		// replies "error" or "0" give message 4, a refresh-failed toast.
		String resultmsg = HttpUtils.getContent(ApiConstants.API_URL_MYREPORTLIST + "?page=1&rows=10&UUID="+ uuid + "&mu_id=" + mu_id, "UTF-8");
		Log.i("PPS", resultmsg);

		newlist = new ArrayList<Annex>();
		if ("error".equals(resultmsg) || "0".equals(resultmsg)) {
			handler.sendEmptyMessageDelayed(4, 1000);
		} else {
		
			JSONObject js = new JSONObject(resultmsg);
			nexturl = js.getString("nexturl");

			if ("nonext".equals(nexturl)) {
				has_nonext = true;
			} else {
				has_nonext = false;
			}
			String data = js.getString("rows");
           // Rows of "0" means no records: message 5 ends the refresh with a toast and list keeps
           // its old rows, since only message 0 swaps newlist in.
           if(!"0".equals(data)){
			JSONArray jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				Annex annex = gson.fromJson(jsonObject.toString(), Annex.class);
				newlist.add(annex);
			}
		
			handler.sendEmptyMessageDelayed(0, 1000);
		}else{
			handler.sendEmptyMessageDelayed(5, 500);	
		}
		}
	}

	// 加载更多
	private void more() throws JSONException {
		// With no first load yet (list null) or no next page, message 2 just closes load-more and
		// no request is sent.
		if (list == null || nexturl.equals("nonext")) {
			handler.sendEmptyMessageDelayed(2, 0);
		} else {
			Log.i("PPS", "nexturl = "+ApiConstants.API_URL_MYREPORTLIST_MORE + nexturl);
			String resultmsg = HttpUtils.getContent(ApiConstants.API_URL_MYREPORTLIST_MORE + nexturl,
					"UTF-8");
			Log.i("PPS", resultmsg);

			// Message 3 reopens load-more and shows a failure toast.
			if ("error".equals(resultmsg)) {
				handler.sendEmptyMessageDelayed(3, 0);
			} else {
				if ("none".equals(resultmsg) || "0".equals(resultmsg)) {
					handler.sendEmptyMessageDelayed(2, 0);
					return;
				} else {
					JSONObject js = new JSONObject(resultmsg);
					nexturl = js.getString("nexturl");
					if ("nonext".equals(nexturl)) {
						has_nonext = true;
					} else {
						has_nonext = false;
					}
					String data = js.getString("rows");

					// The rows join the adapter's list on the main thread, before the message below.
					final List<Annex> more = new ArrayList<Annex>();
					// An empty or "null" rows string adds nothing but nexturl has still advanced.
					if ("null".equals(data) || "".equals(data)) {
					} else {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray
									.get(i);
							Annex annex = gson.fromJson(jsonObject.toString(),
									Annex.class);
							more.add(annex);
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							list.addAll(more);
						}
					});

					// Message 1 leaves load-more open for another page; message 2 closes it.
					if (nexturl.equals("nonext")) {
						handler.sendEmptyMessageDelayed(2, 0);
					} else {
						handler.sendEmptyMessageDelayed(1, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Loading dialog shown while a row's details load; messages 6 and 7 dismiss it and the back
	 * key cancels it.
	 */
	private Dialog proDialog;
	
	
	/**
	 * Fetches detail records for an_id with isNormal=0; the reply is a bare JSON array, not the
	 * paged object. "error", "null" and "0" all give message 6; otherwise yc_list is filled and
	 * message 7 hands it to the adapter.
	 */
	private void getProdetail() throws JSONException {
		
		String resultmsg = HttpUtils.getContent(ApiConstants.API_URL_MYREPORT_YICHANG0 + "?an_id="+an_id+"&isNormal=0",
				"UTF-8");
		if ("error".equals(resultmsg)) {
			handler.sendEmptyMessageDelayed(6, 0);
		} else {
			yc_list = new ArrayList<ProDetails>();

			if ("null".equals(resultmsg) || "0".equals(resultmsg)) {
				handler.sendEmptyMessageDelayed(6, 0);
				return;
			} else {
				JSONArray jsonArray = new JSONArray(resultmsg);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					ProDetails proDetails = gson.fromJson(jsonObject.toString(),
							ProDetails.class);
					yc_list.add(proDetails);
				}
				
				handler.sendEmptyMessageDelayed(7, 0);				
			}
		}
	}

	// 首次加载AsyncTask
	class Mytask extends AsyncTask<String, String, Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {
			// Same page-1 query as refresh(), but sent as a form POST through the shared client.
			HttpPost httpPost = new HttpPost(
					ApiConstants.API_URL_MYREPORTLIST);
			List<NameValuePair> params_ = new ArrayList<NameValuePair>();
			params_.add(new BasicNameValuePair("page", "1"));
			params_.add(new BasicNameValuePair("rows", "10"));
			params_.add(new BasicNameValuePair("UUID", uuid));
			params_.add(new BasicNameValuePair("mu_id", mu_id));
			HttpResponse httpResponse;

			try {

				httpPost.setEntity(new UrlEncodedFormEntity(params_, HTTP.UTF_8));
				httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Created before the body is parsed, so even a "null" or "0" reply leaves list
					// non-null and empty, which lets more() pass its null check.
					list = new ArrayList<Annex>();

					String result = EntityUtils.toString(httpResponse.getEntity());
					// The body's ISO-8859-1 bytes are passed to Charsets.encode with "UTF-8"
					// before parsing.
					result = Charsets
							.encode(result.getBytes(Charsets.ISO8859_1),
									"UTF-8");
					Log.i("PPS", "我的报告 result = "+ result);
					if ("null".equals(result) || "0".equals(result)) {
						return false;
					}else{
					JSONObject js = new JSONObject(result);
					nexturl = js.getString("nexturl");
					if ("nonext".equals(nexturl)) {
						has_nonext = true;

					} else {
						has_nonext = false;
					}
					String data = js.getString("rows");
					
					// Empty rows still return true, so after message 5's toast the list shows
					// empty with its footer hidden.
					if ("null".equals(data) || "".equals(data)) {
						handler.sendEmptyMessageDelayed(5, 500);
					} else {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.get(i);
							Annex annex = gson.fromJson(jsonObject.toString(), Annex.class);
							list.add(annex);
						}

					}
					return true;
				}
				}
				// On a non-200 status the body is consumed and the task reports failure.
				httpResponse.getEntity().consumeContent();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				view_loading.setVisibility(View.GONE);

				if (list.size() < 1) {
					nodate = true;
					listview.getmFootView().setVisibility(View.GONE);
				} else {
					nodate = false;
					listview.getmFootView().setVisibility(View.VISIBLE);
				}
				itemAdapter = new MyReport_ItemAdapter(MyReportActivity.this,
						list, has_nonext, nodate);
				listview.setAdapter(itemAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {


						Log.i("pps", "listview>>>position = " + position);
						// Positions are offset by one: position 0 is ignored and position p maps
						// to index p-1, e.g. tapping position 3 with ten rows takes list.get(2);
						// positions past list.size() are ignored.
						if (position >= 1 && list.size() >= position) {
							Annex annex = list.get(position - 1);
							an_id = annex.getAnnex_id();
							
							// Tapping the selected row deselects it; any other row becomes the
							// only selection, and when its isNormal is "0" the adapter is
							// refreshed only later, by message 7 after its details arrive.
							if (annex.isIs_select()) {
								cancelSelect(position - 1);
								itemAdapter.notifyDataSetChanged();

							} else {
								setSelect(position - 1);
								if("0".equals(annex.getIsNormal())){
									proDialog=apptool.createLoadingDialog(MyReportActivity.this, "数据加载中~请稍后~");
									proDialog.show();
									
									new Thread(LoadYiChangProDetails).start();
								}else{
									itemAdapter.notifyDataSetChanged();
								}
								
							}
						}

					}

				});

				// With a single page, load-more is closed at once.
				if (nexturl.equals("nonext")) {
					listview.onLoadMoreComplete(true);
				}

				
			} else {

				errortx.setVisibility(View.VISIBLE);
				findViewById(R.id.load_progressBar).setVisibility(View.GONE);
				ToastUtil.show(MyReportActivity.this, "数据加载失败...");

			}

		}

	}

	/**
	 * Makes row i the only selected one by clearing every other row's flag; an out-of-range i
	 * clears all rows.
	 */
	public void setSelect(int i) {
		Annex annex;
		for (int j = 0; j < list.size(); j++) {
			annex = list.get(j);
			if (i == j) {
				annex.setIs_select(true);
			} else {
				annex.setIs_select(false);
			}

			list.set(j, annex);
		}
	}

	/**
	 * Clears only row i's flag; other rows keep theirs.
	 */
	public void cancelSelect(int i) {
		Annex annex;
		for (int j = 0; j < list.size(); j++) {
			annex = list.get(j);
			if (i == j) {
				annex.setIs_select(false);
			}

			list.set(j, annex);
		}
	}

	/**
	 * Created on the main thread and is the only path from worker results to the views. Codes: 0
	 * refresh done, 1 more rows with further pages, 2 no more pages, 3 load-more failed, 4 refresh
	 * failed, 5 no records, 6 details failed, 7 details loaded.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				if (itemAdapter != null) {
					// The list reference changes here, so a new adapter is built on it; the old
					// adapter would still hold the old rows.
					list = newlist;
					if (list.size() < 1) {
						nodate = true;
						listview.getmFootView().setVisibility(View.GONE);
					} else {
						nodate = false;
						listview.getmFootView().setVisibility(View.VISIBLE);
					}

					itemAdapter = new MyReport_ItemAdapter(MyReportActivity.this, list, has_nonext, nodate);
					listview.setAdapter(itemAdapter);
					itemAdapter.notifyDataSetChanged();

				} else {
					// The first load failed: it runs again, and shows the list when it succeeds.
					new Mytask().execute("");
				}

				// When more pages exist, load-more is reopened after the refresh.
				if (nexturl.equals("nonext")) {

				} else {
					listview.onLoadMoreComplete(false);

				}

				listview.onRefreshComplete();
				listview.setClickable(true);

				break;
			case 1:
				listview.onLoadMoreComplete(false);
				itemAdapter.notifyDataSetChanged();
				break;
			case 2:
				listview.onLoadMoreComplete(true);
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
				break;

			case 3:
				listview.onLoadMoreComplete(false);
				ToastUtil.show(MyReportActivity.this, "抱歉.加载更多失败！");
				break;
			case 4:
				listview.onRefreshComplete();
				ToastUtil.show(MyReportActivity.this, "抱歉.刷新异常！");
				break;
			case 5:
				listview.onRefreshComplete();

				ToastUtil.show(MyReportActivity.this, "您还没有相关记录！");
				break;
				
			case 6:
				if(proDialog!=null)
				
				proDialog.dismiss();
				ToastUtil.show(MyReportActivity.this, "获取数据异常");
				break;
			case 7:
				if(proDialog!=null)
				
				proDialog.dismiss();
				// Gives the adapter the detail records together with the current page flags.
				itemAdapter.setData(yc_list,has_nonext,nodate);
				itemAdapter.notifyDataSetChanged();
				break;
			}
		}

	};
	// 下拉线程
	Runnable LoadRefreshrunnable = new Runnable() {

		// Wraps refresh() so any exception, such as unparsable JSON, ends the refresh through
		// message 4 instead of ending the thread silently.
		@Override
		public void run() {
			try {

				refresh();

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessageDelayed(4, 100);
			}

		}
	};

	// 加载更多线程
	Runnable LoadMorerunnable = new Runnable() {

		// Any exception from more() becomes message 3, which reopens load-more and shows a toast.
		@Override
		public void run() {
			try {
				more();

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessageDelayed(3, 0);
			}

		}
	};

	// 加载异常明细线程
	Runnable LoadYiChangProDetails = new Runnable() {
		
		// Any exception from getProdetail() becomes message 6, which also dismisses the loading
		// dialog.
		@Override
		public void run() {
			try {

				getProdetail();

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessageDelayed(6, 0);
			}

		}
	};
	
	
	/**
	 * The back key cancels the details dialog if one exists, then the default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键时取消加载对话框
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(proDialog!=null)
			proDialog.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
