/*
 * Stand-in for the dry-eye follow-up patient server, which can't be reached from here. It is a
 * small HTTP server on the JDK's built-in one that keeps all its state in a data folder and
 * computes every answer from it, with just the endpoints that the app calls:
 *
 *   codes.properties                 activation code = patient GUID
 *   patients/<guid>/input.json       the patient's input document (its folder makes the patient known)
 *   patients/<guid>/local.json       local document (reminders), written by putLocalJson.php
 *   patients/<guid>/output.json      output document (questionnaires, contact requests), putOutputJson.php
 *   patients/<guid>/pictures/        pictures and notes from uploadPicture.php
 *   patients/<guid>/token.txt        push token from tokenManager.php
 *   markers.json                     the store locator's markers (getMapJson.php)
 *   stlGlandsFiles/, logos/, imgs_uploads/   files served as they are, else 404
 *   statistics.log                   one line a statistiche.php call
 *
 * Run: java stubs/host/com/zalvator/dryeyefollowup/stubs/PatientServer.java <data folder> [port]
 */
package com.zalvator.dryeyefollowup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PatientServer
{
    private final Path data;
    private final HttpServer server;

    private PatientServer(Path data, int port) throws IOException
    {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 takes a free one. */
    public static PatientServer start(Path data, int port) throws IOException
    {
        return new PatientServer(data, port);
    }

    /** The address to give the app's server setting, e.g. http://127.0.0.1:8080. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        PatientServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Patient server stand-in on " + server.url() + " with data in " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String page = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/dryEyeFollowUp/stlGlandsFiles/") || path.startsWith("/dryEyeFollowUp/logos/") || path.startsWith("/imgs_uploads/"))
            {
                String folder = path.startsWith("/imgs_uploads/") ? "imgs_uploads" : path.split("/")[2];
                sendFile(exchange, safeName(page) ? data.resolve(folder).resolve(page) : null);
                return;
            }
            switch (path)
            {
                case "/dryEyeFollowUp/activationCode.php":
                    Properties codes = new Properties();
                    Path codesFile = data.resolve("codes.properties");
                    if (Files.exists(codesFile))
                    {
                        try (InputStream in = Files.newInputStream(codesFile)) { codes.load(in); }
                    }
                    send(exchange, 200, codes.getProperty(query.getOrDefault("code", ""), "ERR1"));
                    return;
                case "/dryEyeFollowUp/getJson.php":
                case "/dryEyeFollowUp/getLocalJson.php":
                case "/dryEyeFollowUp/getOutputJson.php":
                    Path patient = patient(query.get("guid"));
                    String document = page.equals("getJson.php") ? "input.json" : page.equals("getLocalJson.php") ? "local.json" : "output.json";
                    if (patient == null)
                    {
                        send(exchange, 200, "ERR1");
                    }
                    else
                    {
                        Path file = patient.resolve(document);
                        send(exchange, 200, Files.exists(file) ? Files.readString(file) : "{}");
                    }
                    return;
                case "/dryEyeFollowUp/getMapJson.php":
                    Path markers = data.resolve("markers.json");
                    send(exchange, 200, Files.exists(markers) ? Files.readString(markers) : "{\"markers\":[]}");
                    return;
                case "/dryEyeFollowUp/putLocalJson.php":
                case "/dryEyeFollowUp/putOutputJson.php":
                case "/dryEyeFollowUp/uploadPicture.php":
                    receiveUpload(exchange, page);
                    return;
                case "/dryEyeFollowUp/tokenManager.php":
                    Path tokenPatient = patient(query.get("guid"));
                    if (tokenPatient == null)
                    {
                        send(exchange, 200, "ERR1");
                        return;
                    }
                    Files.writeString(tokenPatient.resolve("token.txt"), query.getOrDefault("token", "") + " " + query.getOrDefault("machineName", "") + "\n");
                    send(exchange, 200, "OK");
                    return;
                case "/statistiche.php":
                    Files.writeString(data.resolve("statistics.log"),
                            "kcs=" + query.get("kcs") + " origin=" + query.get("origin") + " section=" + query.get("section") + " pgd=" + query.get("pgd") + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(exchange, 200, "OK");
                    return;
                default:
                    send(exchange, 404, "Not found");
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /** The multipart POSTs: the documents replace the patient's copy, pictures are added. */
    private void receiveUpload(HttpExchange exchange, String page) throws IOException
    {
        Map<String, byte[]> parts = parseMultipart(exchange);
        Path patient = patient(parts.containsKey("guid") ? new String(parts.get("guid"), StandardCharsets.UTF_8) : null);
        if (patient == null)
        {
            send(exchange, 404, "ERR1");
            return;
        }
        if (page.equals("uploadPicture.php"))
        {
            if (!parts.containsKey("uploadFile"))
            {
                send(exchange, 400, "ERR0");
                return;
            }
            Path pictures = Files.createDirectories(patient.resolve("pictures"));
            int number;
            try (var listing = Files.list(pictures)) { number = (int) listing.filter(p -> p.toString().endsWith(".jpg")).count() + 1; }
            Files.write(pictures.resolve(number + ".jpg"), parts.get("uploadFile"));
            Files.write(pictures.resolve(number + ".txt"), parts.getOrDefault("uploadNoteFile", new byte[0]));
        }
        else
        {
            String field = page.equals("putLocalJson.php") ? "localJson" : "outputJson";
            if (!parts.containsKey(field))
            {
                send(exchange, 400, "ERR0");
                return;
            }
            Files.write(patient.resolve(field.equals("localJson") ? "local.json" : "output.json"), parts.get(field));
        }
        send(exchange, 200, "OK");
    }

    /** The patient's folder, or null for a missing or unknown GUID. */
    private Path patient(String guid)
    {
        if (guid == null || !safeName(guid))
        {
            return null;
        }
        Path folder = data.resolve("patients").resolve(guid);
        return Files.isDirectory(folder) ? folder : null;
    }

    private static boolean safeName(String name)
    {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Splits a multipart/form-data body into its parts by name, bytes kept as sent. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException
    {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0)
        {
            return parts;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary)))
        {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd)
            {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n"))
            {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException
    {
        if (file == null || !Files.isRegularFile(file))
        {
            send(exchange, 404, "Not found");
            return;
        }
        sendBytes(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
