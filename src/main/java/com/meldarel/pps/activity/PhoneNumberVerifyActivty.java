/*
 * The first registration step: it reads a phone number, checks it with Verification and, if it
 * passes, opens RegisterActivty with the number as the "phone" extra and closes itself. onCreate
 * also sets up preferences, an editor and the shared HTTP client before wiring both buttons to
 * onClick.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.entity.MobileUsers;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.utils.Verification;
import com.meldarel.pps.view.Handler_TextStyle;

import org.apache.http.client.HttpClient;

public class PhoneNumberVerifyActivty extends BaseActivity implements View.OnClickListener{
	ImageButton header_left_bt;
	EditText number_et;
	Button next_bt;
	MobileUsers mMobileUsers;
	String phone,msg,code;
	HttpClient httpClient;
	private SharedPreferences.Editor editor;
    private Dialog proDialog;
	SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.phonenumberverify);
		preferences = getSharedPreferences("user_prefs", MODE_PRIVATE);
		editor = preferences.edit();
	    httpClient = CustomerHttpClient.getHttpClient();
	    init();
	}
	private void init(){
		header_left_bt = (ImageButton)findViewById(R.id.header_left_bt);
		number_et = (EditText)findViewById(R.id.number_et);
		next_bt = (Button)findViewById(R.id.next_bt);
		
		header_left_bt.setOnClickListener(this);
		next_bt.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.header_left_bt:
			finish();
			break;
		case R.id.next_bt:
	       			      // 防止重复点击
			if(!TimeCommonUtils.isFastDoubleClick()){
			// The number is trimmed before checking, so spaces around it are neither validated nor
			// passed on.
			phone = number_et.getText().toString().trim();
			
			// When the check fails nothing else happens, and the user stays on this screen to
			// correct the number.
			if(Verification.v_PhoneNum(this, phone, number_et)){
			   Intent intent = new Intent(this,RegisterActivty.class);
			   intent.putExtra("phone", phone);
			   startActivity(intent);
			   // Finishing here means going back from registration skips this step.
			   finish();
			      
			}
			}
			break;
		}
	}

	/**
	 * EditText failures focus the field and show the message as its error, on a red background
	 * span; other views get a toast. message must not be null.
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
