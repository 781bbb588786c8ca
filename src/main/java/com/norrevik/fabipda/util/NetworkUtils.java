/*
 * Network helpers for an Android device. They read local addresses and the subnet mask from the
 * platform's interfaces, compare IPv4 addresses by subnet, check connectivity, and ping a host,
 * showing the answer as a toast. isSameSubnet relies on getSubnetMask and andAddressBits, and its
 * comma splitting fits the ", " separated text that getLocalAddresses returns for IPv4.
 */
package com.norrevik.fabipda.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Both arguments are comma-separated IPv4 lists; blank entries, such as the one a trailing ",
     * " leaves, are skipped. Each local and remote pair is masked with this device's mask, and the
     * first equal pair returns true, e.g. two addresses that differ only in the last octet under
     * 255.255.255.0. An entry that is not four dotted numbers makes andAddressBits throw.
     */
    public static boolean isSameSubnet(String localAddressesStr, String remoteSubnetAddressStr) {
        String localSubnetMask = getSubnetMask();
        String[] localAddresses = localAddressesStr.split(",");
        String[] remoteAddresses = remoteSubnetAddressStr.split(",");

        for (String localAddress : localAddresses) {
            localAddress = localAddress.trim();
            if (localAddress.isEmpty()) {
                continue;
            }
            String localMask = andAddressBits(localAddress, localSubnetMask);

            for (String remoteAddress : remoteAddresses) {
                remoteAddress = remoteAddress.trim();
                if (remoteAddress.isEmpty()) {
                    continue;
                }
                if (localMask.equals(andAddressBits(remoteAddress, localSubnetMask))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * IPv4 entries end with ", ", and IPv6 entries, upper-cased with any %zone suffix dropped, end
     * with a newline. Loopback addresses are left out, and an exception returns whatever was
     * gathered so far, possibly an empty string.
     */
    public static String getLocalAddresses(boolean ipv4) {
        String result = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                String name = intf.getDisplayName();
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String address = addr.getHostAddress();
                        boolean result1 = address.indexOf(':') < 0; // is IPv4
                        if (ipv4) {
                            if (result1) {
                                result += address + ", ";
                            }
                        }else if (!result1) {
                            int delim = address.indexOf('%'); // drop ip6 zone suffix
                            address = (delim < 0 ?
                                    address.toUpperCase() : address.substring(0, delim).toUpperCase());
                            result += address + "\n";
                        }
                    }
                }
            }
        } catch (Exception err) { }
        return result;
    }

    /**
     * Each octet's binary digits are read back as a decimal number so %08d can zero-pad them, e.g.
     * 5 gives "101" and then "00000101". The 32 characters of address and mask are ANDed one by
     * one, so equal results mean the same network part.
     */
    private static String andAddressBits(String ipAddress, String subnetMask) {
        StringBuilder ip = new StringBuilder();
        StringBuilder mask = new StringBuilder();

        for (String part : ipAddress.trim().split("\\.")) {
            ip.append(String.format(Locale.US, "%08d",
                    Integer.parseInt(Integer.toBinaryString(Integer.parseInt(part)))));
        }
        for (String part : subnetMask.split("\\.")) {
            mask.append(String.format(Locale.US, "%08d",
                    Integer.parseInt(Integer.toBinaryString(Integer.parseInt(part)))));
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            result.append((char)(ip.charAt(i) == '1' && mask.charAt(i) == '1' ? '1' : '0'));
        }
        return result.toString();
    }

    /**
     * Returns the mask of the first IPv4 address on the first interface that is up, not loopback
     * and not virtual, so interface order decides; when none is found, or on any exception, it
     * falls back to 255.255.255.0.
     */
    public static String getSubnetMask() {
        String subnetMask = "255.255.255.0";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                if (networkInterface.isUp()
                        && !networkInterface.isLoopback()
                        && !networkInterface.isVirtual()) {
                    List<InterfaceAddress> ifaces = networkInterface.getInterfaceAddresses();

                    for (InterfaceAddress iface : ifaces) {
                        if (iface.getAddress() instanceof Inet4Address) {
                            short prefix = iface.getNetworkPrefixLength();
                            // The prefix length becomes leading one bits, e.g. 24 shifts
                            // 0xFFFFFFFF left by 8, and extracting each byte gives 255.255.255.0.
                            int netmask = 0xFFFFFFFF << (32 - prefix);

                            return String.format(Locale.US, "%d.%d.%d.%d",
                                    (netmask >>> 24 & 0xFF), (netmask >> 16 & 0xFF),
                                    (netmask >> 8 & 0xFF), (netmask & 0xFF));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            return subnetMask;
        }
        return subnetMask;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static void pingQuietly(String ipAddress, Activity activity) {
        try {
            ping(activity, ipAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because ping blocks for the name lookup and for up to 5000 ms of
     * reachability wait; an IOException from it is only printed.
     */
    public static void pingAsync(Activity activity, String ipAddress) {
        new Thread(() -> pingQuietly(ipAddress, activity)).start();
    }

    public static void ping(Activity activity, String ipAddress) throws IOException {
        InetAddress inet = InetAddress.getByName(ipAddress);
        System.out.println("Sending Ping Request to " + ipAddress);

        // Reachability is tested on the calling thread, then the matching toast is posted with
        // runOnUiThread, since toasts must be shown from the UI thread.
        activity.runOnUiThread(inet.isReachable(5000)? new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Is connect", Toast.LENGTH_SHORT).show();
            }
        } :new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, App.getInstance().getResourceText(R.string.mess_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
