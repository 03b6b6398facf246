// A stand-in for the app's PHP backend, which can't be had here: a small server on the JDK alone,
// listening on 127.0.0.1, that answers POST /larkana/sync_everything.php as SyncData expects. It
// holds a small set of data, adds the inner samples pushed to it to those it holds, keeps the pushed
// truck and multiple-bag records and prints how many it got.
// Start it with: java stubs/SyncServer.java 8080

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    static final Map<String, String[]> columns = new LinkedHashMap<>();
    static final Map<String, List<String[]>> rows = new LinkedHashMap<>();
    static final List<String[]> trucksPushed = new ArrayList<>();
    static final List<String[]> bagsPushed = new ArrayList<>();

    /** Adds a reply array: its field names and its rows, fields split by "|", "null" for JSON null. */
    static void table(String name, String fields, String... data) {
        columns.put(name, fields.split("\\|"));
        rows.put(name, new ArrayList<>());
        for (String row : data) {
            rows.get(name).add(row.split("\\|", -1));
        }
    }

    public static void main(String[] args) throws IOException {
        table("values_truck", "cid|truck_no|status|warehouse|galaa|location_type|comments|datetime|search_id|broken"
                        + "|moisture|loaded_bags|commodity|qc_remarks",
                "101|LKN-4411|1|1|1|1|Arrived early|2026-12-11 08:15|S-101|2|11.5|400|1|Clean",
                "102|LKN-7820|2|2|3|2|null|2026-12-11 09:40|S-102|null|12|350|2|null",
                "103|SKR-1093|1|1|2|1|Tarpaulin torn|2026-12-11 11:05|S-103|1|null|null|1|Wet bags");
        table("values_takenby", "bid|bname", "1|Imran", "2|Sana");
        // Pushed inner samples come in this order of fields: is_id, is_ticket_id, is_notes, is_taken_by, is_datetime.
        table("values_innersample", "sample_id|ticket_id|notes|taken_by|datetime", "1|101|Moisture fine|1|2026-12-11 08:30");
        table("values_status", "iid|iname", "1|Arrived", "2|Unloaded", "3|Dispatched");
        table("values_warehouse", "iid|iname", "1|North", "2|South");
        table("values_galaa", "iid|iname|warehouse_id", "1|Gala A|1", "2|Gala B|1", "3|Gala C|2");
        table("values_location", "iid|iname", "1|Yard", "2|Shed");
        table("values_bagtype", "iid|iname", "1|Jute", "2|Polypropylene");
        table("values_bagpacking", "iid|iname", "1|50 kg", "2|100 kg");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/larkana/sync_everything.php", SyncServer::sync);
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + "/larkana/");
    }

    static void sync(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String empId = form.getOrDefault("emp_id", "");
        String reply = "{\"success\":\"0\"}";
        if (!empId.isEmpty()) {
            List<String[]> samples = records(form.get("innersample_val"));
            for (String[] sample : samples) {
                rows.get("values_innersample").removeIf(held -> held[0].equals(sample[0]));
                rows.get("values_innersample").add(sample);
            }
            List<String[]> trucks = records(form.get("truck_val"));
            trucksPushed.addAll(trucks);
            List<String[]> bags = records(form.get("multiple_bag_values"));
            bagsPushed.addAll(bags);
            System.out.println("Employee " + empId + " pushed " + samples.size() + " inner samples, " + trucks.size()
                    + " truck records and " + bags.size() + " multiple-bag records");

            StringBuilder out = new StringBuilder("{\"success\":\"1\"");
            for (String name : rows.keySet()) {
                String[] fields = columns.get(name);
                out.append(",\"").append(name).append("\":[");
                for (int r = 0; r < rows.get(name).size(); r++) {
                    out.append(r > 0 ? ",{" : "{");
                    for (int f = 0; f < fields.length; f++) {
                        out.append(f > 0 ? ",\"" : "\"").append(fields[f]).append("\":").append(json(rows.get(name).get(r)[f]));
                    }
                    out.append("}");
                }
                out.append("]");
            }
            // SyncData only logs net_oid, idChkAnd and idChk: here the employee, the truck ids pushed
            // and the truck ids held.
            List<String> pushedIds = new ArrayList<>();
            trucks.forEach(truck -> pushedIds.add(truck[0]));
            List<String> heldIds = new ArrayList<>();
            rows.get("values_truck").forEach(truck -> heldIds.add(truck[0]));
            out.append(",\"dashboard_refresh\":\"60\",\"background_refresh\":\"300\",\"net_oid\":").append(json(empId))
                    .append(",\"idChkAnd\":").append(json(String.join(",", pushedIds)))
                    .append(",\"idChk\":").append(json(String.join(",", heldIds)))
                    .append(",\"update_date\":")
                    .append(json(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))))
                    .append("}");
            reply = out.toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Splits a packed value into records ("##") of fields, each field followed by "@@". */
    static List<String[]> records(String packed) {
        List<String[]> list = new ArrayList<>();
        for (String record : (packed == null ? "" : packed).split("##")) {
            if (!record.isEmpty()) {
                String[] fields = record.split("@@", -1);
                list.add(Arrays.copyOf(fields, fields.length - 1));
            }
        }
        return list;
    }

    /** A JSON string, on one line, or null for "null". */
    static String json(String value) {
        if (value.equals("null")) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
