// Stand-in for the control pages an Indigo server holds (part of the Indigo stand-in, see IndigoStandInServer):
// pages in folders, read from the ControlPages section of the home data. It answers the page list
// (_internal_control_pages_), a page and its changes (GetControlPage / GetControlPageStatus2 by ID), runs an
// element's actions on TriggerControlAction, and serves the images pages name (drawn here, one plain shape
// each), resolveimagepath, refreshingimage and each page as HTML at /controlpage?name=.
package standin.indigo;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.indigo.IndigoStandInServer.Failure;

public class IndigoControlPages {
    public static final String CONTROL_PAGES = "_internal_control_pages_";
    /** Fields every PageElem carries; an element of the data that leaves one out is sent with this value. */
    private static final String[][] FIELD_DEFAULTS = {{"ShowStateImage", "false"}, {"ShowStateText", "false"},
            {"CaptionPlacement", "-1"}, {"CaptionCurHeight", "18"}, {"CaptionPointSize", "13"}, {"CaptionFontColor", "FF FF FF"},
            {"CaptionFontType", "0"}, {"StateTextAlignment", "-1"}, {"StateTextPointSize", "16"},
            {"StateTextFontColor", "FF FF FF"}, {"StateTextFontType", "0"}, {"ClientActionType", "0"}};
    private static final Color ON = new Color(0xFFC107);
    private static final Color OFF = new Color(0x607D8B);
    private static final Color STATIC = new Color(0x1E88E5);
    private static final Color BACKGROUND = new Color(0x37474F);

    private final IndigoStandInServer server;
    private final IndigoHome home;
    private final Map<Long, Page> pages = new LinkedHashMap<>();
    private final Map<String, Integer> refreshCounts = new HashMap<>();
    private final List<String> imageRequests = new ArrayList<>();

    /** A page of the list; its Elem children of the data are its elements, in ServerIndex order. */
    static final class Page extends IndigoHome.Item {
        final Element data;
        final List<Element> elements;

        Page(long id, String name, long folderId, Element data) {
            super(id, name, folderId);
            this.data = data;
            this.elements = IndigoHome.children(data);
        }

        @Override
        protected void writePageElem(StringBuilder xml) {
            IndigoHome.typed(xml, "TargetElemID", "integer", id);
            IndigoHome.typed(xml, "TargetElemName", "string", name);
            IndigoHome.typed(xml, "ControlType", "integer", 0);
        }
    }

    IndigoControlPages(IndigoStandInServer server) {
        this.server = server;
        this.home = server.getHome();
        List<IndigoHome.Item> list = new ArrayList<>();
        load(IndigoHome.child(home.data, "ControlPages"), list, 0);
        home.lists.put(CONTROL_PAGES, list);
        server.addRequestHandler("GetControlPage", data -> page(data, false));
        server.addRequestHandler("GetControlPageStatus2", data -> page(data, true));
        server.addCommandHandler("TriggerControlAction", this::trigger);
        server.addContext("/images/", this::serveImage);
        server.addContext("/resolveimagepath", this::resolveImagePath);
        server.addContext("/refreshingimage", this::serveRefreshingImage);
        server.addContext("/controlpage", this::servePage);
    }

    /** Paths (with query) of the images served, oldest first. */
    public List<String> getImageRequests() {
        synchronized (server) {
            return new ArrayList<>(imageRequests);
        }
    }

    /** Folders nest; each Page sits in the folder around it (0 = root). */
    private void load(Element parent, List<IndigoHome.Item> list, long folderId) {
        for (Element e : IndigoHome.children(parent)) {
            long id = Long.parseLong(e.getAttribute("id"));
            if (e.getTagName().equals("Folder")) {
                list.add(new IndigoHome.Folder(id, e.getAttribute("name"), folderId));
                load(e, list, id);
            } else {
                Page page = new Page(id, e.getAttribute("name"), folderId, e);
                pages.put(id, page);
                list.add(page);
            }
        }
    }

    //region Packets
    /** A page by ID; with a ChangeCount only the elements whose target changed since, without <ControlPage>. */
    private String page(Element data, boolean status) {
        if (IndigoHome.text(data, "Name") != null) return null;
        Page page = pages.get(Long.parseLong(IndigoHome.text(data, "ID")));
        if (page == null) return null;
        String since = status ? IndigoHome.text(data, "ChangeCount") : null;
        StringBuilder xml = new StringBuilder("<Data type=\"dict\">");
        IndigoHome.typed(xml, "ChangeCount", "integer", home.changeCount);
        if (since == null) {
            xml.append("<ControlPage type=\"dict\">");
            IndigoHome.typed(xml, "Name", "string", page.name);
            IndigoHome.typed(xml, "Size", "string", page.data.getAttribute("size"));
            IndigoHome.typed(xml, "Color", "string", page.data.getAttribute("color"));
            IndigoHome.typed(xml, "ImageFileName", "string", page.data.getAttribute("background"));
        }
        xml.append("<PageElemList type=\"vector\">");
        for (int i = 0; i < page.elements.size(); i++) {
            IndigoHome.Item target = target(page.elements.get(i));
            if (since == null || (target != null && target.changeCount > Long.parseLong(since))) {
                writeElement(xml, page.elements.get(i), i);
            }
        }
        xml.append("</PageElemList>");
        if (since == null) xml.append("</ControlPage>");
        return IndigoHome.response(xml.append("</Data>"));
    }

    /** The complete PageElem: the fields the data gives (or their defaults), then what the server works out from the target. */
    private void writeElement(StringBuilder xml, Element elem, int index) {
        xml.append("<PageElem type=\"dict\">");
        IndigoHome.typed(xml, "ServerIndex", "integer", index);
        IndigoHome.typed(xml, "ControlType", "integer", elem.getAttribute("type"));
        Map<String, String> fields = new LinkedHashMap<>();
        for (String[] field : FIELD_DEFAULTS) fields.put(field[0], field[1]);
        fields.put("CaptionCurWidth", field(elem, "Size").isEmpty() ? "0" : field(elem, "Size").split(" ")[0]);
        for (Element field : IndigoHome.children(elem)) {
            if (!field.getTagName().equals("Action")) fields.put(field.getTagName(), field.getTextContent());
        }
        fields.put("ServerActionClass", actions(elem).isEmpty() ? "0" : "1");
        IndigoHome.Item target = target(elem);
        if (target != null) {
            fields.put("TargetElemID", Long.toString(target.id));
            fields.put("TargetElemName", target.name);
            fields.put("ImageFileNameNeedsResolver", Boolean.toString(!field(elem, "ImageFileName").isEmpty()));
            fields.put("ValueRaw", rawValue(target));
            fields.put("ValueLong", target instanceof IndigoHome.Device ? ((IndigoHome.Device) target).display() : rawValue(target));
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue();
            IndigoHome.typed(xml, field.getKey(), value.matches("-?\\d+") ? "integer" : value.matches("true|false") ? "bool" : "string", value);
        }
        if (target instanceof IndigoHome.Device) {
            xml.append("<Device type=\"dict\">");
            ((IndigoHome.Device) target).writeFields(xml);
            xml.append("</Device>");
        } else if (target != null) {
            xml.append("<Variable type=\"dict\">");
            target.writePageElem(xml);
            xml.append("</Variable>");
        }
        xml.append("</PageElem>");
    }

    /** The device (type 1) or variable (type 2) the element shows, or null. */
    private IndigoHome.Item target(Element elem) {
        if (!elem.hasAttribute("target")) return null;
        long id = Long.parseLong(elem.getAttribute("target"));
        return "2".equals(elem.getAttribute("type")) ? home.variables.get(id) : home.devices.get(id);
    }

    /** Brightness or speed for dimmers and fans, on/off for relays, a variable's value, the display state otherwise. */
    private static String rawValue(IndigoHome.Item target) {
        if (target instanceof IndigoHome.Variable) return ((IndigoHome.Variable) target).value;
        IndigoHome.Device d = (IndigoHome.Device) target;
        switch (d.kind()) {
            case "dimmer": return d.state("brightnessLevel");
            case "fan": return d.state("speedIndex");
            case "relay": return d.isOn() ? "on" : "off";
            default: return d.display();
        }
    }

    private static String field(Element elem, String name) {
        String value = IndigoHome.text(elem, name);
        return value == null ? "" : value;
    }

    private static List<Element> actions(Element elem) {
        List<Element> actions = new ArrayList<>();
        for (Element e : IndigoHome.children(elem)) if (e.getTagName().equals("Action")) actions.add(e);
        return actions;
    }

    /** Runs the Action children of the page's element ControlID, as an action group runs its actions. */
    private String trigger(Element data) throws Failure {
        Page page = pages.get(Long.parseLong(IndigoHome.text(data, "ID")));
        int index = Integer.parseInt(IndigoHome.text(data, "ControlID"));
        if (page == null || index < 0 || index >= page.elements.size()) throw new Failure(500, "error");
        home.runActions(actions(page.elements.get(index)));
        return "OK";
    }
    //endregion

    //region Images and HTML
    /** images/backgrounds/ (a filled rectangle), images/controls/static/ (a square) and devices|variables/ (a dot, amber when +on). */
    private void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/images/".length());
        imageRequests.add(exchange.getRequestURI().getPath());
        String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        if (!path.toLowerCase().endsWith(".png")) {
            IndigoStandInServer.send(exchange, 404, "404 Not Found");
            return;
        }
        switch (folder) {
            case "backgrounds": sendPng(exchange, image(320, 200, BACKGROUND, false)); break;
            case "controls/static": sendPng(exchange, image(64, 64, STATIC, false)); break;
            case "controls/devices": case "controls/variables": sendPng(exchange, image(64, 64, path.contains("+on") ? ON : OFF, true)); break;
            default: IndigoStandInServer.send(exchange, 404, "404 Not Found");
        }
    }

    /** The image path (below /images/) for the state: the file name with +on or +off before its extension. */
    private void resolveImagePath(HttpExchange exchange) throws IOException {
        Map<String, String> query = IndigoStandInServer.readForm(exchange);
        String fileName = query.getOrDefault("filename", "");
        if (!fileName.contains(".")) {
            IndigoStandInServer.send(exchange, 404, "404 Not Found");
            return;
        }
        String value = query.getOrDefault("value", "").trim();
        boolean on = value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || (value.matches("\\d+(\\.\\d+)?") && Double.parseDouble(value) > 0);
        int dot = fileName.lastIndexOf('.');
        IndigoStandInServer.send(exchange, 200, ("2".equals(query.get("type")) ? "controls/variables/" : "controls/devices/")
                + fileName.substring(0, dot) + (on ? "+on" : "+off") + fileName.substring(dot));
    }

    /** A refreshing image (type 101) of a page by name: a new colour on every request, as a camera's snapshot changes. */
    private void serveRefreshingImage(HttpExchange exchange) throws IOException {
        Map<String, String> query = IndigoStandInServer.readForm(exchange);
        imageRequests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
        Page page = pageNamed(query.get("page"));
        int index = query.getOrDefault("id", "").matches("\\d+") ? Integer.parseInt(query.get("id")) : -1;
        if (page == null || index < 0 || index >= page.elements.size() || !"101".equals(page.elements.get(index).getAttribute("type"))) {
            IndigoStandInServer.send(exchange, 404, "404 Not Found");
            return;
        }
        int count = refreshCounts.merge(page.name + "/" + index, 1, Integer::sum);
        sendPng(exchange, image(160, 120, Color.getHSBColor((count * 0.13f) % 1f, 0.6f, 0.8f), false));
    }

    /** The page as HTML: each element's caption and value, with the links its client action names. */
    private void servePage(HttpExchange exchange) throws IOException {
        Page page = pageNamed(IndigoStandInServer.readForm(exchange).get("name"));
        if (page == null) {
            IndigoStandInServer.send(exchange, 404, "404 Not Found");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(IndigoHome.escape(page.name)).append("</title></head><body style=\"background:#")
                .append(page.data.getAttribute("color").replace(" ", "")).append(";color:#fff;font-family:sans-serif\"><h1>")
                .append(IndigoHome.escape(page.name)).append("</h1><ul>");
        for (Element elem : page.elements) {
            IndigoHome.Item target = target(elem);
            String caption = field(elem, "CaptionName");
            String text = (caption.isEmpty() && target != null ? target.name : caption) + (target == null ? "" : ": " + rawValue(target));
            String link = field(elem, "LinkTarget");
            switch (field(elem, "ClientActionType")) {
                case "1014": link = target instanceof IndigoHome.Device ? "/popupdevicepage?name=" + encode(target.name) : ""; break;
                case "1015": case "1017": link = "/controlpage?name=" + encode(link); break;
                case "1016": break;
                default: link = "";
            }
            html.append("<li>");
            if (link.isEmpty()) html.append(IndigoHome.escape(text));
            else html.append("<a href=\"").append(IndigoHome.escape(link)).append("\">").append(IndigoHome.escape(text)).append("</a>");
            html.append("</li>");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        IndigoStandInServer.send(exchange, 200, html.append("</ul></body></html>").toString());
    }

    private Page pageNamed(String name) {
        for (Page page : pages.values()) if (page.name.equals(name)) return page;
        return null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** One plain shape on a transparent ground: a dot, or a square filling the image. */
    private static BufferedImage image(int width, int height, Color colour, boolean dot) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        if (dot) g.fillOval(4, 4, width - 8, height - 8);
        else g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
    //endregion
}
