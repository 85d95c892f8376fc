/*
 * Covers the profile screen and push messages. The profile test signs in and checks that perfil
 * shows the stored client. It then saves three times: first refused for an empty surname, then
 * accepted with the local row rewritten in place, then failed with the server down. The push test
 * hands a GCM receive intent to the receiver, runs the service that started, and follows the
 * posted notification into the mensaje screen.
 */
package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile (perfil) and push messages (GCMIntentService, mensaje). */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndPushTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    @Test
    public void profileShowsTheStoredClientAndSavesItsChangesOnTheServer() throws Exception {
        // The screen splits the stored birth date into day, month and year boxes, hence "03" in
        // the month box.
        BaseDatos bd = new BaseDatos(Host.signIn()).open();
        Cursor antes = bd.CargarCliente();
        antes.moveToFirst();
        final Activity perfil = Robolectric.buildActivity(perfil.class).setup().get();
        assertEquals("Ana", Host.text(perfil, R.id.txtNombreClientePerfil));
        assertEquals("03", Host.text(perfil, R.id.txtMESPerfil));
        assertEquals("ana@example.com", Host.text(perfil, R.id.txtCorreoPerfil));

        ((TextView) perfil.findViewById(R.id.txtApellidoClientePerfil)).setText("");
        perfil.findViewById(R.id.btnGuardarPerfil).performClick();
        // Validation runs before any request, so the refusal toast is there at once, with no wait.
        assertEquals("Por favor verifique los campos", ShadowToast.getTextOfLatestToast());

        ((TextView) perfil.findViewById(R.id.txtApellidoClientePerfil)).setText("Gómez Ruiz");
        ((TextView) perfil.findViewById(R.id.txtDIAPerfil)).setText("16");
        // Only the day changes, so the saved birth date is rebuilt from the new day plus the month
        // and year already shown.
        perfil.findViewById(R.id.btnGuardarPerfil).performClick();
        Host.waitFor(() -> "Datos actualizados".equals(ShadowToast.getTextOfLatestToast()));
        Cursor despues = bd.CargarCliente();
        // The update rewrites the single client row and keeps its id, instead of adding a second
        // client.
        assertEquals(1, despues.getCount());
        despues.moveToFirst();
        assertEquals(antes.getString(0), despues.getString(0));
        assertEquals("Gómez Ruiz", despues.getString(2));
        assertEquals("16/03/1990", despues.getString(4));

        // The same screen is saved again with every request failing, and the progress bar must end
        // hidden.
        Host.serverDown(uri -> true);
        perfil.findViewById(R.id.btnGuardarPerfil).performClick();
        Host.waitFor(() -> "Error al guardar los datos, intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, perfil.findViewById(R.id.progressBarPerfil).getVisibility());
    }

    @Test
    public void pushMessageNotifiesAndOpensMensajeWhoseButtonClosesIt() throws Exception {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hoy envío gratis");
        // The receiver is called directly with the application context; the service it starts runs
        // only when Host.runStartedServices drives it.
        new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), gcm);
        Host.runStartedServices();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification must carry the message text as its content text.
        Notification notificacion = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hoy envío gratis", notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's pending intent is opened as an activity to reach the screen it
        // targets.
        Activity mensaje = Host.show(shadowOf(notificacion.contentIntent).getSavedIntent()).get();
        assertTrue(mensaje instanceof mensaje);
        // The mensaje button only closes the screen.
        mensaje.findViewById(R.id.btnIrInicio).performClick();
        assertTrue(mensaje.isFinishing());
    }
}
