/*
 * Shows the shopping cart stored in BaseDatos, its running total, and an overlay for changing one
 * item's quantity, and starts the payment path. Each onResume rebuilds seven static parallel lists
 * from the cart table, recomputes the total, and starts one background download per row; each
 * downloaded bitmap is appended to the image list when it arrives. adaptador_carrito reads these
 * lists. The overlay's add button writes the edited quantity back to the table and recomputes the
 * total from scratch. Paying goes through checks on the total and the stored client before opening
 * the registration, profile or address screen.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class carrito extends Activity {

    ListView lvCarrito;
    Button btnPagar;
    BaseDatos bd;
    public static adaptador_carrito adapCarrito;
    /**
     * onResume fills these lists in step, so index i of each refers to the same cart row. The
     * image list is the exception, since it is filled as downloads finish.
     */
    public static ArrayList<String> listaProductosID;
    public static ArrayList<String> listaProductosNombre;
    public static ArrayList<String> listaProductosDescripcion;
    public static ArrayList<String> listaProductosPrecio;
    public static ArrayList<String> listaProductosImagenTXT;
    public static ArrayList<String> listaProductosCant;
    public static ArrayList<Bitmap> listaProductosImagen;
    /**
     * Index of the row shown in the overlay. It must hold a valid row before the overlay's add
     * button is pressed, because that handler reads every list at this index.
     */
    public static int indice_producto = -1;
    /**
     * Running total; every recalculation starts from 2000 before adding quantity times price for
     * each row.
     */
    public static double suma = 2000;
    public static TextView txtTOTAL;
    public static Button btnCerrarProductoDetalle,btnRestar,btnSumar,btnAnhadirACarrito;
    public static ImageView imgProductoDetalle;
    public static TextView txtNombreProductoDetalle,txtDescripcionProductoDetalle,txtCantidadProductoDetalle,txtPrecioProductoDetalle;
    public static RelativeLayout rlCarrito;
    public static View viewProductoDetalle;
    public static RelativeLayout.LayoutParams layoutParams;
    LayoutInflater layoutInflater;
    ImageButton btnCerrar;
    ImageButton btnLlamar;
    Bitmap loadedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrito);

        // This handle stays open for the activity and serves every cart read and write below.
        bd = new BaseDatos(this);
        bd.open();

        btnLlamar = (ImageButton) findViewById(R.id.btnLlamarCarrito);
        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Llamar();
            }
        });

        listaProductosID = new ArrayList<String>();
        listaProductosNombre = new ArrayList<String>();
        listaProductosDescripcion = new ArrayList<String>();
        listaProductosPrecio = new ArrayList<String>();
        listaProductosImagen = new ArrayList<Bitmap>();
        listaProductosImagenTXT = new ArrayList<String>();
        listaProductosCant = new ArrayList<String>();
        btnCerrar = (ImageButton) findViewById(R.id.btnVolverCarrito);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cerrar();
            }
        });
        txtTOTAL = (TextView) findViewById(R.id.txtTOTALCarrito);
        lvCarrito = (ListView) findViewById(R.id.lvCarrito);
        // The adapter gets the same list objects that onResume clears and refills, so
        // notifyDataSetChanged is enough to show new contents.
        adapCarrito = new adaptador_carrito(carrito.this,listaProductosCant, listaProductosNombre, listaProductosPrecio, listaProductosImagen, listaProductosID);
        lvCarrito.setAdapter(adapCarrito);
        btnPagar = (Button) findViewById(R.id.btnPagarCarrito);
        btnPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below 10000 only a toast is shown. Otherwise the cart goes to registration when
                // no client row exists, to the profile when column 4 still reads "Sin definir",
                // and to the address screen in every other case.
                if (suma >= 10000) {
                    Cursor cursorCliente = bd.CargarCliente();
                    if (cursorCliente.getCount() > 0) {
                        cursorCliente.moveToFirst();
                        Log.d("FECHA NACIMIENTO",cursorCliente.getString(4));
                        if (cursorCliente.getString(4).equals("Sin definir"))
                        {
                            Toast.makeText(getApplicationContext(),"Por favor verifica que tu perfil este completo",Toast.LENGTH_SHORT).show();
                            irPerfil();
                        }
                        else
                        {
                            irDireccion();
                        }
                    } else {
                        irRegistro();
                    }
                    cursorCliente.close();
                } else {
                    Toast.makeText(getApplicationContext(),"La compra debe ser mayor a $10.000",Toast.LENGTH_SHORT).show();
                }
            }
        });
        rlCarrito = (RelativeLayout)findViewById(R.id.rvCarrito);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutInflater = getLayoutInflater();
        // The detail overlay is inflated once and then attached to and removed from rlCarrito, so
        // its fields keep the values from the last product shown.
        viewProductoDetalle = layoutInflater.inflate(R.layout.vista_detalla_producto,null,true);
        imgProductoDetalle = (ImageView)viewProductoDetalle.findViewById(R.id.imgProductoDetalle);
        btnCerrarProductoDetalle = (Button)viewProductoDetalle.findViewById(R.id.btnCerrarProductoDetalle);
        btnCerrarProductoDetalle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the overlay discards edits; only the add button writes the quantity
                // back.
                rlCarrito.removeView(viewProductoDetalle);
            }
        });
        txtNombreProductoDetalle = (TextView)viewProductoDetalle.findViewById(R.id.txtNombreProductoDetalle);
        txtDescripcionProductoDetalle = (TextView)viewProductoDetalle.findViewById(R.id.txtDescripcionProductoDetalle);
        btnRestar = (Button)viewProductoDetalle.findViewById(R.id.btnRestaProductoDetalle);
        btnRestar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cant = Integer.parseInt(txtCantidadProductoDetalle.getText().toString());
                // The quantity never drops below 1: 3 becomes 2, but 1 stays 1.
                if (cant > 1)
                {
                    cant = cant - 1;
                }
                txtCantidadProductoDetalle.setText(Integer.toString(cant));
            }
        });
        txtCantidadProductoDetalle = (TextView)viewProductoDetalle.findViewById(R.id.txtCantidadProductoDetalle);
        btnSumar = (Button)viewProductoDetalle.findViewById(R.id.btnSumarProductoDetalle);
        btnSumar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cant = Integer.parseInt(txtCantidadProductoDetalle.getText().toString());
                // No upper bound is applied when raising the quantity.
                cant = cant + 1;
                txtCantidadProductoDetalle.setText(Integer.toString(cant));
            }
        });
        txtPrecioProductoDetalle = (TextView)viewProductoDetalle.findViewById(R.id.txtPrecioProductoDetalle);
        btnAnhadirACarrito = (Button)viewProductoDetalle.findViewById(R.id.btnAnhadirACarrito);
        btnAnhadirACarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bd.CargarProducto(listaProductosID.get(indice_producto)).close();
                // The whole row is rewritten, with the overlay's quantity text as column 4.
                bd.ActualizarProducto(listaProductosID.get(indice_producto),listaProductosNombre.get(indice_producto),listaProductosDescripcion.get(indice_producto),
                            listaProductosPrecio.get(indice_producto),txtCantidadProductoDetalle.getText().toString(),listaProductosImagenTXT.get(indice_producto));
                // Removing and reinserting at the same index replaces the quantity in place,
                // keeping it aligned with the other lists.
                listaProductosCant.remove(indice_producto);
                listaProductosCant.add(indice_producto,txtCantidadProductoDetalle.getText().toString());
                rlCarrito.removeView(viewProductoDetalle);
                adapCarrito.notifyDataSetChanged();
                // The total is rebuilt from the table, not adjusted. With one row at price 5000
                // and quantity 3, suma is 2000 + 15000 = 17000, shown as "TOTAL: $17.000".
                suma = 2000;
                Cursor cursorCarrito = bd.CargarProductos();
                cursorCarrito.moveToFirst();
                for (int i = 0; i < cursorCarrito.getCount(); i++) {
                    suma += (Integer.parseInt(cursorCarrito.getString(4)) * Double.parseDouble(cursorCarrito.getString(3)));
                    cursorCarrito.moveToNext();
                }
                cursorCarrito.close();
                NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es","ES"));
                txtTOTAL.setText("TOTAL: $"+ numberFormat.format(suma));
            }
        });
    }
    private void irDireccion() {
        // Each of the three payment-path screens is opened only after pago_o_no is set to "PAGO".
        menu_app.pago_o_no = "PAGO";
        Intent i = new Intent(this, direcciones.class);
        startActivityForResult(i, 0);
    }
    public void Cerrar() {
        finish();
    }
    public void irRegistro() {
        menu_app.pago_o_no = "PAGO";
        Intent i = new Intent(this, MainActivity.class);
        startActivityForResult(i, 0);
    }
    public void irPerfil() {
        menu_app.pago_o_no = "PAGO";
        Intent i = new Intent(this, perfil.class);
        startActivityForResult(i, 0);
    }
    /**
     * Returns true as soon as any network reports CONNECTED. With no connectivity service or no
     * connected network it returns false, and it logs only in the first case.
     */
    public boolean networkAvailable() {
        ConnectivityManager connectMgr=(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectMgr != null)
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
    public void onResume() {
        super.onResume();
        // A pago_o_no of "OK" left by a payment-path screen makes the cart finish.
        if (menu_app.pago_o_no.equals("OK")) {
            Cerrar();
        }
        // The total and all seven lists are reset before the reload, so each resume rebuilds the
        // cart from the table instead of appending to the previous rows.
        suma = 2000;
        listaProductosID.clear();
        listaProductosNombre.clear();
        listaProductosDescripcion.clear();
        listaProductosPrecio.clear();
        listaProductosImagenTXT.clear();
        listaProductosCant.clear();
        listaProductosImagen.clear();
        Cursor cursorCarrito = bd.CargarProductos();
        cursorCarrito.moveToFirst();
        // Columns are read as 0 ID, 1 name, 2 description, 3 price, 4 quantity and 5 image URL.
        // Price is parsed as a double and quantity as an int.
        for (int i = 0; i < cursorCarrito.getCount(); i++) {
            listaProductosID.add(cursorCarrito.getString(0));
            listaProductosNombre.add(cursorCarrito.getString(1));
            listaProductosDescripcion.add(cursorCarrito.getString(2));
            listaProductosPrecio.add(cursorCarrito.getString(3));
            listaProductosImagenTXT.add(cursorCarrito.getString(5));
            listaProductosCant.add(cursorCarrito.getString(4));
            suma = suma + (Integer.parseInt(cursorCarrito.getString(4)) * Double.parseDouble(cursorCarrito.getString(3)));
            // The connection check runs per row, so with no network the toast appears once for
            // each cart item and no image is loaded.
            if (networkAvailable()) {
                new ConexionIMGProducto().execute(cursorCarrito.getString(5));
            } else {
                Toast.makeText(getApplicationContext(), "Por favor verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
            }
            cursorCarrito.moveToNext();
        }
        cursorCarrito.close();
        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es","ES"));
        // Spanish grouping formats the total, so an empty cart shows "TOTAL: $2.000".
        txtTOTAL.setText("TOTAL: $"+ numberFormat.format(suma));
        adapCarrito.notifyDataSetChanged();
    }
    private void Llamar() {
        String telefono = "+570000000000";
        // The trimmed number is sent as a tel: URI with ACTION_CALL, which places the call
        // directly rather than opening the dialer.
        String uri = "tel:" + telefono.trim() ;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        startActivityForResult(intent,0);
    }
    /**
     * Downloads one image per execution on a background thread and hands the bitmap to the UI
     * thread through publishProgress.
     */
    private class ConexionIMGProducto extends AsyncTask<String, Bitmap, Integer> {
        @Override
        protected void onPreExecute() {       //ANTES DE LA EJECUCION
        }

        @Override
        protected Integer doInBackground(String... form) {     //DURANTE LA EJECUCION
            String urlIMG = form[0];
            try {
                try {
                    URL imageUrl = new URL(urlIMG);
                    // A malformed URL throws MalformedURLException, which is an IOException, so it
                    // takes the same path as a failed connection.
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.connect();
                    // Stays null if the stream does not decode.
                    loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
                    conn.disconnect();
                } catch (final IOException e) {
                    // A failed download publishes no image, not the previous row's, and the toast
                    // is shown from the UI thread.
                    loadedImage = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error cargando la imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }
                // Publishing happens even when loading failed, so a null bitmap still fills a slot
                // in the image list.
                publishProgress(loadedImage);
            } catch (Exception ex) {
            }

            return 250;
        }

        @Override
        protected void onProgressUpdate(Bitmap... valores) {    //MOSTRAR EL PROGRESO
            Bitmap respuesta = valores[0];
            // Adding at size() appends, so bitmaps take list positions in the order their
            // downloads finish.
            listaProductosImagen.add(listaProductosImagen.size(),respuesta);
            adapCarrito.notifyDataSetChanged();
        }

        protected void onPostExecute(String mensaje) {        //AL FINALIZAR DESPUES DE LA EJECUCION
        }
    }
}
