/*
 * Loads one report item by the id extra. An AsyncTask posts the id to the item address and parses
 * a JSON object from a 200 answer whose body starts with a brace. On the main thread it fills six
 * text views from that object, or shows a toast when the result is null.
 */
package com.meldarel.pps.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.utils.Charsets;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** One item of a report (extra id): unit, range, description, meaning when high and when low. */
public class ReportItemDetailsActivity extends BaseActivity {
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_item_details);
		id = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.header_titile)).setText("项目详情");
		findViewById(R.id.header_left_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		new Mytask().execute("");
	}

	class Mytask extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			HttpPost post = new HttpPost(ApiConstants.API_URL_REPORT_ITEM);
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("id", id));
			try {
				post.setEntity(new UrlEncodedFormEntity(ps, "UTF-8"));
				HttpResponse response = CustomerHttpClient.getHttpClient().execute(post);
				// Reading the whole body before the status test consumes the entity either way,
				// which lets the shared client reuse the connection.
				String result = EntityUtils.toString(response.getEntity());
				// Characters go back to bytes as ISO-8859-1, and those bytes are decoded as UTF-8.
				result = Charsets.encode(result.getBytes(Charsets.ISO8859_1), "UTF-8");
				// The brace test keeps a non-JSON answer away from the JSONObject constructor. A
				// body that starts with a brace but is malformed still throws and ends in null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && result.startsWith("{")) {
					return new JSONObject(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject item) {
			if (item == null) {
				ToastUtil.show(ReportItemDetailsActivity.this, "数据加载失败...");
				return;
			}
			// optString gives an empty string for a missing key, so an absent field clears its
			// view instead of failing.
			setText(R.id.name, item.optString("pro_name"));
			setText(R.id.unit, item.optString("unit"));
			setText(R.id.reference, item.optString("reference"));
			setText(R.id.itemDescription, item.optString("itemDescription"));
			setText(R.id.itemValueHigh, item.optString("itemValueHigh"));
			setText(R.id.itemValueLow, item.optString("itemValueLow"));
		}
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}
}
