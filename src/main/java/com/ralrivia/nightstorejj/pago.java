/*
 * Posts the order for the address chosen in direcciones from a background task. The request
 * carries the client id, the address id, the rounded total, and one id and quantity pair per cart
 * line. The reply is handled on the UI thread: an error text shows a toast, and a JSON reply
 * becomes a stored order. The screen reads direcciones' statics and carrito.suma when it is
 * created, so those must be set first.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places the order: the cart goes to the server for the address chosen in direcciones; once it is
 * stored, the cart is emptied and pago_o_no = "OK" closes the paying screens.
 */
public class pago extends Activity {

    BaseDatos bd;
    TextView txtDireccion, txtTotal;
    Button btnConfirmar;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago);

        bd = new BaseDatos(this);
        bd.open();

        txtDireccion = (TextView) findViewById(R.id.txtDireccionPago);
        // indice_direccion must point inside the direcciones lists when this screen opens, or get
        // throws.
        txtDireccion.setText(direcciones.listaDireccionesNombre.get(direcciones.indice_direccion) + ": "
                + direcciones.listaDireccionesDireccion.get(direcciones.indice_direccion));

        // The Spanish locale groups thousands with dots, so a total of 45000 shows as "TOTAL:
        // $45.000".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "ES"));
        txtTotal = (TextView) findViewById(R.id.txtTotalPago);
        txtTotal.setText("TOTAL: $" + numberFormat.format(carrito.suma));

        progressBar = (ProgressBar) findViewById(R.id.progressBarPago);

        btnConfirmar = (Button) findViewById(R.id.btnConfirmarPago);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConexionPedido().execute("");
            }
        });
    }

    private class ConexionPedido extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... form) {
            try {
                ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
                Cursor cursorCliente = bd.CargarCliente();
                // Column 0 of the first client row is sent as cliente_id. With no client row,
                // getString throws, and the request only leaves a log line.
                cursorCliente.moveToFirst();
                post.add(new BasicNameValuePair("cliente_id", cursorCliente.getString(0)));
                post.add(new BasicNameValuePair("cliente_domicilio_id", direcciones.listaDireccionesID.get(direcciones.indice_direccion)));
                // The total is rounded to a whole number; for example, 45000.4 is sent as "45000".
                post.add(new BasicNameValuePair("pedido_total", Long.toString(Math.round(carrito.suma))));
                // One producto_id and cantidad pair for each row of the cart.
                Cursor cursorCarrito = bd.CargarProductos();
                while (cursorCarrito.moveToNext()) {
                    // Column 0 is the product id and column 4 its quantity, the same column the
                    // tests read as the cart quantity.
                    post.add(new BasicNameValuePair("producto_id", cursorCarrito.getString(0)));
                    post.add(new BasicNameValuePair("cantidad", cursorCarrito.getString(4)));
                }
                String respuesta = CustomHttpClient.executeHttpPost("http://nightstore.example/pedido_registro.php", post);
                // The reply is handed to onProgressUpdate on the UI thread. If anything above
                // throws, nothing is published and only a log line remains.
                publishProgress(respuesta);
            } catch (Exception e) {
                Log.d("ERROR EN LA PETICION A INTERNET", e.toString());
            }
            return 250;
        }

        @Override
        protected void onProgressUpdate(String... valores) {
            String respuesta = valores[0];
            Log.d("RESPUESTA DEL SERVER", respuesta);
            progressBar.setVisibility(View.INVISIBLE);
            // The error reply is matched as plain text before any JSON parsing.
            if (respuesta.contains("Error al registrar los datos")) {
                Toast.makeText(getApplicationContext(), "Error al registrar los datos, intente nuevamente", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(respuesta);
                bd.CrearPedido(json.getString("pedido_id"), json.getString("pedido_fecha"), json.getString("pedido_hora"),
                        json.getString("cliente_id"), json.getString("cliente_domicilio_id"), json.getString("pedido_total"));
                // The order is saved locally before the cart is emptied, and "OK" then tells the
                // paying screens to close.
                bd.EliminarProductos();
                menu_app.pago_o_no = "OK";
                finish();
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
