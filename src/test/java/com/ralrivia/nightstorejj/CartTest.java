/*
 * Checks the cart on Robolectric. It covers adding from the product grid and its detail panel,
 * cursor closing in product rows, images that fail to load, cart totals and quantity changes, the
 * call button, and the checks made before paying. Cart rows are created directly in bd, and column
 * 4 is read as the quantity.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding to the cart (productos, adaptador_productos) and the cart (carrito, adaptador_carrito). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    BaseDatos bd;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // The database is opened on a menu_app activity that is built but not started, only to get
        // a context.
        bd = new BaseDatos(Robolectric.buildActivity(menu_app.class).get()).open();
    }

    String quantityInCart(String id) {
        Cursor producto = bd.CargarProducto(id);
        // Returns null when the product is not in the cart; otherwise returns the quantity from
        // column 4 as text.
        return producto.getCount() == 0 ? null : producto.getString(4);
    }

    /** Resumes the cart and waits for its images, one a row. */
    static void resume(ActivityController<carrito> cart) throws Exception {
        cart.pause().resume();
        // Resuming clears the image list first, so its size is checked at 0 before waiting for one
        // image per product id.
        assertEquals(0, carrito.listaProductosImagen.size());
        Host.waitFor(() -> carrito.listaProductosImagen.size() == carrito.listaProductosID.size());
    }

    @Test
    public void addingFromTheGridAndTheDetailPanelFillsTheCart() throws Exception {
        Activity lista = ShopTest.category(0);
        Host.row(lista, R.id.gridViewProductos, 0).findViewById(R.id.btnAnhadirACarritoAdaptador).performClick();
        // Two taps on the first row's add button give a quantity of 2. The row badge shows 2,
        // while the screen's counter shows 1, one distinct product.
        Host.row(lista, R.id.gridViewProductos, 0).findViewById(R.id.btnAnhadirACarritoAdaptador).performClick();
        assertEquals("2", quantityInCart("1"));
        assertEquals("2", Host.text(Host.row(lista, R.id.gridViewProductos, 0), R.id.txtCantCarritoAdaptProductos));
        assertEquals("1", Host.text(lista, R.id.txtCantCarritoProductos));

        Host.row(lista, R.id.gridViewProductos, 1).findViewById(R.id.btnVerMas).performClick();
        // "Ver más" attaches the detail panel to rlProductos. Starting from 1, two taps up and one
        // down leave 2.
        assertSame(productos.rlProductos, productos.viewProductoDetalle.getParent());
        assertEquals("Cerveza Roja", productos.txtNombreProductoDetalle.getText().toString());
        productos.btnSumar.performClick();
        productos.btnSumar.performClick();
        productos.btnRestar.performClick();
        productos.btnAnhadirACarrito.performClick();
        assertEquals("2", quantityInCart("2"));
        assertEquals("2", productos.txtCantidadCarrito.getText().toString());
        // Adding swaps the detail panel for the added panel, and continuing removes that panel.
        assertNull(productos.viewProductoDetalle.getParent());
        assertSame(productos.rlProductos, productos.viewAnhadido.getParent());
        productos.btnContinuarCompra.performClick();
        assertNull(productos.viewAnhadido.getParent());

        Host.row(lista, R.id.gridViewProductos, 1).findViewById(R.id.btnVerMas).performClick();
        // When reopened, the panel starts from the cart's quantity, 2. Two taps down and then
        // adding leave the cart at 1, so adding sets the quantity rather than summing.
        assertEquals("2", productos.txtCantidadProductoDetalle.getText().toString());
        productos.btnRestar.performClick();
        productos.btnRestar.performClick();
        productos.btnAnhadirACarrito.performClick();
        assertEquals("1", quantityInCart("2"));
        productos.btnPagar.performClick();
        assertTrue(Host.next(lista) instanceof carrito);
    }

    @Test
    public void productRowsLeaveNoCursorOpen() throws Exception {
        Activity lista = ShopTest.category(0);
        final List<Cursor> abiertos = new ArrayList<Cursor>();
        // The adapter's bd is replaced with one that records every cursor CargarProducto returns,
        // so the test can see whether building a row closes it.
        productos.adapProductos.bd = new BaseDatos(lista) {
            @Override
            public Cursor CargarProducto(String id) {
                Cursor cursor = super.CargarProducto(id);
                abiertos.add(cursor);
                return cursor;
            }
        }.open();
        View fila = Host.row(lista, R.id.gridViewProductos, 0);
        assertEquals("0", Host.text(fila, R.id.txtCantCarritoAdaptProductos));
        // Row 0, which has no cart entry, shows 0, and its lookup cursor must already be closed.
        assertTrue(abiertos.get(0).isClosed());
    }

    @Test
    public void imagesTheServerDoesNotAnswerAreReportedAndLeaveTheirRowsEmpty() throws Exception {
        bd.CrearProducto("1", "Cerveza Dorada", "Lata", "2500", "2", "http://tienda.example/img/1.png");
        bd.CrearProducto("4", "Aguardiente Tradicional", "Botella", "38000", "1", "http://tienda.example/img/4.png");
        // Every request fails. The image list still fills to two entries, with null where an image
        // failed, and a toast reports the error.
        Host.serverDown(uri -> true);
        Robolectric.buildActivity(carrito.class).setup();
        Host.waitFor(() -> carrito.listaProductosImagen.size() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error cargando la imagen"));
        assertNull(carrito.listaProductosImagen.get(1));
    }

    @Test
    public void cartTotalsItsLinesRemovesOneChangesAQuantityAndCallsTheShop() throws Exception {
        bd.CrearProducto("1", "Cerveza Dorada", "Lata", "2500", "2", "http://tienda.example/img/1.png");
        bd.CrearProducto("4", "Aguardiente Tradicional", "Botella", "38000", "1", "http://tienda.example/img/4.png");
        ActivityController<carrito> cart = Robolectric.buildActivity(carrito.class).setup();
        Host.waitFor(() -> carrito.listaProductosImagen.size() == 2);
        // The asserted totals are 2000 above the sum of the lines: 2×2500 + 38000 = 43000 shows as
        // 45.000.
        assertEquals("TOTAL: $45.000", carrito.txtTOTAL.getText().toString());
        resume(cart);
        assertEquals(2, carrito.adapCarrito.getCount());

        Activity pantalla = cart.get();
        // Deleting the first row removes its entry from bd and leaves only the 38000 line, shown
        // as 40.000.
        Host.row(pantalla, R.id.lvCarrito, 0).findViewById(R.id.btnEliminarProductoCarrito).performClick();
        assertEquals("TOTAL: $40.000", carrito.txtTOTAL.getText().toString());
        assertNull(quantityInCart("1"));
        assertEquals(1, carrito.adapCarrito.getCount());

        Host.row(pantalla, R.id.lvCarrito, 0).findViewById(R.id.btnVermasAdaptadorCarrito).performClick();
        // One tap up in the detail panel followed by adding sets that line to 2: 2×38000 = 76000,
        // shown as 78.000.
        carrito.btnSumar.performClick();
        carrito.btnAnhadirACarrito.performClick();
        assertEquals("TOTAL: $78.000", carrito.txtTOTAL.getText().toString());
        assertEquals("Cantidad: 2", Host.text(Host.row(pantalla, R.id.lvCarrito, 0), R.id.txtCantidadAdaptadorCarrito));

        // The call button starts ACTION_CALL with a tel: URI; Host.device grants CALL_PHONE.
        pantalla.findViewById(R.id.btnLlamarCarrito).performClick();
        Intent llamada = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:+570000000000", llamada.getDataString());
    }

    @Test
    public void payingNeedsTenThousandThenAClientWithABirthDate() throws Exception {
        bd.CrearProducto("1", "Cerveza Dorada", "Lata", "2500", "3", "http://tienda.example/img/1.png");
        ActivityController<carrito> cart = Robolectric.buildActivity(carrito.class).setup();
        Activity pantalla = cart.get();
        Host.waitFor(() -> carrito.listaProductosImagen.size() == 1);
        // Three units at 2500 make 7500 in lines, so paying is refused with a toast and no screen
        // is started.
        pantalla.findViewById(R.id.btnPagarCarrito).performClick();
        assertEquals("La compra debe ser mayor a $10.000", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pantalla).getNextStartedActivity());

        bd.ActualizarProducto("1", "Cerveza Dorada", "Lata", "2500", "4", "http://tienda.example/img/1.png");
        // At four units, 10000 in lines, paying goes ahead: with no client stored it opens
        // MainActivity and sets pago_o_no to "PAGO".
        resume(cart);
        pantalla.findViewById(R.id.btnPagarCarrito).performClick();
        assertTrue(Host.next(pantalla) instanceof MainActivity);
        assertEquals("PAGO", menu_app.pago_o_no);

        bd.CrearCliente("7", "Ana", "Gómez", "female", "Sin definir", "ana@example.com", "Bogotá");
        // A client whose birth date is "Sin definir" is sent to perfil first.
        pantalla.findViewById(R.id.btnPagarCarrito).performClick();
        assertEquals(perfil.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());

        bd.EliminarCliente();
        bd.CrearCliente("7", "Ana", "Gómez", "female", "15/03/1990", "ana@example.com", "Bogotá");
        // Once the client has a birth date, paying goes on to direcciones.
        pantalla.findViewById(R.id.btnPagarCarrito).performClick();
        assertEquals(direcciones.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }
}
