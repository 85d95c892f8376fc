/*
 * Drives the address screens on Robolectric against the test server. The tests cover adding,
 * editing, locating and deleting an address, what happens when requests fail, and reloading from
 * the server while paying. Each test starts from a device reset by Host.device and a signed-in
 * client, and checks the local database through bd.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The client's addresses (direcciones, adaptador_direcciones) and one address (direccion_detalle). */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    BaseDatos bd;

    @Before
    public void setUp() throws Exception {
        // device restores the default proxy and resets the shared statics, so a serverDown from an
        // earlier test does not carry over. bd is opened on the screen reached after signing in.
        Host.device();
        bd = new BaseDatos(Host.signIn()).open();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Saves the address from a new detail screen of the list and waits for it to close. */
    static void newAddress(Activity lista, String nombre) throws Exception {
        // The detail screen is started by the list's new-address button and brought up by
        // Host.next, which asserts that something was started.
        lista.findViewById(R.id.btnNuevaDireccion).performClick();
        final Activity detalle = Host.next(lista);
        type(detalle, R.id.txtNombreDireccion, nombre);
        type(detalle, R.id.txtDireccion, "Calle 10 # 5-20");
        type(detalle, R.id.txtTelefono, "6015550101");
        type(detalle, R.id.txtCelular, "3005550101");
        detalle.findViewById(R.id.btnGuardarDireccion).performClick();
        // Saving runs a request, so the helper waits for the detail screen to finish rather than
        // checking at once.
        Host.waitFor(detalle::isFinishing);
    }

    @Test
    public void addressIsSavedEditedLocatedAndDeleted() throws Exception {
        ActivityController<direcciones> lista = Robolectric.buildActivity(direcciones.class).setup();
        // With no stored addresses, the list reports that with a toast.
        Host.waitFor(() -> "Aun no ha registrado direcciones".equals(ShadowToast.getTextOfLatestToast()));
        lista.get().findViewById(R.id.btnNuevaDireccion).performClick();
        Activity vacia = Host.next(lista.get());
        // Saving an empty form is refused with a toast before any address exists.
        vacia.findViewById(R.id.btnGuardarDireccion).performClick();
        assertEquals("Por favor verifique los campos", ShadowToast.getTextOfLatestToast());

        newAddress(lista.get(), "Casa");
        // Pausing and resuming reloads the list, which then holds the one saved address.
        lista.pause().resume();
        assertEquals(1, direcciones.listaDireccionesNombre.size());
        assertEquals("Casa", Host.text(Host.row(lista.get(), R.id.lvMisDirecciones, 0), R.id.txtNombreDireccionAdaptador));

        // With the device placed at these coordinates, locating replaces the typed address with
        // the place name asserted below.
        RegistroTest.deviceAt(4.70, -74.05);
        Host.clickItem(lista.get(), R.id.lvMisDirecciones, 0);
        final Activity detalle = Host.next(lista.get());
        final TextView direccion = (TextView) detalle.findViewById(R.id.txtDireccion);
        assertEquals("Calle 10 # 5-20", direccion.getText().toString());
        detalle.findViewById(R.id.btnUbicarDireccionDetalle).performClick();
        Host.waitFor(() -> direccion.getText().toString().equals("Bogotá, Cundinamarca, Colombia"));
        detalle.findViewById(R.id.btnGuardarDireccion).performClick();
        Host.waitFor(detalle::isFinishing);
        // Saving after locating updates the same row: column 1 holds the new text and the count
        // stays at 1.
        Cursor guardada = bd.CargarDirecciones();
        assertTrue(guardada.moveToFirst());
        assertEquals("Bogotá, Cundinamarca, Colombia", guardada.getString(1));
        assertEquals(1, guardada.getCount());

        lista.pause().resume();
        Host.clickItem(lista.get(), R.id.lvMisDirecciones, 0);
        final Activity borrar = Host.next(lista.get());
        borrar.findViewById(R.id.btnEliminarDireccion).performClick();
        Host.waitFor(borrar::isFinishing);
        assertEquals(0, bd.CargarDirecciones().getCount());
    }

    @Test
    public void addressesTravelOverHttpsAndAServerThatDoesNotAnswerIsReported() throws Exception {
        // serverDown sends only http requests to a closed port. Loading the list then reports the
        // connection toast with its progress bar hidden, while saving still stores the address.
        Host.serverDown(uri -> uri.getScheme().equals("http"));
        ActivityController<direcciones> lista = Robolectric.buildActivity(direcciones.class).setup();
        Host.waitFor(() -> "Por favor verifique su conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, lista.get().findViewById(R.id.progressBarDirecciones).getVisibility());

        newAddress(lista.get(), "Casa");
        assertEquals(1, bd.CargarDirecciones().getCount());

        // Now every request fails. Saving from the detail screen shows the error toast, hides the
        // progress bar and leaves the screen open.
        Host.serverDown(uri -> true);
        lista.pause().resume();
        Host.clickItem(lista.get(), R.id.lvMisDirecciones, 0);
        Activity detalle = Host.next(lista.get());
        detalle.findViewById(R.id.btnGuardarDireccion).performClick();
        Host.waitFor(() -> "Error al registrar los datos, intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, detalle.findViewById(R.id.progressBarDireccionDetalle).getVisibility());
        assertFalse(detalle.isFinishing());
    }

    @Test
    public void storedAddressesComeFromTheServerAndPayingOpensPago() throws Exception {
        ActivityController<direcciones> lista = Robolectric.buildActivity(direcciones.class).setup();
        newAddress(lista.get(), "Oficina");
        Cursor guardada = bd.CargarDirecciones();
        guardada.moveToFirst();
        // The address is removed only locally, so the next list has to come from the server.
        bd.EliminarDireccion(guardada.getString(0));

        // With pago_o_no set to "PAGO", the list shows a back icon on its menu button, and tapping
        // an address starts pago.
        menu_app.pago_o_no = "PAGO";
        final Activity pagando = Robolectric.buildActivity(direcciones.class).setup().get();
        Host.waitFor(() -> direcciones.listaDireccionesNombre.size() == 1);
        assertEquals("Oficina", direcciones.listaDireccionesNombre.get(0));
        // The address from the server is stored again, bringing the local count back to 1.
        assertEquals(1, bd.CargarDirecciones().getCount());
        assertEquals(R.drawable.volver,
                shadowOf(((ImageButton) pagando.findViewById(R.id.btnMenuDirecciones)).getDrawable()).getCreatedFromResId());
        Host.clickItem(pagando, R.id.lvMisDirecciones, 0);
        assertEquals(pago.class.getName(), shadowOf(pagando).getNextStartedActivity().getComponent().getClassName());
    }
}
