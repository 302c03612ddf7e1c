/*
 * Sends form-encoded HTTP POST requests in the background and reports each response to a
 * ConnexionListener. The caller sets the URL, listener, an optional Context for a progress dialog
 * and an optional AES key, then calls sendConnexion, which encodes the parameter map with getQuery
 * and passes it to startTask. startTask launches an HttpPostTask. Off the main thread, that task
 * may wrap the body in one encrypted data field and posts it with limited retries; back on the
 * main thread it decrypts the reply and calls descargaTerminada. Call the setters before
 * sendConnexion, because the running task reads them through the static accessors.
 */
package com.dorrovio.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Connexion contiene metodos para la gestion de llamadas por --> POST
 *
 */
public class Connexion  {

    /**
     * logTag is the subtag passed to every Logger call; a null connexionUrl makes sendConnexion
     * refuse to start a request.
     */
    private String logTag = "UtilLib - Connexion", connexionUrl = null;
    private HttpPostTask task = null;
    /**
     * connexionFinished becomes true in onPostExecute of a completed task; nothing shown resets
     * it, so after the first completed request it stays true for later ones.
     */
    private boolean progressDialogEnabled = false, encryptionEnabled = true,
            connexionFinished = false;
    private Context context = null;
    /**
     * requestName is echoed back to descargaTerminada so one listener can tell several requests
     * apart; a null aesKey disables encryption and decryption even when encryptionEnabled is true.
     */
    private String requestName = "", aesKey = null;
    private ConnexionListener listener;

    /**
     * Contructor
     */
    public Connexion(){

    }

    /**
     * Contructor
     * @param encryption Con cifrado
     * @param aesKey Clave de cifrado AES
     */
    public Connexion(boolean encryption, String aesKey){
        // With encryption true but a null key, wrapEncrypted and decryptResponse pass bodies
        // through unchanged.
        this.aesKey = aesKey;
        this.encryptionEnabled = encryption;
    }

    /**
     * Método que obtiene el texto formateado para hacer la llamada
     * @param params mapa con los parámetros de la llamada
     * @return String con los parámetros codificados
     */
    private String getQuery(Map<String, String> params) {
        // Joins entries as key=value separated by &, each side URL-encoded as UTF-8, in the map's
        // iteration order; for example {"q":"a b"} yields q=a+b. A null key or value becomes an
        // empty side, so a null key gives "=value", and an empty map gives "".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            String value = params.get(key);
            try {
                result.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                result.append("=");
                result.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a required charset on every Java platform, so this unchecked exception
                // only signals a broken runtime.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return result.toString();
    }

    /**
     * Método que inicia el processo de la llamada
     * @param query parámetros codificados de la llamada
     */
    private void startTask(String query) {
        // Both failure paths report twice: descargaTerminada receives a JSON string with error
        // "si" and a description, then onError receives the same description.
        if(connexionUrl != null) {
            // Se inicia el proceso de solicitud http POST
            try {
                // The new task replaces the reference cancel uses, so cancel only acts on the most
                // recently started task.
                task = new HttpPostTask(query, Connexion.this);

                // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
                // AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                if(listener!= null) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("error", "si");
                        errorJson.put("errorDescripcion", "Error Antes de entrar en el AsyncTask");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    listener.descargaTerminada(requestName, errorJson.toString());
                    listener.onError("Error Antes de entrar en el AsyncTask");
                }
            }
        } else {
            if(listener != null) {
                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put("error", "si");
                    errorJson.put("errorDescripcion", "Error no existe url de conexion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.descargaTerminada(requestName, errorJson.toString());
                listener.onError("Error no existe url de conexion");
            }
        }
    }

    /**
     * cancel(true) may interrupt the network thread; a cancelled AsyncTask skips onPostExecute, so
     * no listener callback arrives and connexionFinished is not set.
     */
    public void cancel(){
        if(task != null){
            task.cancel(true);
            task = null;
        }
    }

    public boolean getIfConexionFinished(){
        return connexionFinished;
    }

    private void setRequestName(String requestName){
        this.requestName = requestName;
    }

    /**
     * With encryption active the whole URL-encoded query is encrypted and sent as the single form
     * field data, its ciphertext escaped by Uri.encode; otherwise the query goes out as is.
     */
    private String wrapEncrypted(String body) {
        if (encryptionEnabled && aesKey != null) {
            return "data=" + Uri.encode(UtilsFunctions.encrypt(body, aesKey));
        }
        return body;
    }

    /**
     * Called only for replies that are not local error strings; with encryption off the raw server
     * text is returned.
     */
    private String decryptResponse(String body) {
        if (encryptionEnabled && aesKey != null) {
            return UtilsFunctions.decrypt(body, aesKey);
        }
        return body;
    }


    /**
     * Static and weakly referenced so a request waiting to run or to report does not keep the
     * Connexion, and the Context it holds, alive. Once the owner is collected, doInBackground
     * sends nothing and onPostExecute returns without callbacks.
     */
    public static class HttpPostTask extends AsyncTask<Void, Integer, String> {

        /**
         * body starts as the plain query and is replaced by its encrypted form in doInBackground;
         * requestName is copied at construction, so a later sendConnexion on the same Connexion
         * does not relabel this task's result.
         */
        private String body, requestName;
        private ProgressDialog progressDialog;
        private WeakReference<Connexion> connexionRef;

        /**
         * The dialog is built here, on the thread that creates the task, and only when a Context
         * and the flag are both set at that moment.
         */
        public HttpPostTask(String body, Connexion connexion) {
            this.connexionRef = new WeakReference<>(connexion);
            this.body = body ;
            this.requestName = getRequestName(connexion);
            if(getContext(connexionRef.get()) != null && isProgressDialogEnabled(connexionRef.get())) {
                progressDialog = new ProgressDialog(getContext(connexionRef.get()));
                progressDialog.setCancelable(true);
            }
        }

        @Override
        public String doInBackground(Void... voids) {

            // If the owner is already collected, nothing is sent; the weak reference stays empty,
            // so onPostExecute also stops early.
            Connexion connexion = connexionRef.get();
            if (connexion == null) return null;
            body = encryptPayload(connexion,body);

            // When encryption produced the text error, Uri.encode leaves it unchanged, and this
            // match turns that case into a local error string without contacting the server.
            if (body.equals("data=error")) return "error - AsyncHttpPost --> Encryption -->";
            String result = "";
            // Up to three attempts: only an EOFException retries, and any other exception ends the
            // loop at once. After three EOFExceptions the result is the error string built from
            // the last one. A successful read returns immediately.
            for (int i = 0; i < 3; i++) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(getConnexionUrl(connexion));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // 15 s to connect and 10 s per read; a timeout is not an EOFException, so it
                    // ends the loop without retrying.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    // Fixed-length mode needs the exact UTF-8 byte count, which matches what the
                    // UTF-8 writer below sends; a non-ASCII character counts as more than one
                    // byte.
                    urlConnection.setFixedLengthStreamingMode(body.getBytes(StandardCharsets.UTF_8).length);
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(body);
                    out.flush();
                    out.close();
                    // HttpURLConnection throws here for HTTP status 400 and above, which lands in
                    // the generic catch without a retry.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    reader.close();
                    // readLine drops line terminators, so a multi-line reply is joined without
                    // separators.
                    result = sb.toString();
                    return result;
                } catch (EOFException e) {
                    // Se reintenta la llamada
                    Logger.e(getLogTag(connexion), "AsyncHttpPost Int " + i + " --> IO Error --> " + e.getMessage(), e);
                    result =  "error - AsyncHttpPost --> IO Error --> " + e.getMessage();
                } catch (Exception e) {
                    Logger.e(getLogTag(connexion), "AsyncHttpPost " + i + " --> IO Error --> " + e.getMessage(), e);
                    result =  "error - AsyncHttpPost --> IO Error --> " + e.getMessage();
                    break;
                } finally {
                    // Runs on every exit path, including the return inside try, so each attempt's
                    // connection is released.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            return result;
        }

        @Override
        public void onCancelled() {


        }

        @Override
        public void onPreExecute() {
            // Same condition that guarded the dialog's creation in the constructor.
            if(getContext(connexionRef.get()) != null && isProgressDialogEnabled(connexionRef.get())) {
                progressDialog.show();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            int index = values[0];
        }

        @Override
        public void onPostExecute(String result) {

            // Owner collected: return without touching the dialog or any listener.
            if(connexionRef.get() == null){
                return;
            }

            if(getContext(connexionRef.get()) != null && isProgressDialogEnabled(connexionRef.get()))
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            // Local failures carry the prefix "error - AsyncHttpPost" and are never decrypted;
            // they reach onError and then descargaTerminada with the same text. Server replies are
            // decrypted and reach only descargaTerminada.
            if (!result.startsWith("error - AsyncHttpPost")) {
                result = decryptResponse(connexionRef.get(),result);
            }
            else{
                if(getListener(connexionRef.get()) != null)
                    getListener(connexionRef.get()).onError(result);
            }

            // Marked finished before the final callback, so a listener that checks
            // getIfConexionFinished from descargaTerminada sees true.
            setConnexionFinished(connexionRef.get(),true);
            if(getListener(connexionRef.get()) != null)
                getListener(connexionRef.get()).descargaTerminada(requestName,result);
        }
    }

    /**
     * The URL is checked here before encoding, so a missing URL reports through onError only,
     * unlike startTask's branch, which also calls descargaTerminada.
     */
    public void sendConnexion(String requestName, HashMap<String, String> parametrosQuery){
        setRequestName(requestName);
        if(connexionUrl != null) {
            Logger.v(logTag, "[" + requestName + "] - Enviando");
            String query = getQuery(parametrosQuery);
            startTask(query);
        } else {
            if(listener != null)
                listener.onError("Falta url de Conexion");
            Logger.e(logTag, "Falta url de Conexion");
        }
    }

    /**
     * Método para configurar la clave de cifrado
     * @param key clave de cifrado
     */
    public void setAESKey(String key) {
        aesKey = key;
    }

    /**
     * Configuración de la clase listener
     * @param listener usado para enviar la respuesta
     */
    public void setConnexionListener(ConnexionListener listener) {
        this.listener = listener;
    }

    /**
     * Método para guardar la URL de conexión
     * @param connexionUrl url
     */
    public void setConnexionUrl(String connexionUrl) {
        this.connexionUrl = connexionUrl;
    }

    /**
     * Método para configurar el contexto
     * @param context contexto
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Método para configurar el cifrado en llamada
     * @param encriptacion cifrado
     */
    public void setEncryption(boolean encriptacion) {
        encryptionEnabled = encriptacion;
    }

    /**
     * Método para configurar si se muestra el ProgressDialog
     * durante la ejecución de la llamada
     * @param mostrarProgress automostrar
     */
    public void setProgressDialog(boolean mostrarProgress) {
        progressDialogEnabled = mostrarProgress;
    }

    /**
     * Each static accessor below reads or writes one member of the given Connexion and throws
     * NullPointerException for null; HttpPostTask calls them on the object its weak reference
     * yields.
     */
    public static String encryptPayload(Connexion connexion, String body) {
        return connexion.wrapEncrypted(body);
    }

    public static String getLogTag(Connexion connexion) {
        return connexion.logTag;
    }

    public static boolean isProgressDialogEnabled(Connexion connexion) {
        return connexion.progressDialogEnabled;
    }

    public static Context getContext(Connexion connexion) {
        return connexion.context;
    }

    public static String getConnexionUrl(Connexion connexion) {
        return connexion.connexionUrl;
    }

    public static String decryptResponse(Connexion connexion, String result) {
        return connexion.decryptResponse(result);
    }

    /**
     * Returns the value it stored, not the previous one.
     */
    public static boolean setConnexionFinished(Connexion connexion, boolean connexionFinished) {
        connexion.connexionFinished = connexionFinished;
        return connexionFinished;
    }

    public static ConnexionListener getListener(Connexion connexion) {
        return connexion.listener;
    }

    public static String getRequestName(Connexion connexion) {
        return connexion.requestName;
    }


}
