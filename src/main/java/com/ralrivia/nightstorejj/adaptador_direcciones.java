/*
 * Feeds a ListView with one row per address, pairing each name with the address at the same
 * position in the second list.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for the client's addresses; both lists are parallel and the count comes from
 * listaNombres.
 */
public class adaptador_direcciones extends BaseAdapter {

    Activity actividad;
    ArrayList<String> listaNombres;
    ArrayList<String> listaDirecciones;

    public adaptador_direcciones(Activity activity, ArrayList<String> listaNombres, ArrayList<String> listaDirecciones) {
        this.actividad = activity;
        this.listaNombres = listaNombres;
        this.listaDirecciones = listaDirecciones;
    }

    @Override
    public int getCount() {
        // The row count comes only from listaNombres, so listaDirecciones needs at least as many
        // entries, or getView throws for the extra rows.
        return listaNombres.size();
    }

    @Override
    public Object getItem(int position) {
        return listaNombres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused. The position also
        // serves as the item id.
        View vista = actividad.getLayoutInflater().inflate(R.layout.adaptador_direcciones, null, true);
        TextView txtNombre = (TextView) vista.findViewById(R.id.txtNombreDireccionAdaptador);
        txtNombre.setText(listaNombres.get(position));
        TextView txtDireccion = (TextView) vista.findViewById(R.id.txtDireccionAdaptador);
        txtDireccion.setText(listaDirecciones.get(position));
        return vista;
    }
}
