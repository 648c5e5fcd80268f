import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fails when an id in the R classes that aapt made differs from the committed R classes. */
public class RIdCheck {
    private static final String[] COMMITTED = {
        "de/velderia/mobilescan/R.java", "androidx/recyclerview/R.java",
    };
    private static final Pattern ENTRY =
        Pattern.compile("static final class (\\w+)|int(?:\\[\\])? (\\w+) ?= ?(\\{[^}]*\\}|[^;]+);");

    public static void main(String[] args) throws Exception {
        int drifted = 0;
        for (String file : COMMITTED) {
            Map<String, String> generated = read(Path.of(args[0], file));
            for (Map.Entry<String, String> entry : read(Path.of(args[1], file)).entrySet()) {
                String given = generated.get(entry.getKey());
                if (!entry.getValue().equals(given)) {
                    System.err.println(file + ": " + entry.getKey() + " is " + given + ", committed " + entry.getValue());
                    drifted++;
                }
            }
        }
        if (drifted > 0) {
            System.err.println(drifted + " resource ids differ from the committed R classes");
            System.exit(1);
        }
    }

    private static Map<String, String> read(Path file) throws Exception {
        Map<String, String> ids = new TreeMap<>();
        String type = "";
        Matcher matcher = ENTRY.matcher(Files.readString(file));
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                type = matcher.group(1);
                continue;
            }
            StringBuilder value = new StringBuilder();
            for (String number : matcher.group(3).replaceAll("[{}\\s]", "").split(",")) {
                if (!number.isEmpty()) value.append(Long.decode(number).intValue()).append(',');
            }
            ids.put(type + "." + matcher.group(2), value.toString());
        }
        return ids;
    }
}
