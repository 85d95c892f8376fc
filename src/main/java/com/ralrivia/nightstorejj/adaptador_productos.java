/*
 * Builds the product rows of a catalogue list and lets each row open a detail overlay or add one
 * unit of the product to the cart kept in BaseDatos. Row data comes from six parallel lists
 * indexed by position, while the detail overlay and the cart counter live in static fields of
 * productos, which this adapter writes directly. Each row looks up its product in the local cart
 * table to show how many units are already there. The add button changes that table and then asks
 * productos.adapProductos to redraw, so the count updates.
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

public class adaptador_productos extends BaseAdapter {

    BaseDatos bd;
    Activity actividad;
    ArrayList<String> listaNombres;
    ArrayList<String> listaPrecios;
    ArrayList<Bitmap> listaImagenes;
    ArrayList<String> listaIDs;
    ArrayList<String> listaDescripciones;
    ArrayList<String> listaImagenesTXT;

    public adaptador_productos(Activity activity, ArrayList<String> listaNombres,ArrayList<String> listaPrecios,
                               ArrayList<Bitmap> listaImagenes,ArrayList<String> listaIDs ,ArrayList<String> listaDescripciones,
                               ArrayList<String> listaImagenesTXT){

        this.actividad = activity;
        this.listaNombres = listaNombres;
        this.listaPrecios = listaPrecios;
        this.listaImagenes = listaImagenes;
        this.listaIDs = listaIDs;
        this.listaDescripciones = listaDescripciones;
        this.listaImagenesTXT = listaImagenesTXT;

        // One database handle is opened here and shared by every row and click handler the adapter
        // creates.
        bd = new BaseDatos(activity.getApplicationContext());
        bd.open();
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vista = actividad.getLayoutInflater().inflate(R.layout.adaptador_productos,null,true);
        final ImageView imagen = (ImageView)vista.findViewById(R.id.imgProductosAdaptador);
        // If the image list is still shorter than the name list, get throws and the exception is
        // swallowed, leaving the row without a picture instead of failing.
        try
        {imagen.setImageBitmap(listaImagenes.get(position));}catch (Exception ex){}
        final TextView txtNombre = (TextView)vista.findViewById(R.id.txtNombreProductoAdaptador);
        txtNombre.setText(listaNombres.get(position));
        final TextView txtPrecio= (TextView)vista.findViewById(R.id.txtPrecioProductoAdaptador);
        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es","ES"));
        // Spanish grouping puts dots between thousands, so a price of "8500" shows as "$8.500".
        txtPrecio.setText("$"+numberFormat.format(Double.parseDouble(listaPrecios.get(position))));
        Button btnVerMas = (Button)vista.findViewById(R.id.btnVerMas);
        btnVerMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is attached to productos' layout and filled from productos' own
                // static lists, so position must index those lists the same way it indexes this
                // adapter's lists.
                productos.rlProductos.addView(productos.viewProductoDetalle, productos.layoutParams);
                try {
                    productos.imgProductoDetalle.setImageBitmap(productos.listaProductosImagen.get(position));
                }
                catch (Exception ex){}
                productos.txtNombreProductoDetalle.setText(productos.listaProductosNombre.get(position));
                productos.txtDescripcionProductoDetalle.setText(productos.listaProductosDescripcion.get(position));
                Cursor cursorProducto = bd.CargarProducto(productos.listaProductosID.get(position));
                // Column 4 of the cart row holds the quantity; a product not yet in the cart
                // starts the overlay at 1.
                if (cursorProducto.getCount() > 0)
                {
                    cursorProducto.moveToFirst();
                    productos.txtCantidadProductoDetalle.setText(cursorProducto.getString(4));
                }
                else
                {
                   productos.txtCantidadProductoDetalle.setText("1");
                }
                cursorProducto.close();
                NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es","ES"));
                productos.txtPrecioProductoDetalle.setText("$"+numberFormat.format(Double.parseDouble(productos.listaProductosPrecio.get(position))));
                productos.indice_producto = position;
            }
        });

        final TextView txtCantProductoCarrito = (TextView)vista.findViewById(R.id.txtCantCarritoAdaptProductos);
        // The badge shows the quantity already in the cart, or 0 when the product has no cart row.
        Cursor cursorP = bd.CargarProducto(listaIDs.get(position));
        if (cursorP.getCount()>0) {
            cursorP.moveToFirst();
            txtCantProductoCarrito.setText(cursorP.getString(4));
        }
        else
        {
            txtCantProductoCarrito.setText("0");
        }
        cursorP.close();
        Button btnAnhadirACarrito = (Button)vista.findViewById(R.id.btnAnhadirACarritoAdaptador);
        btnAnhadirACarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cursorProducto = bd.CargarProducto(listaIDs.get(position));
                // An existing cart row is rewritten with every field and its quantity raised by
                // one, so a stored "2" becomes "3".
                if (cursorProducto.getCount() > 0)
                {
                    cursorProducto.moveToFirst();
                    int cant = Integer.parseInt(cursorProducto.getString(4));
                    cant = cant + 1;
                    bd.ActualizarProducto(listaIDs.get(position),listaNombres.get(position),listaDescripciones.get(position),
                            listaPrecios.get(position),Integer.toString(cant),listaImagenesTXT.get(position));
                }
                else
                {
                    // A new product enters with quantity "1", and only in this branch is the cart
                    // counter in productos bumped, so that counter counts distinct products rather
                    // than units.
                    bd.CrearProducto(listaIDs.get(position),listaNombres.get(position),listaDescripciones.get(position),
                            listaPrecios.get(position),"1",listaImagenesTXT.get(position));
                    productos.txtCantidadCarrito.setText(Integer.toString(Integer.parseInt(productos.txtCantidadCarrito.getText().toString()) + 1));
                }
                cursorProducto.close();
                // Redrawing the list reruns getView, which reloads the cart quantity shown on each
                // row.
                productos.adapProductos.notifyDataSetChanged();
            }
        });
        return vista;
    }
}
