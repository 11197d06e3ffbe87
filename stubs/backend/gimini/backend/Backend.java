/*
 * Stand-in for the app's REST server (the "rest/" API that network/HttpBinServiceJson.kt
 * declares), which cannot be had here. It serves the 52 endpoints on a loopback port from the
 * data file beside it (stubs/backend/data.json) and keeps every write in memory, so later reads
 * return it; document links point at files it serves itself under /files/. Sign-in is a plain
 * stand-in (tokens for the data file's logins) and the device-licence endpoints always refuse.
 * The app reaches it through the system property gimini.baseUrl (= baseUrl()).
 *
 * Run standalone from the project folder (Java 17, Gson 2.10.1; port 8080 by default):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/backend/gimini/backend/Backend.java 8080
 */
package gimini.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private Backend(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data folder found by Store.findDir(). */
    public static Backend start(int port) {
        return start(port, Store.findDir());
    }

    public static Backend start(int port, Path dir) {
        try {
            Store store = Store.load(dir);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            });
            Backend backend = new Backend(server, executor, store);
            server.createContext("/", backend::handle);
            server.setExecutor(executor);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/rest/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Store.findDir();
        Backend backend = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend listening on " + backend.baseUrl() + " (data: " + dir.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String raw = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (raw.startsWith("/files/")) {
                serveFile(exchange, decode(raw.substring("/files/".length())));
                return;
            }
            Store.Answer answer;
            if (!raw.startsWith("/rest/")) {
                answer = Store.Answer.error(404, "Chemin inconnu : " + raw);
            } else {
                String rest = raw.substring("/rest/".length());
                int slash = rest.indexOf('/');
                String name = slash < 0 ? rest : rest.substring(0, slash);
                List<String> args = new ArrayList<>();
                if (slash >= 0) {
                    for (String segment : rest.substring(slash + 1).split("/", -1)) args.add(decode(segment));
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                Store.Request request = new Store.Request(name, args, body,
                        exchange.getRequestHeaders().getFirst("Content-Type"),
                        "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/files/");
                try {
                    synchronized (store) {
                        answer = store.call(request);
                    }
                } catch (RuntimeException e) {
                    answer = Store.Answer.error(e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException ? 400 : 500,
                            "Requête impossible à traiter : " + e);
                }
            }
            JsonObject envelope = new JsonObject();
            envelope.add("data", answer.data);
            if (answer.message != null) envelope.addProperty("message", answer.message);
            send(exchange, answer.status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] content;
        synchronized (store) {
            content = store.file(name);
        }
        if (content == null) {
            send(exchange, 404, "text/plain; charset=utf-8", ("Fichier inconnu : " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (extension) {
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            default -> "application/octet-stream";
        };
        send(exchange, 200, type, content);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : content.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    /** Path values come raw from the app; only well-formed %XX escapes (added by HTTP clients) are undone. */
    static String decode(String segment) {
        if (segment.indexOf('%') < 0) return segment;
        byte[] utf8 = segment.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < utf8.length; i++) {
            if (utf8[i] == '%' && i + 2 < utf8.length
                    && Character.digit(utf8[i + 1], 16) >= 0 && Character.digit(utf8[i + 2], 16) >= 0) {
                bytes.write(Character.digit(utf8[i + 1], 16) * 16 + Character.digit(utf8[i + 2], 16));
                i += 2;
            } else {
                bytes.write(utf8[i]);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}

/*
 * Data and rules of the stand-in REST server (see Backend above): loads stubs/backend/data.json,
 * answers the 52 endpoints of network/HttpBinServiceJson.kt from it and from the writes received
 * since the start (kept in memory only), in the shapes and formats the app reads.
 */
final class Store {

    /** One call: endpoint name, the path segments after it (raw, "" for empty ones), the body. */
    record Request(String name, List<String> args, byte[] body, String contentType, String filesUrl) {
        String arg(int index) {
            return index < args.size() ? args.get(index) : "";
        }

        JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** What goes into {"data": …}: the payload, an optional message beside it, the HTTP status. */
    static final class Answer {
        final int status;
        final JsonElement data;
        final String message;

        private Answer(int status, JsonElement data, String message) {
            this.status = status;
            this.data = data;
            this.message = message;
        }

        static Answer ok(JsonElement data) {
            return new Answer(200, data, null);
        }

        static Answer refuse(String message) {
            return new Answer(200, JsonNull.INSTANCE, message);
        }

        static Answer error(int status, String message) {
            return new Answer(status, JsonNull.INSTANCE, message);
        }
    }

    /** A token issued by the login: which login, and which account (cabinet side) it selects. */
    record Session(String token, JsonObject connexion, JsonObject compte) {
        String type() {
            return text(compte, "type");
        }

        boolean syndic() {
            return type().equals("SYNDIC") || type().equals("MIXTE");
        }

        boolean gerance() {
            return type().equals("GERANCE") || type().equals("MIXTE");
        }
    }

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DDMMYY = DateTimeFormatter.ofPattern("ddMMyy");
    /** The 52 endpoints of network/HttpBinServiceJson.kt. */
    private static final Set<String> ENDPOINTS = Set.of(
            "checkSmartphone", "getAgenda", "getArchiPdf", "getBilanSyndicat", "getBlocNoteGimini",
            "getCompteCoproprietaire", "getDetailCompte", "getDetailCompteTravaux", "getDetailImmeuble",
            "getDetailListeComptes", "getDocument", "getEtatArchive", "getEtatDepenses", "getEtatDepensesTravaux",
            "getIsRegroup", "getListeArchiPdf", "getListeArchives", "getListeCabinets", "getListeContratsAvecTiers",
            "getListeCoproprietaires", "getListeDateCle", "getListeDocumentsSansDroits", "getListeEcheancesTravaux",
            "getListeLocataires", "getListeLotsParCopro", "getListeLotsSyndicat", "getListeProprietaires",
            "getListeSignalementsComplet", "getListeSinistres", "getListeSyndicats", "getListeTiersComplet",
            "getListeTravaux", "getListeUrgencesComplet", "getListeUtilisateursGimini", "getSituationProprietaire2",
            "getSmartphoneRegistered", "getSoldeCopro", "getSoldeProprietaire", "getSuiviDevis",
            "getSuiviIntervention", "getSuiviSinistre", "getTokenFromAuthSyndic", "putAppelEvenement", "putDataserv",
            "putDevis", "putIntervention", "putOrdre", "putPhoto", "putPhotos", "putPhotosEncode", "revoquerLicence",
            "verifySmartphoneRegisteredTest");
    private static final Set<String> WITHOUT_TOKEN = Set.of("checkSmartphone", "revoquerLicence",
            "getTokenFromAuthSyndic", "getSmartphoneRegistered", "verifySmartphoneRegisteredTest");

    private final Path dir;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> cabinetTokens = new HashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final List<JsonObject> journal = new ArrayList<>();
    private final List<JsonObject> visites = new ArrayList<>();
    private final List<JsonObject> appareils = new ArrayList<>();
    /** Devices holding a licence. This stand-in of a licence server grants none. */
    private final Set<String> licences = new HashSet<>();
    private int ordres = 0;

    private Store(Path dir, JsonObject data) {
        this.dir = dir;
        this.data = data;
    }

    static Store load(Path dir) {
        try {
            String text = Files.readString(dir.resolve("data.json"), StandardCharsets.UTF_8);
            return new Store(dir, JsonParser.parseString(text).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** System property gimini.backend.dir, else stubs/backend under the working directory, else the working directory. */
    static Path findDir() {
        String property = System.getProperty("gimini.backend.dir");
        if (property != null) return Paths.get(property);
        Path stubs = Paths.get("stubs", "backend");
        return Files.exists(stubs.resolve("data.json")) ? stubs : Paths.get("");
    }

    Answer call(Request request) {
        if (!ENDPOINTS.contains(request.name())) return Answer.error(404, "Service inconnu : " + request.name());
        Session session = null;
        if (!WITHOUT_TOKEN.contains(request.name())) {
            session = sessions.get(request.arg(0));
            if (session == null) return Answer.error(401, "Session inconnue : connectez-vous de nouveau.");
        }
        return switch (request.name()) {
            case "getTokenFromAuthSyndic" -> login(request);
            case "checkSmartphone" -> checkSmartphone(request);
            case "verifySmartphoneRegisteredTest" -> verifySmartphone(request);
            // A fixed refusal with null data for any device: this stub keeps no record of
            // registered devices to report.
            case "getSmartphoneRegistered" -> Answer.refuse("Appareil " + request.arg(0) + " : aucune licence enregistrée.");
            case "revoquerLicence" -> revoquerLicence(request);
            case "getListeCabinets" -> cabinets(session);
            case "getListeUtilisateursGimini" -> Answer.ok(out(sorted(list("utilisateurs"), "cle")));
            case "getListeDateCle" -> Answer.ok(out(sorted(list("typesTaches"), "cle")));
            case "getAgenda" -> agenda();
            case "getListeSyndicats" -> immeubles(session);
            case "getDetailImmeuble" -> detailImmeuble(session, request.arg(1));
            case "getListeCoproprietaires" -> coproprietaires(session, request.arg(1));
            case "getListeLotsSyndicat" -> lots(session, lot -> text(lot, "CLE").startsWith(request.arg(1)));
            case "getListeLotsParCopro" -> lots(session, lot -> coproprietaireCle(lot).equals(request.arg(1)));
            case "getListeTiersComplet" -> Answer.ok(out(sorted(list("tiers"), "cle")));
            case "getListeContratsAvecTiers" -> contrats(session, request.arg(1));
            case "getListeUrgencesComplet" -> evenements(session, request.arg(1), request.arg(2));
            case "getSuiviIntervention" -> suiviIntervention(session, request.arg(1), request.arg(2));
            case "getSuiviDevis" -> suiviDevis(session, request.arg(1), request.arg(2));
            case "getListeSignalementsComplet" -> signalements(session, request.arg(1));
            case "getListeSinistres" -> sinistres(session, request.arg(1));
            case "getSuiviSinistre" -> suiviSinistre(session, request.arg(1));
            case "getListeDocumentsSansDroits" -> documents(session, request.arg(1));
            case "getListeArchives" -> archives(session, request.arg(1));
            case "getListeArchiPdf" -> archivesGerance(session, request.arg(1));
            case "getDocument" -> document(request.filesUrl(), request.arg(1), request.arg(2));
            case "getEtatArchive" -> etatArchive(session, request.filesUrl(), request.arg(1));
            case "getArchiPdf" -> archiPdf(session, request.filesUrl(), request.arg(1), request.arg(2));
            case "getBlocNoteGimini" -> blocNote(session, request.arg(1));
            case "getBilanSyndicat" -> bilan(session, request.arg(1));
            case "getDetailListeComptes" -> sousComptes(session, request.arg(1), request.arg(2));
            case "getDetailCompte" -> detailCompte(session, request.arg(1), request.arg(2), request.arg(3));
            case "getCompteCoproprietaire" -> compteCoproprietaire(session, request.arg(1));
            case "getSoldeCopro" -> soldeCopro(session, request.arg(1));
            case "getListeTravaux" -> travaux(session, request.arg(1));
            case "getListeEcheancesTravaux" -> echeances(session, request.arg(1), request.arg(2));
            case "getDetailCompteTravaux" -> appelsTravaux(session, request.arg(1), request.arg(2));
            case "getEtatDepensesTravaux" -> depenses(session, request.arg(1), d -> text(d, "_travaux").equals(request.arg(2)) && !request.arg(2).isEmpty());
            case "getEtatDepenses" -> etatDepenses(session, request.arg(1), request.arg(2));
            case "getListeProprietaires" -> proprietaires(session);
            case "getIsRegroup" -> isRegroup(session, request.arg(1));
            case "getSituationProprietaire2" -> situation(session, request.arg(1));
            case "getSoldeProprietaire" -> soldeProprietaire(session, request.arg(1));
            case "getListeLocataires" -> locataires(session, request.arg(1));
            case "putDataserv" -> putDataserv(session, request.json().getAsJsonObject());
            case "putOrdre" -> putOrdre(session, request.arg(1), request.arg(2));
            case "putIntervention" -> putDemande(session, request.json().getAsJsonObject(), "INTERV");
            case "putDevis" -> putDemande(session, request.json().getAsJsonObject(), "DEVIS");
            case "putAppelEvenement" -> putAppel(session, request.json().getAsJsonObject());
            case "putPhoto", "putPhotos" -> putPhotos(session, request);
            case "putPhotosEncode" -> putPhotosEncode(session, request.json().getAsJsonArray());
            default -> throw new IllegalStateException("Service sans traitement : " + request.name());
        };
    }

    /** Content of a link given by getDocument/getEtatArchive/getArchiPdf ("<numero>.<ext>"), or of an uploaded photo ("photos/<name>"). */
    byte[] file(String name) {
        if (name.startsWith("photos/")) return photos.get(name.substring("photos/".length()));
        int dot = name.lastIndexOf('.');
        String fichier = dot < 0 ? null : fichierOf(name.substring(0, dot), name.substring(dot + 1));
        if (fichier == null) return null;
        try {
            return Files.readAllBytes(dir.resolve("files").resolve(fichier));
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in, cabinets and the licence endpoints
    // ---------------------------------------------------------------------------------------

    private Answer login(Request request) {
        String identifiant = request.arg(0);
        String password = String.join("/", request.args().subList(Math.min(1, request.args().size()), request.args().size()));
        for (JsonObject connexion : list("connexions")) {
            if (text(connexion, "identifiant").equals(identifiant) && text(connexion, "password").equals(password)) {
                // Only the first account listed for the login is ever selected. The other accounts
                // are reached through the tokens that getListeCabinets issues.
                JsonObject compte = compte(connexion.getAsJsonArray("comptes").get(0).getAsString());
                Session session = issue(connexion, compte);
                JsonObject authentification = new JsonObject();
                authentification.addProperty("token", session.token());
                authentification.addProperty("type", text(compte, "type"));
                authentification.addProperty("nbr_smartphone", text(compte, "nbr_smartphone"));
                JsonArray result = new JsonArray();
                result.add(authentification);
                return Answer.ok(result);
            }
        }
        return Answer.refuse("Identifiant ou mot de passe incorrect.");
    }

    private Session issue(JsonObject connexion, JsonObject compte) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        Session session = new Session(token.toString(), connexion, compte);
        sessions.put(session.token(), session);
        return session;
    }

    private Answer cabinets(Session session) {
        JsonArray result = new JsonArray();
        for (JsonElement id : session.connexion().getAsJsonArray("comptes")) {
            JsonObject compte = compte(id.getAsString());
            String token = compte == session.compte() ? session.token()
                    : cabinetTokens.computeIfAbsent(session.token() + "|" + id.getAsString(), key -> issue(session.connexion(), compte).token());
            JsonObject cabinet = new JsonObject();
            cabinet.addProperty("login", text(compte, "login"));
            cabinet.addProperty("type", text(compte, "type"));
            cabinet.addProperty("adresseCab", text(data.getAsJsonObject("cabinet"), "adresseCab"));
            cabinet.addProperty("token", token);
            result.add(cabinet);
        }
        return Answer.ok(result);
    }

    private JsonObject compte(String id) {
        return find(list("comptes"), c -> text(c, "id").equals(id));
    }

    /** Login step 2: the device is recorded, and refused ("0" and "1" would let it in). */
    private Answer checkSmartphone(Request request) {
        JsonObject device = request.json().getAsJsonObject();
        appareils.add(device);
        Session session = sessions.get(member(device, "token", 0));
        String quota = session == null ? "" : " (compte " + text(session.compte(), "login") + " : "
                + text(session.compte(), "nbr_smartphone") + " licence(s), aucune attribuée)";
        // Answers code "2" for every device, whatever it sends. The device is only recorded in
        // appareils, and no licence is ever given out, so the second login step never lets the
        // device in.
        return dataserv("2", "Aucune licence n'est disponible pour cet appareil" + quota + ".", null);
    }

    /** Licence check of the drawer screens: a code other than "1" makes the app sign out. */
    private Answer verifySmartphone(Request request) {
        JsonObject device = request.json().getAsJsonObject();
        appareils.add(device);
        // Always answers code "0" in this stub, because holdsLicence never matches, so each drawer
        // screen signs out. A server that had registered the device would answer "1" and let the
        // screen stay open.
        return holdsLicence(device) ? dataserv("1", "Licence valide.", null)
                : dataserv("0", "Cet appareil ne dispose d'aucune licence.", null);
    }

    /** Answers from its own record of licences, which holds none: "1" would mean revoked. */
    private Answer revoquerLicence(Request request) {
        // Always answers "0" here, since no device ever holds a licence in this stub, so there is
        // nothing to revoke.
        return holdsLicence(request.json().getAsJsonObject()) ? dataserv("1", "Licence révoquée.", null)
                : dataserv("0", "Aucune licence n'est enregistrée pour cet appareil : rien à révoquer.", null);
    }

    private boolean holdsLicence(JsonObject device) {
        // Never true in this stub: nothing in it ever adds to licences, so every device is treated
        // as unlicensed.
        return device.entrySet().stream().anyMatch(e -> e.getValue().isJsonPrimitive() && licences.contains(e.getValue().getAsString()));
    }

    // ---------------------------------------------------------------------------------------
    // Syndic reads
    // ---------------------------------------------------------------------------------------

    private Answer immeubles(Session session) {
        JsonArray result = new JsonArray();
        if (session.syndic()) for (JsonObject immeuble : sorted(list("immeubles"), "cle")) result.add(immeuble(immeuble));
        return Answer.ok(result);
    }

    private JsonObject immeuble(JsonObject immeuble) {
        JsonObject result = out(immeuble);
        String cle = text(immeuble, "cle");
        result.addProperty("nbrLots", String.valueOf(list("lots").stream().filter(l -> text(l, "CLE").startsWith(cle)).count()));
        return result;
    }

    private JsonObject immeubleOf(Session session, String cle) {
        if (!session.syndic() || cle.length() < 7) return null;
        return find(list("immeubles"), i -> text(i, "cle").equals(cle.substring(0, 7)));
    }

    private Answer detailImmeuble(Session session, String cle) {
        JsonObject immeuble = immeubleOf(session, cle);
        if (immeuble == null || !text(immeuble, "cle").equals(cle)) return Answer.refuse("Immeuble inconnu : " + cle);
        JsonObject detail = new JsonObject();
        detail.addProperty("nom", text(immeuble, "nom"));
        detail.addProperty("adresse", text(immeuble, "adresse"));
        detail.addProperty("code", text(immeuble, "codePostal"));
        detail.addProperty("dateDebutExercice", text(immeuble, "debutEx"));
        detail.addProperty("gestionn", text(immeuble, "gestionn"));
        detail.addProperty("comptable", text(immeuble, "comptable"));
        return Answer.ok(detail);
    }

    private Answer coproprietaires(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (session.syndic()) {
            for (JsonObject copro : sorted(filter(list("coproprietaires"), c -> text(c, "cle").startsWith(cle)), "cle")) {
                JsonObject item = out(copro);
                JsonObject immeuble = immeubleOf(session, text(copro, "cle"));
                item.addProperty("nomImmeuble", immeuble == null ? "" : text(immeuble, "nom"));
                item.addProperty("cleCoproprietaire", text(copro, "cle"));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private JsonObject coproprietaire(String cle) {
        return find(list("coproprietaires"), c -> text(c, "cle").equals(cle));
    }

    /** A lot holds its owner's number within the building (numCopro); the owner's key is the building's key followed by it. */
    private static String coproprietaireCle(JsonObject lot) {
        return text(lot, "CLE").substring(0, 7) + text(lot, "numCopro");
    }

    private Answer lots(Session session, Predicate<JsonObject> which) {
        JsonArray result = new JsonArray();
        if (session.syndic()) {
            for (JsonObject lot : sorted(filter(list("lots"), which), "CLE")) {
                JsonObject item = out(lot);
                JsonObject copro = coproprietaire(coproprietaireCle(lot));
                item.addProperty("nomCopro", copro == null ? "" : text(copro, "nom"));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private Answer contrats(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (session.syndic()) {
            List<JsonObject> contrats = filter(list("contrats"), c -> text(c, "immeuble").equals(cle));
            contrats.sort(Comparator.comparing((JsonObject c) -> text(c, "tiers")).thenComparing(c -> text(c, "metier")));
            for (JsonObject contrat : contrats) {
                JsonObject tiers = find(list("tiers"), t -> text(t, "cle").equals(text(contrat, "tiers")));
                JsonObject item = tiers == null ? new JsonObject() : out(tiers);
                item.addProperty("cle", text(contrat, "tiers"));
                for (String field : List.of("metier", "dateDebut", "numDoc", "ext")) item.addProperty(field, text(contrat, field));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private Answer evenements(Session session, String cle, String gestionnaire) {
        JsonArray result = new JsonArray();
        if (session.syndic()) {
            for (JsonObject evenement : sorted(filter(list("evenements"), e -> text(e, "cle").startsWith(cle)
                    && (gestionnaire.isEmpty() || text(e, "gestionnaire").equals(gestionnaire))), "cle")) {
                JsonObject item = out(evenement);
                JsonObject immeuble = immeubleOf(session, text(evenement, "numImmeuble"));
                item.addProperty("nomImmeuble", immeuble == null ? "" : text(immeuble, "nom"));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private JsonObject evenement(Session session, String numImmeuble, String cleEvenement) {
        if (!session.syndic()) return null;
        return find(list("evenements"), e -> text(e, "cleEvenement").equals(cleEvenement)
                && (numImmeuble.isEmpty() || text(e, "numImmeuble").equals(numImmeuble)));
    }

    /** Never an empty list: the app takes the first element. */
    private Answer suiviIntervention(Session session, String numImmeuble, String cleEvenement) {
        JsonObject evenement = evenement(session, numImmeuble, cleEvenement);
        if (evenement == null || !evenement.has("_intervention")) return Answer.refuse("Aucune intervention pour " + cleEvenement);
        JsonArray result = new JsonArray();
        result.add(out(evenement.getAsJsonObject("_intervention")));
        return Answer.ok(result);
    }

    private Answer suiviDevis(Session session, String numImmeuble, String cleEvenement) {
        JsonObject evenement = evenement(session, numImmeuble, cleEvenement);
        if (evenement == null || !evenement.has("_devis")) return Answer.refuse("Aucune demande de devis pour " + cleEvenement);
        return Answer.ok(out(sorted(objects(evenement.getAsJsonArray("_devis")), "numero")));
    }

    private Answer signalements(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (session.syndic()) {
            for (JsonObject signalement : sorted(filter(list("signalements"), s -> !s.has("_supprime") && text(s, "CLE").startsWith(cle)), "CLE")) {
                JsonObject item = out(signalement);
                item.add("suivi", out(sorted(objects(signalement.getAsJsonArray("suivi")), "cleSuivi")));
                JsonObject copro = coproprietaire(text(signalement, "codeCopro"));
                item.addProperty("nomCoproprietaire", copro == null ? "" : text(copro, "nom"));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private Answer sinistres(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (session.syndic()) result = out(sorted(filter(list("sinistres"), s -> text(s, "CLE").startsWith(cle)), "CLE"));
        return Answer.ok(result);
    }

    /** Follow-ups of a claim (its first 15 characters), newest first. */
    private Answer suiviSinistre(Session session, String numero) {
        if (numero.isEmpty() || !session.syndic()) return Answer.refuse("Sinistre inconnu : " + numero);
        List<JsonObject> suivis = sorted(filter(list("suivisSinistres"), s -> text(s, "cle").startsWith(numero + ".")), "cle");
        java.util.Collections.reverse(suivis);
        return Answer.ok(out(suivis));
    }

    // ---------------------------------------------------------------------------------------
    // Documents, archives and notes (shared by both sides; the key says whose they are)
    // ---------------------------------------------------------------------------------------

    /** A key of a building (or of what it holds) needs the syndic side, a key of an owner (or tenant) the gérance side. */
    private boolean canSee(Session session, String key) {
        if (key.isEmpty()) return true;
        if (list("immeubles").stream().anyMatch(i -> key.startsWith(text(i, "cle")))) return session.syndic();
        if (list("proprietaires").stream().anyMatch(p -> key.startsWith(text(p, "cle")))) return session.gerance();
        return true;
    }

    private Answer documents(Session session, String cle) {
        List<JsonObject> documents = filter(list("documents"), d -> text(d, "_cle").equals(cle) && canSee(session, cle));
        documents.sort(Comparator.comparing((JsonObject d) -> text(d, "dossier")).thenComparing(d -> text(d, "date"), Comparator.reverseOrder()));
        return Answer.ok(out(documents));
    }

    private Answer archives(Session session, String cle) {
        List<JsonObject> archives = filter(list("archives"), a -> text(a, "_cle").equals(cle) && canSee(session, cle));
        archives.sort(Comparator.comparing((JsonObject a) -> text(a, "type")).thenComparing(a -> text(a, "date"), Comparator.reverseOrder()));
        return Answer.ok(out(archives));
    }

    private Answer archivesGerance(Session session, String cle) {
        List<JsonObject> archives = filter(list("archivesGerance"), a -> text(a, "_cle").equals(cle) && canSee(session, cle));
        archives.sort(Comparator.comparing((JsonObject a) -> text(a, "dossier")).thenComparing(a -> text(a, "date"), Comparator.reverseOrder()));
        return Answer.ok(out(archives));
    }

    private String fichierOf(String numero, String extension) {
        JsonObject fichiers = data.getAsJsonObject("fichiers");
        String fichier = fichiers.has(numero) ? fichiers.get(numero).getAsString() : null;
        return fichier != null && fichier.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT)) ? fichier : null;
    }

    private Answer lien(String filesUrl, String numero, String extension) {
        if (fichierOf(numero, extension) == null) return Answer.refuse("Document introuvable : " + numero + "." + extension);
        JsonObject lien = new JsonObject();
        lien.addProperty("url", filesUrl + numero + "." + extension);
        return Answer.ok(lien);
    }

    private Answer document(String filesUrl, String numero, String extension) {
        return lien(filesUrl, numero, extension);
    }

    private Answer etatArchive(Session session, String filesUrl, String cle) {
        JsonObject archive = find(list("archives"), a -> text(a, "cle").equals(cle) && canSee(session, text(a, "_cle")));
        String fichier = data.getAsJsonObject("fichiers").has(cle) ? data.getAsJsonObject("fichiers").get(cle).getAsString() : "";
        if (archive == null || fichier.isEmpty()) return Answer.refuse("Archive introuvable : " + cle);
        return lien(filesUrl, cle, fichier.substring(fichier.lastIndexOf('.') + 1));
    }

    private Answer archiPdf(Session session, String filesUrl, String numero, String extension) {
        JsonObject archive = find(list("archivesGerance"), a -> text(a, "numero").equals(numero) && text(a, "extension").equals(extension)
                && canSee(session, text(a, "_cle")));
        return archive == null ? Answer.refuse("Archive introuvable : " + numero) : lien(filesUrl, numero, extension);
    }

    private Answer blocNote(Session session, String cle) {
        JsonObject notes = data.getAsJsonObject("notes");
        JsonObject note = new JsonObject();
        note.addProperty("blocnote", notes.has(cle) && canSee(session, cle) ? notes.get(cle).getAsString() : "");
        return Answer.ok(note);
    }

    // ---------------------------------------------------------------------------------------
    // Accounts, works and expenses of a building
    // ---------------------------------------------------------------------------------------

    private List<JsonObject> ecritures(String immeuble, Predicate<JsonObject> which) {
        List<JsonObject> ecritures = filter(list("ecritures"), e -> text(e, "immeuble").equals(immeuble) && which.test(e));
        ecritures.sort(Comparator.comparing(e -> text(e, "date")));
        return ecritures;
    }

    /** Balance of one account: its amounts plus its last opening balance ("à nouveau"), as the app's detail screen adds them. */
    private static BigDecimal solde(List<JsonObject> lignes) {
        BigDecimal somme = BigDecimal.ZERO;
        BigDecimal aNouveau = BigDecimal.ZERO;
        for (JsonObject ligne : lignes) {
            somme = somme.add(amount(text(ligne, "montant")));
            if (!text(ligne, "aNouveau").isEmpty()) aNouveau = amount(text(ligne, "aNouveau"));
        }
        return somme.add(aNouveau);
    }

    private static JsonObject compteLigne(String compte, String nom, BigDecimal somme) {
        JsonObject ligne = new JsonObject();
        ligne.addProperty("compte", compte);
        ligne.addProperty("nom", nom);
        // a plain number, a zero as "0": the app's balance screens leave out a settled account by that text
        ligne.addProperty("somme", somme.setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        return ligne;
    }

    private Answer bilan(Session session, String cle) {
        JsonObject immeuble = immeubleOf(session, cle);
        if (immeuble == null) return Answer.refuse("Immeuble inconnu : " + cle);
        Map<String, Map<String, List<JsonObject>>> classes = new java.util.TreeMap<>();
        for (JsonObject ecriture : ecritures(cle, e -> true)) {
            String compte = text(ecriture, "compte");
            classes.computeIfAbsent(compte.substring(0, 4), k -> new java.util.TreeMap<>())
                    .computeIfAbsent(compte, k -> new ArrayList<>()).add(ecriture);
        }
        JsonArray result = new JsonArray();
        JsonObject plan = data.getAsJsonObject("plan");
        classes.forEach((classe, comptes) -> result.add(compteLigne(classe, plan.has(classe) ? plan.get(classe).getAsString() : classe,
                comptes.values().stream().map(Store::solde).reduce(BigDecimal.ZERO, BigDecimal::add))));
        return Answer.ok(result);
    }

    /** Sub-accounts of one class; for 4130 every co-owner of the building has one, even without entries. */
    private Answer sousComptes(Session session, String cle, String classe) {
        JsonObject immeuble = immeubleOf(session, cle);
        if (immeuble == null || classe.isEmpty()) return Answer.refuse("Compte inconnu : " + cle + " " + classe);
        Map<String, List<JsonObject>> comptes = new java.util.TreeMap<>();
        for (JsonObject ecriture : ecritures(text(immeuble, "cle"), e -> text(e, "compte").startsWith(classe))) {
            comptes.computeIfAbsent(text(ecriture, "compte"), k -> new ArrayList<>()).add(ecriture);
        }
        if (classe.equals("4130")) {
            for (JsonObject copro : list("coproprietaires")) {
                String key = text(copro, "cle");
                if (key.startsWith(text(immeuble, "cle"))) comptes.putIfAbsent(classe + key.substring(key.length() - 5), new ArrayList<>());
            }
        }
        JsonArray result = new JsonArray();
        comptes.forEach((compte, lignes) -> result.add(compteLigne(compte.substring(classe.length()), nomCompte(text(immeuble, "cle"), compte), solde(lignes))));
        return Answer.ok(result);
    }

    private String nomCompte(String immeuble, String compte) {
        if (compte.startsWith("4130")) {
            JsonObject copro = coproprietaire(immeuble + compte.substring(4));
            if (copro != null) return text(copro, "nom");
        }
        JsonObject tiers = find(list("tiers"), t -> text(t, "codeComptable").equals(compte));
        if (tiers != null) return text(tiers, "nom");
        JsonObject plan = data.getAsJsonObject("plan");
        return plan.has(compte.substring(0, 4)) ? plan.get(compte.substring(0, 4)).getAsString() : compte;
    }

    /** Entries of one account (lettree "1": lettered ones too); the statement links come from getCompteCoproprietaire. */
    private Answer detailCompte(Session session, String cle, String compte, String lettree) {
        JsonObject immeuble = immeubleOf(session, cle);
        if (immeuble == null) return Answer.refuse("Immeuble inconnu : " + cle);
        JsonArray result = new JsonArray();
        for (JsonObject ecriture : ecritures(text(immeuble, "cle"), e -> text(e, "compte").equals(compte)
                && (lettree.equals("1") || text(e, "lettrage").isEmpty()))) {
            JsonObject ligne = new JsonObject();
            for (String field : List.of("date", "libelle", "montant", "doc", "ext", "aNouveau")) ligne.addProperty(field, text(ecriture, field));
            ligne.addProperty("numEtat", "");
            ligne.addProperty("typeEtat", "");
            result.add(ligne);
        }
        return Answer.ok(result);
    }

    private List<JsonObject> lignesCoproprietaire(Session session, String cle) {
        JsonObject immeuble = immeubleOf(session, cle);
        if (immeuble == null || cle.length() < 12) return null;
        String compte = "4130" + cle.substring(cle.length() - 5);
        return ecritures(text(immeuble, "cle"), e -> text(e, "compte").equals(compte));
    }

    /** Operations of a co-owner (date yyyyMMdd) with the statement (typeEtat, numEtat) each comes from. */
    private Answer compteCoproprietaire(Session session, String cle) {
        List<JsonObject> lignes = lignesCoproprietaire(session, cle);
        if (lignes == null) return Answer.refuse("Copropriétaire inconnu : " + cle);
        JsonArray result = new JsonArray();
        for (JsonObject ecriture : lignes) {
            JsonObject ligne = new JsonObject();
            ligne.addProperty("date", text(ecriture, "date").replace("-", ""));
            for (String field : List.of("libelle", "montant", "doc", "ext", "aNouveau", "numEtat", "typeEtat")) ligne.addProperty(field, text(ecriture, field));
            result.add(ligne);
        }
        return Answer.ok(result);
    }

    private Answer soldeCopro(Session session, String cle) {
        List<JsonObject> lignes = lignesCoproprietaire(session, cle);
        if (lignes == null || coproprietaire(cle) == null) return Answer.refuse("Copropriétaire inconnu : " + cle);
        JsonObject solde = new JsonObject();
        solde.addProperty("somme", format(solde(lignes)));
        return Answer.ok(solde);
    }

    private Answer travaux(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (immeubleOf(session, cle) != null) {
            for (JsonObject travail : sorted(filter(list("travaux"), t -> text(t, "immeuble").equals(cle)), "numero")) {
                JsonObject item = new JsonObject();
                for (String field : List.of("numero", "libelle", "dateDebut", "dateFin", "sommeBudget")) item.addProperty(field, text(travail, field));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private JsonObject travail(Session session, String immeuble, String numero) {
        if (immeubleOf(session, immeuble) == null) return null;
        return find(list("travaux"), t -> text(t, "immeuble").equals(immeuble) && text(t, "numero").equals(numero));
    }

    private Answer echeances(Session session, String immeuble, String numero) {
        JsonObject travail = travail(session, immeuble, numero);
        if (travail == null) return Answer.refuse("Travaux inconnus : " + immeuble + " " + numero);
        JsonArray result = new JsonArray();
        for (JsonObject echeance : sorted(objects(travail.getAsJsonArray("echeances")), "date")) {
            JsonObject item = new JsonObject();
            for (String field : List.of("numero", "libelle", "sommeBudget")) item.addProperty(field, text(travail, field));
            item.addProperty("pourcentage", text(echeance, "pourcentage"));
            item.addProperty("date", text(echeance, "date"));
            result.add(item);
        }
        return Answer.ok(result);
    }

    /** Calls already made for a works budget: the entries of the works-call account (7020) tagged with it. */
    private Answer appelsTravaux(Session session, String immeuble, String numero) {
        if (travail(session, immeuble, numero) == null) return Answer.refuse("Travaux inconnus : " + immeuble + " " + numero);
        JsonArray result = new JsonArray();
        for (JsonObject ecriture : ecritures(immeuble, e -> text(e, "travaux").equals(numero) && text(e, "compte").startsWith("7020"))) {
            JsonObject ligne = new JsonObject();
            for (String field : List.of("date", "libelle", "doc", "ext", "aNouveau", "numEtat", "typeEtat")) ligne.addProperty(field, text(ecriture, field));
            ligne.addProperty("montant", format(amount(text(ecriture, "montant")).negate()));
            result.add(ligne);
        }
        return Answer.ok(result);
    }

    private Answer depenses(Session session, String immeuble, Predicate<JsonObject> which) {
        if (immeubleOf(session, immeuble) == null) return Answer.refuse("Immeuble inconnu : " + immeuble);
        List<JsonObject> depenses = filter(list("depenses"), d -> text(d, "_immeuble").equals(immeuble) && which.test(d));
        depenses.sort(Comparator.comparing((JsonObject d) -> text(d, "cle")).thenComparing(d -> text(d, "nature")).thenComparing(d -> text(d, "date")));
        return Answer.ok(out(depenses));
    }

    /** Expenses of the financial year starting on debutExercice (ddMMyy, as getDetailImmeuble gives it). */
    private Answer etatDepenses(Session session, String immeuble, String debutExercice) {
        LocalDate debut;
        try {
            debut = LocalDate.parse(debutExercice, DDMMYY);
        } catch (DateTimeParseException e) {
            return Answer.refuse("Date de début d'exercice invalide : " + debutExercice);
        }
        String from = debut.toString();
        String to = debut.plusYears(1).toString();
        return depenses(session, immeuble, d -> text(d, "_travaux").isEmpty() && text(d, "date").compareTo(from) >= 0 && text(d, "date").compareTo(to) < 0);
    }

    // ---------------------------------------------------------------------------------------
    // Gérance reads
    // ---------------------------------------------------------------------------------------

    private JsonObject proprietaire(Session session, String cle) {
        if (!session.gerance()) return null;
        return find(list("proprietaires"), p -> text(p, "cle").equals(cle));
    }

    private Answer proprietaires(Session session) {
        JsonArray result = new JsonArray();
        if (session.gerance()) {
            for (JsonObject proprietaire : sorted(list("proprietaires"), "cle")) {
                JsonObject item = out(proprietaire);
                item.addProperty("solde", format(soldeSituation(lignesSituation(proprietaire))));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private Answer isRegroup(Session session, String cle) {
        JsonObject proprietaire = proprietaire(session, cle);
        if (proprietaire == null) return Answer.refuse("Propriétaire inconnu : " + cle);
        JsonObject result = new JsonObject();
        result.addProperty("isRegroup", text(proprietaire, "_isRegroup"));
        return Answer.ok(result);
    }

    /** Lines of an owner; a regrouping account ("O") holds those of the owners regrouped into it (first 2 characters + their suffix = its key). */
    private List<JsonObject> lignesSituation(JsonObject proprietaire) {
        String cle = text(proprietaire, "cle");
        Set<String> owners = new HashSet<>(Set.of(cle));
        if (text(proprietaire, "_isRegroup").equals("O")) {
            for (JsonObject other : list("proprietaires")) {
                String key = text(other, "cle");
                String suffix = text(other, "_isRegroup");
                if (!suffix.isEmpty() && !suffix.equals("O") && key.length() >= 2 && (key.substring(0, 2) + suffix).equals(cle)) owners.add(key);
            }
        }
        return sorted(filter(list("situations"), s -> owners.contains(text(s, "_proprietaire"))), "date");
    }

    private static BigDecimal soldeSituation(List<JsonObject> lignes) {
        BigDecimal solde = BigDecimal.ZERO;
        for (JsonObject ligne : lignes) solde = solde.add(amount(text(ligne, "debits"))).subtract(amount(text(ligne, "credits")));
        return solde;
    }

    private Answer situation(Session session, String cle) {
        JsonObject proprietaire = proprietaire(session, cle);
        if (proprietaire == null) return Answer.refuse("Propriétaire inconnu : " + cle);
        return Answer.ok(out(lignesSituation(proprietaire)));
    }

    private Answer soldeProprietaire(Session session, String cle) {
        JsonObject proprietaire = proprietaire(session, cle);
        if (proprietaire == null) return Answer.refuse("Propriétaire inconnu : " + cle);
        JsonObject solde = new JsonObject();
        solde.addProperty("somme", format(soldeSituation(lignesSituation(proprietaire))));
        // getSituationProprietaire2 lists every line of the owner, so nothing is carried forward.
        solde.addProperty("anouveau", format(BigDecimal.ZERO));
        return Answer.ok(solde);
    }

    private Answer locataires(Session session, String cle) {
        JsonArray result = new JsonArray();
        if (session.gerance()) {
            for (JsonObject locataire : sorted(filter(list("locataires"), l -> text(l, "cle").startsWith(cle)), "cle")) {
                JsonObject item = out(locataire);
                String key = text(locataire, "cle");
                JsonObject proprietaire = key.length() < 7 ? null : proprietaire(session, key.substring(0, 7));
                item.addProperty("nomProp", proprietaire == null ? "" : text(proprietaire, "nom"));
                result.add(item);
            }
        }
        return Answer.ok(result);
    }

    private Answer agenda() {
        JsonArray result = new JsonArray();
        for (JsonObject tache : sorted(list("agenda"), "cle")) {
            JsonObject item = out(tache);
            JsonObject type = find(list("typesTaches"), t -> text(t, "cle").equals(text(tache, "typeTache")));
            item.addProperty("libelleTache", type == null ? "" : text(type, "libelle"));
            result.add(item);
        }
        return Answer.ok(result);
    }

    // ---------------------------------------------------------------------------------------
    // Writes
    // ---------------------------------------------------------------------------------------

    private static Answer dataserv(String code, String message, String ordre) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        if (ordre != null) result.addProperty("ordre", ordre);
        return Answer.ok(result);
    }

    /** Logs a write; putOrdre later hands the account's pending ones on. Gives the write's number. */
    private String journalise(Session session, String fichier, String cle) {
        JsonObject entry = new JsonObject();
        entry.addProperty("compte", text(session.compte(), "id"));
        entry.addProperty("fichier", fichier);
        entry.addProperty("cle", cle);
        journal.add(entry);
        return String.valueOf(journal.size());
    }

    private Answer written(Session session, String fichier, String cle) {
        return dataserv("1", "Enregistrement effectué.", journalise(session, fichier, cle));
    }

    /**
     * Generic record write (PostDataserv: file, field, option, key, record). Field order is
     * kept by Gson, so the members are also read by position when their names differ.
     */
    private Answer putDataserv(Session session, JsonObject body) {
        String fichier = member(body, "fichier", 0);
        String champ = member(body, "champ", 1);
        String cle = member(body, "cle", 3);
        String enr = member(body, "enr", 4);
        if (!fichier.equals("agenda.copropri.taches") && !session.syndic()) {
            return dataserv("0", "Ce compte n'a pas accès à la copropriété.", null);
        }
        return switch (fichier + "/" + champ) {
            case "agenda.copropri.taches/0" -> putTache(session, cle, enr);
            case "webserv.general/7", "webserv.general/26", "webserv.general/-1" -> putSignalement(session, champ, cle, enr);
            case "wssuivi.general/0", "wssuivi.general/-1" -> putSuiviSignalement(session, champ, cle, enr);
            case "agenda.copropri.suivsini/0" -> putSuiviSinistre(session, cle, enr);
            case "visimmeu.copropr/0", "visimmeu.copropr/99" -> putVisite(session, champ, cle, enr);
            default -> dataserv("0", "Écriture non prise en charge : " + fichier + " / " + champ, null);
        };
    }

    /**
     * New agenda task: 18 values joined by "<<<" (titre, dateCreat, dateActiv, dateEven,
     * tacheConcerne, traite, dateTraite, commentaire, code, -, auteur, rdvHeure, rdvDuree,
     * utilisateur, typeTache, dateJsepas, -, important). Line breaks are stored as "_rc_".
     */
    private Answer putTache(Session session, String cle, String enr) {
        String[] values = enr.split("<<<", -1);
        if (values.length != 18 || !values[15].matches("\\d{8}")) return dataserv("0", "Tâche incomplète : 18 valeurs attendues.", null);
        String key = cle;
        if (key.isEmpty()) {
            int max = list("agenda").stream().mapToInt(t -> number(text(t, "cle").substring(1))).max().orElse(0);
            key = String.format("T%06d", max + 1);
        }
        String finalKey = key;
        list("agenda").stream().filter(t -> text(t, "cle").equals(finalKey)).findFirst().ifPresent(t -> remove("agenda", t));
        JsonObject tache = new JsonObject();
        tache.addProperty("cle", key);
        String[] fields = {"titre", "dateCreat", "dateActiv", "dateEven", "tacheConcerne", "traite", "dateTraite", "commentaire", "code", null,
                "auteur", "rdvHeure", "rdvDuree", "utilisateur", "typeTache", "dateJsepas", null, "important"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) tache.addProperty(fields[i], values[i].replace("\r", "").replace("\n", "_rc_"));
        }
        data.getAsJsonArray("agenda").add(tache);
        return written(session, "agenda.copropri.taches", key);
    }

    private JsonObject signalement(String cle) {
        return find(list("signalements"), s -> text(s, "CLE").equals(cle));
    }

    /** Report state: field 7 = etat ("TERMINE" closed, "" open), 26 = diffusion ("0", "1", "2"), -1 = deleted. */
    private Answer putSignalement(Session session, String champ, String cle, String enr) {
        JsonObject signalement = signalement(cle);
        if (signalement == null || signalement.has("_supprime")) return dataserv("0", "Signalement inconnu : " + cle, null);
        switch (champ) {
            case "7" -> signalement.addProperty("etat", enr);
            case "26" -> {
                if (!Set.of("0", "1", "2").contains(enr)) return dataserv("0", "Diffusion invalide : " + enr, null);
                signalement.addProperty("diffusion", enr);
            }
            default -> signalement.addProperty("_supprime", "1");
        }
        return written(session, "webserv.general", cle);
    }

    /**
     * Report follow-up "<report key>.NNN": 0 = write ("yyyyMMdd<<<HHmmss000<<<0<<<text"),
     * -1 = delete. The first one (.001) is the report's own text and goes with the report.
     */
    private Answer putSuiviSignalement(Session session, String champ, String cle, String enr) {
        int dot = cle.lastIndexOf('.');
        JsonObject signalement = dot < 0 ? null : signalement(cle.substring(0, dot));
        if (signalement == null) return dataserv("0", "Signalement inconnu pour le suivi " + cle, null);
        JsonArray suivis = signalement.getAsJsonArray("suivi");
        JsonObject existing = find(objects(suivis), s -> text(s, "cleSuivi").equals(cle));
        if (champ.equals("-1")) {
            if (existing != null) suivis.remove(existing);
            else if (!cle.equals(text(signalement, "cleSuivi"))) return dataserv("0", "Suivi inconnu : " + cle, null);
            return written(session, "wssuivi.general", cle);
        }
        String[] values = enr.split("<<<", 4);
        if (signalement.has("_supprime") || values.length < 4 || !values[0].matches("\\d{8}")) {
            return dataserv("0", "Suivi invalide : " + cle, null);
        }
        if (existing != null) suivis.remove(existing);
        JsonObject suivi = new JsonObject();
        suivi.addProperty("cleSuivi", cle);
        suivi.addProperty("date", values[0]);
        suivi.addProperty("heure", values[1]);
        suivi.addProperty("texte", values[3].replace("\r", "").replace("\n", "<r>"));
        suivis.add(suivi);
        return written(session, "wssuivi.general", cle);
    }

    /** Claim follow-up "<claim number (15)>.yyMMdd.NN", record "note<<<tag". */
    private Answer putSuiviSinistre(Session session, String cle, String enr) {
        JsonObject sinistre = cle.length() > 16 && cle.charAt(15) == '.'
                ? find(list("sinistres"), s -> text(s, "CLE").startsWith(cle.substring(0, 15))) : null;
        if (sinistre == null) return dataserv("0", "Sinistre inconnu pour le suivi " + cle, null);
        list("suivisSinistres").stream().filter(s -> text(s, "cle").equals(cle)).findFirst().ifPresent(s -> remove("suivisSinistres", s));
        String[] values = enr.split("<<<", -1);
        JsonObject suivi = new JsonObject();
        suivi.addProperty("cle", cle);
        suivi.addProperty("description", values[0]);
        suivi.addProperty("tag", values.length > 1 ? values[1] : "");
        data.getAsJsonArray("suivisSinistres").add(suivi);
        return written(session, "agenda.copropri.suivsini", cle);
    }

    /** Building visit point "<building>.yyyyMMdd.NN": 0 = its note, 99 = its photos (names already uploaded, ";"-separated). */
    private Answer putVisite(Session session, String champ, String cle, String enr) {
        if (cle.length() < 7 || immeubleOf(session, cle) == null) return dataserv("0", "Immeuble inconnu pour la visite " + cle, null);
        JsonObject point = find(visites, v -> text(v, "cle").equals(cle));
        if (point == null) {
            point = new JsonObject();
            point.addProperty("cle", cle);
            visites.add(point);
        }
        if (champ.equals("0")) {
            point.addProperty("note", enr);
        } else {
            for (String name : enr.split(";")) {
                if (!name.isEmpty() && !photos.containsKey(name)) return dataserv("0", "Photo non reçue : " + name, null);
            }
            point.addProperty("photos", enr);
        }
        return written(session, "visimmeu.copropr", cle);
    }

    /** Hands the account's pending writes on (those whose key starts with numCopro, all when it is empty). */
    private Answer putOrdre(Session session, String numCopro, String typeCabinet) {
        if (!typeCabinet.equals("COPRO") && !typeCabinet.equals("GERANCE")) return dataserv("0", "Type de cabinet inconnu : " + typeCabinet, null);
        String compte = text(session.compte(), "id");
        ordres++;
        int count = 0;
        for (JsonObject entry : journal) {
            if (!entry.has("ordre") && text(entry, "compte").equals(compte) && text(entry, "cle").startsWith(numCopro)) {
                entry.addProperty("ordre", ordres);
                count++;
            }
        }
        return dataserv("1", count + " écriture(s) transmise(s) au logiciel Gimini.", String.valueOf(ordres));
    }

    private String nextEvenement(String immeuble) {
        int max = list("evenements").stream().filter(e -> text(e, "numImmeuble").equals(immeuble))
                .mapToInt(e -> number(text(e, "cleEvenement").substring(7))).max().orElse(0);
        return immeuble + String.format("%05d", max + 1);
    }

    private JsonObject newEvenement(String immeuble, String type, String gestionnaire, String description, String cleTiers) {
        String cle = nextEvenement(immeuble);
        JsonObject utilisateur = find(list("utilisateurs"), u -> text(u, "cle").equals(gestionnaire));
        JsonObject evenement = new JsonObject();
        evenement.addProperty("cle", cle);
        evenement.addProperty("cleEvenement", cle);
        evenement.addProperty("numImmeuble", immeuble);
        evenement.addProperty("typeEvenement", type);
        evenement.addProperty("dateEvenement", LocalDate.now().format(YYYYMMDD));
        evenement.addProperty("gestionnaire", gestionnaire);
        evenement.addProperty("description", description.replace("\r", "").replace("\n", "_CRLF_"));
        evenement.addProperty("cleTiers", cleTiers);
        evenement.addProperty("nomDE", utilisateur == null ? gestionnaire : text(utilisateur, "nomComplet"));
        evenement.addProperty("commentaire", "");
        data.getAsJsonArray("evenements").add(evenement);
        return evenement;
    }

    private boolean isTiers(String cle) {
        return find(list("tiers"), t -> text(t, "cle").equals(cle)) != null;
    }

    /**
     * Intervention or quote request (Demande): a new event of the building, with the
     * intervention to follow or one quote awaited per contractor. Its photos must have been
     * uploaded (putPhotos) under the names it gives without extension.
     */
    private Answer putDemande(Session session, JsonObject demande, String type) {
        String immeuble = text(demande, "codeImmeub");
        if (immeuble.length() != 7 || immeubleOf(session, immeuble) == null) return Answer.refuse("Immeuble inconnu : " + immeuble);
        List<String> intervenants = new ArrayList<>();
        if (type.equals("INTERV")) intervenants.add(text(demande, "nomInter"));
        else if (demande.has("cleIntervenant")) demande.getAsJsonArray("cleIntervenant").forEach(c -> intervenants.add(c.getAsString()));
        if (intervenants.isEmpty() || !intervenants.stream().allMatch(this::isTiers)) return Answer.refuse("Intervenant inconnu : " + intervenants);
        JsonArray photosDemande = demande.has("photos") ? demande.getAsJsonArray("photos") : new JsonArray();
        for (JsonObject photo : objects(photosDemande)) {
            String nom = text(photo, "nom");
            if (photos.keySet().stream().noneMatch(name -> name.equals(nom) || name.startsWith(nom + "."))) return Answer.refuse("Photo non reçue : " + nom);
        }
        String instructions = text(demande, "instructions");
        String titre = text(demande, "origine");
        JsonObject evenement = newEvenement(immeuble, type, text(demande, "cleGestionnaire"),
                instructions.isEmpty() ? titre : titre + "\n" + instructions, intervenants.get(0));
        String cle = text(evenement, "cleEvenement");
        if (type.equals("INTERV")) {
            JsonObject intervention = new JsonObject();
            intervention.addProperty("dateInterv", LocalDate.now().toString());
            intervention.addProperty("observation", instructions.replace("\r", "").replace("\n", "_CRLF_"));
            intervention.addProperty("numeroDoc", "");
            intervention.addProperty("extDoc", "");
            intervention.addProperty("nomPdf", "");
            evenement.add("_intervention", intervention);
        } else {
            JsonArray devis = new JsonArray();
            for (String tiers : intervenants) {
                JsonObject attendu = new JsonObject();
                attendu.addProperty("numero", cle + "." + tiers);
                for (String field : List.of("dateDevis", "montant", "numeroDoc", "extDoc", "nomDoc")) attendu.addProperty(field, "");
                devis.add(attendu);
            }
            evenement.add("_devis", devis);
        }
        evenement.add("_photos", photosDemande);
        evenement.addProperty("_coproprietaires", text(demande, "cles"));
        evenement.addProperty("_sms", text(demande, "sms"));
        journalise(session, type.equals("INTERV") ? "intervention" : "devis", cle);
        return dataserv("1", type.equals("INTERV") ? "Demande d'intervention enregistrée." : "Demande de devis enregistrée.", cle);
    }

    /** Call / event request (DemandeEvenement): a new "APPEL" event of the building, made by "de" for the users in "pour". */
    private Answer putAppel(Session session, JsonObject demande) {
        String immeuble = text(demande, "codeImmeub");
        if (immeuble.length() != 7 || immeubleOf(session, immeuble) == null) return Answer.refuse("Immeuble inconnu : " + immeuble);
        String de = text(demande, "de");
        if (find(list("utilisateurs"), u -> text(u, "cle").equals(de)) == null) return Answer.refuse("Utilisateur inconnu : " + de);
        String desc = text(demande, "desc");
        JsonObject evenement = newEvenement(immeuble, "APPEL", de, desc.isEmpty() ? text(demande, "objet") : text(demande, "objet") + "\n" + desc, "");
        evenement.addProperty("commentaire", text(demande, "pour"));
        for (String field : List.of("pour", "priorite", "urgence", "codeCopro", "traite")) evenement.addProperty("_" + field, text(demande, field));
        String cle = text(evenement, "cleEvenement");
        journalise(session, "appel", cle);
        return dataserv("1", "Demande d'appel enregistrée.", cle);
    }

    /** Multipart upload: every part with a file name is kept under that name. */
    private Answer putPhotos(Session session, Request request) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(request.contentType() == null ? "" : request.contentType());
        if (!boundary.find()) return Answer.refuse("Envoi multipart attendu.");
        byte[] body = request.body();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern filename = Pattern.compile("filename=\"([^\"]*)\"");
        List<String> received = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Matcher name = filename.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find() && !name.group(1).isEmpty()) {
                String file = name.group(1).substring(name.group(1).lastIndexOf('/') + 1);
                photos.put(file, java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
                received.add(file);
            }
            position = next;
        }
        if (received.isEmpty()) return Answer.refuse("Aucune photo reçue.");
        return dataserv("1", received.size() + " photo(s) reçue(s) : " + String.join(", ", received), journalise(session, "photos", ""));
    }

    /**
     * Photos of one visit point, base64 (PostPhoto: name, extension, content). "title" lists
     * the indexes that could not be kept, "batch-erreur" why; an empty "title" = all kept.
     */
    private Answer putPhotosEncode(Session session, JsonArray list) {
        JsonArray failed = new JsonArray();
        JsonObject errors = new JsonObject();
        for (int i = 0; i < list.size(); i++) {
            JsonObject photo = list.get(i).isJsonObject() ? list.get(i).getAsJsonObject() : new JsonObject();
            String name = member(photo, "filename", 0);
            String content = member(photo, "base64", 2);
            byte[] bytes = null;
            try {
                bytes = Base64.getMimeDecoder().decode(content);
            } catch (IllegalArgumentException ignored) {
                // reported below
            }
            if (name.isEmpty() || bytes == null || bytes.length == 0) {
                failed.add(String.valueOf(i));
                errors.addProperty(String.valueOf(i), name.isEmpty() ? "nom de fichier manquant" : "contenu base64 illisible");
            } else {
                photos.put(name, bytes);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", failed.isEmpty() ? "1" : "0");
        result.addProperty("message", (list.size() - failed.size()) + " photo(s) reçue(s) sur " + list.size());
        result.add("title", failed);
        result.add("batch-erreur", errors);
        if (failed.isEmpty()) result.addProperty("ordre", journalise(session, "photos", ""));
        else result.addProperty("errPhotos", errors.entrySet().stream().map(e -> "photo " + e.getKey() + " : " + e.getValue().getAsString())
                .collect(java.util.stream.Collectors.joining(", ")));
        return Answer.ok(result);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private List<JsonObject> list(String section) {
        return objects(data.getAsJsonArray(section));
    }

    private void remove(String section, JsonObject item) {
        data.getAsJsonArray(section).remove(item);
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        if (array != null) array.forEach(e -> result.add(e.getAsJsonObject()));
        return result;
    }

    private static List<JsonObject> filter(List<JsonObject> items, Predicate<JsonObject> which) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items) if (which.test(item)) result.add(item);
        return result;
    }

    private static JsonObject find(List<JsonObject> items, Predicate<JsonObject> which) {
        for (JsonObject item : items) if (which.test(item)) return item;
        return null;
    }

    private static List<JsonObject> sorted(List<JsonObject> items, String key) {
        List<JsonObject> result = new ArrayList<>(items);
        result.sort(Comparator.comparing(o -> text(o, key)));
        return result;
    }

    static String text(JsonObject o, String key) {
        JsonElement value = o == null ? null : o.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    /** A member by name, else by position (the app's request classes are serialized in declaration order). */
    private static String member(JsonObject o, String name, int position) {
        if (o.has(name)) return text(o, name);
        int index = 0;
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            if (index++ == position) return entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : "";
        }
        return "";
    }

    /** What the app receives: members starting with "_" dropped, every value a string. */
    private static JsonObject out(JsonObject o) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            if (entry.getKey().startsWith("_")) continue;
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) result.addProperty(entry.getKey(), value.getAsString());
            else result.add(entry.getKey(), out(value));
        }
        return result;
    }

    private static JsonElement out(JsonElement value) {
        if (value.isJsonObject()) return out(value.getAsJsonObject());
        if (value.isJsonPrimitive()) return new JsonPrimitive(value.getAsString());
        if (value.isJsonNull()) return new JsonPrimitive("");
        JsonArray result = new JsonArray();
        value.getAsJsonArray().forEach(element -> result.add(out(element)));
        return result;
    }

    private static JsonArray out(List<JsonObject> items) {
        JsonArray result = new JsonArray();
        for (JsonObject item : items) result.add(out(item));
        return result;
    }

    private static BigDecimal amount(String value) {
        try {
            return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.replace(',', '.'));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String format(BigDecimal value) {
        return value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    private static int number(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
