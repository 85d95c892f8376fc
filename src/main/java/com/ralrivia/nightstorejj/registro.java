/*
 * Registers a customer who is at least 18 years old. It collects name, surname, gender, birth date
 * and email, and resolves the user's city from the device location. Location fixes (the last known
 * one in onCreate, then live updates between onResume and onPause) go to onLocationChanged, which
 * starts ConexionLocalizacion to reverse-geocode the coordinates and write the city into
 * tvLocalizacion. The register button validates the form and starts ConexionRegistroCliente, which
 * posts the data with a stored token and the device id. It saves the returned customer through
 * BaseDatos and then opens either the addresses screen or the menu. Fields such as genero,
 * fecha_nacimiento, latitud and longitud are shared state, written on the UI thread and read by
 * these background tasks.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so the same instance is registered in onResume and removed in
 * onPause.
 */
public class registro extends Activity implements LocationListener{
	EditText txtNombre;
	EditText txtApellido;
	EditText txtDIA;
	EditText txtMES;
	EditText txtANHO;
	EditText txtCorreo;
	ProgressBar progressBar;
	Button btnRegistrar;
	Button btnMasculino;
	Button btnFemenino;
	JSONObject json;
	TextView tvLocalizacion;
	ImageView imgBanner;
	
	/**
	 * Opened in onCreate and used later to read the token and store the registered customer.
	 */
	BaseDatos bd;
	/**
	 * Stays empty until a gender button is pressed; the register check rejects an empty value.
	 */
	String genero="";
	/**
	 * Set only after date and age validation pass, just before the registration task runs, which
	 * posts it.
	 */
	String fecha_nacimiento="";
	
	//INTERFAZ GPS
	LocationManager locationManager;
    String provider;
    /**
     * Written as decimal text by onLocationChanged and concatenated straight into the geocoding
     * URL.
     */
    String latitud;
    String longitud;
    Resources resources;
    Display display;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);
		
		bd=new BaseDatos(this);
        bd.open(); 		
		
		progressBar=(ProgressBar)findViewById(R.id.progressBarRegistro);
		progressBar.setVisibility(View.INVISIBLE);
		
		txtNombre=(EditText)findViewById(R.id.txtNombreCliente);
		txtApellido=(EditText)findViewById(R.id.txtApellidoCliente);		
		btnMasculino=(Button)findViewById(R.id.btnMasculino);
		btnMasculino.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each gender button sets the value sent to the server and recolours both buttons,
				// so only the current choice is marked.
				genero="Masculino";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff216ba6"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffff2dfe"));
			}
		});
		btnFemenino=(Button)findViewById(R.id.btnFemenino);
		btnFemenino.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				genero="Femenino";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff3599ff"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffb220b1"));
			}
		});
		txtDIA=(EditText)findViewById(R.id.txtDIA);
		txtDIA.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Moves focus once the day has its two digits; the register check also requires
				// exactly two.
				if (txtDIA.getText().length()==2) {
					txtMES.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		txtMES=(EditText)findViewById(R.id.txtMES);
		txtMES.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same two-digit rule for the month, advancing to the year.
				if (txtMES.getText().length()==2) {
					txtANHO.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		txtANHO=(EditText)findViewById(R.id.txtANHO);
		txtANHO.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A four-digit year moves focus to the email field, matching the length the
				// register check demands.
				if (txtANHO.getText().length()==4) {
					txtCorreo.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		txtCorreo=(EditText)findViewById(R.id.txtCorreo);
		tvLocalizacion=(TextView)findViewById(R.id.tvLocalizacion);
		btnRegistrar=(Button)findViewById(R.id.btnRegistrar);
		btnRegistrar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Checks run in this order: network, field presence and lengths, calendar
				// validity, then age. Each failure shows its own toast and stops there.
				if (networkAvailable()) {
					// Registration is refused while the location label still reads "Cargando
					// ciudad...", so the city lookup must have produced some other text first. The
					// email field is not checked here.
					if (txtNombre.getText().length()>0 && txtApellido.getText().length()>0 && genero.length()>0 && txtDIA.getText().length()==2 && txtMES.getText().length()==2 && txtANHO.getText().length()==4 && !tvLocalizacion.getText().toString().equals("Cargando ciudad...")) {						
						boolean fecha=validarFecha(txtDIA.getText().toString()+"/"+txtMES.getText().toString()+"/"+txtANHO.getText().toString());
						if (fecha) {
							// Integer.parseInt is reached only after validarFecha accepted the
							// string, so the three parts are known numeric.
							int edad=calcularEdad(Integer.parseInt(txtDIA.getText().toString()), Integer.parseInt(txtMES.getText().toString()), Integer.parseInt(txtANHO.getText().toString()));
							Log.d("EDAD", Integer.toString(edad));
							if (edad>=18) {
								// Rebuilt in the same dd/MM/yyyy form that validarFecha accepted.
								fecha_nacimiento=txtDIA.getText().toString()+"/"+txtMES.getText().toString()+"/"+txtANHO.getText().toString();								
								//Ejecutar el servicio de registro
								new ConexionRegistroCliente().execute("");
							}else{
								Toast.makeText(getApplicationContext(), "Eres menor de edad, no puedes ingresar", Toast.LENGTH_SHORT).show();
							}							
						}else{
							Toast.makeText(getApplicationContext(), "Por favor verifique la fecha de nacimiento", Toast.LENGTH_SHORT).show();
						}						
					}else{
						Toast.makeText(getApplicationContext(), "Por favor verifique los campos", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();
				}					
			}
		});
		
		//PROCESO PARA OBTENER LA LOCALIZACION DEL USUARIO		
		//LOCALIZACION POR GPS
		// Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the locatioin provider -> use
        // default
        Criteria criteria = new Criteria();
        // The true flag limits the choice to enabled providers, so null means none is enabled and
        // no location listening happens, because onResume also skips null.
        provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
          latitud = "Location not available";
        }
        else
        {
          // Uses a cached fix so a city can be shown before the first live update arrives.
          Location location = locationManager.getLastKnownLocation(provider);
          // Initialize the location fields
          if (location == null) {
            latitud = "Location not available";
            longitud = "Location not available";
            tvLocalizacion.setText("No se logro establecer tu ciudad");
          }
          else
          {
            System.out.println("Provider " + provider + " has been selected.");
            // Called directly so the cached fix follows the same geocoding path as live updates.
            onLocationChanged(location);	      
          }
        }
		//FIN PROCESO LOCALIZACION
		
		//ADAPTAR IMAGEVIEW
		imgBanner=(ImageView)findViewById(R.id.imageView);
				
		Log.d("DENSIDAD DE PANTALLA", Integer.toString(getResources().getDisplayMetrics().densityDpi));
				
		resources=getResources();
        display=getWindowManager().getDefaultDisplay();
        		
		// A fifth of the screen height in pixels, as dp. For example, a 1920 px tall screen at
		// density 2.0 gives 192 dp, which becomes 384 px for the banner height.
		int dips=(int)(display.getHeight()/5/resources.getDisplayMetrics().density);//QUINTA PARTE DE LA ALTURA DE LA PANTALLA
				
		final int pixels=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, resources.getDisplayMetrics());				
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, pixels);
		layoutParams.addRule(RelativeLayout.BELOW,R.id.btnAtrasProductos);
		imgBanner.setLayoutParams(layoutParams);
			
		
	}
	/**
	 * Runs the registration request off the UI thread. The outcome is passed through
	 * publishProgress so parsing, database writes, toasts and navigation happen on the UI thread.
	 * The returned Integer carries no meaning.
	 */
	private class ConexionRegistroCliente extends AsyncTask<String, String, Integer>{
		String respuesta="";			
		@Override
		protected void onPreExecute() {					
			// Shown here and hidden at the end of onProgressUpdate; both outcomes of
			// doInBackground publish exactly once, so it is always hidden again.
			progressBar.setVisibility(View.VISIBLE);
		}	
		@Override
		protected Integer doInBackground(String... form) {				
			try {					
				ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
				post.add(new BasicNameValuePair("correo_cliente", txtCorreo.getText().toString()));
				post.add(new BasicNameValuePair("nombre_cliente", txtNombre.getText().toString()));
				post.add(new BasicNameValuePair("apellido_cliente", txtApellido.getText().toString()));
				post.add(new BasicNameValuePair("genero_cliente", genero));
				post.add(new BasicNameValuePair("fecha_nacimiento_cliente", fecha_nacimiento));
				post.add(new BasicNameValuePair("localizacion_facebook_cliente", tvLocalizacion.getText().toString()));
				
				// The token comes from the first row of the cursor. If the cursor is empty, the
				// exception goes to the catch below, which reports the failure.
				Cursor cursorToken=bd.CargarToken();
				cursorToken.moveToFirst();
				// The token is column 0 of the first row returned by CargarToken.
				post.add(new BasicNameValuePair("token", cursorToken.getString(0)));
				cursorToken.close();
				//OBTENER IMEI DE TELEFONO				
				final TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Log.d("IMEI TELEFONO", mngr.getDeviceId().toString());
				post.add(new BasicNameValuePair("imei", mngr.getDeviceId().toString()));
				
				post.add(new BasicNameValuePair("plataforma", "Android"));
			
				respuesta = CustomHttpClient.executeHttpPost("https://shop-backend.example/cliente_registro.php", post);
				// The raw server text is handed to onProgressUpdate, which expects JSON for
				// success.
				publishProgress(respuesta);
			} catch (Exception e) {
				Log.d("ERROR EN LA PETICION A INTERNET", e.toString());					
				// Any failure (token, device id, HTTP) becomes this fixed marker, which
				// onProgressUpdate checks with contains, so any reply containing this text counts
				// as a failure.
				publishProgress("Error al registrar los datos");
			}
			return 250;
		}
		protected void onProgressUpdate(String... valores) {
			respuesta=valores[0];
			Log.d("RESPUESTA DEL SERVER", respuesta);
			if (!respuesta.contains("Error al registrar los datos")) {
				try {
					json=new JSONObject(respuesta);
					// Success is defined by these seven keys; a reply missing any of them throws
					// JSONException, shows the exception text and skips navigation.
					bd.CrearCliente(json.getString("cliente_id"), json.getString("cliente_nombre"), json.getString("cliente_apellido"), json.getString("cliente_genero"), json.getString("cliente_fecha_nacimiento"), json.getString("cliente_correo"),json.getString("cliente_localizacion_facebook"));					
					// menu_app.pago_o_no decides where to continue: "PAGO" leads to the addresses
					// screen, anything else to the menu.
					if (menu_app.pago_o_no.equals("PAGO")) {
						irDirecciones();	
					}else{
						irMenu();
					}					
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}					
			}else{
				Toast.makeText(getApplicationContext(), "Error al registrar los datos, intente nuevamente", Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE);					
		}
		protected void onPostExecute(String mensaje) {
			
		}				
	}
	/**
	 * Accepts only dd/MM/yyyy with two-digit day and month and a four-digit year. The length check
	 * rejects "5/3/2000", which is 8 characters against the pattern's 10, and non-lenient parsing
	 * rejects impossible days such as 31/02/2000. A null argument returns false.
	 */
	public boolean validarFecha(String fecha){
		boolean resultado=false;
        if(fecha != null){
           SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");         
           if (fecha.trim().length()!=dateFormat.toPattern().length()){
        	   resultado=false;    
           }else{
              dateFormat.setLenient(false);             
              try {
                 dateFormat.parse(fecha.trim());  
                 resultado=true;               
              }catch (ParseException pe){
            	  resultado=false;                  
              }
           }    
        }
        return resultado;
	}
	/**
	 * Age in whole years is the year difference, reduced by one when this year's birthday has not
	 * yet come. For example, today month 8 day 10 and a birth on month 8 day 15 gives the same
	 * month and an earlier day, so one year is subtracted.
	 */
	private static int calcularEdad(int dia, int mes, int anho) {
        Calendar cal = Calendar.getInstance();
        int agno = cal.get(Calendar.YEAR);
        // Calendar.MONTH empieza en 0
        int mes2 = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int edad = agno - anho;
         
        if (mes2 < mes || (mes2==mes && day<dia)){
            edad--;
        }        
        return edad;
    }
	/**
	 * Returns true as soon as any reported network is CONNECTED, not only the active one.
	 */
	public boolean networkAvailable() {
	    ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);		    
		if (connectMgr != null) {
			NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();		 		    	
		    if (netInfo != null) {
			  	for (NetworkInfo net : netInfo) {
		    		if (net.getState() == NetworkInfo.State.CONNECTED)  {
			  			return true;
		   			}			   		
		 		}
		 	}
		}else{
		    Log.d("NETWORK", "No network available");
		}
		return false;
   	}
	//METODO PARA IR AL MENU DE LA APLICACION
	private void irMenu(){
		// finish closes registration before opening the next screen, so going back does not return
		// to this form.
		finish();
		Intent i = new Intent(this, menu_app.class);
		startActivityForResult(i, 0);
	}
	private void irDirecciones(){
		finish();
		Intent i = new Intent(this, direcciones.class);
		startActivityForResult(i, 0);
	}
	
	//PROCESOS GPS
	@Override
    protected void onResume() {
          super.onResume();
          if (provider != null) {
                // Requests updates at most every 400 ms or every 1 metre of movement. Each update
                // starts a new geocoding request.
                locationManager.requestLocationUpdates(provider, 400, 1, this);
          }
    }
  
    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
          super.onPause();
          // Stops location callbacks while the activity is not in the foreground.
          locationManager.removeUpdates(this);
    }
    @Override
    public void onLocationChanged(Location location) {
	    double lat =  location.getLatitude();	    
	    double lng = location.getLongitude();
	    latitud=String.valueOf(lat);	    
	    longitud=String.valueOf(lng);
	    Log.d("PROVIDER", "LATITUD "+latitud+" LONGITUD "+longitud);
	    
	    // Each fix launches its own lookup, so with several in flight the last response to arrive
	    // sets the label.
	    new ConexionLocalizacion().execute("");
	}
  
    
    @Override
    public void onProviderDisabled(String provider) {
          Log.d("PROVIDER", "onProviderDisabled");
    }
  
    @Override
    public void onProviderEnabled(String provider) {
          Log.d("PROVIDER", "onProviderEnabled");
    }
  
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
          Log.d("PROVIDER", "OnStatusChanged");
    }
    
    //METODO PARA OBTENER LOCALIZACION
	private class ConexionLocalizacion extends AsyncTask<String, String, Integer>{
		String respuesta="";			
		@Override
		protected void onPreExecute() {					
		}	
		@Override
		protected Integer doInBackground(String... form) {				
			try {
				String url="https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitud+","+longitud+"&sensor=true";
				Log.d("URL", url);			
				respuesta = CustomHttpClient.executeHttpGet(url);
				publishProgress(respuesta);
			} catch (Exception e) {
				Log.d("EXCEPTION CIUDAD!!!!!!!!!!", e.toString());					
			}
			return 250;
		}
		protected void onProgressUpdate(String... valores) {
			respuesta=valores[0];
			try {
				// A response without status "OK" leaves the label unchanged.
				JSONObject jsonObject=new JSONObject(respuesta);
				if (jsonObject.has("status")){				
					if (jsonObject.get("status").toString().equals("OK")){					
						JSONArray datos=jsonObject.getJSONArray("results");
						// Only the first result is examined; the break below leaves the outer loop
						// after its components.
						for (int i=0;i<datos.length();i++){
							JSONObject address_component_json=(JSONObject)datos.get(i);
							JSONArray datos1=address_component_json.getJSONArray("address_components");
							for (int j=0;j<datos1.length();j++){							
								JSONObject jsonOBJ=datos1.getJSONObject(j);
								// The label is overwritten with each component in turn, so if no
								// locality component exists, it ends on the last component's name.
								tvLocalizacion.setText(jsonOBJ.getString("long_name"));
								// getString on a JSON array returns its compact text form, so this
								// matches a component whose types are exactly locality then
								// political, in that order.
								if (jsonOBJ.getString("types").equals("[\"locality\",\"political\"]")){
									return;						
								}
							}
							break;
						}
					}
									
				}			
			} catch (JSONException e) {
				Log.d("EXCEPTION", e.toString());				
			}				
		}
		protected void onPostExecute(String mensaje) {
			
		}				
	}	
}
