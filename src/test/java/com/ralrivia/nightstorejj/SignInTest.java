/*
 * Covers the start flow and Facebook sign-in. Host.start opens the first screen, which stores a
 * push token and shows the login screen until a client is stored. Sign-in reads the profile set
 * with Host.facebookProfile, checks the birth date, registers the client with the server and
 * stores it locally. It then opens the menu, or the addresses screen when the static
 * menu_app.pago_o_no is "PAGO". yearsAgo gives dates relative to today for the age checks.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start (inicio) and Facebook sign-in (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /**
     * Today's date moved back by whole years, formatted as dd/MM/yyyy, the same form the stored
     * client's birth date takes.
     */
    static String yearsAgo(int years) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("dd/MM/yyyy").format(date.getTime());
    }

    @Test
    public void startStoresTokenAndOpensLoginThenMenuOnceAClientIsStored() throws Exception {
        Activity login = Host.start(false);
        assertTrue(login instanceof MainActivity);
        Cursor token = new BaseDatos(login).open().CargarToken();
        assertTrue(token.moveToFirst());
        // Only the token's prefix is checked.
        assertTrue(token.getString(0).startsWith("APA91"));

        // Storing a client directly is enough for the next start to skip the login screen.
        new BaseDatos(login).open().CrearCliente("7", "Ana", "Gómez", "female", "15/03/1990", "ana@example.com", "Bogotá");
        assertTrue(Host.start(false) instanceof menu_app);
    }

    @Test
    public void adultFacebookProfileIsRegisteredStoredAndOpensMenu() throws Exception {
        Activity menu = Host.signIn();
        assertTrue(menu instanceof menu_app);
        Cursor cliente = new BaseDatos(menu).open().CargarCliente();
        assertTrue(cliente.moveToFirst());
        assertEquals("Ana", cliente.getString(1));
        assertEquals("15/03/1990", cliente.getString(4));
    }

    @Test
    public void payingSignInOpensAddressesAndHidesGuest() throws Exception {
        Host.facebookProfile("15/03/1990");
        // Set before start so that the login screen sees the paying state when it is created.
        menu_app.pago_o_no = "PAGO";
        final Activity login = Host.start(false);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.btnInvitado).getVisibility());
        // Sign-in completes asynchronously; peeking ends the wait without consuming the intent
        // that Host.next then reads.
        login.findViewById(R.id.authButton).performClick();
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(Host.next(login) instanceof direcciones);
    }

    @Test
    public void underAgeBadDateOrNoProfileRegisterNobody() throws Exception {
        Activity login = Host.start(false);
        // With no profile the user is null, and the click ends without any toast.
        login.findViewById(R.id.authButton).performClick();
        assertNull(ShadowToast.getLatestToast());

        Host.facebookProfile(yearsAgo(17));
        login.findViewById(R.id.authButton).performClick();
        assertEquals("Eres menor de edad, no puedes ingresar", ShadowToast.getTextOfLatestToast());

        // 31 February is an impossible date and is refused separately from the age check.
        Host.facebookProfile("31/02/1990");
        login.findViewById(R.id.authButton).performClick();
        assertEquals("Por favor verifique la fecha de nacimiento", ShadowToast.getTextOfLatestToast());

        // None of the three attempts started a screen or stored a client.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, new BaseDatos(login).open().CargarCliente().getCount());
    }

    @Test
    public void registrationTheServerDoesNotAnswerIsReportedAndCanBeTriedAgain() throws Exception {
        Host.facebookProfile("15/03/1990");
        final Activity login = Host.start(false);
        // The server goes down after the login screen opens, so only the registration request
        // fails.
        Host.serverDown(uri -> true);
        login.findViewById(R.id.authButton).performClick();
        Host.waitFor(() -> "Error al registrar los datos, intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBarMainActivity).getVisibility());
        // The email registration button is usable again, so the user can try again.
        assertTrue(login.findViewById(R.id.btnRegistroEmail).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestAndRegistroButtonsOpenTheirScreens() throws Exception {
        Activity login = Host.start(false);
        // The guest button opens the menu without any sign-in.
        login.findViewById(R.id.btnInvitado).performClick();
        assertTrue(Host.next(login) instanceof menu_app);
        login.findViewById(R.id.btnRegistroEmail).performClick();
        assertTrue(Host.next(login) instanceof registro);
    }
}
