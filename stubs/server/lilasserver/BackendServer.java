/*
 * Stand-in for the app's backend server (http://127.0.0.1:8088/), which can't be had. A small working server
 * written from the app's callers: users live in memory (none at start), read-only content comes from
 * stubs/server/data.json and images from stubs/server/u_p_l_d/ (paths relative to the project root).
 * Run alone from the project root: java stubs/server/lilasserver/BackendServer.java [port]
 */
package lilasserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    static final String DIR = "stubs/server/";
    static final String API = "/api/mobile/";
    static final int PAR_PAGE = 5;
    static final String HEURE_RAPPEL = "08:00";
    static final Set<String> CHAMPS_ALERTE = Set.of("codePin", "debut_regle", "fin_regle", "jour_ovulation",
            "chance_grossesse", "rappel_pilule", "mode_grossesse", "rappelHeureDebutRegle", "rappelHeureFinRegle",
            "rappelHeureOvulation", "rappelHeureFertinite", "rappelHeurePilule");

    static class Utilisateur {
        final Map<String, String> profil = new LinkedHashMap<>();
        String password;
        final Set<String> tokens = new HashSet<>();
        List<Map<String, Object>> regles = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Object> data;
    private final Map<String, Utilisateur> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> forum = new ArrayList<>();
    private int dernierCode, dernierForum;
    private volatile String versionApp, obligatoire;

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("BackendServer sur http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        data = (Map<String, Object>) new Lecteur(Files.readString(Path.of(DIR + "data.json"))).valeur();
        Map<String, Object> v = (Map<String, Object>) data.get("version");
        setVersion((String) v.get("version_app"), (String) v.get("obligatoire"));
        for (Map<String, Object> q : liste("forum"))
            ajouterQuestion(q.get("code_categorie"), "0", q.get("titre"), q.get("prenom_user"), q.get("nom_user"),
                    q.get("nom_expert"), q.get("reponse_expert"), q.get("date"));
        // no executor: requests are handled one at a time on the server's own thread, which stop() ends
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::traiter);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Current app version and whether updating is mandatory ("1"), as answered by versionApp. */
    public void setVersion(String versionApp, String obligatoire) {
        this.versionApp = versionApp;
        this.obligatoire = obligatoire;
    }

    private void traiter(HttpExchange ex) throws IOException {
        String chemin = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] sortie;
        try {
            if (chemin.startsWith("/u_p_l_d/")) {
                Path f = Path.of(DIR + chemin.substring(1));
                type = "image/png";
                if (Files.isRegularFile(f)) sortie = Files.readAllBytes(f);
                else { code = 404; sortie = new byte[0]; }
            } else {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                Object rep = chemin.startsWith(API) ? api(chemin.substring(API.length()).split("/", -1), p) : null;
                if (rep == null) { code = 404; rep = non("Action inconnue : " + chemin); }
                sortie = json(rep).getBytes(UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            sortie = json(non("Erreur serveur")).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, sortie.length == 0 ? -1 : sortie.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(sortie); }
    }

    private Object api(String[] s, Map<String, String> p) {
        Utilisateur u;
        switch (s[0]) {
            case "versionApp":
                return ok("results", obj("version_app", versionApp, "obligatoire", obligatoire));
            case "regions":
                return ok("results", liste("regions"));
            case "produitAlert":
                return ok("results", liste("produit_alerts"));
            case "produit":
                return ok("base_path", base() + "produits/", "results", liste("produits"));
            case "conseilJour": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> c : liste("conseils"))
                    if (c.get("code_conseil").equals(data.get("conseil_jour"))) r.add(c);
                return ok("base_path", base() + "conseils/", "results", r);
            }
            case "conseil": // conseil/pagination/{n}
                return page(liste("conseils"), s[2], "base_path", base() + "conseils/");
            case "forum": { // forum/code_categorie/{c}/pagination/{n}
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> q : forum) if (q.get("code_forum_categorie").equals(s[2])) r.add(q);
                r.sort(Comparator.comparing((Map<String, Object> q) -> (String) q.get("date_publication"))
                        .thenComparing(q -> Integer.parseInt((String) q.get("code_forum"))).reversed());
                return page(r, s[4]);
            }
            case "addForum":
                if ((u = users.get(p.get("code_utilisateur"))) == null) return non("Utilisateur introuvable.");
                if (!Set.of("1", "2", "3").contains(p.get("code_categorie"))) return non("Choisissez une catégorie.");
                ajouterQuestion(p.get("code_categorie"), u.profil.get("code_utilisateur"), p.get("titre"),
                        u.profil.get("prenom"), u.profil.get("nom"), "", "", maintenant());
                return ok("message", "Votre question a été envoyée. Un expert vous répondra bientôt.");
            case "notification": { // notification/code_client/{code}
                if (users.get(s[2]) == null) return non("Utilisateur introuvable.");
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> n : liste("notifications")) {
                    Object contenu = obj("code_produit", n.get("code_produit"));
                    for (Map<String, Object> c : liste("conseils"))
                        if (c.get("code_conseil").equals(n.get("code_conseil"))) contenu = c;
                    Object message = obj("type_notification", n.get("type_notification"),
                            "titre_notification", n.get("titre_notification"),
                            "descriptif_notification", n.get("descriptif_notification"), "content_notification", contenu);
                    r.add(obj("code_notification", String.valueOf(r.size() + 1),
                            "titre_notification", n.get("titre_notification"),
                            "descriptif_notification", n.get("descriptif_notification"),
                            "date_notification", n.get("date"), "message", json(message)));
                }
                return ok("results", r);
            }
            case "checkMailUser":
                if (parEmail(p.get("email")) != null) return non("Cette adresse e-mail est déjà utilisée.");
                return ok("message", "Adresse e-mail disponible.");
            case "inscription": {
                if (parEmail(p.get("email")) != null) return non("Cette adresse e-mail est déjà utilisée.");
                u = new Utilisateur();
                String code = String.valueOf(++dernierCode);
                Map<String, String> f = u.profil;
                f.put("code_utilisateur", code);
                f.put("email", p.get("email").trim());
                f.put("nom", p.getOrDefault("nom", ""));
                f.put("prenom", p.getOrDefault("prenom", ""));
                f.put("telephone", p.getOrDefault("telephone", ""));
                f.put("date_naissance", date(p.get("dateNaissance")));
                f.put("region", p.getOrDefault("codeRegion", "0"));
                f.put("id_facebook", p.getOrDefault("idFacebook", ""));
                f.put("choix_utilisation", p.getOrDefault("choix_utilisation", "1"));
                f.put("date_regle", date(p.get("date_regle")));
                f.put("nb_jour_regle", p.getOrDefault("nb_jour_regles", "5"));
                f.put("nb_jour_cycle", p.getOrDefault("nb_jour_cycle", "28"));
                f.put("image", "");
                for (String k : List.of("debut_regle", "fin_regle", "jour_ovulation", "chance_grossesse", "rappel_pilule"))
                    f.put(k, "1");
                f.put("mode_grossesse", "0");
                f.put("codePin", "");
                for (String k : List.of("rappelHeureDebutRegle", "rappelHeureFinRegle", "rappelHeureOvulation",
                        "rappelHeureFertinite", "rappelHeurePilule"))
                    f.put(k, HEURE_RAPPEL);
                u.password = p.get("password");
                if (p.get("regId") != null) u.tokens.add(p.get("regId"));
                users.put(code, u);
                return ok("results", dernierCode);
            }
            case "connexion":
                u = parEmail(p.get("email"));
                if (u == null || u.password == null || !u.password.equals(p.get("password")))
                    return non("Adresse e-mail ou mot de passe incorrect.");
                if (p.get("regId") != null) u.tokens.add(p.get("regId"));
                return ok("results", List.of(u.profil));
            case "forgetPassword":
                if (parEmail(p.get("email")) == null) return non("Aucun compte n'est associé à cette adresse e-mail.");
                return ok("message", "Un e-mail pour réinitialiser votre mot de passe a été envoyé à " + p.get("email").trim() + ".");
            case "profilUser": // profilUser/code_user/{code}
                if ((u = users.get(s[2])) == null) return non("Utilisateur introuvable.");
                return ok("results", List.of(u.profil));
            case "deleteMobile": {
                boolean retire = false;
                for (Utilisateur x : users.values()) retire |= x.tokens.remove(p.get("reg_id"));
                return retire ? ok("message", "Appareil désinscrit.") : non("Appareil inconnu.");
            }
            case "forgetCodePin":
                if ((u = users.get(p.get("code_client"))) == null) return non("Utilisateur introuvable.");
                if (u.profil.get("codePin").isEmpty()) return non("Aucun code PIN n'est défini.");
                return ok("message", "Votre code PIN a été envoyé à " + u.profil.get("email") + ".");
            case "updateAlertUser":
                if ((u = users.get(p.get("code_user"))) == null) return non("Utilisateur introuvable.");
                if (!CHAMPS_ALERTE.contains(p.get("champs"))) return non("Champ inconnu.");
                u.profil.put(p.get("champs"), p.getOrDefault("status", ""));
                if (p.get("champs").equals("mode_grossesse") && "0".equals(p.get("status")) && p.get("date_regle") != null)
                    u.profil.put("date_regle", date(p.get("date_regle")));
                return ok("message", "Modification enregistrée.");
            case "updatePref":
                if ((u = users.get(p.get("code_user"))) == null) return non("Utilisateur introuvable.");
                for (String k : List.of("nb_jour_cycle", "nb_jour_regle", "choix_utilisation"))
                    if (p.get(k) != null) u.profil.put(k, p.get(k));
                return ok("message", "Préférences enregistrées.");
            case "updateProfil":
                if ((u = users.get(p.get("code_user"))) == null) return non("Utilisateur introuvable.");
                u.profil.put("nom", p.getOrDefault("nom", ""));
                u.profil.put("prenom", p.getOrDefault("prenom", ""));
                u.profil.put("telephone", p.getOrDefault("telephone", ""));
                u.profil.put("date_naissance", date(p.get("dateNaissance")));
                u.profil.put("region", p.getOrDefault("codeRegion", "0"));
                return ok("message", "Profil mis à jour.", "results", List.of(u.profil));
            case "updatePsw":
                if ((u = users.get(p.get("code_user"))) == null) return non("Utilisateur introuvable.");
                if (u.password == null || !u.password.equals(p.get("ancien_psw"))) return non("Ancien mot de passe incorrect.");
                if (!Objects.equals(p.get("psw"), p.get("psw_conf"))) return non("Les mots de passe ne correspondent pas.");
                u.password = p.get("psw");
                return ok("message", "Mot de passe modifié.");
            case "updateAvatar":
                if ((u = users.get(p.get("code_user"))) == null) return non("Utilisateur introuvable.");
                u.profil.put("image", p.getOrDefault("avatar", ""));
                return ok("message", "Photo de profil mise à jour.");
            case "updateRegle": {
                if ((u = users.get(p.get("code_client"))) == null) return non("Utilisateur introuvable.");
                List<Map<String, Object>> r = new ArrayList<>();
                for (Object o : (List<?>) new Lecteur(p.get("regles")).valeur()) {
                    Map<?, ?> x = (Map<?, ?>) o;
                    r.add(obj("dateDebut", date(texte(x.get("dateDebut"))), "periodeRegle", texte(x.get("periodeRegle")),
                            "periodeCycle", texte(x.get("periodeCycle")),
                            "date_insert", x.get("dateInsert") != null ? texte(x.get("dateInsert")) : maintenant(),
                            "date_update", x.get("dateModif") != null ? texte(x.get("dateModif")) : maintenant()));
                }
                r.sort(Comparator.comparing(x -> (String) x.get("dateDebut")));
                u.regles = r;
                return ok("message", "Calendrier enregistré.", "results", r);
            }
            case "regleUser":
                if ((u = users.get(p.get("code_client"))) == null) return non("Utilisateur introuvable.");
                return ok("results", u.regles);
        }
        return null;
    }

    private void ajouterQuestion(Object categorie, Object codeUser, Object titre, Object prenom, Object nom,
                                 Object expert, Object reponse, Object date) {
        String code = String.valueOf(++dernierForum);
        forum.add(obj("code_forum", code, "code_menu", "1", "code_forum_categorie", categorie, "code_utilisateur", codeUser,
                "actif", "1", "date_publication", date, "date_update", date, "ordre", code, "code_forum_lang", code,
                "code_langue", "1", "titre", titre, "nom_expert", expert, "reponse_expert", reponse,
                "nom_user", nom, "prenom_user", prenom));
    }

    private Utilisateur parEmail(String email) {
        for (Utilisateur u : users.values())
            if (email != null && u.profil.get("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private Map<String, Object> page(List<?> l, String n, Object... kv) {
        int p = Integer.parseInt(n);
        Map<String, Object> m = ok("nbpage", (l.size() + PAR_PAGE - 1) / PAR_PAGE);
        m.putAll(obj(kv));
        m.put("results", l.subList(Math.min(l.size(), (p - 1) * PAR_PAGE), Math.min(l.size(), p * PAR_PAGE)));
        return m;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/u_p_l_d/";
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> liste(String k) {
        return (List<Map<String, Object>>) data.get(k);
    }

    /** "2019-3-5" -> "2019-03-05"; empty -> "0000-00-00". */
    static String date(String s) {
        if (s == null || s.isBlank()) return "0000-00-00";
        String[] d = s.trim().split("-");
        if (d.length != 3) return s.trim();
        return String.format("%04d-%02d-%02d", Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
    }

    static String maintenant() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String texte(Object o) {
        return o instanceof Number ? String.valueOf(((Number) o).longValue()) : String.valueOf(o);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", true);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> non(String message) {
        return obj("status", false, "message", message);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((Collection<?>) o).forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof Boolean || o instanceof Number) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Tiny JSON reader: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), true/false/null. */
    static class Lecteur {
        final String s;
        int i;

        Lecteur(String s) {
            this.s = s;
        }

        Object valeur() {
            blancs();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                blancs();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    String k = (String) valeur();
                    blancs();
                    i++; // ':'
                    m.put(k, valeur());
                    blancs();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                blancs();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(valeur());
                    blancs();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        c = switch (c) {
                            case 'n' -> '\n';
                            case 't' -> '\t';
                            case 'r' -> '\r';
                            case 'b' -> '\b';
                            case 'f' -> '\f';
                            case 'u' -> { i += 4; yield (char) Integer.parseInt(s.substring(i - 4, i), 16); }
                            default -> c;
                        };
                    }
                    b.append(c);
                }
                return b.toString();
            }
            for (Object mot : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(mot), i)) { i += String.valueOf(mot).length(); return mot; }
            int d = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(d, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : Double.parseDouble(n);
        }

        void blancs() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
