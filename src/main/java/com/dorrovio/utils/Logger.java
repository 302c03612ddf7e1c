package com.dorrovio.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Logger, gestiona el sistema de logs
 * <p>
 *
 */

public class Logger {

    /**
     * By default, messages go to the in-memory JSON buffer rather than logcat, until
     * setLoggingActive(true) is called.
     */
    private static boolean logToJson = true;
    private static String tag = "spslib";
    /**
     * A message passes when loggingLevel <= its own level. The default lets only e() through, and
     * none(6) blocks everything.
     */
    private static LOG_LEVEL loggingLevel = LOG_LEVEL.error;
    /**
     * Emptied and replaced by getLogMesages, or replaced with a new array when it grows too large.
     */
    private static JSONArray logBuffer = new JSONArray();

    /**
     * Each entry is {"msg","subTag","level"}, where level is the numeric value 1 to 5.
     */
    private static void appendJsonLog(String msg, String tag, int level) {
        JSONObject object = new JSONObject();
        try {
            object.put("msg", msg);
            object.put("subTag", tag);
            object.put("level", level);

            logBuffer.put(object);
            // Se vacía el buffer cuando supera el tamaño máximo
            if ((logBuffer.toString().getBytes().length) > 200000) {
                logBuffer = new JSONArray();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Envía un mensaje de Debug
     *
     * @param msg Mensaje
     */
    public static void d(String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.debug.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.debug.getValue());
            } else {
                Log.d(tag, msg);
            }
        }
    }

    /**
     * Envía un mensaje de Debug
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     */
    public static void d(String tag, String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.debug.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.debug.getValue());
            } else {
                // The subtag goes in brackets under the main tag: tag "Net" with msg "ok" logs
                // "[Net] ok".
                Log.d(Logger.tag, '[' + tag + "] " + msg);
            }
        }
    }

    /**
     * Envía un mensaje de Error
     *
     * @param msg Mensaje
     */
    public static void e(String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.error.getValue());
            } else {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * Envía un mensaje de Error
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     */
    public static void e(String tag, String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.error.getValue());
            } else {
                Log.e(Logger.tag, '[' + tag + "] " + msg);
            }
        }
    }

    /**
     * Envía un mensaje de Error
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     * @param throwable throwable
     */
    public static void e(String tag, String msg, Throwable throwable) {
        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson) {
                // JSON keeps only throwable.toString(); the stack trace reaches only logcat.
                appendJsonLog(msg + " ------ " + throwable, tag, LOG_LEVEL.error.getValue());
            } else {
                Log.e(Logger.tag, '[' + tag + "] " + msg, throwable);
            }
        }
    }

    /**
     * Get si escribimos los logs a json
     *
     * @return true si los logs se escriben a json
     */
    public static boolean getIfLogMesagesToJson() {
        return logToJson;
    }

    /**
     * Obtenemos el JSONArray con los mensajes de Logs y se vacía el buffer
     *
     * @return JSONArray
     */
    public static JSONArray getLogMesages() {
        // Returns the current array and starts a new one, so each message is handed out only once.
        JSONArray mensajes = logBuffer;
        logBuffer = new JSONArray();
        return mensajes;
    }

    /**
     * The inverse of logToJson: true means messages go to logcat.
     */
    public static boolean getLoggingActive() {
        return !logToJson;
    }

    public static LOG_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Envía un mensaje de Info
     *
     * @param msg Mensaje
     */
    public static void i(String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.info.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.info.getValue());
            } else {
                Log.i(tag, msg);
            }
        }
    }

    /**
     * Envía un mensaje de Info
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     */
    public static void i(String tag, String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.info.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.info.getValue());
            } else {
                Log.i(Logger.tag, '[' + tag + "] " + msg);
            }
        }
    }

    /**
     * Activa el log del sistema; si no está activo los Log se escriben en Json
     * @param log True/False
     */
    public static void setLoggingActive(boolean log) {
        logToJson = !log;
    }

    /**
     * Configura el nivel de log que se mostrará. Por Defecto sólo
     * muestra los mensajes de Error
     *
     * @param loggingLevel nivel de log
     */
    public static void setLoggingLevel(LOG_LEVEL loggingLevel) {
        Logger.loggingLevel = loggingLevel;
    }

    /**
     * Configura el tag general. Al mismo se le añade un sub tag -cuando se usan los metodos con
     * este parametro- para mostrar los mensajes de Log
     *
     * @param mainTag Tag principal
     */
    public static void setTag(String mainTag) {
        tag = mainTag;
    }

    /**
     * Envía un mensaje de Verbose
     *
     * @param msg Mensaje
     */
    public static void v(String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.verbose.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.verbose.getValue());
            } else {
                Log.v(tag, msg);
            }
        }
    }

    /**
     * Envía un mensaje de Verbose
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     */
    public static void v(String tag, String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.verbose.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.verbose.getValue());
            } else {
                Log.v(Logger.tag, '[' + tag + "] " + msg);
            }
        }
    }

    /**
     * Envía un mensaje de Warning
     *
     * @param msg Mensaje
     */
    public static void w(String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.warning.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.warning.getValue());
            } else {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Envía un mensaje de Warning
     *
     * @param tag Subtag que se añade al tag del Sistema
     * @param msg Mensaje
     */
    public static void w(String tag, String msg) {
        if (loggingLevel.getValue() <= LOG_LEVEL.warning.getValue()) {
            if (logToJson) {
                appendJsonLog(msg, tag, LOG_LEVEL.warning.getValue());
            } else {
                Log.w(Logger.tag, '[' + tag + "] " + msg);
            }
        }
    }

    /**
     * Niveles de Log disponibles
     */
    public enum LOG_LEVEL {
        /**
         * Filtering compares these numbers, so the order from least to most severe must be kept.
         */
        verbose(1),
        debug(2),
        info(3),
        warning(4),
        error(5),
        none(6);
        private int value;

        LOG_LEVEL(int d) {
            this.value = d;
        }

        public int getValue() {
            return value;
        }

    }
}
