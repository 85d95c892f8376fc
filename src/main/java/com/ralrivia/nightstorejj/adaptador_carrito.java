/*
 * Backs the cart list. Each row shows the image, quantity, name and formatted price at the same
 * index of the parallel lists it receives, with buttons to delete the item or show its detail.
 * Deleting removes the row from the local database and from carrito's static lists at that index,
 * then rebuilds carrito.suma from the remaining database rows and updates the total label.
 * carrito's lists must stay aligned by index, or a delete or a detail view will use the wrong
 * product.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class adaptador_carrito extends BaseAdapter
{
	Activity actividad;
	/**
	 * Parallel lists read by row position; the row count comes from listaNombre, so the others
	 * need at least as many entries.
	 */
	ArrayList<String> listaNombre, listaPrecio, listaCantidad, listaID;						//Parametros para listar los productos que serán presentados en el carrito
	ArrayList<Bitmap> listaImagen;
	
	BaseDatos bd;
	
	public adaptador_carrito(Activity actividad_actual, ArrayList<String> listaProductosCant, ArrayList<String> listaProductosNombre, ArrayList<String> listaProductosPrecio, ArrayList<Bitmap> listaProductosImagen, ArrayList<String> listaCarritoID)
	{
		actividad = actividad_actual;
		
		listaCantidad = listaProductosCant;
		listaNombre = listaProductosNombre;
		listaImagen = listaProductosImagen;
		listaPrecio = listaProductosPrecio;
		listaID = listaCarritoID;
		
		// A separate database handle opened here and used only by the row buttons.
		bd = new BaseDatos(actividad_actual.getApplicationContext());
		bd.open();
	}
	
	@Override
	public int getCount() 
	{
	    return listaNombre.size();
	}
	
	@Override
	public Object getItem(int posicion) 
	{
	    return listaNombre.get(posicion);
	}
	
	@Override
	public long getItemId(int posicion) 
	{
	    return posicion;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new row view is inflated on every call, and convertView is not reused.
		View view = actividad.getLayoutInflater().inflate(R.layout.adaptador_carrito, null, true);

		ImageView imgCarrito = (ImageView) view.findViewById(R.id.imgProductoAdaptadorCarrito);
		// If the image list is shorter than the others, the exception is ignored and the row has
		// no image.
		try					
		{
			imgCarrito.setImageBitmap(listaImagen.get(position));
		}
		catch(Exception e){}
		
		TextView txtCant = (TextView) view.findViewById(R.id.txtCantidadAdaptadorCarrito);
		txtCant.setText("Cantidad: " + listaCantidad.get(position));
		
		TextView txtNombre = (TextView) view.findViewById(R.id.txtNombreProductoAdaptadorCarrito);
		txtNombre.setText(listaNombre.get(position));

		TextView txtPrecio = (TextView) view.findViewById(R.id.txtPrecioAdaptadorCarrito);
		// Spanish formatting uses '.' for thousands and ',' for decimals, so a price of "12500.5"
		// shows as "$12.500,5".
		NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
    	txtPrecio.setText("$" + numberFormat.format(Double.parseDouble(listaPrecio.get(position))));
		
		Button btnEliminar = (Button) view.findViewById(R.id.btnEliminarProductoCarrito);
		btnEliminar.setOnClickListener(new View.OnClickListener()								//Funcion para eliminar producto del carrito
		{
			@Override
			public void onClick(View v)
			{
				bd.EliminarProducto(listaID.get(position));
				
			    carrito.listaProductosID.remove(position);
				carrito.listaProductosNombre.remove(position);
				carrito.listaProductosDescripcion.remove(position);
				// The image list may hold fewer entries, so a failed removal there is ignored and
				// the remaining lists are still trimmed.
				try
				{
					carrito.listaProductosImagen.remove(position);
				}
				catch(Exception e){}
				carrito.listaProductosImagenTXT.remove(position);
				carrito.listaProductosPrecio.remove(position);
				carrito.listaProductosCant.remove(position);
				
				carrito.adapCarrito.notifyDataSetChanged();
				
				Cursor cursorCarrito = bd.CargarProductos();
	        	cursorCarrito.moveToFirst();
				
				// The total restarts at 2000.0, and for each remaining row it adds column 4 parsed
				// as an int times column 3 parsed as a double; one row with "2" and "1500" gives
				// 2000.0 + 3000.0 = 5000.0.
				carrito.suma = 2000.0;
	        	for(int i=0;i<cursorCarrito.getCount();i++)
	        	{
	        		carrito.suma = carrito.suma + (Integer.parseInt(cursorCarrito.getString(4))*Double.parseDouble(cursorCarrito.getString(3)));
	        		cursorCarrito.moveToNext();
	        	}
	        	cursorCarrito.close();
	        	
	        	NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
	    		carrito.txtTOTAL.setText("TOTAL: $" + numberFormat.format(carrito.suma));
			}
		});

		Button btnVerMas = (Button) view.findViewById(R.id.btnVermasAdaptadorCarrito);
		btnVerMas.setOnClickListener(new View.OnClickListener()								//Funcion para ver el detalle del producto desde el carrito
		{

			@Override
			public void onClick(View v)
			{
				// Places the shared detail view in the cart layout; its fields are filled from
				// carrito's lists at this row's position.
				carrito.rlCarrito.addView(carrito.viewProductoDetalle, carrito.layoutParams);
					
				try
				{
					carrito.imgProductoDetalle.setImageBitmap(carrito.listaProductosImagen.get(position));
				}
				catch(Exception e){}
				carrito.txtNombreProductoDetalle.setText(carrito.listaProductosNombre.get(position));
				carrito.txtDescripcionProductoDetalle.setText(carrito.listaProductosDescripcion.get(position));
				
				// Takes the quantity from the database row for this product ID and shows "1" when
				// there is no row.
				Cursor cursorProducto = bd.CargarProducto(carrito.listaProductosID.get(position));
	        	
				if(cursorProducto.getCount() > 0)
				{
					cursorProducto.moveToFirst();
					carrito.txtCantidadProductoDetalle.setText(cursorProducto.getString(4));
				}
				else
					carrito.txtCantidadProductoDetalle.setText("1");
				cursorProducto.close();

				NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
		    	carrito.txtPrecioProductoDetalle.setText("$" + numberFormat.format(Double.parseDouble(carrito.listaProductosPrecio.get(position))));

				// Records which position the detail view shows so carrito can act on that item
				// later.
				carrito.indice_producto = position;
			}
		});
		
		return(view);
	}
}
