/*
 * A password-change screen. The submit button reads the three password fields and checks each with
 * Verification, then asks for confirmation in a CustomDialog. On confirm it shows a loading dialog
 * and runs mytask. mytask POSTs mu_id, the old and new password and an MD5 sign, then turns the
 * plain-text reply into an Integer that onPostExecute shows to the user. The fields old_password,
 * new_password and mu_id are written on the UI thread before execute() and read in doInBackground.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.utils.Charsets;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.MD5;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.utils.Verification;
import com.meldarel.pps.utils.apptool;
import com.meldarel.pps.view.CustomDialog;
import com.meldarel.pps.view.Handler_TextStyle;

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

public class PassWord_AlterActivity extends BaseActivity{
	/**
	 * mu_id comes from preferences in onCreate; the password strings are refilled on every submit
	 * click, so mytask always sends the values entered just before confirming.
	 */
	String old_password,new_password,new_password1,mu_id;
	SharedPreferences.Editor editor;
	HttpClient httpClient;
	TextView header_titile;
	ImageButton header_left_bt;
	EditText old_password_et,new_password_et,new_password1_et;
	Button submit_bt;
	Dialog proDialog;
    private CustomDialog dialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_alter);
		
        header_titile = (TextView)findViewById(R.id.header_titile);
        header_titile.setText("修改密码");
        header_left_bt = (ImageButton)findViewById(R.id.header_left_bt);
        header_left_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
				
		httpClient = CustomerHttpClient.getHttpClient();
		mu_id = apptool.getPreferencesByKey(this, "mu_id");
				
        editor = apptool.getEditor(this);
		
		old_password_et = (EditText)findViewById(R.id.old_password);
		new_password_et = (EditText)findViewById(R.id.new_password);
		new_password1_et = (EditText)findViewById(R.id.new_password1);
		submit_bt = (Button)findViewById(R.id.submit_bt);
		submit_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			       // 防止重复点击
		        if(!TimeCommonUtils.isFastDoubleClick()){
				
				old_password = old_password_et.getText().toString();
				new_password = new_password_et.getText().toString();
				new_password1 = new_password1_et.getText().toString();
				// The checks run in order: old, new, repeat, then the two new entries compared.
				// The first one that fails stops the chain, so only that field's problem is
				// handled and no dialog opens.
				if(Verification.v_Password(PassWord_AlterActivity.this,old_password, old_password_et)){
					if(Verification.v_Password(PassWord_AlterActivity.this,new_password, new_password_et)){
						if(Verification.v_Password(PassWord_AlterActivity.this,new_password1, new_password1_et)){
							if(Verification.v_PasswordNewAndOld(PassWord_AlterActivity.this,new_password,new_password1, new_password1_et)){
								// The dialog is kept in a field so both button listeners below can
								// cancel the same instance.
								dialog = new CustomDialog(PassWord_AlterActivity.this,R.style.mystyle,R.layout.customdialog,"提示","您确认修改密码?");
					             dialog.show();
					             Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
					             confirm_btn.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										dialog.cancel();
										proDialog = apptool.createLoadingDialog(PassWord_AlterActivity.this, "提交中~请稍后~");
										// Touching outside closes only the loading dialog while
										// the request keeps running; onPostExecute still calls
										// dismiss, which is harmless on a closed dialog.
										proDialog.setCanceledOnTouchOutside(true);
										proDialog.show();
										// The "" argument is never read by doInBackground, which
										// takes everything from the activity's fields.
										new mytask().execute("");
									}	    	
					             });
					             Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
					             cancel_btn.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										dialog.cancel();
									}	    	
					             });
								}
				}
			}
		}
	        }
			}
		});
	}
	/**
	 * Reply codes map to outcomes: 1 means the old password was rejected, 2 means success and the
	 * screen closes. Every other value, including 0 and the 3 used for network or HTTP errors,
	 * shows the generic failure toast.
	 */
	class mytask extends AsyncTask<String, String, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			HttpPost httpPost = new HttpPost(ApiConstants.API_URL_PASSDWORD);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mu_id",mu_id));
			nameValuePairs.add(new BasicNameValuePair("old_pwd", old_password));
			nameValuePairs.add(new BasicNameValuePair("new_pwd", new_password));
			
			// The sign is built in a fixed order: old, new, mu_id, then the key. For example, old
			// "abc", new "xyz" and mu_id "7" give "abcxyz7" followed by the key before hashing.
			// The server must rebuild the same order for the hash to match.
			String sign = old_password+new_password+mu_id+ApiConstants.MD5_KEY_STR;
			sign = MD5.md5s(sign).toLowerCase();
			nameValuePairs.add(new BasicNameValuePair("sign",sign));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost);
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					String msg = EntityUtils.toString(httpResponse.getEntity());
					// EntityUtils falls back to ISO-8859-1 when the response declares no charset.
					// The text is turned back into those raw bytes and passed to Charsets.encode
					// with "UTF-8".
					msg = Charsets.encode(msg.getBytes(Charsets.ISO8859_1),"UTF-8");
					// Only an exact body of "0" to "3" matches. Anything else, even with
					// surrounding whitespace, falls through to the final return 3.
					if("0".equals(msg)){
						return 0;
					}else if("1".equals(msg)){
						return 1;
					}else if("2".equals(msg)){
						return 2;
					}else if("3".equals(msg)){
						return 3;
					}
					
				}else{
					// The body is consumed so the connection of the shared client is released even
					// when the status is not 200.
					httpResponse.getEntity().consumeContent();
					return 3;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 3;
			}
			return 3;
		}
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			// proDialog is only created in the confirm click, hence the null check.
			if(proDialog != null){
				proDialog.dismiss();
			}
			switch (result) {
			case 1:
				Toast.makeText(PassWord_AlterActivity.this, "密码修改失败！请确认初始密码", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(PassWord_AlterActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
				PassWord_AlterActivity.this.finish();
				break;
			default:
				Toast.makeText(PassWord_AlterActivity.this, "密码修改失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}	
	}
	  /**
	   * For an EditText, the message is shown as that field's error, with a red background span
	   * over its whole length, and the field gets focus. Other views get a toast. message must not
	   * be null because its length is read.
	   */
	  public void onValidationFailed(View failedView, String message) {
			if(failedView instanceof EditText){
				failedView.requestFocus();
				Handler_TextStyle handler_TextStyle = new Handler_TextStyle();
				handler_TextStyle.setString(message);
				handler_TextStyle.setBackgroundColor(Color.RED, 0, message.length());
				((EditText) failedView).setError(
						handler_TextStyle.getSpannableString());
			}else{
				Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
			}
		}
}
