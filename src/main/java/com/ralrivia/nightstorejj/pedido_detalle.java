/*
 * Shows the line items of one past order and lets the user copy them back into the local cart. The
 * order is chosen through the static `pedidos.listaPedidosID` list at `pedidos.indice_pedido`. On
 * create, a background task posts that order id to the server, and the JSON rows it returns fill
 * parallel lists that the list adapter reads. Each row also starts its own image download, which
 * appends a bitmap to the image list and enables the retake button. The total lives in a static
 * field that onResume sets to 2000 and each parsed row raises by quantity times price.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pedido_detalle extends Activity 
{
	ImageButton btnVolver;
	Button btnRetormarPedido;
	
	BaseDatos bd;
	
	JSONArray jsonArray;
	JSONObject jsonObject;
	ProgressBar progressBar;
	
	ListView lvPedidoDetlle;
	
	adaptador_pedido_detalle adapPD;
	
	/**
	 * Shared across instances because it is static; it is reset in onResume and grown only in
	 * ConexionPedidosDetalle.onProgressUpdate.
	 */
	public static int suma = 2000;
	
	/**
	 * Static so the task classes and the adapter's code can reach it; assigned in onCreate before
	 * the task is started.
	 */
	public static TextView txtTOTAL;
	
	/**
	 * Parallel lists: the same index in each describes one order row, filled together by the JSON
	 * loop, except the bitmap list, which is filled as downloads finish.
	 */
	ArrayList<String> listaProductoID;
    ArrayList<String> listaProductoNombre;
    ArrayList<String> listaProductoDescripcion;
    ArrayList<String> listaProductoPrecio;
    ArrayList<String> listaProductoImagenTXT;
    ArrayList<Bitmap> listaProductoImagen;
    ArrayList<String> listaProductoCant;
    ArrayList<String> listaProductoTotal;
    
    /**
     * Written by each image task on its background thread and read back in the same task for
     * publishProgress.
     */
    Bitmap loadedImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedido_detalle);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarPD);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		
		
		
		listaProductoID = new ArrayList<String>();
		listaProductoNombre = new ArrayList<String>();
		listaProductoDescripcion = new ArrayList<String>();
		listaProductoPrecio = new ArrayList<String>();
		listaProductoImagenTXT = new ArrayList<String>();
		listaProductoImagen = new ArrayList<Bitmap>();
		listaProductoCant = new ArrayList<String>();
		listaProductoTotal = new ArrayList<String>();
		// The adapter holds these same list objects, so appending to them and calling
		// notifyDataSetChanged is enough to redraw the rows.
		adapPD = new adaptador_pedido_detalle(this,listaProductoCant, listaProductoNombre, listaProductoPrecio, listaProductoImagen,listaProductoID);
		
		// Kept open for the retake button, which clears and rewrites the stored cart products.
		bd = new BaseDatos(this);
		bd.open();
		
		btnVolver = (ImageButton) findViewById(R.id.btnVolverPedidoDetalle);
		btnVolver.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				Cerrar();
			}
		});
		
		lvPedidoDetlle = (ListView) findViewById(R.id.lvPedidoDetalle);
		lvPedidoDetlle.setAdapter(adapPD);
		
		btnRetormarPedido = (Button) findViewById(R.id.btnRetomarPedidoDetalle);
		// Stays disabled until at least one image task publishes a result, whether that image
		// loaded or not.
		btnRetormarPedido.setEnabled(false);
		btnRetormarPedido.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// With no rows loaded a tap does nothing and the screen stays open.
				if(listaProductoID.size() > 0)
				{
					try 
					{
						// A failure while clearing is swallowed, so the rows below are still
						// inserted.
						bd.EliminarProductos();
					} 
					catch (Exception e) 
					{
						
					}
					// The same index is read from every parallel list, so each cart row keeps the
					// id, name, price, quantity and image URL text of one order line.
					for(int i=0; i < listaProductoID.size(); i++)
					{
						bd.CrearProducto(listaProductoID.get(i), listaProductoNombre.get(i), listaProductoDescripcion.get(i), listaProductoPrecio.get(i), listaProductoCant.get(i), listaProductoImagenTXT.get(i));
					}
					Toast.makeText(getApplicationContext(),"Los productos fueron añadidos al carrito de compras", Toast.LENGTH_SHORT).show();
					Cerrar();
				}
			}
		});
		
		txtTOTAL = (TextView) findViewById(R.id.txtTOTALPedidoDetalle);
		
		// When offline only a toast is shown; the lists stay empty and the total text is never
		// set.
		if (networkAvailable() == true)
        {			
			ConexionPedidosDetalle conexionPedido = new ConexionPedidosDetalle();
			conexionPedido.execute("");
        }
		else
		{
			Toast.makeText(getApplicationContext(),"Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void Cerrar()
	{
		finish();
	}
	
	/**
	 * Returns true at the first network reporting CONNECTED. It returns false when the manager is
	 * null, the array is null or no entry is connected, and it logs only in the null-manager case.
	 */
	public boolean networkAvailable() 
	{
	    ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext()
	    .getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
	    if (connectMgr != null) 
	    {
	        NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
	        if (netInfo != null) 
	        {
	            for (NetworkInfo net : netInfo) 
	            {
	                if (net.getState() == NetworkInfo.State.CONNECTED) 
	                {
	                	return true;
	                }
	            }
	        }
	    } 
	    else 
	    {
	        Log.d("NETWORK", "No network available");
	    }

	    return false;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// onResume runs after onCreate and before the task's progress update reaches the UI
		// thread, so the rows are summed on top of this starting value.
		suma = 2000;
	}
	
	// ====== CLASE PEDIDO DETALLE ====== //
    private class ConexionPedidosDetalle extends AsyncTask<String,String,Integer> 
    {
	   @Override
	   protected void onPreExecute() 
	   {
		    progressBar.setVisibility(ProgressBar.VISIBLE);
	   }

	   /**
	    * Runs off the UI thread; it only fetches the text and hands it to onProgressUpdate, where
	    * parsing and list changes happen on the UI thread. Any exception, including a bad index
	    * into the shared order list, ends in the connection toast.
	    */
	   protected Integer doInBackground(String... param) 
	   {
		   try
		   {
			   ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
		       post.add(new BasicNameValuePair("pedido_id",pedidos.listaPedidosID.get(pedidos.indice_pedido)));
		       String respuesta = CustomHttpClient.executeHttpPost("http://nightstore.example/pedido_consulta.php", post);
		       publishProgress(respuesta);
		   }
		   catch(Exception e)
		   {
			   // The toast and the progress bar must be touched on the UI thread, hence
			   // runOnUiThread.
			   runOnUiThread(new Runnable()
			   {
				   @Override
				   public void run()
				   {
					   Toast.makeText(getApplicationContext(),"Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();
					   progressBar.setVisibility(ProgressBar.INVISIBLE);
				   }
			   });
		   }
		   
		   return 250;
	   }
	  
	   protected void onProgressUpdate(String... valores) 
	   {
		   String respuesta = valores[0];
		   Log.d("JSON", respuesta);
		   
		   // The server answers an order with no rows with this text instead of JSON, so it is
		   // caught here before parsing.
		   if (respuesta.contains("No tiene pedidos aun") == false) 
	       {
			  try 
			  {
				  
				  jsonArray = new JSONArray(respuesta);
					
				  for (int i=0; i < jsonArray.length(); i++)
				  {
					  jsonObject = jsonArray.getJSONObject(i);
					  listaProductoID.add(jsonObject.getString("producto_id"));
					  listaProductoNombre.add(jsonObject.getString("producto_nombre"));
					  listaProductoDescripcion.add(jsonObject.getString("producto_descripcion"));
					  listaProductoPrecio.add(jsonObject.getString("producto_precio"));
					  // The full image address is stored as text because the cart rows written by
					  // the retake button take the URL, not the bitmap.
					  listaProductoImagenTXT.add("http://nightstore.example/" + jsonObject.getString("producto_imagen"));
					  
					  if (networkAvailable() == true)
					  {
						  	ConexionIMGProducto ci = new ConexionIMGProducto();
						  	ci.execute("http://nightstore.example/" + jsonObject.getString("producto_imagen"));
					  }
					  else
					  {
						  Toast.makeText(getApplicationContext(),"Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();
					  }
					  
					  listaProductoCant.add(jsonObject.getString("pedido_detalle_cant"));
					  listaProductoTotal.add(jsonObject.getString("pedido_detalle_total"));
					  
					  // The sum uses quantity times unit price, not pedido_detalle_total. The +=
					  // narrows to int: starting from 2000, cant 3 and precio 1500.5 give
					  // (int)(2000 + 4501.5) = 6501.
					  suma += (Integer.parseInt(jsonObject.getString("pedido_detalle_cant")) * Double.parseDouble(jsonObject.getString("producto_precio")));
				  }
			} 
			  catch (JSONException e) 
			  {
				Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
			  }
		   }
		   else
		   {
			   Toast.makeText(getApplicationContext(),"No tiene pedidos aun", Toast.LENGTH_SHORT).show();
		   }
		   
		   // Spanish grouping uses dots, so a total of 16501 is shown as "TOTAL: $16.501".
		   NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
		   txtTOTAL.setText("TOTAL: $"+numberFormat.format(suma));
		   adapPD.notifyDataSetChanged();
		   
		   progressBar.setVisibility(ProgressBar.INVISIBLE);
		   
	   }
	  
	   protected void onPostExecute(String mensaje) 
	   {
		 
	   }
    }
    
	private class ConexionIMGProducto extends AsyncTask<String,Bitmap,Integer>
    {
    @Override
	   protected void onPreExecute() 
	   {
		 
	   }
	   /**
	    * Downloads the single URL in param[0] on a background thread; BitmapFactory.decodeStream
	    * yields null when the bytes are not a decodable image.
	    */
	   protected Integer doInBackground(String... param) 
	   {	
		   try
		   {
			   String urlIMG = param[0];
				
				try 
				{
					URL imageUrl = new URL(urlIMG);
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.connect();
					loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
				}
				catch (final IOException e) 
				{
					// The failed product gets no image, not the previous one's, so the images stay with their products.
					loadedImage = null;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getApplicationContext(),"Error cargando la imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				    e.printStackTrace();				    
				}
				
				// Sends either the decoded bitmap or null to onProgressUpdate on the UI thread.
				publishProgress(loadedImage);
		   }
		   catch(Exception e)
		   {
		   }
		   return 250;
	   }
	   
	   protected void onProgressUpdate(Bitmap... valores) 
	   {
		   Bitmap respuesta = valores[0];
		   btnRetormarPedido.setEnabled(true);
		   // Adding at index size() appends at the end, so the bitmap lands after the images
		   // already received.
		   listaProductoImagen.add(listaProductoImagen.size(),respuesta);
		   adapPD.notifyDataSetChanged();
	   }
	   protected void onPostExecute(String mensaje) 
	   {
		 
	   }
    }
}
