/*
 * Loads and lists every measured item of one report. onCreateView finds the views and starts
 * Mytask, which posts the report id, reads the reply's name, table name and details array, and
 * returns a numeric outcome. onPostExecute then runs on the main thread and either alerts, shows
 * the error text, or fills the header and the list through ReportDetailsAdapter, where a tapped
 * row opens ReportItemDetailsActivity. The task reads an_id, httpClient and gson, so all three are
 * set before it runs.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.activity.ReportDetailsActivity;
import com.meldarel.pps.activity.ReportItemDetailsActivity;
import com.meldarel.pps.adapter.ReportDetailsAdapter;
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

public class ReportDetailsFragment extends Fragment {
	
	private FragmentActivity mActivity = null;
	
	ListView mListView;
	View view,view_loading;
	
	List<ProDetails> list;
	
	String an_id,name,table_name;
	
	TextView name_tv,table_name_tv,errortx;
	
	HttpClient httpClient;
	Gson gson;
	ReportDetailsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// Taken from the static field of ReportDetailsActivity, so that field must be set before
		// this fragment builds its view.
		an_id = ReportDetailsActivity.an_id;
		Log.i("PPS", "an_id>>>"+an_id);
		view = inflater.inflate(R.layout.report_details, null);
		mListView = (ListView) view.findViewById(R.id.listview);
		name_tv = (TextView) view.findViewById(R.id.name);
		table_name_tv = (TextView) view.findViewById(R.id.table_name);
		view_loading = view.findViewById(R.id.view_loading);
		errortx = (TextView) view.findViewById(R.id.error_text);
		
		httpClient = CustomerHttpClient.getHttpClient();
		gson = new Gson();
		new Mytask().execute("");
		return view;
	}
	
	
	class Mytask extends AsyncTask<String, String, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			HttpPost post=new HttpPost(ApiConstants.API_URL_REPORTDETAILS);
			List<NameValuePair> ps=new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("an_id",an_id));
			try {
				post.setEntity(new UrlEncodedFormEntity(ps,"UTF-8"));
				HttpResponse response = httpClient.execute(post);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					// A new list is made for each reply, and the item click listener later reads
					// from this same list.
					list = new ArrayList<ProDetails>();
					String result=EntityUtils.toString(response.getEntity());
					// Body is decoded as ISO-8859-1 by default; re-read its bytes as UTF-8
					result = Charsets
		        			.encode(result.getBytes(Charsets.ISO8859_1), "UTF-8");
					Log.i("PPS", "result= "+result);
					
					// Uses the same bare-string codes as the analysis fragment: "null" or "false"
					// mean failure, "1" means still analysing and "3" means an invalid image.
					if ("null".equals(result) || "false".equals(result)){
						return -1;
					}else if("1".equals(result)){
						return 1;
					}else if("3".equals(result)){
						return 3;
					}else{
						JSONObject js=new JSONObject(result);
						name = js.getString("name");
						table_name = js.getString("table_name");
						// details is parsed as a JSON array without an empty-string check, so an
						// empty or missing value throws, and the catch returns -1 instead of 2.
						String data=js.getString("details");
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.get(i);
							ProDetails proDetails = gson.fromJson(jsonObject.toString(), ProDetails.class);
							list.add(proDetails);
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
				view_loading.setVisibility(View.GONE);
				// list can be read here without locking, because AsyncTask runs onPostExecute on
				// the main thread after doInBackground returns.
				adapter = new ReportDetailsAdapter(mActivity,list);
				name_tv.setText(name);
				table_name_tv.setText(table_name);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// position is used directly as an index into the list the adapter was
						// built from; for position 0, the first parsed item's id is sent as the
						// "id" extra.
						ProDetails p = list.get(position);
						Intent intent = new Intent(mActivity, ReportItemDetailsActivity.class);
						intent.putExtra("id", p.getId());
						startActivity(intent);
					}
				});
				break;
			case 3:
				// Only alerts: unlike the analysis fragment, no stored state is updated, and
				// view_loading stays visible.
				AppUtils.alert(mActivity, "无效图像！");
				break;

			default:
				// Hides only the progress bar and shows the error text; view_loading itself is not
				// hidden.
				errortx.setVisibility(View.VISIBLE);
				view.findViewById(R.id.load_progressBar).setVisibility(View.GONE);
				ToastUtil.show(mActivity, "数据加载失败...");
				break;
			}
		}
	}
}
