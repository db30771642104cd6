/*
 * Shows the abnormal items and advice for one report. onCreateView looks up the views and then
 * starts Mytask, which posts the report id, turns the reply into a numeric outcome and, for a full
 * reply, fills the list and ideas fields from two JSON arrays. onPostExecute then runs on the main
 * thread and either alerts, shows the error text, or calls showResult, which adds one row per
 * parsed entry to the two containers. The id, client, Gson and views are all set before the task
 * starts, because the task reads them without checks.
 */
package com.meldarel.pps.activity.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.activity.ReportDetailsActivity;
import com.meldarel.pps.activity.ReportItemDetailsActivity;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.ProDetails;
import com.meldarel.pps.utils.AppUtils;
import com.meldarel.pps.utils.Charsets;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDetailsAnalyzeFragment extends Fragment {
	
	private FragmentActivity mActivity = null;
	/**
	 * Copied from the static ReportDetailsActivity.an_id each time the view is created, so that
	 * field must already hold the id; it is sent as the request parameter and, on outcome 3,
	 * handed to RecordManager.
	 */
	String an_id;
	View view,layout,view_loading;
	LinearLayout result_layout,idea_layout;
	TextView errortx;
	
	HttpClient httpClient;
	Gson gson;
	/**
	 * Becomes null when the reply's proDetails string is empty, and showResult then adds a
	 * placeholder row instead of item rows.
	 */
	List<ProDetails> list;
	/**
	 * Stays null unless itemValues is a non-empty string; null makes showResult add a placeholder
	 * in place of numbered advice.
	 */
	List<String> ideas;
	LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		mActivity = getActivity();
		view = inflater.inflate(R.layout.report_details_analyze, null);
		an_id = ReportDetailsActivity.an_id;
		httpClient = CustomerHttpClient.getHttpClient();
		gson = new Gson();
		// init runs before the task starts, so the views that onPostExecute touches are already
		// found.
		init();
		new Mytask().execute("");
		return view;
	}

	private void init() {
		layout = view.findViewById(R.id.layout);
		view_loading = view.findViewById(R.id.view_loading);
		result_layout = (LinearLayout) view.findViewById(R.id.result_layout);
		idea_layout = (LinearLayout) view.findViewById(R.id.idea_layout);
		errortx =(TextView) view.findViewById(R.id.error_text);
		
	}

	class Mytask extends AsyncTask<String, String, Integer>{

		/**
		 * Returns -1 on failure, 1 while analysis is still running, 3 for an invalid image and 2
		 * once data is parsed; onPostExecute switches on these codes.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			HttpPost post=new HttpPost(ApiConstants.API_URL_MYREPORT_YICHANG);
			List<NameValuePair> ps=new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("an_id",an_id));
			ps.add(new BasicNameValuePair("isNormal","0"));
			try {
				post.setEntity(new UrlEncodedFormEntity(ps,"UTF-8"));
				HttpResponse response = httpClient.execute(post);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					list = new ArrayList<ProDetails>();
					String result=EntityUtils.toString(response.getEntity());
					// Body is decoded as ISO-8859-1 by default; re-read its bytes as UTF-8
					result = Charsets
		        			.encode(result.getBytes(Charsets.ISO8859_1), "UTF-8");
					Log.i("PPS", "result= "+result);
					
					// The server sends these states as bare strings, not JSON; any other body must
					// be a JSON object, or the catch below turns it into -1.
					if ("null".equals(result) || "false".equals(result)){
						return -1;
					}else if("1".equals(result)){
						return 1;
					}else if("3".equals(result)){
						return 3;
					}else{
						// getString throws if either key is missing, and the catch maps that to
						// -1.
						JSONObject js=new JSONObject(result);
						String itemValues=js.getString("itemValues");
						String proDetails=js.getString("proDetails");
						// Only read here: the views are made on the main thread, in showResult.
						if(!"".equals(proDetails)){
							// A non-empty string such as "[]" gives an empty list rather than
							// null, so showResult then adds neither rows nor the placeholder.
							JSONArray jsonArray = new JSONArray(proDetails);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = (JSONObject) jsonArray.get(i);
								list.add(gson.fromJson(jsonObject.toString(), ProDetails.class));
							}
						}else{
							list = null;
						}
						
						if(!"".equals(itemValues)){
							ideas = new ArrayList<String>();
							JSONArray ideaArray = new JSONArray(itemValues);
							for (int i = 0; i < ideaArray.length(); i++) {
								ideas.add(ideaArray.getString(i));
							}
						}
						
						return 2;
					}
				}
				// Reached only for a non-200 status: the body is released and the method falls
				// through to -1.
				response.getEntity().consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 1:
				AppUtils.alert(mActivity, "图像正在分析中请稍后...");
				break;
			case 2:
				showResult();
				layout.setVisibility(View.VISIBLE);
				view_loading.setVisibility(View.GONE);
				break;
			case 3:
				RecordManager recordManager = new RecordManager(mActivity);
				// Stores state "2" for this id before telling the user that the image is invalid.
				recordManager.updateState(an_id, "2");
				AppUtils.alert(mActivity, "无效图像！");
				break;

			default:
				// view_loading stays visible here; only its progress bar is hidden and the error
				// text shown.
				errortx.setVisibility(View.VISIBLE);
				view.findViewById(R.id.load_progressBar).setVisibility(View.GONE);
				ToastUtil.show(mActivity, "数据加载失败...");
				break;
			}
		}
	}

	/** The abnormal items (or none) and the advice (or none), read by Mytask. */
	private void showResult() {
		if(list != null){
			for (final ProDetails proDetail : list) {
				View addview = inflater.inflate(R.layout.report_details_yichang_item, null);
				result_layout.addView(addview);
				TextView item_tv1 = (TextView) addview.findViewById(R.id.item_tv1);
				TextView item_tv2 = (TextView) addview.findViewById(R.id.item_tv2);
				TextView item_tv3 = (TextView) addview.findViewById(R.id.item_tv3);
				TextView item_unit = (TextView) addview.findViewById(R.id.item_unit);
				ImageView arrows_img = (ImageView) addview.findViewById(R.id.arrows_img);
				// Only a sequence of "0" swaps in the down arrow; any other value keeps the
				// layout's own image.
				if("0".equals(proDetail.getSequence())){
					arrows_img.setBackgroundResource(R.drawable.arrows_down);
				}
				item_tv1.setText(proDetail.getPro_name());
				item_tv2.setText(proDetail.getResult());
				item_unit.setText(""+proDetail.getUnit());
				item_tv3.setText("正常值 : "+proDetail.getReference());
				
				// Copied into a final local so each row's listener opens the detail screen for its
				// own item.
				final String id = proDetail.getId();
				addview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, ReportItemDetailsActivity.class);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				});
			}
		}else{
			View addview = inflater.inflate(R.layout.report_details_null_item, null);
			result_layout.addView(addview);
			TextView item_tv = (TextView) addview.findViewById(R.id.item_tv);
			item_tv.setText("未检测出异常...");
		}
		
		if(ideas != null){
			for (int i = 0; i < ideas.size(); i++) {
				View ideaView = inflater.inflate(R.layout.report_details_yichang_item0, null);
				idea_layout.addView(ideaView);
				TextView item_count = (TextView) ideaView.findViewById(R.id.item_count);
				TextView item_tv = (TextView) ideaView.findViewById(R.id.item_tv);
				// i+1 is added before the string join, so the first advice is numbered "1", not
				// "01".
				item_count.setText(i+1+"");
				item_tv.setText(ideas.get(i));
			}
		}else{
			// Unlike the result placeholder, no text is set here, so the layout's own text is
			// shown.
			View ideaView = inflater.inflate(R.layout.report_details_null_item, null);
			idea_layout.addView(ideaView);
		}
	}

}
