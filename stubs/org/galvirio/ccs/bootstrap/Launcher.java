/* Stand-in for the host framework's launcher: creates a subsystem from its settings, starts it and
 * takes operator commands from standard input. */
package org.galvirio.ccs.bootstrap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.SignalHandler;
import org.galvirio.ccs.framework.SignalLevel;
import org.galvirio.ccs.services.alert.AlertService;

public final class Launcher {

    private Launcher() {
    }

    /** Arguments: the subsystem's main class and its settings file. */
    public static void main(final String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[1])) {
            settings.load(reader);
        }
        Subsystem subsys = start(Class.forName(args[0]), settings);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(execute(subsys, line));
            }
        }
    }

    /** Creates the subsystem, sets its configuration and lookup fields, then starts it. */
    public static Subsystem start(final Class<?> mainClass, final Properties settings) throws Exception {
        Subsystem subsys = (Subsystem) mainClass.getDeclaredConstructor().newInstance();
        for (Field field : mainClass.getDeclaredFields()) {
            field.setAccessible(true);
            String text = settings.getProperty(field.getName());
            if (field.isAnnotationPresent(ConfigurationParameter.class) && text != null) {
                field.set(subsys, parse(field.getType(), text.trim()));
            } else if (field.isAnnotationPresent(LookupField.class) && field.getType() == AlertService.class) {
                field.set(subsys, subsys.getAgentService(AlertService.class));
            }
        }
        ((HasLifecycle) subsys).init();
        ((HasLifecycle) subsys).postStart();
        return subsys;
    }

    /** Lists are comma-separated; a map is comma-separated name:number pairs. */
    private static Object parse(final Class<?> type, final String text) throws Exception {
        if (type == Duration.class) {
            return Duration.parse(text);
        } else if (type == URL.class) {
            return new URL(text);
        } else if (type == List.class) {
            return Arrays.asList(text.split("\\s*,\\s*"));
        } else if (type == Map.class) {
            Map<String, Integer> map = new LinkedHashMap<>();
            for (String entry : text.split("\\s*,\\s*")) {
                String[] pair = entry.split("\\s*:\\s*");
                map.put(pair[0], Integer.valueOf(pair[1]));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported setting type " + type.getName());
    }

    /**
     * Runs one operator line: "signal STOP|HALT", or a command's name and arguments.
     *
     * @return What the command returns, or the message of what it threw.
     */
    public static String execute(final Subsystem subsys, final String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("signal")) {
                SignalLevel level = SignalLevel.valueOf(words[1]);
                return ((SignalHandler) subsys).signal(() -> level).toString();
            }
            Object[] args = Arrays.copyOfRange(words, 1, words.length);
            for (Method method : subsys.getClass().getMethods()) {
                if (method.isAnnotationPresent(Command.class) && method.getName().equals(words[0])
                        && method.getParameterCount() == args.length) {
                    return String.valueOf(method.invoke(subsys, args));
                }
            }
            return "Unknown command: " + line.trim();
        } catch (InvocationTargetException exc) {
            return exc.getCause().getMessage();
        } catch (ReflectiveOperationException | RuntimeException exc) {
            return String.valueOf(exc.getMessage());
        }
    }
}
