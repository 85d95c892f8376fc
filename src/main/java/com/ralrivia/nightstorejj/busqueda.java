/*
 * Shows a search box and, when it holds text, opens the productos screen after clearing the
 * category selection stored in menu. The query field is public static, so its text stays reachable
 * from other classes after this activity starts productos. Closing and resuming write flags into
 * static fields of menu_app.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class busqueda extends Activity {

    ImageButton btnVolver;
    public static EditText txtBusqueda;
    Button btnBuscar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda);

        btnVolver = (ImageButton) findViewById(R.id.btnVolverBusqueda);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cerrar();
            }
        });

        txtBusqueda = (EditText) findViewById(R.id.txtBusqueda);
        btnBuscar = (Button) findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box only shows a toast; no screen is opened.
                if (txtBusqueda.getText().length() > 0) {
                    irProductosBusqueda();
                } else {
                    Toast.makeText(getApplicationContext(), "Por favor escriba un texto de busqueda", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void Cerrar() {
        menu_app.opcion = "Buscar";
        finish();
    }
    private void irProductosBusqueda() {
        try
        {
            // An empty category and index -1 clear any category choice before the search opens
            // productos; any exception here is ignored.
            menu.str_categoria = "";
            menu.indice_categoria = -1;
        }
        catch (Exception ex)
        {}
        Intent i = new Intent(this, productos.class);
        startActivityForResult(i, 0);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen resets menu_app.pago_o_no to "NO".
        menu_app.pago_o_no = "NO";
    }
}
