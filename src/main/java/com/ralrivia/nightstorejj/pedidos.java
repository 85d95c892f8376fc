/*
 * Lists the user's order history and opens the detail screen for a tapped order. Each onResume
 * clears six static parallel lists and refills them from the locally stored orders. Only when that
 * table is empty does it post the stored client id to the server and parse the JSON reply into the
 * same lists. The lists, the adapter and indice_pedido are static so the detail screen can read
 * the chosen order's id after the item click sets the index. Toolbar buttons return to the menu or
 * open search or the cart, the last only when the local cart holds products.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pedidos extends Activity 
{
	ImageButton btnMenu;
	ImageButton btnBuscar;
	ImageButton btnCarrito;
	
	BaseDatos bd;
	
	TextView txtCantidadProductosCarrito;
	
	ListView lvHistorialPedidos;
	
	JSONArray jsonArray;
	JSONObject jsonObject;
	ProgressBar progressBar;
	
	/**
	 * Stays -1 until an item is tapped; the detail screen reads listaPedidosID at this index, so
	 * the click handler sets it before starting that screen.
	 */
	public static int indice_pedido = -1;
	public static adaptador_pedidos adapPedidos;
	
	/**
	 * Parallel lists: one index across all six describes one order. They are recreated in each
	 * onCreate and refilled in onResume.
	 */
	public static ArrayList<String> listaPedidosID;
    public static ArrayList<String> listaPedidosFecha;
    public static ArrayList<String> listaPedidosHora;
    public static ArrayList<String> listaPedidosCliente;
    public static ArrayList<String> listaPedidosDomicilio;
    public static ArrayList<String> listaPedidosPrecio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedidos);
		
		listaPedidosID = new ArrayList<String>();
		listaPedidosFecha = new ArrayList<String>();
		listaPedidosHora = new ArrayList<String>();
		listaPedidosCliente = new ArrayList<String>();
		listaPedidosDomicilio = new ArrayList<String>();
		listaPedidosPrecio = new ArrayList<String>();
		
		// The adapter receives only the id, date and total lists; time, client and address are
		// collected but not passed to it.
		adapPedidos = new adaptador_pedidos(this, listaPedidosID, listaPedidosFecha, listaPedidosPrecio);
		
		bd = new BaseDatos(this);
		bd.open();
		
		btnMenu = (ImageButton) findViewById(R.id.btnMenuPedidos);
		btnMenu.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				irMenuApp();
			}
		});
		
		btnBuscar = (ImageButton) findViewById(R.id.btnBuscarPedidos);
		btnBuscar.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				irBusqueda();
			}
		});
		
		btnCarrito = (ImageButton) findViewById(R.id.btnCarritoPedidos);
		btnCarrito.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// The cart is queried on every tap, so products added on other screens are
				// counted.
				Cursor cursorProducto = bd.CargarProductos();
				if (cursorProducto.getCount() > 0)
				{			
					irCarrito();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Aun no tiene items en el carrito de compra", Toast.LENGTH_SHORT).show();
				}
				cursorProducto.close();
			}
		});		
		
		lvHistorialPedidos = (ListView) findViewById(R.id.lvHistorialPedidos);
		lvHistorialPedidos.setAdapter(adapPedidos);
		
		lvHistorialPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener()
	     {
          public void onItemClick(AdapterView<?> a, View v,int indice, long id) 
          {
        	   // The list position equals the index into the static lists because the adapter is
        	   // built over them in the same order.
        	   indice_pedido = indice;
        	   irPedidoDetalle();
          }
         });
		
		//Textos
		txtCantidadProductosCarrito = (TextView) findViewById(R.id.txtCantCarritoPedidos);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarPedidos);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Clearing first keeps rows from doubling each time the user comes back from detail, cart
		// or search.
		listaPedidosID.clear();
		listaPedidosFecha.clear();
		listaPedidosHora.clear();
		listaPedidosCliente.clear();
		listaPedidosDomicilio.clear();
		listaPedidosPrecio.clear();
		
		Cursor cursorPedidos = bd.CargarPedidos();
		// Stored orders take priority; the server is asked only when none are stored locally.
		if(cursorPedidos.getCount() == 0)
		{
			if (networkAvailable() == true)
			{
				ConexionPedidos conexionPedidos = new ConexionPedidos();
				conexionPedidos.execute("");
			}
			else
			{
				Toast.makeText(getApplicationContext(),"Por favor verifique su conexión a internet", Toast.LENGTH_SHORT).show();	
			}
		}
		else
		{
			// Columns are read by position, 0 to 5, as id, date, time, client, address and total,
			// matching the list order above.
			cursorPedidos.moveToFirst();
			for(int i=0; i < cursorPedidos.getCount(); i++)
			{
				listaPedidosID.add(cursorPedidos.getString(0));
				listaPedidosFecha.add(cursorPedidos.getString(1));
				listaPedidosHora.add(cursorPedidos.getString(2));
				listaPedidosCliente.add(cursorPedidos.getString(3));
				listaPedidosDomicilio.add(cursorPedidos.getString(4));
				listaPedidosPrecio.add(cursorPedidos.getString(5));
				cursorPedidos.moveToNext();
			}
			
			adapPedidos.notifyDataSetChanged();
		}
		cursorPedidos.close();
		
		Cursor cursorProductos = bd.CargarProductos();
		// The cart badge is refreshed on every resume so changes made in the cart or by retaking
		// an order show up.
		txtCantidadProductosCarrito.setText(Integer.toString(cursorProductos.getCount()));
		cursorProductos.close();
	}
	
	private void irMenuApp()
	{
		// Stores this screen's title in menu_app.opcion before finishing this activity.
		menu_app.opcion = "Historial de pedidos";
		finish();
	}
	
	private void irCarrito()
	{
		Intent i = new Intent(this, carrito.class);
		startActivityForResult(i, 0);
	}
	
	private void irPedidoDetalle()
	{
		Intent i = new Intent(this, pedido_detalle.class);
		startActivityForResult(i, 0);
	}
	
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
	
	private void irBusqueda()
	{
		Intent i = new Intent(this, busqueda.class);
		startActivityForResult(i, 0);
	}
	
	private class ConexionPedidos extends AsyncTask<String,String,Integer> 
    {
	   @Override
	   protected void onPreExecute() 
	   {
		    progressBar.setVisibility(ProgressBar.VISIBLE);
	   }

	   /**
	    * Builds the request off the UI thread and passes the raw reply to onProgressUpdate for
	    * parsing on the UI thread; any exception leads to the connection toast and a hidden
	    * progress bar.
	    */
	   protected Integer doInBackground(String... param) 
	   {
		   try
		   {
			   ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
		       // A guest has no stored client: the empty id gets the server's "No tiene pedidos aun".
		       Cursor cursorCliente = bd.CargarCliente();
		       post.add(new BasicNameValuePair("cliente_id",cursorCliente.moveToFirst() ? cursorCliente.getString(0) : ""));
		       cursorCliente.close();
		       String respuesta = CustomHttpClient.executeHttpPost("http://nightstore.example/pedido_consulta_cliente.php", post);
		       publishProgress(respuesta);
		   }
		   catch(Exception e)
		   {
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
		   
		   // The server's text for a client with no orders is matched before any JSON parsing.
		   if (respuesta.contains("No tiene pedidos aun") == false) 
	       {
			  try 
			  {
				// Parsed rows are appended to the lists that onResume just cleared; they are not
				// written to the local database here.
				jsonArray = new JSONArray(respuesta);
					
				  for (int i=0; i < jsonArray.length(); i++)
				  {
					  jsonObject = jsonArray.getJSONObject(i);
							  
					  listaPedidosID.add(jsonObject.getString("pedido_id"));
					  listaPedidosFecha.add(jsonObject.getString("pedido_fecha"));
					  listaPedidosHora.add(jsonObject.getString("pedido_hora"));
					  listaPedidosCliente.add(jsonObject.getString("cliente_id"));
					  listaPedidosDomicilio.add(jsonObject.getString("cliente_domicilio_id"));
					  listaPedidosPrecio.add(jsonObject.getString("pedido_total"));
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
		   
		   // The adapter is refreshed on every path so the spinner and list end in a consistent
		   // state even after an empty or failed reply.
		   adapPedidos.notifyDataSetChanged();
		   
		   progressBar.setVisibility(ProgressBar.INVISIBLE);
		   
	   }
	  
	   protected void onPostExecute(String mensaje) 
	   {
		 
	   }
    }
}
