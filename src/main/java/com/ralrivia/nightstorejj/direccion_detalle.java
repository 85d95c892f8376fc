/*
 * Edits, creates or deletes one delivery address of the stored client, and can fill the address
 * field from the device location. Which address to show comes from the static lists and index of
 * direcciones: index -1 means a new address, and any other index prefills the fields from that
 * row. Saving and deleting each post to the shop API on a background task. On success they copy
 * the server's answer into the local BaseDatos table and finish back to the list. Location updates
 * keep latitud and longitud current while the activity is resumed, and the locate button
 * reverse-geocodes those strings into the address field.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener, so the updates requested in onResume and removed in
 * onPause arrive in onLocationChanged below.
 */
public class direccion_detalle extends Activity implements LocationListener {

    EditText txtDireccion, txtTelefono, txtCelular, txtNombreDireccion;
    /**
     * Opened in onCreate; every task reads the client id from it, and the save and delete replies
     * are written back to it.
     */
    BaseDatos bd;
    ImageButton btnVolver;
    Button btnGuardarDireccion;
    JSONObject json;
    ProgressBar progressBar;
    ImageButton btnEliminarDireccion, btnUbicarDireccion;
    LocationManager locationManager;
    /**
     * latitud and longitud hold either decimal degrees from onLocationChanged or the text
     * "Location not available"; ConexionLocalizacion puts them into the geocoding URL as they are.
     */
    String provider, latitud, longitud;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direccion_detalle);
        
        bd = new BaseDatos(this);
        bd.open();
        
        btnVolver = (ImageButton)findViewById(R.id.btnVolverDirecciones);
        btnVolver.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				irDirecciones();
			}
		});
        
        txtDireccion = (EditText)findViewById(R.id.txtDireccion);
        txtTelefono = (EditText)findViewById(R.id.txtTelefono);
        txtCelular = (EditText)findViewById(R.id.txtCelular);
        txtNombreDireccion = (EditText)findViewById(R.id.txtNombreDireccion);
        
        btnGuardarDireccion = (Button)findViewById(R.id.btnGuardarDireccion);
        btnGuardarDireccion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The network check comes first; only then must all four fields be non-empty,
				// otherwise a toast is shown and nothing is sent.
				if(networkAvailable() == true){
					if(txtDireccion.getText().length() > 0 && txtTelefono.getText().length() > 0 && txtCelular.getText().length() > 0 && txtNombreDireccion.getText().length() > 0){
						new ConexionRegistroClienteDomicilio().execute("");						
					}else{
						Toast.makeText(getApplicationContext(), "Por favor verifique los campos", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "Por favor verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        // Any index other than -1 selects the same position in the parallel lists that direcciones
        // filled from the database, so the four fields show one address.
        if(direcciones.indice_direccion != -1){
            txtDireccion.setText(direcciones.listaDireccionesDireccion.get(direcciones.indice_direccion));
            txtTelefono.setText(direcciones.listaDireccionesTelefono.get(direcciones.indice_direccion));
            txtCelular.setText(direcciones.listaDireccionesCelular.get(direcciones.indice_direccion));
            txtNombreDireccion.setText(direcciones.listaDireccionesNombre.get(direcciones.indice_direccion));
        }
        
        progressBar = (ProgressBar)findViewById(R.id.progressBarDireccionDetalle);
        progressBar.setVisibility(View.INVISIBLE);
        
		btnEliminarDireccion = (ImageButton)findViewById(R.id.btnEliminarDireccion);
		btnEliminarDireccion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(networkAvailable() == true){
					new ConexionEliminaClienteDomicilio().execute("");
				}else{
					Toast.makeText(getApplicationContext(), "Por favor verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnUbicarDireccion = (ImageButton)findViewById(R.id.btnUbicarDireccionDetalle);
		btnUbicarDireccion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(networkAvailable() == true){
					new ConexionLocalizacion().execute("");
				}else{
					Toast.makeText(getApplicationContext(), "Por favor verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// With enabledOnly set to true, getBestProvider returns null when no enabled provider fits
		// the empty criteria; provider then stays null and onResume requests no updates.
		provider = locationManager.getBestProvider(criteria, true);
		if(provider==null){
			latitud = "Location not available";			
		}else{
	        // The last known fix seeds the coordinates, so the locate button works before the
	        // first live update arrives.
	        Location location = locationManager.getLastKnownLocation(provider);	        
	        if (location != null) {
	            System.out.println("Provider "+ provider +" has been selected.");
	            onLocationChanged(location);
	        }
	        else {
	            latitud = "Location not available";
	            longitud = "Location not available";
	            Toast.makeText(getApplicationContext(), "No se logro establecer tu ciudad", Toast.LENGTH_SHORT).show();
	        }
		}
    }

    
	@Override
	public void onResume() {
		super.onResume();
		if(provider != null){
	    	// Asks for updates at most every 400 ms or every 1 metre of movement; they are stopped
	    	// again in onPause.
	    	locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    try{
	    	// Any exception from removeUpdates is swallowed, so onPause always completes.
	    	locationManager.removeUpdates(this);
	    	}catch(Exception ex){}
	    
	}

	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
	    double lng = location.getLongitude();
	    
	    // Stored as text for the URL, e.g. a latitude of -12.05 becomes "-12.05".
	    latitud = String.valueOf(lat);
	    longitud = String.valueOf(lng);
	    Log.d("PROVIDER", "LATITUD "+ latitud + " LONGITUD " + longitud);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("PROVIDER", "OnStatusChanged");
	}

	@Override
	public void onProviderEnabled(String provider) {
	    Log.d("PROVIDER", "onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
	  Log.d("PROVIDER", "onProviderDisabled");
	}
	
	/**
	 * Returns true as soon as one network reports CONNECTED and false when the connectivity
	 * service is missing or every network is in another state.
	 */
	public boolean networkAvailable() {
		boolean flag = false;
		ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo net : netInfo) {
					if (net.getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
					}
				}
			}
		}else
			Log.d("NETWORK", "No network available");
	
		return flag;
	}
    
    /**
     * Posts the form fields and the client id. The reply is handed to onProgressUpdate, so the
     * database write and the finish happen on the UI thread.
     */
    private class ConexionRegistroClienteDomicilio extends AsyncTask<String, String, Integer> {
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(String... form) {
			try{
				ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
		    	
		    	Cursor cursorCliente = bd.CargarCliente();
		    	// Reads column 0 of the first client row as the client id; if no row exists
		    	// getString throws, and the outer catch publishes the error text.
		    	cursorCliente.moveToFirst();
		    	post.add(new BasicNameValuePair("cliente_id", cursorCliente.getString(0)));
		    	cursorCliente.close();
		    	
		    	try{
		    		// For a new address the index is -1, get(-1) throws, and the inner catch drops
		    		// the cliente_domicilio_id parameter, so the request carries no address id.
		    		post.add(new BasicNameValuePair("cliente_domicilio_id", direcciones.listaDireccionesID.get(direcciones.indice_direccion)));
		    	}catch(Exception ex){}
		    	
		    	post.add(new BasicNameValuePair("direccion", txtDireccion.getText().toString()));
		    	post.add(new BasicNameValuePair("telefono", txtTelefono.getText().toString()));
		    	post.add(new BasicNameValuePair("celular", txtCelular.getText().toString()));
		    	post.add(new BasicNameValuePair("nombre_direccion", txtNombreDireccion.getText().toString()));
		    	String respuesta = CustomHttpClient.executeHttpPost("https://shop-api.example/cliente_registro_domicilio.php", post);
		    	// The reply is published rather than returned; the 250 returned below is not read
		    	// by any shown code.
		    	publishProgress(respuesta);
			}catch(Exception e){
				Log.d("ERROR EN LA PETICION A INTERNET", e.toString());
				publishProgress("Error al registrar los datos");
			}
			return 250;
		}
		
		protected void onProgressUpdate(String... valores) {
			String respuesta = valores[0];
			Log.d("RESPUESTA DEL SERVER", respuesta);
			// The catch above publishes exactly this text, so a substring match tells a failed
			// request from a server reply.
			if(!(respuesta.contains("Error al registrar los datos"))){
				try {					
			    	json = new JSONObject(respuesta);
			    	// Index -1 inserts the address under the id the server returned; any other
			    	// index updates the local row with that id.
			    	if(direcciones.indice_direccion == -1){
			    		bd.CrearDireccion(json.getString("cliente_domicilio_id"), json.getString("cliente_domicilio_direccion"), json.getString("cliente_domicilio_telefono"), json.getString("cliente_domicilio_celular"), json.getString("cliente_domicilio_nombre"));
			    	}else{
			    		bd.ActualizarDireccion(json.getString("cliente_domicilio_id"), json.getString("cliente_domicilio_direccion"), json.getString("cliente_domicilio_telefono"), json.getString("cliente_domicilio_celular"), json.getString("cliente_domicilio_nombre"));
			    	}
			    	
			    	// Finishing returns to direcciones, whose onResume rebuilds its lists from the
			    	// updated table.
			    	irDirecciones();
				} catch (JSONException e) {
					// A reply that is not the expected JSON shows the exception text and leaves
					// the screen open.
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}	    	
			}else{
				Toast.makeText(getApplicationContext(), "Error al registrar los datos, intente nuevamente", Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		protected void onPostExecute(String mensaje) {}
	}
    
    /**
     * Sends the selected address id for deletion and removes the local row only when the server
     * confirms.
     */
    private class ConexionEliminaClienteDomicilio extends AsyncTask<String, String, Integer> {
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(String... form) {
			try{
				ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
		    	
		    	Cursor cursorCliente = bd.CargarCliente();
		    	cursorCliente.moveToFirst();
		    	post.add(new BasicNameValuePair("cliente_id", cursorCliente.getString(0)));
		    	cursorCliente.close();
		    	// This call has no inner catch, so with index -1 it throws; the outer catch
		    	// publishes the error text and the user sees "Intente nuevamente".
		    	post.add(new BasicNameValuePair("cliente_domicilio_id", direcciones.listaDireccionesID.get(direcciones.indice_direccion)));
		    	
		    	String respuesta = CustomHttpClient.executeHttpPost("http://shop-api.example/cliente_elimina_domicilio.php", post);
		    	publishProgress(respuesta);
			}catch(Exception e){
				Log.d("ERROR EN LA PETICION A INTERNET", e.toString());
				publishProgress("Error al eliminar los datos");
			}
			return 250;
		}
		
		protected void onProgressUpdate(String... valores) {
			String respuesta = valores[0];
			Log.d("RESPUESTA DEL SERVER", respuesta);
			if(!(respuesta.contains("Error al eliminar los datos"))){
				// Only a reply containing "OK" counts as success; the local row is then deleted by
				// the same id that was posted.
				if(respuesta.contains("OK")){
					bd.EliminarDireccion(direcciones.listaDireccionesID.get(direcciones.indice_direccion));					
					irDirecciones();
				}else{
					Toast.makeText(getApplicationContext(), "Intente nuevamente", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "Intente nuevamente", Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		protected void onPostExecute(String mensaje) {}
	}
    
	public void irDirecciones(){
		finish();
	}
    
	private class ConexionLocalizacion extends AsyncTask<String, String, Integer> {
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(String... form) {
			try{				
				// The coordinates are joined as latlng=lat,lng, e.g. "-12.05" and "-77.04" give
				// latlng=-12.05,-77.04.
				String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+ latitud +","+ longitud +"&sensor=true";
    			Log.d("URL",url);		    	
		    	String respuesta = CustomHttpClient.executeHttpGet(url);
		    	publishProgress(respuesta);
			}catch(Exception e){
				// On failure nothing is published, so onProgressUpdate does not run.
				Log.d("EXCEPTION CIUDAD!!!!!!!!!!", e.toString());
			}
			return 250;
		}
		
		protected void onProgressUpdate(String... valores) {
			String respuesta = valores[0];
			
	    	try {
	    		JSONObject jsonObject = new JSONObject(respuesta);
				// Results are read only when status is "OK"; the loop breaks after its first pass,
				// so the field gets the first result's formatted_address.
				if(jsonObject.has("status") && jsonObject.get("status").toString().equals("OK")){
					JSONArray data = jsonObject.getJSONArray("results");
					for(int i=0; i<data.length(); i++){
						JSONObject datos = (JSONObject)data.get(i);
						txtDireccion.setText(datos.getString("formatted_address"));
						break;						
					}
				}			    	
			} catch (JSONException e) {
				Log.d("EXCEPTION", e.toString());
			}
	    	progressBar.setVisibility(View.INVISIBLE);
		}
		
		protected void onPostExecute(String mensaje) {
		}
	}

}
