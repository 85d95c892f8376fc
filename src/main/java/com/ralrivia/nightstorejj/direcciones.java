/*
 * Lists the client's saved delivery addresses and leads to editing one or, in the payment flow, to
 * choosing one for payment. Five public static parallel lists and indice_direccion are shared with
 * direccion_detalle, which reads the selected row by index. onResume rebuilds the lists from the
 * local database on every resume. When the table is empty it fetches the addresses from the shop
 * API, stores them locally and appends them to the lists. menu_app.pago_o_no selects the mode:
 * "PAGO" turns a tap into payment, and "OK" closes this screen when it resumes.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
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

public class direcciones extends Activity {

    /**
     * Position of the tapped address in the lists, or -1 for a new one; direccion_detalle reads it
     * to decide whether to insert or update.
     */
    public static int indice_direccion = -1;
    /**
     * Position i in each list is the same address, filled in the cursor's column order: id,
     * direccion, telefono, celular, nombre.
     */
    public static ArrayList<String> listaDireccionesID, listaDireccionesDireccion, listaDireccionesTelefono, listaDireccionesCelular, listaDireccionesNombre;

    ImageButton btnMenu, btnBuscar, btnCarrito;
    Button btnNuevaDireccion;

    adaptador_direcciones adapDirecciones;
    BaseDatos bd;
    ListView lvDirecciones;
    ProgressBar progressBar;

    JSONArray jsonArray;
    JSONObject jsonObject;

    TextView txtCantidadCarrito;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direcciones);

        bd = new BaseDatos(this);
        bd.open();

        // The adapter keeps these list objects, so later reloads clear and refill them instead of
        // assigning new lists.
        listaDireccionesNombre = new ArrayList<String>();
        listaDireccionesDireccion = new ArrayList<String>();
        listaDireccionesTelefono = new ArrayList<String>();
        listaDireccionesCelular = new ArrayList<String>();
        listaDireccionesID = new ArrayList<String>();

        adapDirecciones = new adaptador_direcciones(this, listaDireccionesNombre, listaDireccionesDireccion);

        lvDirecciones = (ListView)findViewById(R.id.lvMisDirecciones);
        lvDirecciones.setAdapter(adapDirecciones);
        lvDirecciones.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                indice_direccion = position;
                // Outside payment mode a tap opens the detail editor; in payment mode the same tap
                // goes to payment with the chosen index set.
                if (!(menu_app.pago_o_no.equals("PAGO"))){
                    irDireccionDetalle();
                } else{
                    irPago();
                }
            }
        });

        btnMenu = (ImageButton)findViewById(R.id.btnMenuDirecciones);
        // In payment mode only the icon changes; the click still runs irMenuApp.
        if(menu_app.pago_o_no.equals("PAGO")){
            btnMenu.setImageResource(R.drawable.volver);
        }
        btnMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                irMenuApp();
            }
        });

        btnBuscar = (ImageButton)findViewById(R.id.btnBuscarDirecciones);
        btnBuscar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                irBusqueda();
            }
        });

        btnCarrito = (ImageButton)findViewById(R.id.btnCarritoDirecciones);
        btnCarrito.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Cursor cursorProducto = bd.CargarProductos();
                // The cart opens only when the products table has rows.
                if(cursorProducto.getCount() > 0){
                    irCarrito();					
                }else{
                    Toast.makeText(getApplicationContext(), "Aun no tiene items en el carrito de compra", Toast.LENGTH_SHORT).show();
                }
                cursorProducto.close();
            }
        });

        btnNuevaDireccion = (Button)findViewById(R.id.btnNuevaDireccion);
        btnNuevaDireccion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resetting to -1 makes the detail screen open blank and save as an insert.
                indice_direccion = -1;
                irDireccionDetalle();
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.progressBarDirecciones);
        progressBar.setVisibility(View.INVISIBLE);

        txtCantidadCarrito = (TextView)findViewById(R.id.txtCantCarritoDirecciones);
    }

    @Override
    public void onResume(){
        super.onResume();

        //si el pago ya termino, se cierra esta pantalla
        if(menu_app.pago_o_no.equals("OK")){
            // finish() does not return early, so the rest of onResume still runs after this call.
            Cerrar();
        }

        // Clearing first keeps a return from the detail screen from adding every address twice.
        listaDireccionesID.clear();
        listaDireccionesDireccion.clear();
        listaDireccionesTelefono.clear();
        listaDireccionesCelular.clear();
        listaDireccionesNombre.clear();

        Cursor cursorDirecciones = bd.CargarDirecciones();
        if(cursorDirecciones.getCount() > 0){
            cursorDirecciones.moveToFirst();
            // Walks getCount rows, reading the current row and then calling moveToNext.
            for(int i=0; i<cursorDirecciones.getCount(); i++){
                listaDireccionesID.add(cursorDirecciones.getString(0));
                listaDireccionesDireccion.add(cursorDirecciones.getString(1));
                listaDireccionesTelefono.add(cursorDirecciones.getString(2));
                listaDireccionesCelular.add(cursorDirecciones.getString(3));
                listaDireccionesNombre.add(cursorDirecciones.getString(4));

                cursorDirecciones.moveToNext();
            }
        }else{
            // An empty table starts a server fetch; the toast shows right away, before any reply
            // arrives.
            new ConexionDirecciones().execute("");
            Toast.makeText(getApplicationContext(), "Aun no ha registrado direcciones", Toast.LENGTH_SHORT).show();
        }
        cursorDirecciones.close();

        // Redraws the list after the synchronous reload; the fetch task notifies again when its
        // rows arrive.
        adapDirecciones.notifyDataSetChanged();

        Cursor cursorProductos = bd.CargarProductos();
        // The cart badge is the number of rows in the products table.
        txtCantidadCarrito.setText(Integer.toString(cursorProductos.getCount()));
        cursorProductos.close();
    }

    private void irDireccionDetalle(){
        Intent i = new Intent(this, direccion_detalle.class);
        // No onActivityResult is shown, so the return from each started screen is handled in
        // onResume.
        startActivityForResult(i, 0);
    }
    private void irMenuApp(){
        // Records this screen's label in menu_app.opcion before going back to the menu.
        menu_app.opcion = "Mis direcciones";
        finish();
    }
    private void irCarrito(){
        Intent i = new Intent(this, carrito.class);
        startActivityForResult(i, 0);
    }
    private void irPago(){
        Intent i = new Intent(this, pago.class);
        startActivityForResult(i, 0);
    }
    private void Cerrar(){
        finish();
    }
    private void irBusqueda(){
        Intent intent = new Intent(this, busqueda.class);
        startActivityForResult(intent, 0);
    }
    /**
     * Fetches the client's addresses from the server, saves each one locally and appends it to the
     * shared lists.
     */
    private class ConexionDirecciones extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... form) {
            try{
                ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();

                // A guest has no stored client: the empty id gets "No se encontraron direcciones para el cliente".
                Cursor cursorCliente = bd.CargarCliente();
                post.add(new BasicNameValuePair("cliente_id", cursorCliente.moveToFirst() ? cursorCliente.getString(0) : ""));
                cursorCliente.close();

                //procedemos a enviar la peticion
                String respuesta = CustomHttpClient.executeHttpPost("http://shop-api.example/cliente_consulta_domicilio.php", post);
                publishProgress(respuesta);
            }catch(Exception e){
                // doInBackground runs off the UI thread, so the toast and the progress bar change
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Por favor verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
            return 250;
        }

        protected void onProgressUpdate(String... valores) {
            String respuesta = valores[0];
            Log.d("JSON", respuesta);
            // A "no addresses" reply skips parsing, but the adapter is still notified and the
            // progress bar hidden.
            if(!(respuesta.contains("No se encontraron direcciones para el cliente"))){
                try {
                    jsonArray = new JSONArray(respuesta);
                    for (int i=0;i<jsonArray.length();i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        // Saving each row locally means the next onResume loads from the database
                        // instead of calling the server again.
                        bd.CrearDireccion(jsonObject.getString("id"), jsonObject.getString("direccion"), jsonObject.getString("telefono"), jsonObject.getString("celular"), jsonObject.getString("nombre"));

                        listaDireccionesID.add(jsonObject.getString("id"));
                        listaDireccionesDireccion.add(jsonObject.getString("direccion"));
                        listaDireccionesTelefono.add(jsonObject.getString("telefono"));
                        listaDireccionesCelular.add(jsonObject.getString("celular"));
                        listaDireccionesNombre.add(jsonObject.getString("nombre"));
                    }
                } catch (JSONException e) {
                    // A parse error partway through keeps the rows already stored and appended
                    // before it.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            adapDirecciones.notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
        }
        protected void onPostExecute(String mensaje) {
        }
    }

}
