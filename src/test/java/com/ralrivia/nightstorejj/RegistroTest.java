/*
 * Covers the email registration form. Tests place the device at a simulated GPS fix, open the form
 * from the login screen and wait until it shows the city for that fix. They then fill it with fill
 * and press Registrar. Success stores the client locally with the city and opens the main menu. A
 * dead server, an empty field, an under-age date or an impossible date each end in a toast, with
 * no screen started. One test checks the banner height against the display under an xhdpi
 * configuration.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The registration form (registro). */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    static void deviceAt(double latitude, double longitude) {
        // Location and the GPS provider are enabled before the fix is simulated, so the form's
        // location request can receive it.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Overwrites every field, so repeated calls on one form leave only the latest values; the
     * surname, sex and email are always the same.
     */
    static void fill(Activity form, String nombre, String dia, String mes, String anho) {
        ((TextView) form.findViewById(R.id.txtNombreCliente)).setText(nombre);
        ((TextView) form.findViewById(R.id.txtApellidoCliente)).setText("Pérez");
        form.findViewById(R.id.btnMasculino).performClick();
        ((TextView) form.findViewById(R.id.txtDIA)).setText(dia);
        ((TextView) form.findViewById(R.id.txtMES)).setText(mes);
        ((TextView) form.findViewById(R.id.txtANHO)).setText(anho);
        ((TextView) form.findViewById(R.id.txtCorreo)).setText("luis@example.com");
    }

    /** Opens the form from the start, the device being in Medellín, once the form shows that city. */
    static Activity formInMedellin() throws Exception {
        // These coordinates must resolve to "Medellín" in the form's location label.
        deviceAt(6.25, -75.56);
        Activity login = Host.start(false);
        login.findViewById(R.id.btnRegistroEmail).performClick();
        final Activity form = Host.next(login);
        final TextView ciudad = (TextView) form.findViewById(R.id.tvLocalizacion);
        // The city appears asynchronously, so callers get a form whose location is already set.
        Host.waitFor(() -> ciudad.getText().toString().equals("Medellín"));
        return form;
    }

    @Test
    public void formRegistersClientWithTheDevicesCityAndOpensMenu() throws Exception {
        final Activity form = formInMedellin();

        fill(form, "Luis", "05", "11", "1985");
        form.findViewById(R.id.btnRegistrar).performClick();
        // Registration answers asynchronously; peeking ends the wait once any screen has been
        // started, without consuming the intent that Host.next then reads.
        Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertTrue(Host.next(form) instanceof menu_app);
        Cursor cliente = new BaseDatos(form).open().CargarCliente();
        assertTrue(cliente.moveToFirst());
        assertEquals("Luis", cliente.getString(1));
        // Day, month and year are joined with slashes as typed, so zero-padded input stays padded.
        assertEquals("05/11/1985", cliente.getString(4));
        // Column 6 holds the city taken from the location label.
        assertEquals("Medellín", cliente.getString(6));
    }

    @Test
    public void registrationTheServerDoesNotAnswerIsReported() throws Exception {
        final Activity form = formInMedellin();

        // The server goes down only after the city shows, so the failure hits the registration and
        // not the wait for the city.
        Host.serverDown(uri -> true);
        fill(form, "Luis", "05", "11", "1985");
        form.findViewById(R.id.btnRegistrar).performClick();
        Host.waitFor(() -> "Error al registrar los datos, intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.progressBarRegistro).getVisibility());
        // A null here means no screen was started.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerIsAFifthOfTheScreenAtAnyDensity() throws Exception {
        Activity form = Robolectric.buildActivity(registro.class).setup().get();
        // Integer division: an 800-pixel-high display gives a 160-pixel banner, and the xhdpi
        // qualifier checks that the rule holds beyond the default density.
        assertEquals(form.getWindowManager().getDefaultDisplay().getHeight() / 5, form.findViewById(R.id.imageView).getLayoutParams().height);
    }

    @Test
    public void emptyFieldUnderAgeAndBadDateAreRefused() throws Exception {
        Activity form = Robolectric.buildActivity(registro.class).setup().get();
        fill(form, "", "05", "11", "1985");
        form.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Por favor verifique los campos", ShadowToast.getTextOfLatestToast());

        // Today's date seventeen years back, split into dd, MM and yyyy for the three boxes.
        String[] hoy = SignInTest.yearsAgo(17).split("/");
        fill(form, "Luis", hoy[0], hoy[1], hoy[2]);
        form.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Eres menor de edad, no puedes ingresar", ShadowToast.getTextOfLatestToast());

        // 30 February is refused as a date even though each part is in range on its own.
        fill(form, "Luis", "30", "02", "1985");
        form.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Por favor verifique la fecha de nacimiento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
