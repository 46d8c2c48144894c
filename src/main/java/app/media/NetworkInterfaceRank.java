package app.media;

import java.net.Inet4Address;
import java.util.Locale;

/**
 * Ranks a network interface by its kind: wireless 0, wired 1, other 2, virtual or tunnel 3.
 */
public final class NetworkInterfaceRank {
    public final String name;
    public final Inet4Address address;
    public final boolean isVirtual;

    public NetworkInterfaceRank(String name, Inet4Address address, boolean isVirtual) {
        // A null name becomes empty, and names are lowercased with the root locale so prefix
        // checks ignore case; an empty name ranks 2 unless isVirtual is set.
        this.name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        this.address = address;
        this.isVirtual = isVirtual;
    }

    public final int rank() {
        // Tunnel checks run first, so a virtual interface named wlan0 still ranks 3. The "en"
        // prefix also covers names such as "enp3s0", which rank 1.
        if (isVirtual || name.startsWith("tun") || name.startsWith("tap") || name.startsWith("utun") ||
                name.startsWith("wg") || name.startsWith("ppp") || name.startsWith("ipsec")) return 3;
        if (name.startsWith("wlan") || name.startsWith("wifi")) return 0;
        if (name.startsWith("eth") || name.startsWith("en")) return 1;
        return 2;
    }
}
