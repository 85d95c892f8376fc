/*
 * Runs the login screen, which offers email registration, guest entry and Facebook login. When a
 * Facebook session opens, the profile values are copied into the static *_cliente fields and the
 * birthday is checked for age 18 or more. ConexionRegistroCliente then posts those fields, a
 * stored token and the device ID to the server. It saves the JSON reply through bd.CrearCliente
 * and moves on to direcciones or menu_app. The static fields and the database opened in onCreate
 * are shared between the login callback and the background task, and onActivityResult must pass
 * results to the active Session for the login to finish.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	Activity activity;
	/**
	 * Opened in onCreate and used later by the background task to read the token and store the
	 * registered client, so it must be open before any task runs.
	 */
	BaseDatos bd;
	
	ProgressBar progressBar;
	Button btnRegistro, btnInvitado;
	
	/**
	 * Holds the last server reply parsed in onProgressUpdate.
	 */
	JSONObject json;
	
	/**
	 * Static, so the values survive between instances and the background task reads them directly.
	 * "Sin definir" marks a field the profile did not supply, and the birthday check below treats
	 * that exact text as "no birthday".
	 */
	public static String nombre_cliente="Sin definir", apellido_cliente="Sin definir", email_cliente="Sin definir", genero_cliente="Sin definir", fecha_nacimiento_cliente="Sin definir", localizacion_facebook_cliente="Sin definir";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarMainActivity);
		progressBar.setVisibility(View.INVISIBLE);
		
		btnRegistro = (Button) findViewById(R.id.btnRegistroEmail);
		btnRegistro.setOnClickListener(new View.OnClickListener()							//Ir al registro de usuario
		{
			@Override
			public void onClick(View v)
			{
				irRegistro();
			}
		});
		
		btnInvitado = (Button) findViewById(R.id.btnInvitado);
		btnInvitado.setOnClickListener(new View.OnClickListener()							//Ir al menu principal sin inicio de sesion alguno (Unicamente si la aplicación es de tipo gratis
		{
			@Override
			public void onClick(View v)
			{
				irMenu();
			}
		});
		
		// The flag is read from menu_app's static field; any value other than "PAGO" leaves the
		// guest button visible.
		if(menu_app.pago_o_no.equals("PAGO"))						//Si la aplicación es de pago el botón Invitado desaparece y el usuario debe iniciar sesión obligatoriamente
			btnInvitado.setVisibility(View.INVISIBLE);
		
		bd = new BaseDatos(this);
		bd.open();
		
		activity = this;
		
		final LoginButton authButton = (LoginButton) findViewById(R.id.authButton);				//Boton de autenticación de Facebook
		authButton.setOnErrorListener(new LoginButton.OnErrorListener() 
		{
		    @Override
			public void onError(FacebookException error) 
		    {
		        Log.i("MAIN ACTIVITY", "Error " + error.getMessage());
		    }
		});
		
		authButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_status","user_birthday", "user_location"));	//Permisos de lectura: Públicos, email, estado, fecha de nacimiento, localización

		// Fires on every session state change; only an opened session leads to the profile
		// request, and any other state is only logged.
		authButton.setSessionStatusCallback(new Session.StatusCallback() 
		{
		    @SuppressWarnings("deprecation")
			@Override
			public void call(final Session session, SessionState state, Exception exception) 
		    {
		        if (session.isOpened())
		        {
		        	Log.i("MAIN ACTIVITY", "Access Token obtenido");
		        	
		            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
		            {
		                @Override
						public void onCompleted(GraphUser user, Response response) 				//Si la sesión se abrió exitosamente se obtienen los datos del usuario
		                {
		                	if (user != null) 
		                	{
		                		Log.i("MAIN ACTIVITY", "User ID " + user.getId());
	                			Log.i("MAIN ACTIVITY", "Email " + user.asMap().get("email"));
	                			Log.i("MAIN ACTIVITY", "Nombre " + user.getFirstName());
	                			Log.i("MAIN ACTIVITY", "Apellido " + user.getLastName());
	                			Log.i("MAIN ACTIVITY", "Genero " + user.asMap().get("gender"));
	                			Log.i("MAIN ACTIVITY", "Fecha Nacimiento " + user.getBirthday());
	                			Log.i("MAIN ACTIVITY", "Localización " + user.asMap().get("location"));
		                		
	                			// Each field is copied in its own try, so a missing map key (get
	                			// returns null and toString throws) leaves only that field at "Sin
	                			// definir" and the rest are still copied.
	                			try
	                			{
	                				if(user.getName() != null)
	                					nombre_cliente = user.getName();
		                		}
	                			catch(Exception e){}
	                			
	                			try
	                			{
	                				if(user.getLastName() != null)
	                					apellido_cliente = user.getLastName();
		                		}
	                			catch(Exception e){}
	                			
	                			try
	                			{
	                				if(user.asMap().get("email").toString() != null)
	                					email_cliente = user.asMap().get("email").toString();
		                		}
	                			catch(Exception e){}
	                			
	                			try
	                			{
	                				if(user.asMap().get("gender").toString() != null)
	                					genero_cliente = user.asMap().get("gender").toString();
		                		}
	                			catch(Exception e){}
	                			
	                			try
	                			{
	                				if(user.getBirthday() != null)
	                					fecha_nacimiento_cliente = user.getBirthday();
		                		}
	                			catch(Exception e){}
	                			
	                			try
	                			{
	                				if(user.asMap().get("location").toString() != null)
	                					localizacion_facebook_cliente = user.asMap().get("location").toString();
		                		}
	                			catch(Exception e){}
	                			
	                			// Without a connected network nothing is sent and only a toast is
	                			// shown.
	                			if(networkAvailable())
	                			{
	                				try
		                			{
		                				// A birthday that was never filled skips the age check and
		                				// the client is registered directly.
		                				if(!fecha_nacimiento_cliente.equals("Sin definir"))
		                				{
		                					// The substrings assume day at characters 0-1, month
		                					// at 3-4 and year at 6-9; a shorter string throws and
		                					// lands in the catch below.
		                					Log.d("DIA", fecha_nacimiento_cliente.substring(0, 2));
		                					Log.d("MES", fecha_nacimiento_cliente.substring(3, 5));
		                					Log.d("AÑO", fecha_nacimiento_cliente.substring(6, 10));
		                					
		                					if(validarFecha(fecha_nacimiento_cliente))
		                					{
		                						// For "05/11/2000" this passes day 5, month 11 and
		                						// year 2000.
		                						int edad = calcularEdad(Integer.parseInt(fecha_nacimiento_cliente.substring(0, 2)), Integer.parseInt(fecha_nacimiento_cliente.substring(3, 5)), Integer.parseInt(fecha_nacimiento_cliente.substring(6, 10)));
		                						
		                						Log.d("EDAD", Integer.toString(edad));
		                						
		                						if(edad >= 18)
		                							new ConexionRegistroCliente().execute("");					//El usuario al ingresar es registrado en la BD del App NIGHTStore
		                						else
		                							Toast.makeText(getApplicationContext(), "Eres menor de edad, no puedes ingresar", Toast.LENGTH_SHORT).show();
		                					}
		                					else
		                						Toast.makeText(getApplicationContext(), "Por favor verifique la fecha de nacimiento", Toast.LENGTH_SHORT).show();
		                				}
		                				else
		                					new ConexionRegistroCliente().execute("");
		                			}
		                			catch(Exception e)
		                			{
		                				// Any failure while reading the birthday, such as a short
		                				// string or non-digit text, is only logged and the client
		                				// is registered without the age check.
		                				Log.d("EXCEPCION FECHA DE NACIMIENTO",e.toString());
		                				new ConexionRegistroCliente().execute("");
		                			}
	                			}
	                			else
	                				Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();
		                	}
		            	}
		           });
		        }
		        else
		        	Log.d("SESION NO ABIERTA", session.toString());
		    }
		});
		
		// Logs a Base64 SHA digest of each signing certificate of this package; nothing else in
		// this class uses the value.
		try 
	    {
	        PackageInfo info = getPackageManager().getPackageInfo("com.ralrivia.nightstorejj", PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) 
	        {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	    	Log.d("NameNotFoundException", e.toString());
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    	Log.d("NoSuchAlgorithmException", e.toString());
	    }
	}
	
	/**
	 * Returns true only for a non-null string whose trimmed length is exactly the 10 characters of
	 * the pattern and that parses strictly as dd/MM/yyyy.
	 */
	public boolean validarFecha(String fecha)
	{
	    if (fecha == null)
	        return false;

	    //fecha - dd/mm/yyyy
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	    // Parsing alone would accept "1/2/1990" or trailing text after a valid date; requiring the
	    // pattern's length rejects both.
	    if (fecha.trim().length() != sdf.toPattern().length())
	        return false;

	    // With lenient parsing off, a date such as "31/02/1990" throws instead of rolling over
	    // into March, so it returns false.
	    sdf.setLenient(false);

	    try
	    {
	        sdf.parse(fecha.trim());
	    }
	    catch (ParseException e)
	    {
	        return false;
	    }

	    return true;
	}  
	
	/**
	 * Gives whole years between the birth date and today: the year difference drops by one when
	 * this year's birthday has not come yet. For example, birth month 8 with current month 3 gives
	 * diffMonth -5, so one year is taken off; in the same month, birth day 20 with current day 10
	 * also takes one off.
	 */
	private static int calcularEdad(int dia, int mes, int anho) 
    {
        Calendar hoy = Calendar.getInstance();
        int diffYear = hoy.get(Calendar.YEAR) - anho;
        int diffMonth = (hoy.get(Calendar.MONTH) + 1) - mes;			//Calendar.MONTH empieza en 0
        int diffDay = hoy.get(Calendar.DAY_OF_MONTH) - dia;

        if (diffMonth < 0 || (diffMonth == 0 && diffDay < 0))
            diffYear--;

        return diffYear;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.d("Entro OnActivityResult","SI");
	    try
	    {
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);					//Resultados de ingreso con Facebook
	    }
	    catch(Exception e)
	    {
	    	Log.d("EXCEPCION", e.toString());
	    }
	}

	@Override
	protected void onResume() 
	{
	  super.onResume();
	  // Paired with deactivateApp in onPause so app events are counted only while this screen is
	  // in the foreground.
	  AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() 
	{
	  super.onPause();
	  AppEventsLogger.deactivateApp(this);
	}
	
	/**
	 * Finishes this screen before opening registro, so going back does not return to the login
	 * screen; irMenu and irDirecciones follow the same pattern.
	 */
	private void irRegistro()
	{
		finish();
		
        Intent i = new Intent(this, registro.class);
        startActivityForResult(i, 0);
	}
	
	private void irMenu()
	{
		finish();
		
        Intent i = new Intent(this, menu_app.class);
        startActivityForResult(i, 0);
	}
	
	private void irDirecciones()
	{
		finish();
		
        Intent i = new Intent(this, direcciones.class);
        startActivityForResult(i, 0);
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the
	 * connectivity service is absent, the list is null or empty, or no network is connected.
	 */
	public boolean networkAvailable() 
	{
	  ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	  
	  if (connectMgr != null) 
	  {
	    NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
	    if (netInfo != null) 
	    {
	      for (NetworkInfo net : netInfo) 
	      {
	        if (net.getState() == NetworkInfo.State.CONNECTED)
	          return true;
	        }
	    }
	  } 
	  else
		  Log.d("NETWORK", "No network available");
	  
	  return false;
	}
	
	/**
	 * Registers the client on a background thread and does all result handling on the UI thread
	 * through publishProgress. onPreExecute blocks both buttons until onProgressUpdate enables
	 * them again.
	 */
	private class ConexionRegistroCliente extends AsyncTask<String,String,Integer>
	{
		@Override
		protected void onPreExecute()
		{	
			progressBar.setVisibility(View.VISIBLE);
			btnRegistro.setEnabled(false);
			btnInvitado.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(String... form) 
		{
			String respuesta="";
			try
			{
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();		//Parametros que se pasan al front end cliente_registro.php para procesar la inserción del cliente
				
				postParameters.add(new BasicNameValuePair("correo_cliente", email_cliente));
				postParameters.add(new BasicNameValuePair("nombre_cliente", nombre_cliente));
				postParameters.add(new BasicNameValuePair("apellido_cliente", apellido_cliente));
				postParameters.add(new BasicNameValuePair("genero_cliente", genero_cliente));
				postParameters.add(new BasicNameValuePair("fecha_nacimiento_cliente", fecha_nacimiento_cliente));
				postParameters.add(new BasicNameValuePair("localizacion_facebook_cliente", localizacion_facebook_cliente));
				
				// The token is column 0 of the first row; an empty cursor makes getString throw,
				// and the request falls into the catch.
				Cursor cursorToken = bd.CargarToken();
				cursorToken.moveToFirst();
		        postParameters.add(new BasicNameValuePair("token", cursorToken.getString(0)));
		        cursorToken.close();
		        
		        // The device ID is sent as "imei"; if it is null, toString throws and the catch
		        // reports the error message.
		        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		        Log.d("IMEI TELEFONO", mngr.getDeviceId().toString());
		        postParameters.add(new BasicNameValuePair("imei", mngr.getDeviceId().toString()));

		        postParameters.add(new BasicNameValuePair("plataforma", "Android"));

		        String direccion = "https://tienda.example/cliente_registro.php";
				respuesta=CustomHttpClient.executeHttpPost(direccion, postParameters);
				// Sends the reply to onProgressUpdate, which runs on the UI thread and may update
				// views.
				publishProgress(respuesta);
			}
			catch(Exception e)
			{
				Log.d("ERROR EN LA PETICION A INTERNET", e.toString());
				
				// Any failure is shown on the UI thread as the server's error, and the buttons come
				// back so the client can try again.
				publishProgress("Error al registrar los datos");
			}
			
			return 250;
		}
		
		@Override
		protected void onProgressUpdate(String... valores)
		{
			String respuesta=valores[0];
			
			Log.d("RESPUESTA DEL SERVER",respuesta);
				
			// Matches by substring, so both the task's own failure text and any server reply
			// containing that phrase show the retry toast.
			if(respuesta.contains("Error al registrar los datos"))
				Toast.makeText(getApplicationContext(),"Error al registrar los datos, intente nuevamente", Toast.LENGTH_SHORT).show();
			else
			{
				try
				{
					// The reply must be a JSON object with all seven keys read below; a bad body
					// or a missing key throws JSONException, which shows the exception text, and
					// the user stays on this screen.
					json=new JSONObject(respuesta);
					
					bd.CrearCliente(json.getString("cliente_id"), json.getString("cliente_nombre"), json.getString("cliente_apellido"), json.getString("cliente_genero"), json.getString("cliente_fecha_nacimiento"), json.getString("cliente_correo"), json.getString("cliente_localizacion_facebook"));
					
					try											//Si el cliente viene de un inicio de sesión de la app gratis, ir al menú principal, de lo contrario ir a administrar las direcciones del cliente
					{
						if(menu_app.pago_o_no.equals("PAGO"))
							irDirecciones();
						else
							irMenu();
					}
					catch(Exception e)
					{
						// Any failure while checking the flag, for example a null pago_o_no, falls
						// back to the main menu.
						irMenu();
					}
				}
				catch(JSONException e)
				{
					Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
				} 
			}
			
			// Runs after both success and failure, so the spinner hides and the buttons work again
			// for another try.
			progressBar.setVisibility(View.INVISIBLE);
			btnRegistro.setEnabled(true);
			btnInvitado.setEnabled(true);
		}
		
		protected void onPostExecute(String resultado)
		{
		}
	}
}
