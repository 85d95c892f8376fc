/*
 * Shows and edits the customer's profile. On creation it wires the navigation, gender and save
 * buttons, fills the form from the first customer row in the local BaseDatos, and asks the best
 * enabled location provider for its last fix. Each location fix, whether from startup or from the
 * updates registered in onResume, starts ConexionLocalizacion, which reverse-geocodes the
 * coordinates and writes a place name into tvLocalizacion. Saving checks connectivity, the fields,
 * the date and an age of at least 18, then runs ConexionRegistroCliente, which posts the form with
 * the stored token and device id and rewrites the local customer record from the server's reply.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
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
 * The fields genero, fecha_nacimiento, latitud and longitud are shared between the UI listeners
 * and the two background tasks, which read them when they run.
 */
public class perfil extends Activity implements LocationListener {

	// ID DE LA PERSONA
	String cliente_id = "";

	// TEXTVIEW'S
	TextView txtCantidadCarrito, tvLocalizacion;

	// EDITTEXT'S
	EditText txtNombre, txtApellido, txtCorreo, txtDIA, txtMES, txtANHO;

	// BOTONES
	ImageButton btnMenu, btnBuscar, btnCarrito;
	Button btnMasculino, btnFemenino, btnGuardar;

	// PROGRESSBAR
	ProgressBar progressBar;

	// GENERO
	String genero = "";

	// FECHA DE NACIMIENTO
	String fecha_nacimiento = "";

	// LOCALIZACION
	LocationManager locationManager;
	/**
	 * Coordinates are kept as text because they are only ever joined into the geocoding query;
	 * they hold a message instead of a number when no fix was found.
	 */
	String latitud;
	String longitud;
	/**
	 * Set once in onCreate; when it is null, onResume registers no location updates.
	 */
	String provider;

	// CONEXION
	JSONObject json;

	// BASE DE DATOS
	BaseDatos bd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil);

		// BASE DE DATOS
		bd = new BaseDatos(this);
		// The database is opened before any listener or the form-filling query below uses bd.
		bd.open();

		// BOTON MENU
		btnMenu = (ImageButton) findViewById(R.id.btnMenuPerfil);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irMenuApp();
			}
		});

		// BOTON BUSCAR
		btnBuscar = (ImageButton) findViewById(R.id.btnBuscarPerfil);
		btnBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irBusqueda();
			}
		});

		// BOTON CARRITO
		btnCarrito = (ImageButton) findViewById(R.id.btnCarritoPerfil);
		btnCarrito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// CONSULTO LA BASE DE DATOS
				Cursor cursorProducto = bd.CargarProductos();
				// The cart opens only when CargarProductos returns at least one row; the cursor is
				// closed in both branches.
				if (cursorProducto.getCount() > 0)
					irCarrito();
				else
					Toast.makeText(getApplicationContext(),
							"Aun no tiene items en el carrito de compra",
							Toast.LENGTH_SHORT).show();
				cursorProducto.close();

			}
		});

		// PROGRESSBAR
		progressBar = (ProgressBar) findViewById(R.id.progressBarPerfil);
		// The bar keeps its space in the layout while hidden.
		progressBar.setVisibility(View.INVISIBLE);

		// EDITTEXT NOMBRE
		txtNombre = (EditText) findViewById(R.id.txtNombreClientePerfil);

		// EDITTEXTAPELLIDO
		txtApellido = (EditText) findViewById(R.id.txtApellidoClientePerfil);

		// BOTON MASCULINO
		btnMasculino = (Button) findViewById(R.id.btnMasculinoPerfil);
		btnMasculino.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// genero is the value sent to the server and required on save; the colour pair
				// marks the chosen button, and the same pairs are reused when the stored profile
				// is loaded.
				genero = "male";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff216ba6"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffff2dfe"));
			}
		});

		// BOTON FEMENINO
		btnFemenino = (Button) findViewById(R.id.btnFemeninoPerfil);
		btnFemenino.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genero = "female";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff3599ff"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffb220b1"));
			}
		});

		// EDITTEXT DIA DE NACIMIENTO
		txtDIA = (EditText) findViewById(R.id.txtDIAPerfil);
		txtDIA.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Two digits complete the day, so focus moves on to the month field, and the month
				// watcher moves it on to the year in the same way.
				if (txtDIA.getText().length() == 2) {
					txtMES.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// EDITTEXT MES DE NACIMIENTO
		txtMES = (EditText) findViewById(R.id.txtMESPerfil);
		txtMES.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (txtMES.getText().length() == 2) {
					txtANHO.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// EDITTEXT ANHO DE NACIMIENTO
		txtANHO = (EditText) findViewById(R.id.txtANHOPerfil);

		// EDITTEXT CORREO ELECTRONICO
		txtCorreo = (EditText) findViewById(R.id.txtCorreoPerfil);

		// LOCALIZACION
		tvLocalizacion = (TextView) findViewById(R.id.tvLocalizacionPerfil);

		// BOTON GUARDAR PERFIL
		btnGuardar = (Button) findViewById(R.id.btnGuardarPerfil);
		// Checks run in order: network, then non-empty names and gender, day and month of exactly
		// 2 characters and year of 4, and a location label that no longer shows the loading text.
		// Each failure shows its own toast.
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// SI HAY INTERNET
				if (networkAvailable()) {

					// SI ESTAN LOS CAMPOS LLENOS
					if (txtNombre.getText().length() > 0
							&& txtApellido.getText().length() > 0
							&& genero.length() > 0
							&& txtDIA.getText().length() == 2
							&& txtMES.getText().length() == 2
							&& txtANHO.getText().length() == 4
							&& !tvLocalizacion.getText().toString().equals("Cargando ciudad...")) {

						// Because of the length checks above, the joined text has the 10
						// characters that validarFecha demands.
						if (validarFecha(txtDIA.getText().toString() + "/"
								+ txtMES.getText().toString() + "/"
								+ txtANHO.getText().toString())) {
							// The three parts are parsed to integers only after the date passed
							// strict parsing.
							int edad = calcularEdad(
									Integer.parseInt(txtDIA.getText()
											.toString()),
									Integer.parseInt(txtMES.getText()
											.toString()),
									Integer.parseInt(txtANHO.getText()
											.toString()));
							Log.d("EDAD", Integer.toString(edad));
							// At 18 or more the date string is kept in fecha_nacimiento, which the
							// registration task sends.
							if (edad >= 18) {

								// LA FECHA DE NACIMIENTO DEL USUARIO
								fecha_nacimiento = txtDIA.getText().toString()
										+ "/" + txtMES.getText().toString()
										+ "/" + txtANHO.getText().toString();

								// EJECUTO LA CONEXION
								new ConexionRegistroCliente()
										.execute("");

							} else
								Toast.makeText(getApplicationContext(),
										"Eres menor de edad, no puedes ingresar",
										Toast.LENGTH_SHORT).show();

						} else
							Toast.makeText(getApplicationContext(),
									"Por favor verifique la fecha de nacimiento",
									Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getApplicationContext(),
								"Por favor verifique los campos",
								Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(getApplicationContext(),
							"Por favor verifique su conexi\u00f3n a internet",
							Toast.LENGTH_SHORT).show();
			}
		});

		// OBTENGO LA LOCALIZACION DEL USUARIO
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// An empty Criteria sets no requirement, and passing true makes getBestProvider consider
		// only enabled providers, returning null when none is.
		Criteria criteria = new Criteria();

		provider = locationManager.getBestProvider(criteria, true);

		if (provider == null) {
			latitud = "Location not available";
		} else {
			// OBTENGO LA ULTIMA LOCALIZACION CONOCIDA
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				System.out.println("Provider " + provider + " has been selected.");
				// Sending the last known fix through onLocationChanged starts a geocoding request
				// at once instead of waiting for updates from onResume.
				onLocationChanged(location);
			} else {
				latitud = "Location not available";
				longitud = "Location not available";
				tvLocalizacion.setText("No se logro establecer tu ciudad");
			}
		}

		// CARGO LOS DATOS DEL CLIENTE
		Cursor cursorCliente = bd.CargarCliente();
		// Columns are read by position: 0 id, 1 name, 2 surname, 3 gender, 4 birth date, 5 email,
		// 6 location.
		if (cursorCliente.getCount() > 0) {
			cursorCliente.moveToFirst();
			cliente_id = cursorCliente.getString(0);
			txtNombre.setText(cursorCliente.getString(1));
			txtApellido.setText(cursorCliente.getString(2));

			// SI ES MALE
			if (cursorCliente.getString(3).equals("male")) {
				genero = "male";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff216ba6"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffff2dfe"));
			}
			// SI ES FEMALE
			else {
				genero = "female";
				btnMasculino.setBackgroundColor(Color.parseColor("#ff3599ff"));
				btnFemenino.setBackgroundColor(Color.parseColor("#ffb220b1"));
			}
			try {
				// SI LA FECHA DE NACIMIENTO ES DIFERENTE DE SIN DEFINIR
				if (!cursorCliente.getString(4).equals("Sin definir")) {
					// The stored date is cut as dd/MM/yyyy, so for example 05/11/1990 gives 05, 11
					// and 1990. A shorter string throws, the catch swallows it, and the fields
					// stop filling at the part that failed.
					txtDIA.setText(cursorCliente.getString(4).substring(0, 2));
					txtMES.setText(cursorCliente.getString(4).substring(3, 5));
					txtANHO.setText(cursorCliente.getString(4).substring(6, 10));
				}

			} catch (Exception e) {

			}
			txtCorreo.setText(cursorCliente.getString(5));
			// The stored location stays shown until a geocoding reply overwrites it.
			tvLocalizacion.setText(cursorCliente.getString(6));
		}
		cursorCliente.close();

		// TEXTVIEW CANTIDAD CARRITO
		txtCantidadCarrito = (TextView) findViewById(R.id.txtCantCarritoPerfil);

	}

	/**
	 * Returns true only for a non-null string that, once trimmed, is exactly as long as the
	 * pattern (10 characters) and parses strictly as dd/MM/yyyy.
	 */
	public boolean validarFecha(String fecha) {
		boolean retornar = false;
		if (fecha != null) {
			SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");

			// The length check rejects forms that the parser would still accept, such as
			// 5/11/1990.
			if (fecha.trim().length() != formatoFecha.toPattern().length())
				return false;

			// Non-lenient parsing rejects out-of-range dates such as 32/01/2000 or 29/02/2001
			// instead of rolling them over.
			formatoFecha.setLenient(false);

			try {
				formatoFecha.parse(fecha.trim());
				retornar = true;
			} catch (ParseException pe) {
				retornar = false;
			}
		}
		return retornar;
	}

	private static int calcularEdad(int dia, int mes, int anho) {
		Calendar c = Calendar.getInstance();
		int actualAnho = c.get(Calendar.YEAR);
		// Calendar.MONTH empieza en 0
		int actualMes = c.get(Calendar.MONTH) + 1;
		int actualDia = c.get(Calendar.DAY_OF_MONTH);

		int edad = actualAnho - anho;

		// The age drops by one when this year's birthday hasn't come yet. For example, born
		// 15/06/2006 and today 14/06/2024 gives 2024 − 2006 = 18, reduced to 17.
		if (actualMes < mes || (actualMes == mes && actualDia < dia)) {
			edad--;
		}

		return edad;
	}

	/**
	 * Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED, and false when
	 * the service is missing or none is connected.
	 */
	public boolean networkAvailable() {
		ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo net : netInfo) {
					if (net.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		} else {
			Log.d("NETWORK", "No network available");
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates come at most every 400 ms or every 1 metre of movement, and each one starts
		// another geocoding request through onLocationChanged.
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 400, 1, this);

		// CONSULTO LA BASE DE DATOS
		Cursor cursorProductos = bd.CargarProductos();
		// The cart badge shows the number of product rows, refreshed each time the screen comes
		// back.
		txtCantidadCarrito.setText(Integer.toString(cursorProductos.getCount()));
		cursorProductos.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no updates arrive while the screen is
		// hidden.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		latitud = String.valueOf(lat);
		longitud = String.valueOf(lng);
		Log.d("PROVIDER", "LATITUD " + latitud + " LONGITUD " + longitud);
		// The task reads latitud and longitud when it runs, so it uses whatever values are current
		// at that moment.
		new ConexionLocalizacion().execute("");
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

	private void irMenuApp() {
		menu_app.opcion = "Perfil";
		finish();
	}

	private void irCarrito() {
		Intent i = new Intent(this, carrito.class);
		startActivityForResult(i, 0);
	}

	private void irBusqueda() {
		Intent i = new Intent(this, busqueda.class);
		startActivityForResult(i, 0);
	}

	/**
	 * Reverse-geocodes the current coordinates and writes a place name into tvLocalizacion on the
	 * UI thread.
	 */
	private class ConexionLocalizacion extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... param) {
			try {

				String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ latitud + "," + longitud + "&sensor=true";
				Log.d("URL", url);
				// The reply is handed to onProgressUpdate so it is parsed on the UI thread. On an
				// exception nothing is published and the label keeps its text.
				String respuesta = CustomHttpClient.executeHttpGet(url);
				publishProgress(respuesta);

			} catch (Exception e) {
				Log.d("EXCEPTION CIUDAD!!!!!!!!!!", e.toString());
			}
			return 250;
		}

		protected void onProgressUpdate(String... valores) {

			String respuesta = valores[0];

			try {
				// CONVERTIMOS LA RESPUESTADEL SERVIDOR EN UN JSONOBJECT
				JSONObject jsonObject = new JSONObject(respuesta);

				// Only the first result is examined. Each address component's long_name is written
				// to the label in turn, stopping at the one whose types serialize exactly as
				// locality,political. If none matches, the label keeps the last component's name.
				if (jsonObject.has("status")
						&& jsonObject.get("status").toString().equals("OK")) {
					JSONArray data = jsonObject.getJSONArray("results");
					for (int i = 0; i < data.length(); i++) {
						JSONArray datos1 = ((JSONObject) data.get(i))
								.getJSONArray("address_components");
						for (int j = 0; j < datos1.length(); j++) {
							JSONObject jsonOBJ = datos1
									.getJSONObject(j);
							tvLocalizacion.setText(jsonOBJ
									.getString("long_name"));
							if (jsonOBJ
									.getString("types")
									.equals("[\"locality\",\"political\"]"))
								return;
						}
						// Ends after the first result whether or not a locality was found.
						return;
					}
				}

			} catch (JSONException e) {
				Log.d("EXCEPTION", e.toString());
			}

		}

		protected void onPostExecute(String mensaje) {

		}
	}


	/**
	 * Posts the profile form and, on a JSON reply, stores the server's version of the customer
	 * locally. The progress bar is shown before the request and hidden at the end of
	 * onProgressUpdate.
	 */
	private class ConexionRegistroCliente extends
			AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			// CARGO LA BARRA DE CARGANDO
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... param) {
			try {
				// The form fields and shared values are read here, on the background thread, at
				// the moment the request is built.
				ArrayList<NameValuePair> postparameters2send = new ArrayList<NameValuePair>();

				// AGREGAR LOS PARAMETROS A ENVIAR
				postparameters2send.add(new BasicNameValuePair("correo_cliente",
						txtCorreo.getText().toString()));
				postparameters2send.add(new BasicNameValuePair(
						"nombre_cliente", txtNombre.getText().toString()));
				postparameters2send.add(new BasicNameValuePair(
						"apellido_cliente", txtApellido.getText().toString()));
				postparameters2send.add(new BasicNameValuePair("genero_cliente",
						genero));
				postparameters2send.add(new BasicNameValuePair(
						"fecha_nacimiento_cliente", fecha_nacimiento));
				postparameters2send.add(new BasicNameValuePair(
						"localizacion_facebook_cliente", tvLocalizacion.getText().toString()));

				// OBTENGO EL TOKEN DE LA BASE DE DATOS
				Cursor cursorToken = bd.CargarToken();
				// Takes column 0 of the first token row from the database.
				cursorToken.moveToFirst();
				postparameters2send.add(new BasicNameValuePair("token",
						cursorToken.getString(0)));
				cursorToken.close();

				// CONSULTO EL IMEI DEL TELEFONO
				final TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Log.d("IMEI TELEFONO", mngr.getDeviceId().toString());

				// The device id and a fixed platform name are sent alongside the profile.
				postparameters2send.add(new BasicNameValuePair("imei", mngr
						.getDeviceId().toString()));
				postparameters2send.add(new BasicNameValuePair("plataforma",
						"Android"));

				// REALIZAMOS LA PETICION Y OBTENEMOS LA RESPUESTA
				String respuesta = CustomHttpClient.executeHttpPost(
						"https://tienda.example/cliente_registro.php", postparameters2send);
				publishProgress(respuesta);

			} catch (Exception e) {
				Log.d("ERROR EN LA PETICION A INTERNET", e.toString());
				// On any failure this fixed text is published, which sends onProgressUpdate into
				// its error branch.
				publishProgress("Error al registrar los datos");
			}
			return 250;
		}

		protected void onProgressUpdate(String... valores) {

			String respuesta = valores[0];
			Log.d("RESPUESTA DEL SERVER", respuesta);

			// A server reply that contains this text is treated the same as a failed request.
			if (!respuesta.contains("Error al registrar los datos")) {
				try {
					// CONVERTIMOS LA RESPUESTADEL SERVIDOR EN UN JSONOBJECT
					json = new JSONObject(respuesta);

					// The record is deleted and then recreated from the server's JSON rather than
					// from the form, so onCreate loads the server's values the next time the
					// screen opens.
					bd.EliminarCliente();
					bd.CrearCliente(json.getString("cliente_id"),
							json.getString("cliente_nombre"),
							json.getString("cliente_apellido"),
							json.getString("cliente_genero"),
							json.getString("cliente_fecha_nacimiento"),
							json.getString("cliente_correo"),
                            json.getString("cliente_localizacion_facebook"));

					Toast.makeText(getApplicationContext(),
                            "Datos actualizados", Toast.LENGTH_SHORT)
							.show();

				} catch (JSONException e) {
					// A reply that isn't JSON, or that lacks one of the keys, shows the exception
					// text as a toast.
					Toast.makeText(getApplicationContext(), e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(getApplicationContext(),
						"Error al guardar los datos, intente nuevamente",
						Toast.LENGTH_SHORT).show();

			// OCULTAR LA BARRA DE CARGANDO
			progressBar.setVisibility(View.INVISIBLE);
		}

		protected void onPostExecute(String mensaje) {

		}
	}
}
