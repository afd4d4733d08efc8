/*
 * STAND-IN for the app's backend, which can't be had here. A small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver, Gson) with only the endpoints the app calls:
 * - Token, api/Account/Register, api/Account/Logout: a plain sign-in stand-in; accounts and
 *   bearer tokens are kept in memory.
 * - api/Eligibility/GetProviderId, GetPatients, AddPatient: patients kept per provider.
 * - api/Eligibility/IsValidProductKey: licence stand-in; it always refuses.
 * - api/Eligibility/TestEligibility, GetEligibilityPdf, files/{patientId}.pdf: a plain stand-in
 *   for the payer exchange. Its answer is built from the request (the stored patient, the
 *   service types and HCPCS codes asked for) and written into a small PDF.
 * Run alone: java backend.BackendServer [port]  (0 or none: any free port).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private static final Gson gson = new Gson();

    /** Accounts by email: password, product key as sent, provider id. */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** Signed-in accounts by bearer token. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** Patients (PatientBindingModel fields plus "id") by provider id, then patient id. */
    private final Map<String, Map<String, JsonObject>> patients = new ConcurrentHashMap<>();
    /** Eligibility PDFs by patient id. */
    private final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** The base address, with its trailing slash, for ServiceUrl's setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/Token")) {
                token(exchange);
            } else if (path.equals("/api/Account/Register")) {
                register(exchange);
            } else if (path.equals("/api/Eligibility/IsValidProductKey")) {
                send(exchange, 400, invalid("The product key is not valid."));
            } else {
                JsonObject account = tokens.get(bearer(exchange));
                if (account == null) {
                    send(exchange, 401, message("Authorization has been denied for this request."));
                } else {
                    authorized(exchange, path, account);
                }
            }
        } catch (RuntimeException e) {
            JsonObject error = message("An error has occurred.");
            error.addProperty("ExceptionMessage", e.toString());
            send(exchange, 500, error);
        } finally {
            exchange.close();
        }
    }

    private void authorized(HttpExchange exchange, String path, JsonObject account) throws IOException {
        switch (path) {
            case "/api/Account/Logout":
                tokens.remove(bearer(exchange));
                send(exchange, 200, new JsonObject());
                break;
            case "/api/Eligibility/GetProviderId":
                send(exchange, 200, account.get("providerid"));
                break;
            case "/api/Eligibility/GetPatients": {
                JsonArray list = new JsonArray();
                for (JsonObject patient : patientsOf(query(exchange, "providerId")).values()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("name", nameOf(patient));
                    row.addProperty("id", patient.get("id").getAsString());
                    list.add(row);
                }
                JsonObject answer = new JsonObject();
                answer.add("patients", list);
                send(exchange, 200, answer);
                break;
            }
            case "/api/Eligibility/AddPatient":
                addPatient(exchange);
                break;
            case "/api/Eligibility/TestEligibility":
            case "/api/Eligibility/GetEligibilityPdf":
                eligibility(exchange, path.endsWith("Pdf"));
                break;
            default:
                byte[] pdf = path.startsWith("/files/") ? pdfs.get(path.substring(7).replace(".pdf", "")) : null;
                if (pdf == null) {
                    send(exchange, 404, message("No resource was found at " + path + "."));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                    exchange.sendResponseHeaders(200, pdf.length);
                    exchange.getResponseBody().write(pdf);
                }
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonObject login = body(exchange);
        JsonObject account = accounts.get(text(login, "username"));
        if (account == null || !account.get("password").getAsString().equals(text(login, "password"))) {
            send(exchange, 400, invalid("The user name or password is incorrect."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        send(exchange, 200, answer);
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject model = body(exchange);
        String email = text(model, "email");
        if (email.isEmpty() || text(model, "password").isEmpty()) {
            send(exchange, 400, invalid("The Email and Password fields are required."));
        } else if (!text(model, "password").equals(text(model, "confirmpassword"))) {
            send(exchange, 400, invalid("The password and confirmation password do not match."));
        } else if (accounts.putIfAbsent(email, accountOf(model)) != null) {
            send(exchange, 400, invalid("Name " + email + " is already taken."));
        } else {
            send(exchange, 200, "application/json", "");
        }
    }

    private static JsonObject accountOf(JsonObject model) {
        JsonObject account = model.deepCopy();
        account.addProperty("providerid", UUID.randomUUID().toString());
        return account;
    }

    private void addPatient(HttpExchange exchange) throws IOException {
        JsonObject patient = body(exchange);
        for (String field : new String[]{"providerid", "birthdate", "firstname", "lastname", "memberid", "gender"}) {
            if (text(patient, field).trim().isEmpty()) {
                send(exchange, 400, invalid("The " + field + " field is required."));
                return;
            }
        }
        String id = UUID.randomUUID().toString();
        patient.addProperty("id", id);
        patientsOf(text(patient, "providerid")).put(id, patient);
        send(exchange, 200, new JsonPrimitive(id));
    }

    /**
     * The answer in the JSON shape that the app's JsonParseUtil and ErrorHandling read: one 2110C
     * loop per service type and per HCPCS code asked for, or a rejection for an unknown patient.
     */
    private void eligibility(HttpExchange exchange, boolean pdf) throws IOException {
        JsonObject request = body(exchange);
        String patientId = text(request, "patientid");
        JsonObject patient = patientsOf(text(request, "providerid")).get(patientId);
        JsonObject benefit = new JsonObject();
        List<String> lines = new ArrayList<>();
        if (patient == null) {
            benefit.addProperty("@type", "ResponseReject");
            JsonObject status = new JsonObject();
            status.addProperty("@code", "Patient Not Found");
            status.addProperty("Message", "Patient " + patientId + " is not a patient of provider " + text(request, "providerid") + ".");
            benefit.add("Status", status);
        } else {
            String name = nameOf(patient);
            lines.add("Eligibility and benefits of " + name + ", member " + text(patient, "memberid")
                    + ", born " + text(patient, "birthdate") + ", " + text(patient, "gender"));
            String plan = Year.now() + "0101-" + Year.now() + "1231";
            JsonArray loops = new JsonArray();
            for (JsonElement code : list(request, "servicetypes")) {
                loops.add(loop(plan, element("EB03", "Service Type Code", code.getAsString()), "MA"));
                lines.add("Service type " + code.getAsString() + ": active coverage (1), insurance MA, plan " + plan);
            }
            for (JsonElement code : list(request, "hcpcscodes")) {
                JsonObject eb13 = element("EB13", "Composite Medical Procedure Identifier", null);
                JsonArray subs = new JsonArray();
                subs.add(subElement("EB13-1", "Product/Service ID Qualifier", "HC", "HCPCS"));
                subs.add(subElement("EB13-2", "Procedure Code", code.getAsString(), code.getAsString()));
                eb13.add("SubElement", subs);
                loops.add(loop(plan, eb13, "MB"));
                lines.add("HCPCS " + code.getAsString() + ": active coverage (1), insurance MB, plan " + plan);
            }
            JsonObject subscriber = new JsonObject();
            subscriber.addProperty("@level", "2100C");
            subscriber.add("Segment", segments(segment("NM1", "Subscriber Name",
                    element("NM103", "Last Name", text(patient, "lastname")),
                    element("NM104", "First Name", text(patient, "firstname")),
                    element("NM109", "Member Identification Number", text(patient, "memberid")))));
            subscriber.add("Loop", loops);
            JsonObject hl = new JsonObject();
            hl.addProperty("@name", "SUBSCRIBER");
            hl.add("Loop", segments(subscriber));
            benefit.addProperty("@type", "Response");
            benefit.add("HierarchicalLoop", segments(hl));
        }
        JsonObject answer = new JsonObject();
        answer.add("EligibilityBenefit", segments(benefit));
        if (pdf && patient != null) {
            pdfs.put(patientId, Pdf.of(lines));
        }
        JsonObject body = new JsonObject();
        body.addProperty("strJson", answer.toString());
        send(exchange, 200, body);
    }

    private static JsonObject loop(String plan, JsonObject service, String insuranceType) {
        JsonObject loop = new JsonObject();
        loop.addProperty("@level", "2110C");
        JsonObject dtp02 = element("DTP02", "Date Time Period Format Qualifier", "RD8");
        dtp02.addProperty("@code", "RD8");
        loop.add("Segment", segments(
                segment("EB", "Eligibility or Benefit Information",
                        element("EB01", "Eligibility or Benefit Information Code", "1"),
                        service,
                        element("EB04", "Insurance Type Code", insuranceType)),
                segment("DTP", "Eligibility/Benefit Date",
                        element("DTP01", "Date/Time Qualifier", "291"), dtp02,
                        element("DTP03", "Date Time Period", plan))));
        return loop;
    }

    private static JsonObject segment(String id, String name, JsonObject... elements) {
        JsonObject segment = new JsonObject();
        segment.addProperty("@id", id);
        segment.addProperty("@name", name);
        segment.add("Element", segments(elements));
        return segment;
    }

    private static JsonObject element(String id, String name, String text) {
        JsonObject element = new JsonObject();
        element.addProperty("@id", id);
        element.addProperty("@name", name);
        if (text != null) {
            element.addProperty("#text", text);
        }
        return element;
    }

    private static JsonObject subElement(String id, String name, String code, String text) {
        JsonObject element = element(id, name, text);
        element.addProperty("@code", code);
        return element;
    }

    private static JsonArray segments(JsonObject... items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static JsonArray list(JsonObject model, String name) {
        return model.has(name) && model.get(name).isJsonArray() ? model.getAsJsonArray(name) : new JsonArray();
    }

    /** The name that the patient list and the eligibility answer show. */
    private static String nameOf(JsonObject patient) {
        return text(patient, "firstname") + " " + text(patient, "lastname");
    }

    private Map<String, JsonObject> patientsOf(String providerId) {
        return patients.computeIfAbsent(providerId, key -> new ConcurrentHashMap<>());
    }

    private static JsonObject message(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Message", message);
        return error;
    }

    /** The ASP.NET form of a refused request: Message, and the reasons as ModelState lines. */
    private static JsonObject invalid(String reason) {
        JsonObject error = message("The request is invalid.");
        JsonObject modelState = new JsonObject();
        JsonArray reasons = new JsonArray();
        reasons.add(reason);
        modelState.add("", reasons);
        error.add("ModelState", modelState);
        return error;
    }

    private static String text(JsonObject model, String name) {
        JsonElement value = model.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        JsonElement json = JsonParser.parseString(body.toString(StandardCharsets.UTF_8));
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(json));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
