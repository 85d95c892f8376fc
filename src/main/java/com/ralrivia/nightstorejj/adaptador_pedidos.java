/*
 * Feeds a list view with one row per order, taking the order number, date and price at the same
 * index from three parallel lists supplied by the caller. The row count comes from the ID list, so
 * the date and price lists must be at least as long.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class adaptador_pedidos extends BaseAdapter {

      Activity actividad;
    ArrayList<String> listaID;
    ArrayList<String> listaFecha;
    ArrayList<String> listaPrecio;

    public adaptador_pedidos(Activity activity, ArrayList<String> listaID,ArrayList<String> listaFecha,ArrayList<String> listaPrecio){

        this.actividad = activity;
        this.listaID = listaID;
        this.listaFecha = listaFecha;
        this.listaPrecio = listaPrecio;

    }

    @Override
    public int getCount() {
        return listaID.size();
    }

    @Override
    public Object getItem(int position) {
        return listaID.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vista = actividad.getLayoutInflater().inflate(R.layout.adaptador_pedidos,null,true);
        final TextView txtNombre = (TextView)vista.findViewById(R.id.txtNombrePedidoAdaptador);
        txtNombre.setText("Pedido: "+listaID.get(position));
        final TextView txtFecha = (TextView)vista.findViewById(R.id.txtFechaPedidoAdaptador);
        txtFecha.setText(listaFecha.get(position));
        final TextView txtPrecio= (TextView)vista.findViewById(R.id.txtPrecioPedidoAdaptador);
        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es","ES"));
        // The price string is parsed as a double and grouped with Spanish rules, so "12500" shows
        // as "$12.500". A non-numeric price throws NumberFormatException.
        txtPrecio.setText("$"+numberFormat.format(Double.parseDouble(listaPrecio.get(position))));
        return vista;
    }
}
