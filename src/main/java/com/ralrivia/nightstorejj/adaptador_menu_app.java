/*
 * Backs the menu list: row i shows the image resource and option name at index i of two parallel
 * lists, the item is the name and the ID is the position.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class adaptador_menu_app extends BaseAdapter
{
	Activity activity;
	ArrayList<String> listaNombreOpcion;
	ArrayList<Integer> listaImagenOpcion;

	public adaptador_menu_app(Activity actividad, ArrayList<String> nombreOpcion, ArrayList<Integer> imagenOpcion)			//Parametros para mostrar las opciones del menu
	{
		activity = actividad;
		
		listaNombreOpcion = nombreOpcion;
		listaImagenOpcion = imagenOpcion;
	}
	
	@Override
	public int getCount() 
	{
	    return listaNombreOpcion.size();
	}
	
	@Override
	public Object getItem(int posicion) 
	{
	    return listaNombreOpcion.get(posicion);
	}
	
	@Override
	public long getItemId(int posicion) 
	{
	    return posicion;
	}
	
	@Override
	public View getView(int posicion, View convertView, ViewGroup parent) 
	{
		View view = activity.getLayoutInflater().inflate(R.layout.adaptador_menu_app, null, true);

		ImageView imagen = (ImageView) view.findViewById(R.id.imgBuscarMenuApp);
		// The row count comes from the name list, so the image list needs at least as many entries
		// or this call throws.
		imagen.setImageResource(listaImagenOpcion.get(posicion));
		
		TextView tvOpcion = (TextView) view.findViewById(R.id.tvNombreOpcionMenuApp);
		tvOpcion.setText(listaNombreOpcion.get(posicion));

		return(view);
	}
}
