/*
 * Reads the committed R.java into a map from each nested class name to its field values, then
 * walks the resource folder in sorted path order, copying every file to the output folder and
 * gathering each resource it defines as a "type/name" key. Ids come from @+id references in any
 * XML file and from enum and flag names in values files. Those not already declared by an item of
 * type id are written to values/ids.xml. Each gathered resource is then looked up in the R map and
 * written to values/public.xml with that R value.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step: copies src/main/res to the folder aapt reads and pins every resource it defines to the value
 * the committed R.java gives it (values/public.xml), declaring each id in values/ids.xml, so that the
 * committed R stays the app's R. Usage: java PinResources.java RES_DIR R_JAVA OUT_DIR
 */
public class PinResources {
    /**
     * Any line containing "class X {" starts a new map, so the outer R class gets an empty one and
     * each nested class such as string collects the fields that follow it.
     */
    static final Pattern R_CLASS = Pattern.compile("class (\\w+) \\{");
    /**
     * Only decimal literals match; a field line seen before any class line is dropped because
     * current is still null.
     */
    static final Pattern R_FIELD = Pattern.compile("public static final int (\\w+) = (\\d+);");
    static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|style|integer|bool|string-array|integer-array|array|plurals|attr|drawable)\\s[^>]*?name=\"([^\":]+)\"");
    /**
     * The first alternative runs to the end of the tag, so ITEM_NAME can find the name wherever it
     * sits; the second alternative is tried only where the first fails.
     */
    static final Pattern ITEM = Pattern.compile("<item\\s[^>]*?type=\"(\\w+)\"[^>]*?>|<item\\s[^>]*?name=\"([^\"]+)\"[^>]*?type=\"(\\w+)\"");
    static final Pattern ITEM_NAME = Pattern.compile("name=\"([^\"]+)\"");
    static final Pattern ENUM = Pattern.compile("<(?:enum|flag)\\s[^>]*?name=\"([^\"]+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws IOException {
        Path res = Paths.get(args[0]), out = Paths.get(args[2]);
        Map<String, Map<String, Integer>> r = new HashMap<>();
        Map<String, Integer> current = null;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            Matcher c = R_CLASS.matcher(line), f = R_FIELD.matcher(line);
            if (c.find()) r.put(c.group(1), current = new HashMap<>());
            else if (f.find() && current != null) current.put(f.group(1), Integer.valueOf(f.group(2)));
        }
        Map<String, String> defined = new TreeMap<>(); // "type/name" -> type, in name order
        Set<String> ids = new TreeSet<>(), declaredIds = new HashSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            // Sorting the walk makes the copy order and the warnings the same on every run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            Path rel = res.relativize(file);
            Path target = out.resolve(rel);
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            // The part of the top folder before any qualifier is the resource type:
            // "drawable-hdpi/icon.png" gives "drawable".
            String dir = rel.getName(0).toString().split("-")[0];
            // Strips the extension and a nine-patch ".9", so "bg.9.png" gives "bg"; the same name
            // in several qualifier folders collapses to one key.
            String name = rel.getFileName().toString().replaceFirst("(\\.9)?\\.\\w+$", "");
            // Files that are not XML get empty text, so none of the patterns below find anything
            // in them.
            String text = file.toString().endsWith(".xml") ? Files.readString(file, StandardCharsets.UTF_8) : "";
            if (dir.equals("values")) {
                Matcher m = VALUE.matcher(text);
                while (m.find()) {
                    // string-array and integer-array share R's array class.
                    String type = m.group(1).endsWith("array") ? "array" : m.group(1);
                    defined.put(type + "/" + m.group(2), type);
                }
                m = ITEM.matcher(text);
                while (m.find()) {
                    Matcher n = ITEM_NAME.matcher(m.group());
                    String type = m.group(1) != null ? m.group(1) : m.group(3);
                    if (n.find()) {
                        defined.put(type + "/" + n.group(1), type);
                        if (type.equals("id")) declaredIds.add(n.group(1));
                    }
                }
                m = ENUM.matcher(text);
                while (m.find()) ids.add(m.group(1));
            } else {
                defined.put(dir + "/" + name, dir);
            }
            Matcher m = NEW_ID.matcher(text);
            while (m.find()) ids.add(m.group(1));
        }
        // Ids already declared in a values file keep their key in defined and are still pinned,
        // but are not declared a second time.
        ids.removeAll(declaredIds);
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) {
            idsXml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            defined.put("id/" + id, "id");
        }
        StringBuilder publicXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : defined.entrySet()) {
            String name = e.getKey().substring(e.getKey().indexOf('/') + 1);
            // R field names use underscores where style names use dots, so "Theme.Dialog" is
            // looked up as Theme_Dialog; a type with no R class yields null as well.
            Integer value = r.getOrDefault(e.getValue(), Map.of()).get(name.replace('.', '_'));
            if (value == null) {
                System.err.println("PinResources: " + e.getKey() + " is not in R.java");
                continue;
            }
            // An R value of 2130837504 is written as id="0x7f020000".
            publicXml.append("    <public type=\"").append(e.getValue()).append("\" name=\"").append(name)
                    .append("\" id=\"0x").append(Integer.toHexString(value)).append("\"/>\n");
        }
        // Written after the copy loop, so these two files replace any ids.xml or public.xml copied
        // from the resource folder.
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/ids.xml"), idsXml.append("</resources>\n"), StandardCharsets.UTF_8);
        Files.writeString(out.resolve("values/public.xml"), publicXml.append("</resources>\n"), StandardCharsets.UTF_8);
    }
}
