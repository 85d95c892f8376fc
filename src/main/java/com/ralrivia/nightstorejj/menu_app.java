package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main menu. pago_o_no tells the screens whether a payment is under way: "PAGO" while the client
 * pays, "OK" once the order is placed (the paying screens then close), "NO" otherwise.
 */
public class menu_app extends Activity {

    /**
     * Static, so it outlives the screens, and every one of them reads and writes the same value.
     */
    public static String pago_o_no = "NO";
    public static String opcion;

    ListView lvMenuApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_app);

        // Names, icons and screens go in the same order.
        ArrayList<String> listaNombreOpcion = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.opciones_menu_app)));
        ArrayList<Integer> listaImagenOpcion = new ArrayList<Integer>(Arrays.asList(R.drawable.ic_categorias, R.drawable.ic_buscar,
                R.drawable.ic_direcciones, R.drawable.ic_pedidos, R.drawable.ic_perfil));
        // The row position indexes this array: a new option needs its name, icon and class at the
        // same index, or a click opens the wrong screen or fails.
        final Class<?>[] pantallas = {menu.class, busqueda.class, direcciones.class, pedidos.class, perfil.class};

        lvMenuApp = (ListView) findViewById(R.id.lvMenuApp);
        lvMenuApp.setAdapter(new adaptador_menu_app(this, listaNombreOpcion, listaImagenOpcion));
        lvMenuApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(menu_app.this, pantallas[position]);
                startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back at the main menu no payment is under way, even after "OK".
        pago_o_no = "NO";
    }
}
