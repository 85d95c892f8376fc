/*
 * Covers the shop screens: the main menu, categories, the product list and search. The product
 * screens keep their data in static lists on productos that fill asynchronously: a list of ids
 * with parallel lists of names and images. Tests therefore wait for those lists to reach a size
 * before asserting. Host.serverDown takes a predicate on the request URI, so images can fail while
 * product data still loads.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Main menu (menu_app), categories (menu), product list (productos) and search (busqueda). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /** Opens the category's products from the categories screen and waits for them and their images. */
    static Activity category(int position) throws Exception {
        // Each call builds a new categories screen, and the list it opens refills the static
        // productos lists.
        Activity categorias = Robolectric.buildActivity(menu.class).setup().get();
        Host.clickItem(categorias, R.id.lvCategorias, position);
        Activity lista = Host.next(categorias);
        // Products load first and their images after, so equal sizes mean every product has an
        // image slot.
        Host.waitFor(() -> productos.listaProductosID.size() > 0
                && productos.listaProductosImagen.size() == productos.listaProductosID.size());
        return lista;
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        Activity menuApp = Robolectric.buildActivity(menu_app.class).setup().get();
        Class<?>[] pantallas = {menu.class, busqueda.class, direcciones.class, pedidos.class, perfil.class};
        // The rows of lvMenuApp map one to one, in order, onto these screens.
        // getNextStartedActivity consumes each intent, so every pass checks only the one its own
        // click started.
        for (int i = 0; i < pantallas.length; i++) {
            Host.clickItem(menuApp, R.id.lvMenuApp, i);
            assertEquals(pantallas[i].getName(), shadowOf(menuApp).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void categoryListsItsProductsWithImagesUnderItsBanner() throws Exception {
        // Row 1 is the liquor category, with three products; the first costs 38000, shown as
        // "$38.000".
        Activity lista = category(1);
        assertEquals("Licores", menu.str_categoria);
        assertEquals(3, productos.adapProductos.getCount());
        assertEquals("Aguardiente Tradicional", productos.listaProductosNombre.get(0));
        // The banner is chosen by category.
        assertEquals(R.drawable.banner_licores,
                shadowOf(((ImageView) lista.findViewById(R.id.imageViewProductos)).getDrawable()).getCreatedFromResId());
        assertEquals("$38.000", ((TextView) Host.row(lista, R.id.gridViewProductos, 0).findViewById(R.id.txtPrecioProductoAdaptador)).getText().toString());
    }

    @Test
    public void imagesOrProductsTheServerDoesNotAnswerAreReported() throws Exception {
        // Only image paths fail, so the product list still loads and only its images are missing.
        Host.serverDown(uri -> uri.getPath().startsWith("/img/"));
        Activity categorias = Robolectric.buildActivity(menu.class).setup().get();
        Host.clickItem(categorias, R.id.lvCategorias, 0);
        Host.next(categorias);
        // A failed image still fills its slot with null, so the wait for three entries ends; the
        // third entry is checked to be null.
        Host.waitFor(() -> productos.listaProductosImagen.size() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error cargando la imagen"));
        assertNull(productos.listaProductosImagen.get(2));

        // Now every request fails, and the list screen must report the connection problem and hide
        // its progress bar.
        Host.serverDown(uri -> true);
        Host.clickItem(categorias, R.id.lvCategorias, 0);
        Activity lista = Host.next(categorias);
        Host.waitFor(() -> "Por favor verifique su conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, lista.findViewById(R.id.progressBarProductos).getVisibility());
    }

    @Test
    public void searchOpensItsResultsAndRefusesAnEmptyText() throws Exception {
        Activity buscar = Robolectric.buildActivity(busqueda.class).setup().get();
        // An empty search box is refused before any screen starts.
        buscar.findViewById(R.id.btnBuscar).performClick();
        assertEquals("Por favor escriba un texto de busqueda", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buscar).getNextStartedActivity());

        // txtBusqueda is a static view on busqueda and is set here directly.
        busqueda.txtBusqueda.setText("ron");
        buscar.findViewById(R.id.btnBuscar).performClick();
        Activity lista = Host.next(buscar);
        Host.waitFor(() -> productos.listaProductosImagen.size() == 1);
        assertEquals("Ron Añejo 8 años", productos.listaProductosNombre.get(0));
        // Search results show the main banner, not a category banner.
        assertEquals(R.drawable.banner_principal,
                shadowOf(((ImageView) lista.findViewById(R.id.imageViewProductos)).getDrawable()).getCreatedFromResId());

        busqueda.txtBusqueda.setText("vino");
        buscar.findViewById(R.id.btnBuscar).performClick();
        Host.next(buscar);
        Host.waitFor(() -> "Por el momento no hay productos en esta categoria".equals(ShadowToast.getTextOfLatestToast()));
        // A search with no results leaves the static id list empty instead of keeping the previous
        // result.
        assertEquals(0, productos.listaProductosID.size());
    }
}
