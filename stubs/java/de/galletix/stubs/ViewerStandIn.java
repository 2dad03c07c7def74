/*
 * Stand-in for the digital-library viewer and its content and IIIF image services, which cannot
 * be had here. A small working server on the JDK's HTTP server: it serves a media folder
 * <media>/<PI>/<image files> (page N of a record being its Nth image file in name order), renders
 * the images the cache filler asks for and keeps them in a cache folder. It answers by the path
 * after any prefix (/viewer/..., /nol/...) and builds the URLs it hands out from the request's host
 * and prefix, so it also answers requests for other hosts sent to it as an HTTP proxy. Each request
 * is printed to standard output.
 *
 * Start: java stubs/java/de/galletix/stubs/ViewerStandIn.java [media folder] [cache folder] [port]
 * (stubs/start.sh does this on a copy of the sample media).
 */
package de.galletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ViewerStandIn implements HttpHandler {

    private static final List<String> SERVICES = Arrays.asList("content", "image", "preview", "fullscreen", "imagelink", "iiif", "ppnresolver");
    /** The width of the image that each viewer page shows; its zoomed image is twice as wide. */
    private static final Map<String, Integer> PAGE_WIDTHS = Map.of("image", 800, "preview", 600, "fullscreen", 1600, "imagelink", 800);
    private static final int TILE_SIZE = 64;

    private final File mediaDir;
    private final File cacheDir;

    public ViewerStandIn(File mediaDir, File cacheDir) {
        this.mediaDir = mediaDir;
        this.cacheDir = cacheDir;
    }

    public static void main(String[] args) throws IOException {
        File media = new File(args.length > 0 ? args[0] : "stubs/sample/media");
        File cache = new File(args.length > 1 ? args[1] : "run/cache");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8082;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new ViewerStandIn(media, cache));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Viewer stand-in on port " + port + ", media " + media.getAbsolutePath() + ", cache " + cache.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            int index = 0;
            while (index < segments.size() && !SERVICES.contains(segments.get(index))) {
                index++;
            }
            if (index == segments.size()) {
                send(exchange, 404, "text/plain", "Unknown service".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder base = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host"));
            for (String prefix : segments.subList(0, index)) {
                base.append("/").append(prefix);
            }
            String service = segments.get(index);
            List<String> rest = segments.subList(index + 1, segments.size());
            Map<String, String> params = getParameters(exchange.getRequestURI().getRawQuery());
            switch (service) {
                case "content":
                    content(exchange, params);
                    break;
                case "iiif":
                    iiif(exchange, rest);
                    break;
                case "ppnresolver":
                    String id = params.getOrDefault("id", "");
                    boolean exists = !id.isEmpty() && new File(mediaDir, id).isDirectory();
                    send(exchange, exists ? 200 : 404, "text/plain", (exists ? id : "Unknown record " + id).getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    page(exchange, service, base.toString(), rest);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * content?action=image|cachecheck&sourcepath=PI/FILE&width=W&height=H&...&format=F: the cache
     * key is the parameters less action and ignoreCache.
     */
    private void content(HttpExchange exchange, Map<String, String> params) throws IOException {
        String[] source = params.getOrDefault("sourcepath", "").split("/", 2);
        File image = source.length == 2 ? new File(new File(mediaDir, source[0]), source[1]) : null;
        if (image == null || !image.isFile()) {
            send(exchange, 404, "text/plain", "Unknown file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String format = params.getOrDefault("format", "");
        if (format.isEmpty()) {
            format = "jpg";
        }
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("action") && !param.getKey().equals("ignoreCache")) {
                key.append(key.length() > 0 ? "_" : "").append(param.getKey()).append("=").append(param.getValue());
            }
        }
        File cached = new File(new File(cacheDir, source[0]), source[1] + "/" + key.toString().replaceAll("[^A-Za-z0-9=_.-]", "_") + "." + format);
        if ("cachecheck".equals(params.get("action"))) {
            send(exchange, cached.isFile() ? 200 : 404, "text/plain", String.valueOf(cached.isFile()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!cached.isFile() || "true".equals(params.get("ignoreCache"))) {
            render(image, getInt(params, "width"), getInt(params, "height"), format, cached);
        }
        send(exchange, 200, "image/" + format, Files.readAllBytes(cached.toPath()));
    }

    /**
     * iiif/image/PI/FILE/info.xml, iiif/image/PI/FILE/full/W,/0/default.F and the same with
     * /isInCache; the fullscreen service iiif/fullscreen/image/... serves the same images, cached
     * apart.
     */
    private void iiif(HttpExchange exchange, List<String> rest) throws IOException {
        boolean fullscreen = !rest.isEmpty() && rest.get(0).equals("fullscreen");
        if (fullscreen) {
            rest = rest.subList(1, rest.size());
        }
        if (rest.size() < 4 || !rest.get(0).equals("image")) {
            send(exchange, 404, "text/plain", "Unknown IIIF request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File image = new File(new File(mediaDir, rest.get(1)), rest.get(2));
        if (rest.size() == 4 && rest.get(3).equals("info.xml")) {
            BufferedImage source = image.isFile() ? ImageIO.read(image) : null;
            if (source == null) {
                send(exchange, 500, "text/plain", ("Unable to read image " + rest.get(1) + "/" + rest.get(2)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<imageInformation>");
            xml.append("<width>").append(source.getWidth()).append("</width><height>").append(source.getHeight()).append("</height>");
            xml.append("<tiles><tile><width>").append(TILE_SIZE).append("</width><scaleFactors>");
            // Halves the image until it fits one tile.
            for (int factor = 1; ; factor *= 2) {
                xml.append("<scaleFactor>").append(factor).append("</scaleFactor>");
                if (Math.max(source.getWidth(), source.getHeight()) / factor <= TILE_SIZE) {
                    break;
                }
            }
            xml.append("</scaleFactors></tile></tiles></imageInformation>\n");
            send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean cacheCheck = rest.size() == 8 && rest.get(7).equals("isInCache");
        // Only the region full, a size written as "w," and the quality default are accepted, and
        // the rotation segment is not checked but only goes into the cache file name. The IIIF
        // Image API also defines other regions, sizes such as max or ",h" and real rotations,
        // which a conforming image service applies.
        if (!image.isFile() || (rest.size() != 7 && !cacheCheck) || !rest.get(3).equals("full") || !rest.get(4).matches("\\d+,")
                || !rest.get(6).startsWith("default.")) {
            send(exchange, 404, "text/plain", "Unknown IIIF request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.parseInt(rest.get(4).replace(",", ""));
        String format = rest.get(6).substring("default.".length());
        File cached = new File(new File(cacheDir, rest.get(1)), rest.get(2) + (fullscreen ? "/iiif_fullscreen_" : "/iiif_full_") + width + "_" + rest.get(5) + "." + format);
        if (cacheCheck) {
            send(exchange, 200, "text/plain", String.valueOf(cached.isFile()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!cached.isFile()) {
            render(image, width, 0, format, cached);
        }
        send(exchange, 200, "image/" + format, Files.readAllBytes(cached.toPath()));
    }

    /**
     * image|preview|fullscreen/PI/N/: an HTML page showing page N; imagelink/PI/N/: its image URL
     * as XML.
     */
    private void page(HttpExchange exchange, String service, String base, List<String> rest) throws IOException {
        List<File> pages = new ArrayList<>();
        File[] files = rest.isEmpty() ? null : new File(mediaDir, rest.get(0)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(tif|tiff|jpg|jpeg|png)")) {
                    pages.add(file);
                }
            }
        }
        pages.sort((a, b) -> a.getName().compareTo(b.getName()));
        int order = rest.size() > 1 && rest.get(1).matches("\\d+") ? Integer.parseInt(rest.get(1)) : 0;
        if (order < 1 || order > pages.size()) {
            send(exchange, 404, "text/plain", "Unknown record or page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = pages.get(order - 1);
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Unable to read " + file);
        }
        int width = PAGE_WIDTHS.get(service);
        String url = base + "/content?action=image&sourcepath=" + rest.get(0) + "/" + file.getName() + "&width=" + width + "&height="
                + Math.round((double) width * image.getHeight() / image.getWidth()) + "&rotate=0&format=jpg&resolution=72";
        String largeUrl = base + "/content?action=image&sourcepath=" + rest.get(0) + "/" + file.getName() + "&width=" + 2 * width + "&height="
                + Math.round(2.0 * width * image.getHeight() / image.getWidth()) + "&rotate=0&format=jpg&resolution=72";
        if (service.equals("imagelink")) {
            send(exchange, 200, "text/xml", ("<xml>" + url.replace("&", "&amp;") + "</xml>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html>\n<head>\n<title>" + rest.get(0) + " page " + order + "</title>\n<script type=\"text/javascript\">\n"
                + "var currentImageUrl = \"" + url + "\";\n"
                + "var currentImageUrlLarge = \"" + largeUrl + "\";\n"
                + "</script>\n</head>\n<body>\n"
                + "<img id=\"dasBild\" src=\"" + url.replace("&", "&amp;") + "\" />\n"
                + "</body>\n</html>\n";
        send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scales the image (a side of 0 follows from the other by the aspect ratio, both 0 keep the
     * original size), encodes it as the format and stores it in the cache file.
     */
    private static void render(File imageFile, int width, int height, String format, File cached) throws IOException {
        BufferedImage source = ImageIO.read(imageFile);
        if (source == null) {
            throw new IOException("Unable to read " + imageFile);
        }
        if (width <= 0 && height <= 0) {
            width = source.getWidth();
            height = source.getHeight();
        } else if (width <= 0) {
            width = (int) Math.max(1, Math.round((double) height * source.getWidth() / source.getHeight()));
        } else if (height <= 0) {
            height = (int) Math.max(1, Math.round((double) width * source.getHeight() / source.getWidth()));
        }
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        target.createGraphics().drawImage(source, 0, 0, width, height, null);
        cached.getParentFile().mkdirs();
        File temp = File.createTempFile("render", "." + format, cached.getParentFile());
        if (!ImageIO.write(target, format, temp)) {
            temp.delete();
            throw new IOException("Unsupported format " + format);
        }
        Files.move(temp.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Map<String, String> getParameters(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static int getInt(Map<String, String> params, String name) {
        String value = params.getOrDefault(name, "");
        return value.matches("\\d+") ? Integer.parseInt(value) : 0;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
