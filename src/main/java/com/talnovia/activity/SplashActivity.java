/*
 * Shows the splash layout for two seconds, then opens PermissionType if AppSettings reports a
 * logged-in user and LoginActivity otherwise, finishing itself.
 */
package com.talnovia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.talnovia.R;
import com.talnovia.common.AppSettings;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	
	private Timer timer;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashscreen);
		
		
			 timer=new Timer();

			// Runs after 2000 ms on the Timer's background thread; cancelling the timer afterwards
			// ends that thread.
			timer.schedule(new TimerTask() {
			    @Override
			    public void run() {


			        if (AppSettings.getisLoggedIn(SplashActivity.this)) {
			            intent = new Intent(getApplicationContext(), PermissionType.class);
			            startActivity(intent);
			        } else {
			            intent = new Intent(getApplicationContext(), LoginActivity.class);
			            startActivity(intent);
			        }

			        finish();
			        timer.cancel();
					
			    }
			}, 2000);
	}
	
	
	
	
	@Override
	public void onBackPressed() {
		// Cancelling first stops the pending task, so backing out does not later launch the next
		// screen.
		timer.cancel();
		super.onBackPressed();
		SplashActivity.this.finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}

}
