/*
 * Stand-in for the app's PHP web service, for local runs and tests.
 *
 * A small working replacement of the server behind Constant.baseUrl, on the JDK's HttpServer:
 *   POST /webservices/<name>.php                     the endpoints the app calls; fields may come
 *                                                    url-encoded or multipart (see Form)
 *   GET  /maps/api/geocode/json?latlng=<lat>,<lng>   reverse geocoding from the seed's places
 *   GET  /uploads/<name>                             seeded and uploaded files (note images, PDFs)
 * Anything else is 404. Every answer is computed from an in-memory store, filled from the seed
 * file (seed.json beside this file) at each start, and from the request. Status always goes out
 * as the string "1" or "0", with a "msg".
 *
 * Scan order: the store keeps each product's scans oldest first, and productlist,
 * productlist_search and producthistory send them in that order (their screens take the last
 * entry as the latest). newproducthistory sends them newest first, because the screens that read
 * it show Scandata[0] as the "Last Scan Location".
 *
 * Field values: each product holds one value per order_details group (JobNumber, Hose Type, ...,
 * Length, ...), as the option {nFieldId, sFieldName, nProductFieldId} that productfield.php
 * offers for its category. productfield's keys map to these groups ("JobNumbers" to JobNumber,
 * "Hose Length" to Length, the rest by the same name). A job number option's nFieldId is the
 * job's id (job_id); editOrder's numbered pairs are matched by nProductFieldId. Each product has
 * its own nOrderId, so order_details answers one product per id.
 *
 * Use: WebServiceStandIn.start(host, port, seedPath) (port 0 takes a free port), then set
 * Constant.baseUrl to url() + "/webservices" and Constant.geocodeUrl to
 * url() + "/maps/api/geocode/json"; stop() at the end. From the command line:
 * main(host, port [, seedPath]).
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServiceStandIn {

    /** The field groups of order_details.php, in the order the app reads them. */
    private static final String[] GROUPS = {"JobNumber", "Hose Type", "Fittings", "Coupling Material",
            "Clamp", "Diameter", "Length", "Working Pressure", "Test Pressure"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One hose, known by its serial. */
    private static final class Product {
        String serial, orderId, companyId, categoryId, name, qty, recertification, signedBy;
        final Map<String, JSONObject> fields = new LinkedHashMap<>();     // group -> chosen option
        final List<JSONObject> scans = new ArrayList<>();                 // oldest first; "file": note image
        final List<JSONObject> notes = new ArrayList<>();                 // {Reason, Date, file}
        final List<JSONObject> recertifications = new ArrayList<>();      // {Reason, Date}
        final List<JSONObject> repairs = new ArrayList<>();               // {Reason, Date}
        final List<JSONObject> removals = new ArrayList<>();              // {Reason, Date}
        final List<JSONObject> certificates = new ArrayList<>();          // {file, sCertificateType, AddedDate}
    }

    /** A field option together with the group it belongs to. */
    private record Choice(String group, JSONObject option) { }

    private final String host;
    private final HttpServer server;
    private final ExecutorService threads;

    // The store. Every access holds the lock of this object.
    private final List<JSONObject> companies = new ArrayList<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> places = new ArrayList<>();
    private JSONObject fieldsByCategory;                                  // category id -> field list
    private final Map<String, Product> products = new LinkedHashMap<>();  // serial -> product
    private final Map<String, byte[]> uploads = new HashMap<>();          // file name -> content
    private int uploadCount;

    public static WebServiceStandIn start(String host, int port, String seedPath) throws IOException {
        return new WebServiceStandIn(host, port, seedPath);
    }

    private WebServiceStandIn(String host, int port, String seedPath) throws IOException {
        try {
            load(new JSONObject(Files.readString(Path.of(seedPath), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Cannot read the seed file " + seedPath + ": " + e.getMessage(), e);
        }
        this.host = host;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-service-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, e.g. "http://127.0.0.1:54321", without a trailing slash. */
    public String url() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** Takes a user out of the store: login.php then refuses that user's credentials. */
    public synchronized void removeUser(String userName) {
        users.removeIf(user -> user.optString("userName").equals(userName));
    }

    /** Arguments: host port [seedPath]. Runs until the process is killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: WebServiceStandIn host port [seedPath]");
            System.exit(2);
        }
        String seed = args.length > 2 ? args[2] : "stubs/webservice/seed.json";
        WebServiceStandIn standIn = start(args[0], Integer.parseInt(args[1]), seed);
        System.out.println("Web-service stand-in running at " + standIn.url()
                + " (Constant.baseUrl = " + standIn.url() + "/webservices)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String base = hostHeader == null ? url() : "http://" + hostHeader;
            if (path.startsWith("/webservices/") && path.endsWith(".php")) {
                String name = path.substring("/webservices/".length(), path.length() - ".php".length());
                Form form = Form.read(exchange);
                JSONObject answer;
                synchronized (this) {
                    answer = answer(name, form, base);
                }
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.equals("/maps/api/geocode/json")) {
                Form form = Form.read(exchange);
                JSONObject answer;
                synchronized (this) {
                    answer = geocode(form.get("latlng"));
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.startsWith("/uploads/")) {
                String name = path.substring("/uploads/".length());
                byte[] data;
                synchronized (this) {
                    data = uploads.get(name);
                }
                if (data != null) {
                    send(exchange, 200, contentType(name, data), data);
                    return;
                }
            }
            send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", ("Stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String contentType(String name, byte[] data) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".pdf") || new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1).equals("%PDF")) {
            return "application/pdf";
        }
        if (lower.endsWith(".png") || (data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8)) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    /** The answer of endpoint name, or null for a name the app does not call (404). */
    private JSONObject answer(String name, Form f, String base) throws JSONException {
        switch (name) {
            case "login": return login(f);
            case "forgotpassword": return forgotPassword(f);
            case "categorylist": return categoryList(f);
            case "productfield": return productField(f);
            case "productlist": return productList(f, base);
            case "productlist_search": return productListSearch(f, base);
            case "producthistory": return productHistory(f, base);
            case "newproducthistory": return newProductHistory(f, base);
            case "product_allhistory": return productAllHistory(f, base);
            case "checkserial": return checkSerial(f);
            case "order_details": return orderDetails(f);
            case "addOrder": return addOrder(f);
            case "editOrder": return editOrder(f);
            case "updateaddress": return updateAddress(f);
            case "addnote": return addNote(f);
            case "addpdf": return addPdf(f);
            case "pdfList": return pdfList(f, base);
            case "recertifiedproduct": return recertifyOrRepair(f, false);
            case "repairproduct": return recertifyOrRepair(f, true);
            case "removeproduct": return removeProduct(f);
            default: return null;
        }
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("status", "1").put("msg", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", "0").put("msg", msg);
    }

    // ---------------------------------------------------------------- users and categories

    /** sUserName (user name or e-mail), sPassword. */
    private JSONObject login(Form f) throws JSONException {
        String name = f.get("sUserName");
        for (JSONObject user : users) {
            boolean sameName = name.equals(user.getString("userName")) || name.equalsIgnoreCase(user.getString("email"));
            if (sameName && f.get("sPassword").equals(user.getString("password"))) {
                JSONObject details = new JSONObject()
                        .put("nEmapId", user.getString("nEmapId"))
                        .put("nCompanyId", user.getString("nCompanyId"))
                        .put("sEmpName", user.getString("sEmpName"))
                        .put("sEmpUsername", user.getString("userName"))
                        .put("sEmpEmail", user.getString("email"))
                        .put("sCmpName", company(user.getString("nCompanyId")).getString("sCmpName"));
                return ok("Login successful").put("0", new JSONObject()
                        .put("userdetails", details)
                        .put("permission", user.getJSONObject("permission")));
            }
        }
        return fail("Invalid username or password");
    }

    /** sEmail. */
    private JSONObject forgotPassword(Form f) throws JSONException {
        String email = f.get("sEmail");
        for (JSONObject user : users) {
            if (!email.isEmpty() && email.equalsIgnoreCase(user.getString("email"))) {
                return ok("Password reset instructions have been sent to " + user.getString("email") + ".");
            }
        }
        return fail("No account uses this e-mail address.");
    }

    /** nCompanyId. */
    private JSONObject categoryList(Form f) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject category : categories) {
            if (inCompany(f, category.getString("nCompanyId"))) {
                data.put(new JSONObject()
                        .put("nCategoryId", category.getString("nCategoryId"))
                        .put("sCategoryName", category.getString("sCategoryName")));
            }
        }
        return data.length() == 0 ? fail("No category found") : ok("Categories").put("data", data);
    }

    /** nCompanyId, nCategoryId: one object per field, mapping its key to its options. */
    private JSONObject productField(Form f) throws JSONException {
        JSONObject category = category(f.get("nCategoryId"));
        JSONArray data = new JSONArray();
        if (category != null && inCompany(f, category.getString("nCompanyId"))) {
            for (JSONObject field : fields(category.getString("nCategoryId"))) {
                data.put(new JSONObject().put(field.getString("key"), field.getJSONArray("options")));
            }
        }
        return data.length() == 0 ? fail("No fields for this category") : ok("Product fields").put("data", data);
    }

    // ---------------------------------------------------------------- product lists and history

    /** nCompanyId (optional: without it, every product). */
    private JSONObject productList(Form f, String base) throws JSONException {
        JSONArray list = new JSONArray();
        for (Product p : products.values()) {
            if (inCompany(f, p.companyId)) {
                list.put(productJson(p, base));
            }
        }
        return list.length() == 0 ? fail("No record found") : ok("Products").put("Products", list);
    }

    /** nCompanyId, job_number: a job number or a serial; empty gives all of the company's products. */
    private JSONObject productListSearch(Form f, String base) throws JSONException {
        String wanted = f.get("job_number");
        JSONArray list = new JSONArray();
        for (Product p : products.values()) {
            boolean matches = wanted.isEmpty() || wanted.equalsIgnoreCase(value(p, "JobNumber")) || wanted.equals(p.serial);
            if (matches && inCompany(f, p.companyId)) {
                list.put(productJson(p, base));
            }
        }
        return list.length() == 0 ? fail("No record found") : ok("Products").put("Products", list);
    }

    /** sSerial, nCustomerId (unused), nCompanyId. */
    private JSONObject productHistory(Form f, String base) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("No record found");
        }
        return ok("Product history").put("Products", new JSONArray().put(productJson(p, base)));
    }

    /**
     * sSerial, nCustomerId (unused), nCompanyId. The screens show every key they do not exclude
     * as a row, so this leaves out the list-only keys; Scandata goes newest first.
     */
    private JSONObject newProductHistory(Form f, String base) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("No record found");
        }
        JSONObject o = productJson(p, base);
        for (String key : new String[]{"job_id", "nCategoryId", "sSignedBy", "sCertificatePdf"}) {
            o.remove(key);
        }
        JSONObject removal = last(p.removals);
        o.put("IsRemove", removal == null ? "0" : "1")
                .put("RemoveDate", removal == null ? "0000-00-00" : removal.getString("Date"))
                .put("RemoveReason", removal == null ? "" : removal.getString("Reason"));
        JSONArray newestFirst = new JSONArray();
        for (int i = p.scans.size() - 1; i >= 0; i--) {
            newestFirst.put(scanJson(p.scans.get(i), base));
        }
        return ok("Product history").put("Products", new JSONArray().put(o.put("Scandata", newestFirst)));
    }

    /** sSerial, nCompanyId. */
    private JSONObject productAllHistory(Form f, String base) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("No history found");
        }
        JSONArray notes = new JSONArray();
        for (JSONObject note : p.notes) {
            String image = fileUrl(base, note.getString("file"));
            notes.put(new JSONObject().put("Reason", note.getString("Reason")).put("Date", note.getString("Date"))
                    .put("Image", image).put("Thumb_Image", image));
        }
        JSONObject result = new JSONObject()
                .put("Remove", new JSONArray(p.removals))
                .put("Recertification", new JSONArray(p.recertifications))
                .put("AddNote", notes)
                .put("Repair", new JSONArray(p.repairs));
        return ok("Product history").put("Result", result);
    }

    /** The product as the list screens read it; Scandata oldest first. */
    private JSONObject productJson(Product p, String base) throws JSONException {
        JSONObject certificate = last(p.certificates);
        JSONObject o = new JSONObject()
                .put("nOrderId", p.orderId)
                .put("sSerial", p.serial)
                .put("sProductName", p.name)
                .put("nCategoryId", p.categoryId)
                .put("sCategoryName", category(p.categoryId).getString("sCategoryName"))
                .put("job_id", p.fields.containsKey("JobNumber") ? p.fields.get("JobNumber").optString("nFieldId") : "")
                .put("job_number", value(p, "JobNumber"))
                .put("dRecertification", p.recertification)
                .put("sSignedBy", p.signedBy)
                .put("sSignature", "")
                .put("sCertificatePdf", certificate == null ? "" : fileUrl(base, certificate.getString("file")))
                .put("hose", value(p, "Hose Type"))
                .put("od55", value(p, "Diameter"))
                .put("Clamp", value(p, "Clamp"))
                .put("End conn", value(p, "Fittings"))
                .put("nQty", p.qty)
                .put("sRecertificationReason", lastReason(p.recertifications))
                .put("sRepairReason", lastReason(p.repairs));
        // Two comma lists paired by position: the groups that have a value, and their values.
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String group : GROUPS) {
            if (!value(p, group).isEmpty()) {
                names.add(group);
                values.add(value(p, group).replace(',', ' '));
            }
        }
        o.put("ParentField", String.join(",", names)).put("childField", String.join(",", values));
        JSONArray scans = new JSONArray();
        for (JSONObject scan : p.scans) {
            scans.put(scanJson(scan, base));
        }
        return o.put("Scandata", scans);
    }

    private JSONObject scanJson(JSONObject scan, String base) throws JSONException {
        JSONObject o = new JSONObject();
        for (Iterator<String> keys = scan.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("file")) {
                o.put(key, scan.get(key));
            }
        }
        String image = fileUrl(base, scan.optString("file"));
        return o.put("Image", image).put("Thumb_Image", image);
    }

    // ---------------------------------------------------------------- orders

    /** nCompanyId, sSerial: "1" when no product has that serial yet. */
    private JSONObject checkSerial(Form f) throws JSONException {
        String serial = f.get("sSerial");
        if (serial.isEmpty()) {
            return fail("Please enter a serial number.");
        }
        if (products.containsKey(serial)) {
            return fail("Serial number " + serial + " is already in use.");
        }
        return ok("Serial number " + serial + " is available.");
    }

    /** iId: order ids joined with ", ". data holds one object per known id, keyed by that id. */
    private JSONObject orderDetails(Form f) throws JSONException {
        JSONObject data = new JSONObject();
        for (String token : f.get("iId").split(",")) {
            Product p = productByOrderId(token.trim());
            if (p != null) {
                JSONObject groups = new JSONObject();
                for (String group : GROUPS) {
                    if (p.fields.containsKey(group)) {
                        groups.put(group, p.fields.get(group));
                    }
                }
                data.put(token.trim(), groups);
            }
        }
        return data.length() == 0 ? fail("No record found") : ok("Order details").put("data", data);
    }

    /**
     * nCompanyId, nCategoryId, dDate, vProductArray: a JSON array, one object per hose, mapping the
     * review rows' keys to values ("Sr. No", the productfield keys, "Product Serial#", "QTY",
     * "Date"). Each serial becomes a new product with its own order id and a first scan (at the
     * sLat/sLong sent, or the company's home place). dRecertification comes from "Date". Objects
     * without a serial are skipped and a serial repeated in the order is stored once, since the
     * review screen can leave such rows behind; a serial already in the store fails the order.
     */
    private JSONObject addOrder(Form f) throws JSONException {
        JSONArray hoses;
        try {
            hoses = new JSONArray(f.get("vProductArray"));
        } catch (JSONException e) {
            return fail("vProductArray is not a JSON array");
        }
        if (hoses.length() == 0) {
            return fail("The order holds no hose");
        }
        if (company(f.get("nCompanyId")) == null) {
            return fail("Unknown company");
        }
        Map<String, JSONObject> order = new LinkedHashMap<>(); // serial -> its hose object
        for (int i = 0; i < hoses.length(); i++) {
            JSONObject hose = hoses.getJSONObject(i);
            String serial = hose.optString("Product Serial#", hose.optString("sSerial")).trim();
            if (serial.isEmpty() || order.containsKey(serial)) {
                continue;
            }
            if (products.containsKey(serial)) {
                return fail("Serial number " + serial + " is already in use.");
            }
            if (category(hose.optString("nCategoryId", f.get("nCategoryId"))) == null) {
                return fail("Unknown category");
            }
            order.put(serial, hose);
        }
        if (order.isEmpty()) {
            return fail("The order holds no serial number");
        }
        for (Map.Entry<String, JSONObject> entry : order.entrySet()) {
            JSONObject hose = entry.getValue();
            Product p = new Product();
            p.serial = entry.getKey();
            p.orderId = nextOrderId();
            p.companyId = f.get("nCompanyId");
            p.categoryId = hose.optString("nCategoryId", f.get("nCategoryId"));
            p.qty = hose.optString("QTY", "1");
            p.signedBy = "";
            for (Iterator<String> keys = hose.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String group = group(p.categoryId, key);
                String value = hose.optString(key).trim();
                if (group != null && !value.isEmpty()) {
                    p.fields.put(group, option(p.categoryId, group, value));
                }
            }
            String date = hose.optString("dRecertification", hose.optString("Date", f.get("dDate"))).replace('/', '-');
            p.recertification = date.length() >= 10 ? date.substring(0, 10) : LocalDate.now().format(DATE);
            p.name = hose.optString("sProductName",
                    (value(p, "Hose Type") + " " + category(p.categoryId).getString("sCategoryName")).trim());
            products.put(p.serial, p);
            addScan(p, "Order", "Order placed", hose.optString("sLat", f.get("sLat")), hose.optString("sLong", f.get("sLong")),
                    hose.optString("sAddress", f.get("sAddress")), hose.optString("sCity", f.get("sCity")),
                    hose.optString("sState", f.get("sState")), hose.optString("sCountry", f.get("sCountry")), "", "");
        }
        return ok("Order placed successfully (" + order.size() + " hose" + (order.size() == 1 ? "" : "s") + ")");
    }

    /**
     * Multipart: nCompanyId, dDate, vProductArray (objects with nOrderId, sSerial, optional job_id,
     * and numbered nFieldId<k>/nProductFieldId<k> pairs; their location keys are not used), and
     * 0..n files sCertificatePdf[] named Product_<serial>.pdf. A file whose name matches no edited
     * serial goes to every edited product.
     */
    private JSONObject editOrder(Form f) throws JSONException {
        JSONArray rows;
        try {
            rows = new JSONArray(f.get("vProductArray"));
        } catch (JSONException e) {
            return fail("vProductArray is not a JSON array");
        }
        List<Product> edited = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Product p = products.get(row.optString("sSerial"));
            if (p == null) {
                p = productByOrderId(row.optString("nOrderId"));
            }
            if (p == null || !inCompany(f, p.companyId)) {
                continue;
            }
            Choice job = jobById(row.optString("job_id"));
            if (job != null) {
                p.fields.put(job.group(), job.option());
            }
            for (int k = 1; row.has("nFieldId" + k) || row.has("nProductFieldId" + k); k++) {
                Choice choice = optionById(row.optString("nProductFieldId" + k));
                if (choice == null) {
                    choice = jobById(row.optString("nFieldId" + k));
                }
                if (choice != null) {
                    p.fields.put(choice.group(), choice.option());
                }
            }
            edited.add(p);
        }
        if (edited.isEmpty()) {
            return fail("No product of vProductArray was found");
        }
        String today = LocalDate.now().format(DATE);
        for (Form.Upload pdf : f.files("sCertificatePdf[]", "sCertificatePdf")) {
            String file = storeUpload("cert", pdf);
            boolean named = edited.stream().anyMatch(p -> pdf.fileName().equals("Product_" + p.serial + ".pdf"));
            for (Product p : edited) {
                if (!named || pdf.fileName().equals("Product_" + p.serial + ".pdf")) {
                    p.certificates.add(certificate(file, "Test Certificate", today));
                }
            }
        }
        return ok("Order updated successfully");
    }

    // ---------------------------------------------------------------- changes to one product

    /** sSerial, sLat, sLong, sCity, sState, sCountry, IsUpdateLocation, nCompanyId: always adds a scan. */
    private JSONObject updateAddress(Form f) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        addScan(p, "Location Update", "Location updated", f, "", "");
        return ok("Location updated successfully");
    }

    /**
     * Multipart, as HTTPUtils.doHTTPPostIMAGE sends it: sSerial, sProductNote, sLat, sLong, sCity,
     * sState, sCountry, IsUpdateLocation, nCompanyId, dDate, and the optional image file sImage.
     */
    private JSONObject addNote(Form f) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        String note = f.get("sProductNote");
        if (note.isEmpty()) {
            return fail("Please enter the product note.");
        }
        List<Form.Upload> images = f.files("sImage");
        String file = images.isEmpty() ? "" : storeUpload("note", images.get(0));
        p.notes.add(new JSONObject().put("Reason", note).put("Date", LocalDateTime.now().format(DATE_TIME)).put("file", file));
        if (f.get("IsUpdateLocation").equals("1")) {
            addScan(p, "Note", "Note added", f, note, file);
        }
        return ok("Note added successfully");
    }

    /** Multipart: sSerial, sCertificateType, and one or more files sCertificatePdf. */
    private JSONObject addPdf(Form f) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        List<Form.Upload> pdfs = f.files("sCertificatePdf", "sCertificatePdf[]");
        if (pdfs.isEmpty()) {
            return fail("No certificate file received");
        }
        String type = f.get("sCertificateType").isEmpty() ? "Test Certificate" : f.get("sCertificateType");
        for (Form.Upload pdf : pdfs) {
            p.certificates.add(certificate(storeUpload("cert", pdf), type, LocalDate.now().format(DATE)));
        }
        return ok("Certificate uploaded successfully");
    }

    /** sSerial. */
    private JSONObject pdfList(Form f, String base) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        if (p.certificates.isEmpty()) {
            return fail("No test certificate found for this product");
        }
        JSONArray list = new JSONArray();
        for (JSONObject certificate : p.certificates) {
            list.put(new JSONObject()
                    .put("sCertificatePdf", fileUrl(base, certificate.getString("file")))
                    .put("sCertificateType", certificate.getString("sCertificateType"))
                    .put("AddedDate", certificate.getString("AddedDate")));
        }
        return ok("Test certificates").put("PDF", list);
    }

    /**
     * sSerial, sReason, dRecertification (yyyy-MM-dd; the repair date for a repair), dDate,
     * nCompanyId, sLat, sLong, sCity, sState, sCountry, IsUpdateLocation. A recertification sets
     * dRecertification; both add an entry {Reason, Date} to product_allhistory.
     */
    private JSONObject recertifyOrRepair(Form f, boolean repair) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        String date = f.get("dRecertification");
        if (date.isEmpty()) {
            return fail(repair ? "Please enter the repair date." : "Please enter the recertification date.");
        }
        String reason = f.get("sReason");
        JSONObject entry = new JSONObject().put("Reason", reason).put("Date", date);
        if (repair) {
            p.repairs.add(entry);
        } else {
            p.recertifications.add(entry);
            p.recertification = date;
        }
        if (f.get("IsUpdateLocation").equals("1")) {
            addScan(p, repair ? "Repair" : "Recertification", (repair ? "Repaired: " : "Recertified: ") + reason, f, "", "");
        }
        return ok(repair ? "Product repaired successfully" : "Product recertified successfully");
    }

    /**
     * sSerial, sDeleteReason, dDeleteDate (yyyy-MM-dd), nCompanyId, sLat, sLong, sCity, sState,
     * sCountry, IsUpdateLocation. Adds the entry {Reason, Date} that product_allhistory lists
     * under Remove and newproducthistory answers as the removal.
     */
    private JSONObject removeProduct(Form f) throws JSONException {
        Product p = product(f);
        if (p == null) {
            return fail("Serial number not found");
        }
        String reason = f.get("sDeleteReason");
        p.removals.add(new JSONObject().put("Reason", reason).put("Date", f.get("dDeleteDate")));
        if (f.get("IsUpdateLocation").equals("1")) {
            addScan(p, "Remove", "Removed: " + reason, f, "", "");
        }
        return ok("Product removed successfully");
    }

    // ---------------------------------------------------------------- scans and places

    private void addScan(Product p, String type, String message, Form f, String note, String file) throws JSONException {
        addScan(p, type, message, f.get("sLat"), f.get("sLong"), f.get("sAddress"), f.get("sCity"), f.get("sState"),
                f.get("sCountry"), note, file);
    }

    /**
     * Adds a scan now at lat/lng when both are numbers, otherwise at the product's last scan (or
     * its company's home place). Address, city, state and country that are missing, empty or
     * "null" come from the place nearest to that point.
     */
    private void addScan(Product p, String type, String message, String lat, String lng, String address, String city,
                         String state, String country, String note, String file) throws JSONException {
        lat = lat.trim();
        lng = lng.trim();
        if (!isNumber(lat) || !isNumber(lng)) {
            JSONObject last = last(p.scans);
            JSONObject home = place(company(p.companyId).optString("homePlace"));
            lat = last != null ? last.getString("sLat") : String.valueOf(home.getDouble("lat"));
            lng = last != null ? last.getString("SLong") : String.valueOf(home.getDouble("lng"));
        }
        JSONObject near = nearestPlace(Double.parseDouble(lat), Double.parseDouble(lng));
        p.scans.add(scan(type, message, lat, lng,
                known(address) ? address : near.getString("formatted_address"),
                known(city) ? city : near.getString("city"),
                known(state) ? state : near.getString("state"),
                known(country) ? country : near.getString("country"),
                LocalDateTime.now().format(DATE_TIME), note, file));
    }

    private static JSONObject scan(String type, String message, String lat, String lng, String address, String city,
                                   String state, String country, String date, String note, String file) throws JSONException {
        return new JSONObject()
                .put("sHistoryType", type).put("sHistoryMessage", message)
                .put("sLat", lat).put("SLong", lng)
                .put("sAddress", address).put("sCity", city).put("sState", state).put("sCountry", country)
                .put("sScanDate", date).put("sProductNote", note).put("file", file);
    }

    /**
     * latlng=<lat>,<lng>: four results, as the app reads them: results[0].formatted_address is the
     * nearest place's address; results[3].address_components holds its locality,
     * administrative_area_level_1 and country, in that order.
     */
    private JSONObject geocode(String latlng) throws JSONException {
        String[] parts = latlng.split(",");
        if (parts.length != 2 || !isNumber(parts[0].trim()) || !isNumber(parts[1].trim())) {
            return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
        }
        JSONObject place = nearestPlace(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        JSONArray components = new JSONArray()
                .put(component(place.getString("city"), "locality"))
                .put(component(place.getString("state"), "administrative_area_level_1"))
                .put(component(place.getString("country"), "country"));
        JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
        JSONArray results = new JSONArray().put(new JSONObject()
                .put("formatted_address", place.getString("formatted_address"))
                .put("address_components", components)
                .put("geometry", new JSONObject().put("location", location))
                .put("types", new JSONArray().put("street_address")));
        String area = place.getString("city") + ", " + place.getString("state") + ", " + place.getString("country");
        for (int i = 1; i < 4; i++) {
            results.put(new JSONObject()
                    .put("formatted_address", area)
                    .put("address_components", components)
                    .put("geometry", new JSONObject().put("location", location))
                    .put("types", new JSONArray().put("locality").put("political")));
        }
        return new JSONObject().put("results", results).put("status", "OK");
    }

    private static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name)
                .put("types", new JSONArray().put(type).put("political"));
    }

    private JSONObject nearestPlace(double lat, double lng) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject place : places) {
            double dLat = place.getDouble("lat") - lat;
            double dLng = (place.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    private JSONObject place(String name) {
        for (JSONObject place : places) {
            if (place.optString("name").equals(name)) {
                return place;
            }
        }
        return places.get(0);
    }

    // ---------------------------------------------------------------- store look-ups

    /** Whether a record of companyId fits the request: every company when nCompanyId is not sent. */
    private static boolean inCompany(Form f, String companyId) {
        return f.get("nCompanyId").isEmpty() || f.get("nCompanyId").equals(companyId);
    }

    /** The product of sSerial, if it belongs to the nCompanyId sent (when one is sent). */
    private Product product(Form f) {
        Product p = products.get(f.get("sSerial"));
        return p != null && inCompany(f, p.companyId) ? p : null;
    }

    private Product productByOrderId(String orderId) {
        for (Product p : products.values()) {
            if (p.orderId.equals(orderId)) {
                return p;
            }
        }
        return null;
    }

    private String nextOrderId() {
        int max = 0;
        for (Product p : products.values()) {
            try {
                max = Math.max(max, Integer.parseInt(p.orderId));
            } catch (NumberFormatException ignored) {
                // not a number: not counted
            }
        }
        return String.valueOf(max + 1);
    }

    private JSONObject company(String companyId) {
        for (JSONObject company : companies) {
            if (company.optString("nCompanyId").equals(companyId)) {
                return company;
            }
        }
        return null;
    }

    private JSONObject category(String categoryId) {
        for (JSONObject category : categories) {
            if (category.optString("nCategoryId").equals(categoryId)) {
                return category;
            }
        }
        return null;
    }

    /** The fields of a category, each {key, group, options}. */
    private List<JSONObject> fields(String categoryId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = fieldsByCategory.optJSONArray(categoryId);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The group of a review-row or productfield key ("Hose Length" or "Hose Length:" gives "Length"), or null. */
    private String group(String categoryId, String key) throws JSONException {
        String k = key.endsWith(":") ? key.substring(0, key.length() - 1).trim() : key.trim();
        for (JSONObject field : fields(categoryId)) {
            if (k.equals(field.getString("key")) || k.equals(field.getString("group"))) {
                return field.getString("group");
            }
        }
        return null;
    }

    /** The category's option of that group named name, or a free-text value without ids. */
    private JSONObject option(String categoryId, String group, String name) throws JSONException {
        for (JSONObject field : fields(categoryId)) {
            JSONArray options = field.getJSONArray("options");
            for (int i = 0; field.getString("group").equals(group) && i < options.length(); i++) {
                if (options.getJSONObject(i).getString("sFieldName").equalsIgnoreCase(name)) {
                    return options.getJSONObject(i);
                }
            }
        }
        return new JSONObject().put("nFieldId", "").put("sFieldName", name).put("nProductFieldId", "");
    }

    /** The option whose nProductFieldId is id, in any category. */
    private Choice optionById(String id) throws JSONException {
        return findOption("nProductFieldId", id, false);
    }

    /** The job number option whose nFieldId (the job's id) is id. */
    private Choice jobById(String id) throws JSONException {
        return findOption("nFieldId", id, true);
    }

    private Choice findOption(String idKey, String id, boolean jobsOnly) throws JSONException {
        if (id.isEmpty()) {
            return null;
        }
        for (Iterator<String> ids = fieldsByCategory.keys(); ids.hasNext(); ) {
            for (JSONObject field : fields(ids.next())) {
                if (jobsOnly && !field.getString("group").equals("JobNumber")) {
                    continue;
                }
                JSONArray options = field.getJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    if (options.getJSONObject(i).optString(idKey).equals(id)) {
                        return new Choice(field.getString("group"), options.getJSONObject(i));
                    }
                }
            }
        }
        return null;
    }

    private static String value(Product p, String group) {
        JSONObject option = p.fields.get(group);
        return option == null ? "" : option.optString("sFieldName");
    }

    private static JSONObject last(List<JSONObject> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static String lastReason(List<JSONObject> entries) {
        JSONObject entry = last(entries);
        return entry == null ? "" : entry.optString("Reason");
    }

    private static JSONObject certificate(String file, String type, String date) throws JSONException {
        return new JSONObject().put("file", file).put("sCertificateType", type).put("AddedDate", date);
    }

    /** Keeps an uploaded file under a new unique name and returns that name. */
    private String storeUpload(String kind, Form.Upload upload) {
        String safe = upload.fileName().replaceAll("[^A-Za-z0-9._-]", "_");
        String name = kind + "-" + (++uploadCount) + "-" + (safe.isEmpty() ? "file" : safe);
        uploads.put(name, upload.data());
        return name;
    }

    private static String fileUrl(String base, String file) {
        return file == null || file.isEmpty() ? "" : base + "/uploads/" + file;
    }

    private static boolean known(String text) {
        return text != null && !text.isBlank() && !text.trim().equalsIgnoreCase("null");
    }

    private static boolean isNumber(String text) {
        try {
            double d = Double.parseDouble(text);
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- seed

    private void load(JSONObject seed) throws JSONException {
        addAll(companies, seed.getJSONArray("companies"));
        addAll(users, seed.getJSONArray("users"));
        addAll(categories, seed.getJSONArray("categories"));
        addAll(places, seed.getJSONArray("places"));
        fieldsByCategory = seed.getJSONObject("fields");
        JSONObject files = seed.optJSONObject("uploads");
        for (Iterator<String> names = files == null ? Collections.emptyIterator() : files.keys(); names.hasNext(); ) {
            String name = names.next();
            uploads.put(name, Base64.getDecoder().decode(files.getString(name)));
        }
        JSONArray list = seed.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Product p = new Product();
            p.serial = s.getString("sSerial");
            p.orderId = s.getString("nOrderId");
            p.companyId = s.getString("nCompanyId");
            p.categoryId = s.getString("nCategoryId");
            p.name = s.getString("sProductName");
            p.qty = s.optString("nQty", "1");
            p.recertification = s.getString("dRecertification");
            p.signedBy = s.optString("sSignedBy");
            JSONObject values = s.getJSONObject("fields");
            for (Iterator<String> groups = values.keys(); groups.hasNext(); ) {
                String group = groups.next();
                p.fields.put(group, option(p.categoryId, group, values.getString(group)));
            }
            JSONArray scans = s.getJSONArray("Scandata");
            for (int j = 0; j < scans.length(); j++) {
                JSONObject at = scans.getJSONObject(j);
                JSONObject place = place(at.getString("place"));
                p.scans.add(scan(at.getString("sHistoryType"), at.optString("sHistoryMessage"),
                        String.valueOf(place.getDouble("lat")), String.valueOf(place.getDouble("lng")),
                        place.getString("formatted_address"), place.getString("city"), place.getString("state"),
                        place.getString("country"), at.getString("sScanDate"), "", ""));
            }
            JSONArray notes = s.optJSONArray("AddNote");
            for (int j = 0; notes != null && j < notes.length(); j++) {
                JSONObject note = notes.getJSONObject(j);
                p.notes.add(new JSONObject().put("Reason", note.getString("Reason")).put("Date", note.getString("Date"))
                        .put("file", note.optString("Image")));
            }
            addAll(p.recertifications, s.optJSONArray("Recertification"));
            addAll(p.repairs, s.optJSONArray("Repair"));
            addAll(p.removals, s.optJSONArray("Remove"));
            JSONArray pdfs = s.optJSONArray("pdfList");
            for (int j = 0; pdfs != null && j < pdfs.length(); j++) {
                JSONObject pdf = pdfs.getJSONObject(j);
                p.certificates.add(certificate(pdf.getString("file"), pdf.getString("sCertificateType"), pdf.getString("AddedDate")));
            }
            products.put(p.serial, p);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }
}
