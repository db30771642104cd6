/*
 * Signs a user in with a phone number and password, then routes them onward. A tap on login, if it
 * is not a fast repeat and Verification accepts both fields, shows a loading dialog and runs
 * Mytask, which posts the credentials with an MD5 sign to the login endpoint. Mytask turns the
 * server reply into a result code, and on success it saves the credentials and mu_id to the
 * "liuyu" preferences. onPostExecute then closes the dialog and shows a toast; on success it also
 * opens the screen chosen by from_state before finishing.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoginActivty extends BaseActivity implements View.OnClickListener {
    ImageButton header_left_bt;
    EditText user_et, password_et;
    Button login_bt;
    /**
     * Copied from the inputs on the UI thread before Mytask starts; the background thread reads
     * them.
     */
    String name, password;
    HttpClient httpClient;
    TextView register_bt, update_bt;
    private Dialog proDialog;
    MobileUsers mMobileUsers;
    private SharedPreferences.Editor editor;

    SharedPreferences preferences;
    /**
     * Raw server reply from the last attempt, after the charset conversion.
     */
    String msg;

    /**
     * 1: only close after login, 2: open MyReportActivity, otherwise Main0Activity
     */
    int from_state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the starting intent has no extras, so callers must put at
        // least one extra; a missing from_state falls back to 0.
        from_state = bundle.getInt("from_state", 0);
        preferences = getSharedPreferences("liuyu", MODE_PRIVATE);
        editor = preferences.edit();
        httpClient = CustomerHttpClient.getHttpClient();

        init();
    }

    private void init() {
        header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
        user_et = (EditText) findViewById(R.id.user_et);
        password_et = (EditText) findViewById(R.id.password_et);
        login_bt = (Button) findViewById(R.id.login_bt);
        register_bt = (TextView) findViewById(R.id.register_bt);
        update_bt = (TextView) findViewById(R.id.update_bt);

        header_left_bt.setOnClickListener(this);
        login_bt.setOnClickListener(this);
        register_bt.setOnClickListener(this);
        update_bt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_bt:
                finish();
                break;
            case R.id.register_bt:
                Intent registerIntent = new Intent(this, PhoneNumberVerifyActivty.class);
                startActivity(registerIntent);
                break;

            case R.id.login_bt:
                // Skips the request when TimeCommonUtils.isFastDoubleClick() reports a quick
                // repeat tap, so a double tap does not start two logins.
                if (!TimeCommonUtils.isFastDoubleClick()) {
                    name = user_et.getText().toString().trim();
                    password = password_et.getText().toString().trim();
                    if (Verification.v_Account(LoginActivty.this, name, user_et)
                            && Verification.v_Password(LoginActivty.this,
                            password, password_et)) {
                        proDialog = apptool.createLoadingDialog(LoginActivty.this,
                                "登录中~请稍后~");
                        proDialog.show();
                        // The argument is not read by doInBackground.
                        new Mytask().execute("");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns 0, 1 or 3 for the matching plain replies, 2 after a successful JSON user parse, and
     * 10 for an empty reply, a non-200 status or any exception.
     */
    class Mytask extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                HttpPost httpPost = new HttpPost(ApiConstants.API_URL_LOGIN);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("phone", name));
                list.add(new BasicNameValuePair("password", password));
                // The sign is the lowercase MD5 of the phone, the password and MD5_KEY_STR joined
                // in that order; changing the order or the case changes the sign.
                String sign = MD5.md5s(name + password + ApiConstants.MD5_KEY_STR).toLowerCase();
                list.add(new BasicNameValuePair("sign", sign));
                httpPost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // EntityUtils.toString decodes as ISO-8859-1 when the response declares no
                    // charset, so turning the string back into ISO-8859-1 bytes recovers the raw
                    // bytes for Charsets.encode to read as UTF-8.
                    msg = EntityUtils.toString(httpResponse.getEntity());
                    msg = Charsets.encode(msg.getBytes(Charsets.ISO8859_1), HTTP.UTF_8);

                    Log.i("PPS", "LOGIN >>MSG" + msg);
                    if (msg.length() > 0) {
                        if ("0".equals(msg)) {
                            return 0;
                        } else if ("1".equals(msg)) {
                            return 1;
                        } else if ("3".equals(msg)) {
                            return 3;
                        } else {
                            // Any reply other than "0", "1" or "3" is treated as a MobileUsers
                            // JSON object; a parse failure lands in the catch and returns 10.
                            Gson gson = new Gson();
                            mMobileUsers = gson.fromJson(msg, MobileUsers.class);
                            editor.putString("name", name);
                            editor.putString("password", password);
                            editor.putString("mu_id", mMobileUsers.getMu_id());
                            editor.putBoolean("login_state", true);
                            // commit writes synchronously on this background thread, so the saved
                            // login is in place before onPostExecute navigates.
                            editor.commit();
                            return 2;
                        }
                    } else {
                        return 10;
                    }
                }
                // Reached only for a non-200 status; it releases the response body so the client's
                // connection can be reused.
                httpResponse.getEntity().consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
                return 10;
            }
            return 10;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // proDialog is set only when a request starts.
            if (proDialog != null) {
                proDialog.dismiss();
            }
            switch (result) {
                case 0:
                    Toast.makeText(LoginActivty.this, "登陆失败！请联系管理员", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(LoginActivty.this, "帐号或密码错误！！请重新输入", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    Toast.makeText(LoginActivty.this, "登录成功！", Toast.LENGTH_SHORT).show();
                    // from_state 1 opens nothing, so finish returns to whichever screen started
                    // the login.
                    if (1 == from_state) {

                    } else if (2 == from_state) {
                        Intent mrintent = new Intent(LoginActivty.this,
                                MyReportActivity.class);
                        startActivity(mrintent);
                    } else {
                        Intent intent = new Intent(LoginActivty.this,
                                Main0Activity.class);
                        startActivity(intent);
                    }
                    finish();

                    break;
                // Reply "3" shows the same message as reply "1".
                case 3:
                    Toast.makeText(LoginActivty.this, "帐号或密码错误！！请重新输入", Toast.LENGTH_SHORT)
                            .show();
                    break;
                // Covers code 10: empty reply, non-200 status or exception.
                default:
                    Toast.makeText(LoginActivty.this, "登陆失败！网络或服务器异常", Toast.LENGTH_SHORT)
                            .show();
            }
        }
    }

}
