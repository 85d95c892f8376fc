/*
 * Message screen with one button that finishes the activity and returns to whichever screen
 * started it.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class mensaje extends Activity {

	Button btnIrInicio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mensaje);
		
		btnIrInicio = (Button)findViewById(R.id.btnIrInicio);
		btnIrInicio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Cerrar();
			}
		});
	}

	private void Cerrar(){
		finish();
	}
}
