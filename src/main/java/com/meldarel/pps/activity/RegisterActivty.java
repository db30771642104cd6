/*
 * Takes a nickname and a password for the phone number passed in by the intent, checks them, and
 * posts them with an MD5 sign to the registration address on an AsyncTask. The background step
 * turns the server's answer into a code: 1 means the number already exists, and 2 means the server
 * returned the new account as JSON, which is written to the shared preferences as a logged-in
 * state. 0 covers every other answer or failure. onPostExecute dismisses the loading dialog and
 * then shows a toast or opens the main screen according to that code.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.entity.MobileUsers;
import com.meldarel.pps.utils.Charsets;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.MD5;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.utils.Verification;
import com.meldarel.pps.utils.apptool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Registers the phone number checked by PhoneNumberVerifyActivty (extra "phone") with a nickname
 * and a password, then logs the new account in as LoginActivty does and opens the main screen.
 */
public class RegisterActivty extends BaseActivity implements View.OnClickListener {
	EditText name_et, password_et;
	Button submit_bt;
	/**
	 * Read by Mytask on its background thread; onClick sets name and password before starting it.
	 */
	String phone, name, password;
	private Dialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		phone = getIntent().getStringExtra("phone");
		((TextView) findViewById(R.id.header_titile)).setText("注册");
		ImageButton header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
		name_et = (EditText) findViewById(R.id.name_et);
		password_et = (EditText) findViewById(R.id.password_et);
		submit_bt = (Button) findViewById(R.id.submit_bt);
		header_left_bt.setOnClickListener(this);
		submit_bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_bt:
			finish();
			break;
		case R.id.submit_bt:
			// Ignores a tap that comes within 500 ms of the last accepted one, so a burst of taps
			// starts only one registration.
			if (TimeCommonUtils.isFastDoubleClick()) {
				return;
			}
			name = name_et.getText().toString().trim();
			password = password_et.getText().toString().trim();
			// The nickname is checked first, and the password check runs only when the nickname is
			// non-empty. v_Password reports its own failure through onValidationFailed, so only a
			// passing password opens the dialog.
			if (name.length() == 0) {
				onValidationFailed(name_et, "昵称不能为空");
			} else if (Verification.v_Password(this, password, password_et)) {
				proDialog = apptool.createLoadingDialog(this, "注册中~请稍后~");
				proDialog.show();
				// doInBackground ignores the string argument.
				new Mytask().execute("");
			}
			break;
		}
	}

	class Mytask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				HttpPost httpPost = new HttpPost(ApiConstants.API_URL_REGISTER);
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("phone", phone));
				list.add(new BasicNameValuePair("name", name));
				list.add(new BasicNameValuePair("password", password));
				// The sign is the lower-cased MD5 of phone, password and the shared key, joined in
				// that order.
				list.add(new BasicNameValuePair("sign",
						MD5.md5s(phone + password + ApiConstants.MD5_KEY_STR).toLowerCase()));
				httpPost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
				HttpResponse httpResponse = CustomerHttpClient.getHttpClient().execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String msg = EntityUtils.toString(httpResponse.getEntity());
					// Turns each character back into its byte as ISO-8859-1 and decodes those
					// bytes as UTF-8. This yields the right text when the previous step read the
					// body one byte per character.
					msg = Charsets.encode(msg.getBytes(Charsets.ISO8859_1), HTTP.UTF_8);
					if ("1".equals(msg)) {
						return 1;
					} else if (msg.startsWith("{")) {
						MobileUsers user = new Gson().fromJson(msg, MobileUsers.class);
						SharedPreferences.Editor editor = apptool.getEditor(RegisterActivty.this);
						// The stored login name is the phone number, not the nickname.
						editor.putString("name", phone);
						editor.putString("password", password);
						editor.putString("mu_id", user.getMu_id());
						editor.putBoolean("login_state", true);
						// commit writes synchronously on this background thread, so the login is
						// stored before onPostExecute opens the main screen.
						editor.commit();
						return 2;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 status, an answer that is neither "1" nor JSON, or any
			// exception.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (proDialog != null) {
				proDialog.dismiss();
			}
			switch (result) {
			case 1:
				Toast.makeText(RegisterActivty.this, "该手机号已注册！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(RegisterActivty.this, "注册成功！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(RegisterActivty.this, Main0Activity.class));
				// Finishing removes the registration screen, so going back from the main screen
				// does not return to it.
				finish();
				break;
			default:
				Toast.makeText(RegisterActivty.this, "注册失败！网络或服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
