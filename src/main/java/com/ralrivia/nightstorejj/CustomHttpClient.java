/*
 * Sends form POSTs and plain GETs to the shop's back end through HttpURLConnection and returns
 * each response body as a UTF-8 string. Both calls finish in leerRespuesta, which reads the whole
 * body and then disconnects.
 */
package com.ralrivia.nightstorejj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The screens' requests to the shop's back end: each call returns the body of the answer as text.
 */
public class CustomHttpClient {

    /** Sends the parameters as a UTF-8 form POST. */
    public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
        // Builds the urlencoded body by joining pairs with '&' and encoding each name and value,
        // so a pair named "a b" with value "x&y" becomes "a+b=x%26y".
        StringBuilder formulario = new StringBuilder();
        for (NameValuePair parametro : postParameters) {
            if (formulario.length() > 0) {
                formulario.append('&');
            }
            formulario.append(URLEncoder.encode(parametro.getName(), "UTF-8")).append('=').append(URLEncoder.encode(parametro.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream salida = conn.getOutputStream();
        salida.write(formulario.toString().getBytes("UTF-8"));
        // The body must be written and closed before leerRespuesta asks for the response.
        salida.close();
        return leerRespuesta(conn);
    }

    public static String executeHttpGet(String url) throws Exception {
        return leerRespuesta((HttpURLConnection) new URL(url).openConnection());
    }

    private static String leerRespuesta(HttpURLConnection conn) throws IOException {
        try {
            // When the server answers with an HTTP error status, getInputStream throws, so the
            // caller gets an exception and no body.
            InputStream entrada = conn.getInputStream();
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
            byte[] bloque = new byte[4096];
            int leidos;
            while ((leidos = entrada.read(bloque)) != -1) {
                cuerpo.write(bloque, 0, leidos);
            }
            entrada.close();
            return cuerpo.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
