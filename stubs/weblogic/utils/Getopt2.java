package weblogic.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for WLS's option parser (stubs/), knowing the options of the stand-in ejbc: flags are
 * "-name", options "-name value", and the other words are arguments.
 */
public class Getopt2 {

    private static final List<String> FLAGS = Arrays.asList("noexit", "keepgenerated");
    private static final List<String> OPTIONS = Arrays.asList("classpath", "source", "target");

    private final Set<String> m_flags = new HashSet<String>();
    private final Map<String, String> m_options = new HashMap<String, String>();
    private final List<String> m_args = new ArrayList<String>();

    public Getopt2(String[] args) throws BadOptionException {
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(1);
            if (!args[i].startsWith("-")) {
                m_args.add(args[i]);
            } else if (OPTIONS.contains(name) && i + 1 < args.length) {
                m_options.put(name, args[++i]);
            } else {
                setFlag(name, true);
            }
        }
    }

    public void setFlag(String flag, boolean value) throws BadOptionException {
        if (!FLAGS.contains(flag)) {
            throw new BadOptionException("Unknown option: -" + flag);
        }
        if (value) {
            m_flags.add(flag);
        } else {
            m_flags.remove(flag);
        }
    }

    public boolean hasFlag(String flag) {
        return m_flags.contains(flag);
    }

    public String getOption(String name) {
        return m_options.get(name);
    }

    public List<String> getArgs() {
        return m_args;
    }
}
