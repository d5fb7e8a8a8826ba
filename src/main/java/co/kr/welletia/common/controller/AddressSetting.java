/*
 * Rewrites a hard-coded server or drone address to a host taken from a system property at run
 * time. The scheme, port and path of the URL stay unchanged.
 */
package co.kr.welletia.common.controller;

import java.util.regex.Matcher;

/**
 * Maps a server or drone URL (or bare host) written in the code to the host set by the system
 * property petrone.server (for 203.0.113.1, 203.0.113.10, 203.0.113.11, login.example and
 * service.example) or petrone.drone (for 192.168.100.1). Port and path stay. Unset, the address
 * stays as written.
 */
public class AddressSetting {
    public static String map(String url) {
        String server = System.getProperty("petrone.server");
        String drone = System.getProperty("petrone.drone");
        if (server != null)
            url = url.replaceFirst("^(\\w+://)?(203\\.0\\.113\\.1[01]?|login\\.example|service\\.example)(?=[:/]|$)", "$1" + Matcher.quoteReplacement(server));
        if (drone != null)
            url = url.replaceFirst("^(\\w+://)?192\\.168\\.100\\.1(?=[:/]|$)", "$1" + Matcher.quoteReplacement(drone));
        return url;
    }
}
