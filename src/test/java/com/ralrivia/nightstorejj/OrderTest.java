/*
 * Drives the order flow end to end on Robolectric. A signed-in client with one stored address gets
 * a cart filled through BaseDatos and pays through the cart, addresses and pago screens. Each
 * result is checked in the local database, in the static menu_app.pago_o_no flag, and in the
 * history and detail screens. payToTheStoredAddress is shared by the two paying tests. Server
 * failures come from Host.serverDown and show only as toasts, so waits match the exact toast text.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Placing the order (pago), the order history (pedidos) and an order's detail (pedido_detalle). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    BaseDatos bd;
    /**
     * Column 0 of the first client row, used as cliente_id when an order is stored or posted.
     */
    String clienteId;
    /**
     * Column 0 of the first address row; a successful order must point at this id.
     */
    String domicilioId;

    @Before
    public void setUp() throws Exception {
        Host.device();
        bd = new BaseDatos(Host.signIn()).open();
        // The address is added through the addresses screen, not written straight into the
        // database, so its id is whatever that screen stored; it is read back below.
        AddressTest.newAddress(Robolectric.buildActivity(direcciones.class).setup().get(), "Casa");
        Cursor cliente = bd.CargarCliente();
        // Only the first row is read, and sign-in must already have stored the client for that row
        // to exist.
        cliente.moveToFirst();
        clienteId = cliente.getString(0);
        Cursor direccion = bd.CargarDirecciones();
        direccion.moveToFirst();
        domicilioId = direccion.getString(0);
    }

    /** From the cart, pays to the stored address and confirms: the cart, addresses and order screens. */
    static ActivityController<?>[] payToTheStoredAddress() throws Exception {
        // Kept in flow order (cart, addresses, pago) so callers can inspect or drive each screen's
        // lifecycle afterwards.
        ActivityController<?>[] pantallas = new ActivityController<?>[3];
        pantallas[0] = Robolectric.buildActivity(carrito.class).setup();
        // The cart loads product images asynchronously; waiting until every product has an image
        // entry keeps the pay click from racing that load.
        Host.waitFor(() -> carrito.listaProductosImagen.size() == carrito.listaProductosID.size());
        pantallas[0].get().findViewById(R.id.btnPagarCarrito).performClick();
        pantallas[1] = Host.follow(pantallas[0].get());
        // Row 0 is the only address stored, either the one from setUp or the one a test put in its
        // place.
        Host.clickItem(pantallas[1].get(), R.id.lvMisDirecciones, 0);
        pantallas[2] = Host.follow(pantallas[1].get());
        // Returns right after the click; the order is sent asynchronously, so callers wait for the
        // outcome themselves.
        pantallas[2].get().findViewById(R.id.btnConfirmarPago).performClick();
        return pantallas;
    }

    @Test
    public void placedOrderIsStoredEmptiesTheCartClosesThePayingScreensAndIsListed() throws Exception {
        // The fifth argument lands in column 4, which the last test reads back as the quantity.
        bd.CrearProducto("4", "Aguardiente Tradicional", "Botella", "38000", "1", "http://tienda.example/img/4.png");
        bd.CrearProducto("7", "Papas de limón", "Bolsa", "4800", "2", "http://tienda.example/img/7.png");
        ActivityController<?>[] pantallas = payToTheStoredAddress();
        final Activity pago = pantallas[2].get();
        // The screen shows the total with dots as thousands separators, while the stored order
        // below keeps the bare digits "49600".
        assertEquals("TOTAL: $49.600", Host.text(pago, R.id.txtTotalPago));
        // The pago screen finishing marks the end of the order call, and the assertions after it
        // depend on that.
        Host.waitFor(pago::isFinishing);

        // pago_o_no is static state shared by the screens; "OK" is what a stored order leaves
        // there.
        assertEquals("OK", menu_app.pago_o_no);
        assertEquals(0, bd.CargarProductos().getCount());
        Cursor pedido = bd.CargarPedidos();
        assertTrue(pedido.moveToFirst());
        // Column 5 holds the total and column 4 the address id.
        assertEquals("49600", pedido.getString(5));
        assertEquals(domicilioId, pedido.getString(4));
        // The cart and addresses screens are only expected to finish when they come back to the
        // foreground, so each one is paused and resumed before the check.
        for (int i = 0; i < 2; i++) {
            pantallas[i].pause().resume();
            assertTrue(pantallas[i].get().isFinishing());
        }

        Activity historial = Robolectric.buildActivity(pedidos.class).setup().get();
        assertEquals("Pedido: " + pedido.getString(0), Host.text(Host.row(historial, R.id.lvHistorialPedidos, 0), R.id.txtNombrePedidoAdaptador));
        assertEquals("$49.600", Host.text(Host.row(historial, R.id.lvHistorialPedidos, 0), R.id.txtPrecioPedidoAdaptador));
    }

    @Test
    public void orderTheServerDoesNotTakeIsNotStored() throws Exception {
        // The address from setUp is replaced by one with id 999, so the order goes out with an
        // address the server refuses, as the expected toast shows.
        bd.EliminarDireccion(domicilioId);
        bd.CrearDireccion("999", "Calle falsa 123", "1", "2", "Otra");
        bd.CrearProducto("6", "Whisky 12 años", "Botella", "115000", "1", "http://tienda.example/img/6.png");
        payToTheStoredAddress();
        Host.waitFor(() -> "Error al registrar los datos, intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, bd.CargarPedidos().getCount());
        // On failure the cart keeps its product, and pago_o_no stays "PAGO" rather than the "OK"
        // that a stored order leaves.
        assertEquals(1, bd.CargarProductos().getCount());
        assertEquals("PAGO", menu_app.pago_o_no);
    }

    @Test
    public void historyAndDetailTheServerDoesNotAnswerAreReported() throws Exception {
        // Every request fails from here on.
        Host.serverDown(uri -> true);
        ActivityController<pedidos> historial = Robolectric.buildActivity(pedidos.class).setup();
        Host.waitFor(() -> "Por favor verifique su conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar must be hidden again, not left spinning.
        assertEquals(View.INVISIBLE, historial.get().findViewById(R.id.progressBarPedidos).getVisibility());

        // Cleared so that the wait below on the same message can only be met by the detail screen,
        // not by the history screen's earlier toast.
        ShadowToast.reset();
        bd.CrearPedido("50", "2026-12-01", "20:00:00", clienteId, domicilioId, "52000");
        // Resuming reloads the list, so the locally stored order gives a row to click while the
        // server stays down.
        historial.pause().resume();
        Host.clickItem(historial.get(), R.id.lvHistorialPedidos, 0);
        Activity detalle = Host.next(historial.get());
        Host.waitFor(() -> "Por favor verifique su conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, detalle.findViewById(R.id.progressBarPD).getVisibility());
    }

    @Test
    public void historyAndDetailComeFromTheServerAndRetomarRefillsTheCart() throws Exception {
        // The order is placed straight on the server so that history and detail have something to
        // fetch. The repeated producto_id and cantidad keys pair up by order, product 3 with 6 and
        // product 8 with 4, as the final asserts confirm.
        ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
        post.add(new BasicNameValuePair("cliente_id", clienteId));
        post.add(new BasicNameValuePair("cliente_domicilio_id", domicilioId));
        post.add(new BasicNameValuePair("pedido_total", "52000"));
        post.add(new BasicNameValuePair("producto_id", "3"));
        post.add(new BasicNameValuePair("cantidad", "6"));
        post.add(new BasicNameValuePair("producto_id", "8"));
        post.add(new BasicNameValuePair("cantidad", "4"));
        CustomHttpClient.executeHttpPost("http://nightstore.example/pedido_registro.php", post);

        Activity historial = Robolectric.buildActivity(pedidos.class).setup().get();
        // The history fills the static pedidos.listaPedidosID list asynchronously.
        Host.waitFor(() -> pedidos.listaPedidosID.size() == 1);
        assertEquals("$52.000", Host.text(Host.row(historial, R.id.lvHistorialPedidos, 0), R.id.txtPrecioPedidoAdaptador));

        Host.clickItem(historial, R.id.lvHistorialPedidos, 0);
        final Activity detalle = Host.next(historial);
        // The detail is ready only when Retomar is enabled and both posted products are listed.
        Host.waitFor(() -> detalle.findViewById(R.id.btnRetomarPedidoDetalle).isEnabled()
                && ((android.widget.ListView) detalle.findViewById(R.id.lvPedidoDetalle)).getAdapter().getCount() == 2);
        // The detail total, $52.800, differs from the posted pedido_total of 52000 that the
        // history row shows, so it is not a copy of that field.
        assertEquals("TOTAL: $52.800", Host.text(detalle, R.id.txtTOTALPedidoDetalle));
        assertEquals("Cantidad: 6", Host.text(Host.row(detalle, R.id.lvPedidoDetalle, 0), R.id.txtCantidadAdaptadorPD));

        // Retomar closes the detail at once and writes each product into the cart with its
        // quantity in column 4.
        detalle.findViewById(R.id.btnRetomarPedidoDetalle).performClick();
        assertTrue(detalle.isFinishing());
        assertEquals("6", bd.CargarProducto("3").getString(4));
        assertEquals("4", bd.CargarProducto("8").getString(4));
        assertEquals(2, bd.CargarProductos().getCount());
    }
}
