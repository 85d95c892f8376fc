/*
 * Backs the read-only product list of one order. Row i shows the image, quantity, name and price
 * at index i of the parallel lists it receives. Unlike the cart adapter, it has no buttons and no
 * database access.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class adaptador_pedido_detalle extends BaseAdapter				//AdaptadorPara ver el detalle de un pedido (MODULO: "MIS PEDIDOS")
{
	Activity actividad;
	ArrayList<String> listaNombre, listaCantidad, listaPrecio, listaID;
	ArrayList<Bitmap> listaImagen;
	
	public adaptador_pedido_detalle(Activity actividad_actual, ArrayList<String> listaProductosCant, ArrayList<String> listaProductosNombre, ArrayList<String> listaProductosPrecio, ArrayList<Bitmap> listaProductosImagen, ArrayList<String> listaCarritoID)
	{
		actividad = actividad_actual;
		
		listaCantidad = listaProductosCant;
		listaNombre = listaProductosNombre;
		listaImagen = listaProductosImagen;
		listaPrecio = listaProductosPrecio;
		listaID = listaCarritoID;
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
		View view = actividad.getLayoutInflater().inflate(R.layout.adaptador_pedido_detalle, null, true);

		ImageView imgCarrito = (ImageView) view.findViewById(R.id.imgProductoAdaptadorPD);
		// A missing image at this position is ignored, and the row is shown without a picture.
		try					
		{
			imgCarrito.setImageBitmap(listaImagen.get(position));
		}
		catch(Exception e){}
		
		TextView txtCant = (TextView) view.findViewById(R.id.txtCantidadAdaptadorPD);
		txtCant.setText("Cantidad: " + listaCantidad.get(position));
		
		TextView txtNombre = (TextView) view.findViewById(R.id.txtNombreProductoAdaptadorPD);
		txtNombre.setText(listaNombre.get(position));

		TextView txtPrecio = (TextView) view.findViewById(R.id.txtPrecioAdaptadorPD);
		NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
    	// Prices are parsed as doubles and shown in Spanish format, so "12500.5" becomes
    	// "$12.500,5"; text that is not a number throws.
    	txtPrecio.setText("$" + numberFormat.format(Double.parseDouble(listaPrecio.get(position))));

		return(view);
	}
}
