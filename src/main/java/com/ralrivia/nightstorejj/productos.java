/*
 * Shows a grid of products for the category picked in menu, narrowed by any search text from
 * busqueda, and lets the user put them in a local cart database. onCreate inflates two overlay
 * views (product detail and "added to cart"), wires every button, builds parallel product lists
 * bound to adaptador_productos, and starts ConexionProductos when a network is connected. That
 * task posts the filters to the server, parses the JSON reply into the lists on the UI thread,
 * then starts a chain of ConexionIMGProducto tasks that download one image each, in order.
 * onResume refreshes the cart badge from the database and finishes the activity once
 * menu_app.pago_o_no is "OK".
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most views, lists and the selected index are static, so code outside this activity can reach
 * them; each onCreate reassigns them.
 */
public class productos extends Activity {
	
	ImageButton btnAtras, btnBuscar, btnCarrito;
	public static ImageView imgProductoDetalle, imgProductoAnhadido;
	ImageView imgBanner;
	public static Button btnCerrarProductoDetalle, btnCerrarProductoAnhadido, btnAnhadirACarrito, btnContinuarCompra, btnPagar;
	public static RelativeLayout rlProductos;
	public static RelativeLayout.LayoutParams layoutParams;
	public static ProgressBar progressBar;
	LayoutInflater layoutInflater;
	public static View viewProductoDetalle, viewAnhadido;
	public static TextView txtNombreProductoDetalle, txtDescripcionProductoDetalle, txtCantidadProductoDetalle, txtPrecioProductoDetalle, txtCantidadCarrito;
	public static Button btnRestar, btnSumar;
	public static Bitmap loadedImage;
	public static JSONArray jsonArray;
	public static JSONObject jsonObject;
	/**
	 * The lists run in parallel: position i in each one describes the same product, except
	 * listaProductosImagen, which fills one entry per finished download and can be shorter while
	 * images load.
	 */
	public static ArrayList<String> listaProductosID, listaProductosNombre, listaProductosPrecio, listaProductosDescripcion,
	listaProductosImagenTXT, listaProductosMarca;
	public static ArrayList<Bitmap> listaProductosImagen;
	GridView gvProductos;
	public static adaptador_productos adapProductos;
	/**
	 * -1 means no product is selected; the add-to-cart handler reads every list at this index, so
	 * it must hold a valid position before that button is pressed.
	 */
	public static int indice_producto = -1;
	BaseDatos bd;
	Resources resources;
	Display display;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productos);
		
		bd = new BaseDatos(productos.this);
		bd.open();
		
		rlProductos = (RelativeLayout) findViewById(R.id.rvProductos);
		
		/**
		 * Crear vista que muestra que el producto se anhadio al carrito
		 */
		layoutInflater = getLayoutInflater();
		// Inflated without a parent so it can be added to and removed from rlProductos as an
		// overlay whenever needed.
		viewAnhadido = layoutInflater.inflate(R.layout.vista_anhadio_producto, null, true);
		// These shared params fill the parent and center the child; they are used when
		// viewAnhadido is shown.
		layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		btnCerrarProductoAnhadido = (Button) viewAnhadido.findViewById(R.id.btnCerrarProductoAnhadido);
		btnCerrarProductoAnhadido.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlProductos.removeView(viewAnhadido);
			}
		});
		
		imgProductoAnhadido = (ImageView) viewAnhadido.findViewById(R.id.imgProductoAnhadido);
		
		btnContinuarCompra = (Button) viewAnhadido.findViewById(R.id.btnContinuarCompra);
		btnContinuarCompra.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlProductos.removeView(viewAnhadido);
			}
		});
		
		btnPagar = (Button) viewAnhadido.findViewById(R.id.btnPagarAnhadido);
		btnPagar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlProductos.removeView(viewAnhadido);
				irCarrito();
			}
		});
		
		/**
		 * Crear vista personalizada para ver datos del producto
		 */
		viewProductoDetalle = layoutInflater.inflate(R.layout.vista_detalla_producto, null, true);
		
		imgProductoDetalle = (ImageView) viewProductoDetalle.findViewById(R.id.imgProductoDetalle);
		
		btnCerrarProductoDetalle = (Button) viewProductoDetalle.findViewById(R.id.btnCerrarProductoDetalle);
		btnCerrarProductoDetalle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlProductos.removeView(viewProductoDetalle);
			}
		});
		
		txtNombreProductoDetalle = (TextView) viewProductoDetalle.findViewById(R.id.txtNombreProductoDetalle);
		
		txtDescripcionProductoDetalle = (TextView) viewProductoDetalle.findViewById(R.id.txtDescripcionProductoDetalle);
		
		btnRestar = (Button) viewProductoDetalle.findViewById(R.id.btnRestaProductoDetalle);
		btnRestar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The decrement stops at 1, so this button never takes the quantity below 1: "3"
				// becomes "2", "1" stays "1"; the text must hold an integer or parseInt throws.
				int cant = Integer.parseInt(txtCantidadProductoDetalle.getText().toString());
				if(cant > 1){
					cant = cant - 1;
				}
				txtCantidadProductoDetalle.setText(Integer.toString(cant));
			}
		});		
		
		txtCantidadProductoDetalle = (TextView) viewProductoDetalle.findViewById(R.id.txtCantidadProductoDetalle);		
		
		btnSumar = (Button) viewProductoDetalle.findViewById(R.id.btnSumarProductoDetalle);
		btnSumar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int cant = Integer.parseInt(txtCantidadProductoDetalle.getText().toString());				
				cant++;
				txtCantidadProductoDetalle.setText(Integer.toString(cant));
			}
		});
		
		txtPrecioProductoDetalle = (TextView) viewProductoDetalle.findViewById(R.id.txtPrecioProductoDetalle);
		
		btnAnhadirACarrito = (Button) viewProductoDetalle.findViewById(R.id.btnAnhadirACarrito);
		btnAnhadirACarrito.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A cart row already existing for this product ID means an update that replaces
				// its quantity with the one shown; otherwise a new row is created.
				Cursor cursorProducto = bd.CargarProducto(listaProductosID.get(indice_producto));
				
				if(cursorProducto.getCount() > 0){
					//ACTUALIZA EL PEDIDO
					bd.ActualizarProducto(listaProductosID.get(indice_producto),
							listaProductosNombre.get(indice_producto),
							listaProductosDescripcion.get(indice_producto),
							listaProductosPrecio.get(indice_producto),
							txtCantidadProductoDetalle.getText().toString(),
							listaProductosImagenTXT.get(indice_producto));
					rlProductos.removeView(viewProductoDetalle);
				}else{
					//CREA UN NUEVO PEDIDO
					bd.CrearProducto(listaProductosID.get(indice_producto),
							listaProductosNombre.get(indice_producto),
							listaProductosDescripcion.get(indice_producto),
							listaProductosPrecio.get(indice_producto),
							txtCantidadProductoDetalle.getText().toString(),
							listaProductosImagenTXT.get(indice_producto));
					rlProductos.removeView(viewProductoDetalle);					
					
					// The badge grows only when a new row is created, so it counts distinct
					// products, not units: adding the same product twice leaves it unchanged.
					txtCantidadCarrito.setText(Integer.toString(Integer.parseInt(txtCantidadCarrito.getText().toString()) + 1));
				}
							
				// The confirmation overlay appears in both the update and the create case.
				rlProductos.addView(viewAnhadido, layoutParams);
				
				// The product's image may not have downloaded yet; get then throws for an index
				// past the list's size, the exception is ignored and the overlay shows no image.
				try{
					imgProductoAnhadido.setImageBitmap(listaProductosImagen.get(indice_producto));
				}catch(Exception ex){}
				
				adapProductos.notifyDataSetChanged();
				cursorProducto.close();
			}
		});
		
		
		/**
		 * InicializaR las lista de productos y el adaptador de estos	 
		 */
		listaProductosID = new ArrayList<String>();
		listaProductosNombre = new ArrayList<String>();
		listaProductosPrecio = new ArrayList<String>();
		listaProductosDescripcion = new ArrayList<String>();
		listaProductosImagen = new ArrayList<Bitmap>();
		listaProductosMarca = new ArrayList<String>();
		listaProductosImagenTXT = new ArrayList<String>();
		adapProductos = new adaptador_productos(this, listaProductosNombre, listaProductosPrecio, listaProductosImagen, listaProductosID, listaProductosDescripcion, listaProductosImagenTXT);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarProductos);
		
		btnAtras = (ImageButton) findViewById(R.id.btnAtrasProductos);
		btnAtras.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Atras();
			}
		});
		
		btnBuscar = (ImageButton) findViewById(R.id.btnBuscarProductos);
		btnBuscar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				irBusqueda();
			}
		});
		
		btnCarrito = (ImageButton) findViewById(R.id.btnCarritoProductos);
		btnCarrito.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cart screen opens only when the database holds at least one product row;
				// otherwise a toast explains the cart is empty.
				Cursor cursorProducto = bd.CargarProductos();
				
				if(cursorProducto.getCount() > 0){
					irCarrito();
				}else{
					Toast.makeText(getApplicationContext(), "Aun no tiene items en el carrito de compra", Toast.LENGTH_SHORT).show();
				}
				cursorProducto.close();
			}
		});
		
		gvProductos = (GridView) findViewById(R.id.gridViewProductos);
		gvProductos.setAdapter(adapProductos);
		
		imgBanner = (ImageView) findViewById(R.id.imageViewProductos);		
		
		// Any failure reading the category banner, such as an index out of range, falls back to
		// the default banner.
		try{
			imgBanner.setImageResource(menu.listaBannerProductos.get(menu.indice_categoria));
		}catch(Exception ex){
			imgBanner.setImageResource(R.drawable.banner_principal);
		}
		
		// Products load only when networkAvailable finds a connected network; otherwise just a
		// toast is shown and the grid stays empty.
		if(networkAvailable()){
			new ConexionProductos().execute("");
		}else{
			Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet",Toast.LENGTH_SHORT).show();
		}
		
		txtCantidadCarrito = (TextView) findViewById(R.id.txtCantCarritoProductos);
		
		Log.d("DENSIDAD DE PANTALLA", Integer.toString(getResources().getDisplayMetrics().densityDpi));
		
		resources = this.getResources();
		display = getWindowManager().getDefaultDisplay();
		// The banner is one fifth of the display height, e.g. a 1920-pixel-tall display gives a
		// 384-pixel banner, placed below the back button.
		int pixels = display.getHeight()/5;
		
		
		// This local layoutParams hides the static field of the same name; only the banner uses
		// it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.btnAtrasProductos);
		
		imgBanner.setLayoutParams(layoutParams);
	}
	
	/**
	 * Returns true when any network reported by the ConnectivityManager is in the CONNECTED state;
	 * a missing manager or missing network info yields false.
	 */
	public boolean networkAvailable(){
		boolean conectado = false;
		ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		
		if(connectMgr != null){
			NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
			
			if(netInfo != null){
				for(NetworkInfo net : netInfo){
					if(net.getState() == NetworkInfo.State.CONNECTED){
						conectado = true;
					}
				}
			}
		}else{
			Log.d("NETWORK", "No network available");
		}
		
		return conectado;
	}
	
	public void Atras(){
		finish();
	}
	
	private void irCarrito(){
		Intent i = new Intent(this, carrito.class);
		startActivityForResult(i, 0);
	}	
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// Redrawing the grid here reflects any change made while another screen was on top.
		adapProductos.notifyDataSetChanged();
		
		// When the payment flag is "OK" the activity finishes, though the badge update below still
		// runs; the flag must not be null, since equals is called on it.
		if(menu_app.pago_o_no.equals("OK")){
			Atras();
		}
		
		Cursor cursorProductos = bd.CargarProductos();	
		
		// The badge shows the number of rows in the cart table, matching the distinct-product
		// count kept by the add-to-cart handler.
		txtCantidadCarrito.setText(Integer.toString(cursorProductos.getCount()));
		cursorProductos.close();
	}	
	
	private class ConexionProductos extends AsyncTask<String, String, Integer>{
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(String... form) {
			
			try {
				// Each filter is added in its own try, so if its source throws (no category, or no
				// search screen field) that parameter is simply left out and the request still
				// goes out.
				ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
				
				try {
					post.add(new BasicNameValuePair("categoria", menu.str_categoria));
				} catch (Exception e) {
					
				}
				
				try {
					post.add(new BasicNameValuePair("textoBusqueda", busqueda.txtBusqueda.getText().toString()));
				} catch (Exception e) {
					
				}
				
				// The reply is handed to publishProgress so its parsing and the list updates
				// happen on the UI thread in onProgressUpdate.
				String respuesta = CustomHttpClient.executeHttpPost("http://tienda.example/productos_consulta.php", post);
				
				publishProgress(respuesta);	
				
			} catch (Exception e) {
				// Toasts and view changes must run on the UI thread, so a failed request reports
				// itself through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet",Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
			return 250;
		}
		
		@Override
		protected void onProgressUpdate(String... valores) {
			String respuesta = valores[0];
			
			Log.d("JSON", respuesta);
			
			// A reply containing the "no products" message or the text "[]" anywhere counts as
			// empty; the lists are not cleared then, so products already shown stay in the grid.
			if(respuesta.contains("No se encontraron productos") || respuesta.contains("[]")){
				Toast.makeText(getApplicationContext(), "Por el momento no hay productos en esta categoria",Toast.LENGTH_SHORT).show();
			}else{
				try {
					jsonArray = new JSONArray(respuesta);
					// All lists, the image list included, are cleared together so positions stay
					// aligned and the image chain restarts at position 0.
					listaProductosID.clear();
					listaProductosNombre.clear();
					listaProductosDescripcion.clear();
					listaProductosMarca.clear();
					listaProductosPrecio.clear();
					listaProductosImagenTXT.clear();
					listaProductosImagen.clear();
					int i = 0;
					while(i < jsonArray.length()){
						jsonObject = jsonArray.getJSONObject(i);
						listaProductosID.add(jsonObject.getString("id"));
						listaProductosNombre.add(jsonObject.getString("nombre"));						
						listaProductosDescripcion.add(jsonObject.getString("descripcion"));
						listaProductosMarca.add(jsonObject.getString("marca"));
						listaProductosPrecio.add(jsonObject.getString("precio"));
						// The server returns a relative image path, which is prefixed with the
						// site's base address to form the download URL.
						listaProductosImagenTXT.add("http://tienda.example/" + jsonObject.getString("img"));
						i++;
					}
					
					if(networkAvailable()){
						// Only the first image download starts here; each finished download in
						// ConexionIMGProducto starts the next one.
						new ConexionIMGProducto().execute(listaProductosImagenTXT.get(0));
					}else{
						Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet",Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					// Malformed JSON or a missing field shows the exception text as a toast,
					// leaving the lists as far as they were filled.
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
			
			adapProductos.notifyDataSetChanged();
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		protected void onPostExecute(String mensaje) {
			
		}
	}
	
	private class ConexionIMGProducto extends AsyncTask<String, Bitmap, Integer>{
		
		@Override
		protected void onPreExecute() {
		}		
		
		@Override
		protected Integer doInBackground(String... form) {
			// Each task downloads exactly one image, the URL passed to execute.
			String urlIMG = form[0];
			
			try {
				
				try {
					URL imageUrl = new URL(urlIMG);			
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.connect();				
					// decodeStream returns null for data it cannot decode, and that null is
					// published just as a failed download is.
					loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
					
					// Publishing hands the bitmap to onProgressUpdate on the UI thread, where it
					// is appended and the next download is chosen.
					publishProgress(productos.loadedImage);
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Error cargando la imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
					
					// The failed product gets no image, not the previous one's.
					loadedImage = null;
					publishProgress(productos.loadedImage);
				}
			} catch (Exception e) {
				
			}
			return 250;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... valores) {
			Bitmap respuesta = valores[0];			
			
			try {
				// Appending at the end keeps image i aligned with URL i, because the next download
				// starts only after this one is added.
				listaProductosImagen.add(listaProductosImagen.size(), respuesta);
				adapProductos.notifyDataSetChanged();
				
				// While fewer images than URLs exist, the next URL fetched is the one at the
				// current image count: with 3 URLs, after the first image the size is 1, so URL 1
				// is fetched next; after the third the sizes match and the chain stops. Without a
				// network the chain stops and later products keep no image.
				if(listaProductosImagenTXT.size() != listaProductosImagen.size()){
					if(networkAvailable()){
						new ConexionIMGProducto().execute(listaProductosImagenTXT.get(listaProductosImagen.size()));
					}else{
						Toast.makeText(getApplicationContext(), "Por favor verifique su conexión a internet",Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				
			}
		}
		
		protected void onPostExecute(String mensaje) {
			
		}
	}
	
	/**
	 * The search screen opens on top of this one; when it closes, onResume refreshes the grid and
	 * the badge.
	 */
	private void irBusqueda(){
		Intent i = new Intent(this, busqueda.class);
		startActivityForResult(i, 0);
	}
}
