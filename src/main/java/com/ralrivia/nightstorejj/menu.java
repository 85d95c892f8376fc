/*
 * Lists the product categories from resources and opens productos for the tapped one. The choice
 * is handed over through static fields, not intent extras.
 */
package com.ralrivia.nightstorejj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Categories. The chosen one is kept in the statics that productos reads; the banners go in the
 * order of the categories.
 */
public class menu extends Activity {

    /**
     * Banner images are indexed like the categories array, so indice_categoria picks the matching
     * banner. This order must follow that array.
     */
    public static ArrayList<Integer> listaBannerProductos = new ArrayList<Integer>(Arrays.asList(R.drawable.banner_cervezas,
            R.drawable.banner_licores, R.drawable.banner_snacks));
    /**
     * -1 and an empty string mean that no category has been chosen yet.
     */
    public static int indice_categoria = -1;
    public static String str_categoria = "";

    ListView lvCategorias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        final String[] categorias = getResources().getStringArray(R.array.categorias);
        lvCategorias = (ListView) findViewById(R.id.lvCategorias);
        lvCategorias.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categorias));
        lvCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both statics are set before productos is started, so they hold the tapped row
                // when it starts.
                indice_categoria = position;
                str_categoria = categorias[position];
                Intent i = new Intent(menu.this, productos.class);
                startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the categories clears any payment flag, just as menu_app does on resume.
        menu_app.pago_o_no = "NO";
    }
}
