/*
 * Splash screen: it registers the device for push messages, then after a fixed delay opens sign-up
 * when no client is stored, or the main menu when one is.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;

public class inicio extends Activity {
	
	BaseDatos bd;
	/**
	 * Delay in milliseconds, so 1000 shows the splash for one second.
	 */
	private static int SPLASH_TIME_OUT = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inicio);
		
		bd = new BaseDatos(this);
		bd.open();
		
		registerUser(this);
		
		new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i;
                Cursor cursorCliente = bd.CargarCliente();
                // No stored client row leads to MainActivity; otherwise the main menu opens.
                if(cursorCliente.getCount() == 0){
                	i = new Intent(inicio.this, MainActivity.class);
                }else{
                	i = new Intent(inicio.this, menu_app.class);
                }
                cursorCliente.close();
                // The database is closed here because this activity finishes right after.
                bd.close();

                startActivity(i);
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	private void registerUser(Context context) {
		// Requests a registration only when the stored registration id is empty; otherwise it only
		// logs.
		if (GCMRegistrar.getRegistrationId(context).equals("")) {

			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			Log.v("GCM", "Registrado");
		} else {
			Log.v("GCM", "Ya registrado");
		}
	}
}
