/*
 * Stand-in for the app's two remote servers, for runs and tests on this machine:
 *   - the work-time server  POST /api.php               (key "YOUR_CONNEXION_KEY")
 *   - the push server       POST /apis/api_push_v3.php  (key "ENCRYPTION_KEY_PLACEHOLDER")
 * The app reaches it through the system properties api.url and push.url, which ServerClient and
 * PushLibFirebaseMessagingService read in place of their built-in URLs.
 *
 * It speaks the app's transport (com.dorrovio.utils.Connexion): a form body "data=<url-encoded
 * ciphertext>" whose plain text is itself a form query, with "tarea" naming the function. Requests
 * and replies are encrypted as com.dorrovio.utils.UtilsFunctions does: AES/CBC/PKCS5Padding, key = SHA-256
 * of the key string, a random 16-byte IV before the cipher text, Base64 without line breaks.
 * Every reply is HTTP 200; an error is {"error":"Si","error_txt":...} from the work-time server, as
 * ServerClient reads it, and {"error":"si","errorDescripcion":...} from the push server, as
 * PushRequestHandler reads it.
 * State (users, company, activities, projects, days, stops, project times, device tokens, push
 * registrations) lives in memory, loaded from a seed file (format: stubs/seed.txt); every reply is
 * computed from the request and that state. Binds 127.0.0.1 only. JDK only.
 *
 * Run alone:  java stubs/StandInServer.java [port] [seed-file]
 *             (port 0 = any free port; the first line on stdout is "port <n>")
 * In a test:  StandInServer server = StandInServer.start(0, Paths.get("stubs/seed.txt"));
 *             System.setProperty("api.url", server.apiUrl());
 *             System.setProperty("push.url", server.pushUrl());
 *             ... server.received("login") ... server.reset() ... server.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    public static final String API_KEY = "YOUR_CONNEXION_KEY";
    public static final String PUSH_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    public static final String API_PATH = "/api.php";
    public static final String PUSH_PATH = "/apis/api_push_v3.php";

    /** One request as the server understood it: path, function (tarea), decrypted parameters, plain reply. */
    public record Received(String path, String function, Map<String, String> params, String reply) {}

    // ---------------------------------------------------------------- state

    record Company(int id, String nombre, String hash, String nombreCompleto, String verTarjeta) {}
    record User(int id, String login, String password, String email, int companyId, String grupo, String verTarjeta) {
        String hash() { return userHash(login); }
    }
    record Activity(int id, String nombre, boolean pause) {}
    record Project(int id, String nombre, String color, int padre) {}

    static final class Day {
        final int id, userId; final LocalDate date; long inicio; Long fin; String lat = "", lon = "";
        Day(int id, int userId, LocalDate date, long inicio) { this.id = id; this.userId = userId; this.date = date; this.inicio = inicio; }
    }
    static final class Stop {
        final int id, userId, dayId; int actId; long ini; Long fin;
        String latIni = "", lonIni = "", latFin = "", lonFin = "", retraso = "";
        Stop(int id, int userId, int dayId) { this.id = id; this.userId = userId; this.dayId = dayId; }
    }
    static final class ProjectTime {
        final int id, userId, proId; final long ini; Long fin;
        ProjectTime(int id, int userId, int proId, long ini) { this.id = id; this.userId = userId; this.proId = proId; this.ini = ini; }
    }
    static final class PushRegistration {
        String jsonApp, jsonDevice, jsonLibreria, jsonGeo;
        final List<String> previousTokens = new ArrayList<>();
    }

    /** An application error: answered as the server's error reply with this text. */
    static final class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    private final Path seed;
    private final HttpServer http;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean verbose;

    private ZoneId seedZone;
    private final Map<Integer, Company> companies = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Activity> activities = new TreeMap<>();
    private final Map<Integer, Project> projects = new LinkedHashMap<>();
    private final List<Day> days = new ArrayList<>();
    private final List<Stop> stops = new ArrayList<>();
    private final List<ProjectTime> projectTimes = new ArrayList<>();
    private final Map<Integer, String> deviceTokens = new LinkedHashMap<>(); // user id -> token
    private final Map<String, PushRegistration> pushRegistrations = new LinkedHashMap<>(); // token -> registration
    private final List<String> pushLogs = new ArrayList<>();
    private int nextId;

    // ---------------------------------------------------------------- start, stop, test access

    private StandInServer(int port, Path seed) throws IOException {
        this.seed = seed;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the state of the seed file. */
    public static StandInServer start(int port, Path seed) throws IOException {
        return new StandInServer(port, seed);
    }

    public int port() { return http.getAddress().getPort(); }
    public String apiUrl() { return "http://127.0.0.1:" + port() + API_PATH; }
    public String pushUrl() { return "http://127.0.0.1:" + port() + PUSH_PATH; }
    public void stop() { http.stop(0); }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** The requests received for one function (tarea), oldest first. */
    public List<Received> received(String function) {
        List<Received> out = new ArrayList<>();
        for (Received r : received()) if (function.equals(r.function())) out.add(r);
        return out;
    }

    /** Reloads the seed file and forgets every request. */
    public synchronized void reset() throws IOException {
        companies.clear(); users.clear(); activities.clear(); projects.clear(); days.clear(); stops.clear();
        projectTimes.clear(); deviceTokens.clear(); pushRegistrations.clear(); pushLogs.clear(); received.clear();
        seedZone = null;
        nextId = 1000;
        loadSeed(Files.readAllLines(seed, StandardCharsets.UTF_8));
    }

    /** The usr_hash the server gives a user: hex SHA-1 of the login name. */
    public static String userHash(String login) { return hex(digest("SHA-1", login)); }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt"));
        server.verbose = true;
        System.out.println("port " + server.port());
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ((path.equals(API_PATH) || path.equals(PUSH_PATH)) && method.equals("POST")) {
                send(ex, 200, serve(path, body));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            if (verbose) e.printStackTrace();
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Decrypts the request, runs the function, logs both and returns the encrypted reply. */
    private String serve(String path, String body) {
        boolean push = path.equals(PUSH_PATH);
        String key = push ? PUSH_KEY : API_KEY;
        // Uri.encode sends '+' as %2B; a bare '+' that was read as a space is put back.
        String plain = decrypt(parseForm(body).getOrDefault("data", "").replace(' ', '+'), key);
        Map<String, String> params = plain.equals("error") ? Map.of() : parseForm(plain);
        String reply = plain.equals("error") ? errorReply(push, "No se pudo descifrar la petición") : call(push, params);
        String function = params.getOrDefault("tarea", "");
        received.add(new Received(path, function, Collections.unmodifiableMap(params), reply));
        if (verbose) System.out.println(path + " " + function + " -> " + reply);
        return encrypt(reply, key);
    }

    private synchronized String call(boolean push, Map<String, String> p) {
        try {
            String function = p.getOrDefault("tarea", "");
            Map<String, Object> reply = push ? pushFunction(function, p) : workFunction(function, p);
            return json(reply);
        } catch (Fail e) {
            return errorReply(push, e.getMessage());
        } catch (RuntimeException e) {
            return errorReply(push, "Datos no válidos: " + e.getMessage());
        }
    }

    private static String errorReply(boolean push, String text) {
        return json(push ? obj("error", "si", "errorDescripcion", text) : obj("error", "Si", "error_txt", text));
    }

    // ---------------------------------------------------------------- work-time server

    private Map<String, Object> workFunction(String function, Map<String, String> p) {
        if (function.equals("login")) return login(p);
        User user = null;
        for (User u : users.values()) if (u.hash().equals(p.get("usr_hash"))) user = u;
        if (user == null) throw new Fail("Usuario no válido, vuelva a iniciar sesión");
        switch (function) {
            case "enviar_device_token": deviceTokens.put(user.id(), required(p, "token")); return obj("resultado", "OK");
            case "obtener_datos_dia": return dayData(user, p);
            case "sincronizar_cliente_servidor": return sync(user, p);
            case "obtener_datos_multiples_dias": return multipleDays(user, p);
            case "editar_dia": return editDay(user, p);
            case "anadir_parada": return addStop(user, p);
            case "editar_parada": setStop(ownStop(user, p), p); return obj("resultado", "OK");
            case "eliminar_parada": stops.remove(ownStop(user, p)); return obj("resultado", "OK");
            case "obtener_proyectos_multiples_dias": return projectTotals(user, p);
            default: throw new Fail("Función desconocida: " + function);
        }
    }

    private Map<String, Object> login(Map<String, String> p) {
        String login = p.getOrDefault("user", "").trim(), password = p.getOrDefault("password", "");
        if (login.isEmpty() || password.isEmpty()) throw new Fail("Introduzca usuario y contraseña");
        for (User u : users.values()) {
            if (!u.login().equalsIgnoreCase(login) || !u.password().equals(password)) continue;
            Company c = companies.get(u.companyId());
            return obj("usr_id", str(u.id()), "usr_hash", u.hash(), "usr_login", u.login(), "usr_email", u.email(),
                    "md5_usr_email", hex(digest("MD5", u.email().trim().toLowerCase())),
                    "emp_nombre", c.nombre(), "emp_nombre_completo", c.nombreCompleto(), "usr_grupo", u.grupo(),
                    "emp_hash", c.hash(), "usr_vertarjeta", u.verTarjeta(), "emp_vertarjeta", c.verTarjeta());
        }
        throw new Fail("Usuario o contraseña incorrectos");
    }

    private Map<String, Object> dayData(User user, Map<String, String> p) {
        LocalDate date = dateParam(p, "dia");
        Map<String, Object> out = obj("actividades", activityMap(), "dia", date.toString());
        Day day = findDay(user.id(), date);
        out.put("segundosTotalesDia", day == null ? 0 : worked(day));
        if (day == null) return out;
        out.put("usr_hor_id", str(day.id));
        out.put("usr_hor_inicio", dateTime(day.inicio));
        out.put("usr_hor_inicio_timestamp", str(day.inicio));
        Long end = dayEnd(day);
        if (end != null) out.put("usr_hor_fin", dateTime(end));
        List<Stop> dayStops = stopsOf(day);
        Map<String, Object> all = new LinkedHashMap<>(), open = new LinkedHashMap<>();
        for (Stop s : dayStops) {
            if (s.actId == 3 && !out.containsKey("parada_comida_inicio")) { // the first lunch stop
                out.put("parada_comida_inicio", dateTime(s.ini));
                if (s.fin != null) out.put("parada_comida_fin", dateTime(s.fin));
            }
            all.put(str(s.id), stopJson(s, false));
            if (s.fin == null) open.put(str(s.id), stopJson(s, false));
        }
        out.put("cuantasParadas", all.size());
        out.put("contadorParadasHoy", all.size());
        out.put("paradasHoy", all);
        out.put("contadorParadasActivas", open.size());
        out.put("paradasActivas", open);
        long from = startOf(date), to = startOf(date.plusDays(1));
        Map<String, Object> projectsToday = new LinkedHashMap<>();
        for (ProjectTime t : projectTimes) {
            if (t.userId != user.id() || !touches(t.ini, t.fin, from, to)) continue;
            Project pr = projects.get(t.proId);
            Map<String, Object> entry = obj("pro_tiem_id", str(t.id), "pro_id", str(t.proId), "pro_nombre", pr.nombre(),
                    "pro_color", pr.color(), "pro_tiem_fecha_ini", dateTime(t.ini));
            if (t.fin != null) entry.put("pro_tiem_fecha_fin", dateTime(t.fin)); // no end: the running project
            projectsToday.put(str(t.id), entry);
        }
        out.put("contadorProyectosHoy", projectsToday.size());
        if (!projectsToday.isEmpty()) out.put("proyectosHoy", projectsToday);
        if (!projects.isEmpty()) out.put("proyectos", projectTree(0));
        return out;
    }

    /** Applies the app's local record (json_datos, api.md §3.5); every step is idempotent. */
    private Map<String, Object> sync(User user, Map<String, String> p) {
        String text = p.getOrDefault("json_datos", "");
        Map<String, Object> data = text.isBlank() || text.equals("null")
                ? Map.of() : asMap(new JsonReader(text).read(), "json_datos");
        for (Map.Entry<String, Object> dayEntry : data.entrySet()) {
            LocalDate date = LocalDate.parse(dayEntry.getKey(), DateTimeFormatter.ofPattern("d-M-yyyy"));
            Map<String, Object> d = asMap(dayEntry.getValue(), dayEntry.getKey());
            // 1. The day: created on first sight, its start never moved afterwards.
            Day day = findDay(user.id(), date);
            if (day == null) {
                Object start = d.get("todayStartDateTimestamp");
                day = new Day(nextId++, user.id(), date, start == null ? now() : longOf(start));
                day.lat = str(d.get("todayStartDateLatitud"));
                day.lon = str(d.get("todayStartDateLongitud"));
                days.add(day);
            }
            // 2. Stops, known by (user, start): a closing entry closes the open one, an opening entry opens it once.
            for (Map.Entry<String, Object> e : asMap(d.get("diccionarioParadasDiarias"), "paradas").entrySet()) {
                long ini = Long.parseLong(e.getKey().trim());
                Map<String, Object> s = asMap(e.getValue(), e.getKey());
                Stop existing = findStop(user.id(), ini);
                if (s.containsKey("paradaFinishDateTimestamp")) {
                    if (existing == null || existing.fin != null) continue;
                    existing.fin = Math.max(ini, longOf(s.get("paradaFinishDateTimestamp")));
                    existing.latFin = str(s.get("latitudFinal"));
                    existing.lonFin = str(s.get("longitudFinal"));
                } else if (existing == null) {
                    Stop stop = new Stop(nextId++, user.id(), day.id);
                    stop.actId = s.containsKey("act_id") ? (int) longOf(s.get("act_id")) : 1;
                    stop.ini = ini;
                    stop.latIni = str(s.get("latitudInicial"));
                    stop.lonIni = str(s.get("longitudInicial"));
                    stop.retraso = str(s.get("contieneRetraso"));
                    stops.add(stop);
                }
            }
            // 3. Projects {pro_id: {ts: {...}}}: close the running entry at ts and open (pro, ts), once.
            for (Map.Entry<String, Object> e : asMap(d.get("diccionarioProyectosDiarios"), "proyectos").entrySet()) {
                int proId = Integer.parseInt(e.getKey().trim());
                if (!projects.containsKey(proId)) throw new Fail("Proyecto desconocido: " + proId);
                for (String tsKey : asMap(e.getValue(), e.getKey()).keySet()) {
                    long ts = Long.parseLong(tsKey.trim());
                    boolean known = false;
                    for (ProjectTime t : projectTimes) known |= t.userId == user.id() && t.proId == proId && t.ini == ts;
                    if (known) continue;
                    for (ProjectTime t : projectTimes) if (t.userId == user.id() && t.fin == null) t.fin = Math.max(t.ini, ts);
                    projectTimes.add(new ProjectTime(nextId++, user.id(), proId, ts));
                }
            }
        }
        return obj("resultado", "OK", "actividades", activityMap());
    }

    private Map<String, Object> multipleDays(User user, Map<String, String> p) {
        String period = p.getOrDefault("periodoTiempo", "mensual");
        LocalDate[] range = period(period, dateParam(p, "fecha"));
        List<Day> found = new ArrayList<>();
        for (Day d : days) if (d.userId == user.id() && within(d.date, range)) found.add(d);
        found.sort(Comparator.comparing((Day d) -> d.date).reversed());
        Map<String, Object> dias = new LinkedHashMap<>();
        long total = 0;
        for (Day d : found) {
            Map<String, Object> dayStops = new LinkedHashMap<>();
            for (Stop s : stopsOf(d)) dayStops.put(str(s.id), stopJson(s, true));
            long seconds = worked(d);
            total += seconds;
            Map<String, Object> day = obj("usr_hor_id", str(d.id), "usr_hor_dia", d.date.toString(),
                    "usr_hor_inicio", str(d.inicio), "segundosTotalesDia", seconds, "paradasHoy", dayStops);
            if (dayEnd(d) != null) day.put("usr_hor_fin", str(dayEnd(d))); // none while the day runs
            dias.put(d.date.toString(), day);
        }
        Map<String, Object> out = obj("periodoTiempo", period, "fechaInicioPeriodo", range[0].toString(),
                "fechaFinPeriodo", range[1].toString(), "segundosTotalesPeriodo", total);
        if (!dias.isEmpty()) out.put("dias", dias);
        return out;
    }

    private Map<String, Object> editDay(User user, Map<String, String> p) {
        int id = Integer.parseInt(required(p, "usr_hor_id").trim());
        Day day = null;
        for (Day d : days) if (d.id == id && d.userId == user.id()) day = d;
        if (day == null) throw new Fail("Jornada no encontrada");
        long value = Long.parseLong(required(p, "fecha_nueva").trim());
        String kind = required(p, "tipo_edicion");
        Long end = dayEnd(day);
        if (kind.equals("incio") || kind.equals("inicio")) { // the app sends "incio"
            if (end != null && value >= end) throw new Fail("El inicio debe ser anterior al fin de la jornada");
            day.inicio = value;
        } else if (kind.equals("fin")) {
            if (value <= day.inicio) throw new Fail("El fin debe ser posterior al inicio de la jornada");
            day.fin = value;
        } else {
            throw new Fail("Tipo de edición desconocido: " + kind);
        }
        return obj("resultado", "OK");
    }

    private Map<String, Object> addStop(User user, Map<String, String> p) {
        LocalDate date = LocalDate.parse(required(p, "dia").trim());
        Day day = findDay(user.id(), date);
        if (day == null) throw new Fail("No hay jornada el día " + date);
        Stop stop = new Stop(nextId++, user.id(), day.id);
        setStop(stop, p);
        stops.add(stop);
        return obj("resultado", "OK", "usr_par_id", str(stop.id));
    }

    private Stop ownStop(User user, Map<String, String> p) {
        int id = Integer.parseInt(required(p, "parada_id").trim());
        for (Stop s : stops) if (s.id == id && s.userId == user.id()) return s;
        throw new Fail("Parada no encontrada");
    }

    /** Type, start and end of an added or edited stop, all checked before anything changes. */
    private void setStop(Stop stop, Map<String, String> p) {
        int act = Integer.parseInt(required(p, "parada_tipo").trim());
        long ini = Long.parseLong(required(p, "hora_inicio").trim());
        long fin = Long.parseLong(required(p, "hora_fin").trim());
        if (!activities.containsKey(act)) throw new Fail("Tipo de parada desconocido: " + act);
        if (ini >= fin) throw new Fail("El inicio de la parada debe ser anterior a su fin");
        Stop other = findStop(stop.userId, ini);
        if (other != null && other != stop) throw new Fail("Ya existe una parada que empieza a esa hora");
        stop.actId = act;
        stop.ini = ini;
        stop.fin = fin;
    }

    private Map<String, Object> projectTotals(User user, Map<String, String> p) {
        LocalDate[] range = period(p.getOrDefault("periodoTiempo", "mes_actual"), dateParam(p, "fecha"));
        long start = startOf(range[0]), end = startOf(range[1].plusDays(1));
        long workedInPeriod = 0;
        for (Day d : days) if (d.userId == user.id() && within(d.date, range)) workedInPeriod += worked(d);
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        Map<String, Object> totals = new LinkedHashMap<>();
        for (Project pr : projects.values()) {
            long seconds = 0, first = Long.MAX_VALUE, last = 0;
            int parts = 0;
            for (ProjectTime t : projectTimes) {
                if (t.userId != user.id() || t.proId != pr.id() || !touches(t.ini, t.fin, start, end)) continue;
                long tEnd = t.fin == null ? Math.max(t.ini, now()) : t.fin;
                seconds += overlap(t.ini, tEnd, start, end);
                parts++;
                first = Math.min(first, t.ini);
                last = Math.max(last, tEnd);
            }
            if (parts == 0) continue;
            Map<String, Object> item = obj("pro_id", str(pr.id()), "nombre", pr.nombre(), "color", pr.color(),
                    "cadenaProyecto", projectPath(pr), "segundos", seconds, "segundosFromateados", hms(seconds),
                    "porcentaje", workedInPeriod > 0 ? Math.round(1000.0 * seconds / workedInPeriod) / 10.0 : 0.0,
                    "partes", parts, "fechaInicioPeriodo", localDate(Math.max(first, start)).format(shown));
            item.put("fechaFinPeriodo", localDate(Math.min(last, end - 1)).format(shown));
            totals.put(str(pr.id()), item);
        }
        return obj("cuantosProyectos", totals.size(), "proyectos", projectTree(0),
                "fechaInicioPeriodo", range[0].format(shown), "fechaFinPeriodo", range[1].format(shown),
                "segundosTrabajadosPeriodo", workedInPeriod, "proyectosTotales", totals);
    }

    // ---------------------------------------------------------------- push server

    private Map<String, Object> pushFunction(String function, Map<String, String> p) {
        switch (function) {
            case "pushlibRegistrarToken": {
                String token = required(p, "token");
                boolean known = pushRegistrations.containsKey(token);
                storeRegistration(token, p);
                return obj("resultado", known ? "UPDATED" : "REGISTERED");
            }
            case "pushlibCambioToken": {
                String oldToken = required(p, "tokenAntiguo"), newToken = required(p, "tokenNuevo");
                PushRegistration moved = pushRegistrations.remove(oldToken);
                if (moved != null) pushRegistrations.put(newToken, moved);
                storeRegistration(newToken, p).previousTokens.add(oldToken);
                return obj("resultado", "OK");
            }
            case "pushlibActualizarDatosTerminal":
                storeRegistration(p.containsKey("token") ? required(p, "token") : required(p, "tokenNuevo"), p);
                return obj("resultado", "OK");
            case "sendLog":
                pushLogs.add(p.getOrDefault("jsonLog", ""));
                return obj("resultado", "OK");
            default:
                throw new Fail("Función desconocida: " + function);
        }
    }

    /** Creates or updates the registration of a token; the four JSON texts are kept as they came. */
    private PushRegistration storeRegistration(String token, Map<String, String> p) {
        PushRegistration r = pushRegistrations.computeIfAbsent(token, t -> new PushRegistration());
        r.jsonApp = p.getOrDefault("jsonApp", r.jsonApp);
        r.jsonDevice = p.getOrDefault("jsonDevice", r.jsonDevice);
        r.jsonLibreria = p.getOrDefault("jsonLibreria", r.jsonLibreria);
        r.jsonGeo = p.getOrDefault("jsonGeo", r.jsonGeo);
        return r;
    }

    // ---------------------------------------------------------------- work-time rules

    /** The end of a day: its explicit end, else the start of an open act-1 stop (checked out), else none. */
    private Long dayEnd(Day d) {
        if (d.fin != null) return d.fin;
        for (Stop s : stopsOf(d)) if (s.actId == 1 && s.fin == null) return s.ini;
        return null;
    }

    /** Worked seconds: from the start to the end (or now, but not past that date), less the pause stops. */
    private long worked(Day d) {
        Long end = dayEnd(d);
        long stopAt = end != null ? end : Math.min(now(), startOf(d.date.plusDays(1)));
        long total = stopAt - d.inicio;
        for (Stop s : stopsOf(d)) {
            Activity a = activities.get(s.actId);
            if (a != null && a.pause()) total -= overlap(s.ini, s.fin == null ? Math.max(s.ini, now()) : s.fin, d.inicio, stopAt);
        }
        return Math.max(0, total);
    }

    /** Whether an entry [ini, fin] (fin null = still running) belongs to the range [from, to). */
    private static boolean touches(long ini, Long fin, long from, long to) {
        return ini < to && (fin == null || fin > from || ini >= from);
    }

    private static long overlap(long a1, long a2, long b1, long b2) {
        return Math.max(0, Math.min(a2, b2) - Math.max(a1, b1));
    }

    private Day findDay(int userId, LocalDate date) {
        for (Day d : days) if (d.userId == userId && d.date.equals(date)) return d;
        return null;
    }

    private Stop findStop(int userId, long ini) {
        for (Stop s : stops) if (s.userId == userId && s.ini == ini) return s;
        return null;
    }

    private List<Stop> stopsOf(Day d) {
        List<Stop> out = new ArrayList<>();
        for (Stop s : stops) if (s.dayId == d.id) out.add(s);
        out.sort(Comparator.comparingLong((Stop s) -> s.ini));
        return out;
    }

    /** A stop as the app reads it; a missing end is "" for the time line and no key for the day screen. */
    private static Map<String, Object> stopJson(Stop s, boolean emptyEnd) {
        Map<String, Object> m = obj("usr_par_id", str(s.id), "usr_par_act_id", str(s.actId), "usr_par_fecha_ini", str(s.ini));
        if (s.fin != null || emptyEnd) m.put("usr_par_fecha_fin", str(s.fin));
        return m;
    }

    private Map<String, Object> activityMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Activity a : activities.values()) {
            out.put(str(a.id()), obj("act_id", str(a.id()), "act_nombre", a.nombre(), "act_es_parada", a.pause() ? "S" : "N"));
        }
        return out;
    }

    private Map<String, Object> projectTree(int parent) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Project pr : projects.values()) {
            if (pr.padre() != parent) continue;
            Map<String, Object> children = projectTree(pr.id());
            Map<String, Object> m = obj("pro_id", str(pr.id()), "pro_nombre", pr.nombre(), "pro_color", pr.color(),
                    "pro_padre", str(pr.padre()), "contadorSubProyectos", children.size());
            if (!children.isEmpty()) m.put("subProyectos", children);
            out.put(str(pr.id()), m);
        }
        return out;
    }

    /** The names from the top project down to this one, joined with " > ". */
    private String projectPath(Project pr) {
        String path = pr.nombre();
        for (Project up = projects.get(pr.padre()); up != null; up = projects.get(up.padre())) path = up.nombre() + " > " + path;
        return path;
    }

    /** First and last date of a period, in both of the app's vocabularies (time line and projects). */
    private static LocalDate[] period(String name, LocalDate date) {
        switch (name) {
            case "mensual": case "mes_actual": return new LocalDate[] {date.withDayOfMonth(1), date.withDayOfMonth(date.lengthOfMonth())};
            case "mesanterior": return period("mensual", date.minusMonths(1));
            case "semanal": case "semana_actual": return new LocalDate[] {date.with(DayOfWeek.MONDAY), date.with(DayOfWeek.SUNDAY)};
            case "dia_actual": return new LocalDate[] {date, date};
            default: throw new Fail("Periodo desconocido: " + name);
        }
    }

    private static boolean within(LocalDate date, LocalDate[] range) {
        return !date.isBefore(range[0]) && !date.isAfter(range[1]);
    }

    // ---------------------------------------------------------------- time

    private long now() { return System.currentTimeMillis() / 1000; }

    /** The seed's tz line, else the JVM's default zone (the Robolectric device's zone in tests). */
    private ZoneId zone() { return seedZone != null ? seedZone : ZoneId.systemDefault(); }
    private LocalDate today() { return localDate(now()); }
    private LocalDate localDate(long epoch) { return Instant.ofEpochSecond(epoch).atZone(zone()).toLocalDate(); }
    private long startOf(LocalDate date) { return date.atStartOfDay(zone()).toEpochSecond(); }

    private String dateTime(long epoch) {
        return Instant.ofEpochSecond(epoch).atZone(zone()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A yyyy-MM-dd parameter; today when it is missing or empty. */
    private LocalDate dateParam(Map<String, String> p, String name) {
        String value = p.getOrDefault(name, "").trim();
        return value.isEmpty() ? today() : LocalDate.parse(value);
    }

    private static String hms(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    // ---------------------------------------------------------------- seed file

    /** Lines "kind a | b | c"; '#' starts a comment. stubs/seed.txt describes every kind. */
    private void loadSeed(List<String> lines) {
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String kind = line.split("\\s+", 2)[0];
            String[] f = line.substring(kind.length()).trim().split("\\s*\\|\\s*");
            try {
                seedLine(kind, f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + (n + 1) + " (" + line + "): " + e, e);
            }
        }
    }

    private void seedLine(String kind, String[] f) {
        switch (kind) {
            case "tz":
                seedZone = ZoneId.of(f[0]);
                break;
            case "company":
                companies.put(Integer.parseInt(f[0]), new Company(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4]));
                break;
            case "user":
                if (!companies.containsKey(Integer.parseInt(f[4]))) throw new IllegalArgumentException("unknown company");
                users.put(Integer.parseInt(f[0]), new User(Integer.parseInt(f[0]), f[1], f[2], f[3], Integer.parseInt(f[4]), f[5], f[6]));
                break;
            case "activity":
                activities.put(Integer.parseInt(f[0]), new Activity(Integer.parseInt(f[0]), f[1], f[2].equalsIgnoreCase("S")));
                break;
            case "project": {
                int padre = Integer.parseInt(f[3]);
                if (padre != 0 && !projects.containsKey(padre)) throw new IllegalArgumentException("the parent must come first");
                projects.put(Integer.parseInt(f[0]), new Project(Integer.parseInt(f[0]), f[1], f[2], padre));
                break;
            }
            case "day": {
                LocalDate date = seedDate(f[1]);
                Day d = new Day(nextId++, seedUser(f[0]), date, seedTime(date, f[2]));
                if (f.length > 3 && !f[3].isEmpty()) d.fin = seedTime(date, f[3]);
                if (findDay(d.userId, date) != null) throw new IllegalArgumentException("that day is already given");
                days.add(d);
                break;
            }
            case "stop": {
                Day d = findDay(seedUser(f[0]), seedDate(f[1]));
                if (d == null) throw new IllegalArgumentException("no day line for that date");
                Stop s = new Stop(nextId++, d.userId, d.id);
                s.actId = Integer.parseInt(f[2]);
                s.ini = seedTime(d.date, f[3]);
                if (f.length > 4 && !f[4].isEmpty()) s.fin = seedTime(d.date, f[4]);
                stops.add(s);
                break;
            }
            case "projtime": {
                ProjectTime t = new ProjectTime(nextId++, seedUser(f[0]), Integer.parseInt(f[1]), seedDateTime(f[2]));
                if (!projects.containsKey(t.proId)) throw new IllegalArgumentException("unknown project");
                if (f.length > 3 && !f[3].isEmpty()) t.fin = seedDateTime(f[3]);
                projectTimes.add(t);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    private int seedUser(String id) {
        if (!users.containsKey(Integer.parseInt(id))) throw new IllegalArgumentException("unknown user " + id);
        return Integer.parseInt(id);
    }

    /** yyyy-MM-dd, or today, today-N, today+N. */
    private LocalDate seedDate(String text) {
        if (!text.startsWith("today")) return LocalDate.parse(text);
        String offset = text.substring(5).replace("+", "");
        return today().plusDays(offset.isEmpty() ? 0 : Long.parseLong(offset));
    }

    private long seedTime(LocalDate date, String time) {
        return LocalDateTime.of(date, LocalTime.parse(time)).atZone(zone()).toEpochSecond();
    }

    private long seedDateTime(String text) {
        String[] parts = text.trim().split("\\s+");
        return seedTime(seedDate(parts[0]), parts[1]);
    }

    // ---------------------------------------------------------------- encryption (as UtilsFunctions)

    /** AES/CBC/PKCS5Padding, key = SHA-256(key string), a random IV before the cipher text, Base64. */
    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("SHA-256", key), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return "error";
        }
    }

    /** The inverse of encrypt; "error" when the text cannot be decrypted. */
    public static String decrypt(String text, String key) {
        try {
            byte[] all = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest("SHA-256", key), "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "error";
        }
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---------------------------------------------------------------- forms and small helpers

    /** Parses "k=v&k=v" (URL-encoded UTF-8, '+' = space), keeping the order. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isBlank()) throw new Fail("Falta el parámetro " + name);
        return value;
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static long longOf(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    /** A JSON object; a missing value or PHP's empty array [] counts as an empty object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o, String what) {
        if (o instanceof Map) return (Map<String, Object>) o;
        if (o == null || o instanceof List && ((List<?>) o).isEmpty()) return Map.of();
        throw new Fail("Se esperaba un objeto JSON en " + what);
    }

    /** A JSON object from alternating keys and values, in that order. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- tiny JSON writer and reader

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() == 0 ? "" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return "{" + sb + "}";
        }
        if (value instanceof List) {
            for (Object o : (List<?>) value) sb.append(sb.length() == 0 ? "" : ",").append(json(o));
            return "[" + sb + "]";
        }
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return "\"" + sb + "\"";
    }

    /** Reads JSON into LinkedHashMap, ArrayList, String, Long or Double, Boolean and null. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) { this.s = s; }

        Object read() {
            Object value = value();
            if (skipSpace() < s.length()) throw new Fail("JSON no válido: texto sobrante en " + i);
            return value;
        }

        private Object value() {
            if (skipSpace() >= s.length()) throw new Fail("JSON no válido: fin inesperado");
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (s.charAt(i) == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new Fail("JSON no válido en " + start);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    int at = "btnfr".indexOf(c);
                    if (at >= 0) c = "\b\t\n\f\r".charAt(at);
                    else if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                }
                sb.append(c);
            }
            expect('"');
            return sb.toString();
        }

        private int skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean take(char c) {
            if (skipSpace() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw new Fail("JSON no válido: se esperaba '" + c + "' en " + i);
        }
    }
}
