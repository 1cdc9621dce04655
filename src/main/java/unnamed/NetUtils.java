/*
 * Static helpers for the local network setup and for address strings. The lookup methods ask
 * InetAddress and NetworkInterface for this host's address, prefix length and interface addresses.
 * They print any lookup exception and fall back to null, a loopback string, 0, or the addresses
 * collected so far. The string methods check IPv4 and colon-separated MAC addresses, compare two
 * IPv4 addresses on their first two parts, and build random MAC addresses.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 *         类说明：Inet网络工具集
 *   
 */
public class NetUtils
{
    /** 点作为IPV4 地址的分隔符 */
    final static String DOT = ".";

    /**
     * Fixed first octet of every MAC address built by randomMac.
     */
    static String DEFAULT_OCTET = "00"; //$NON-NLS-1$ 

    /**
     * MAC separator, used both for parsing in isValidMac and for building in randomMac.
     */
    static String MAC_SEPARATOR = ":"; //$NON-NLS-1$ 

    /**
     * Returns the host address
     */
    public static InetAddress getLocalHostAddress()
    {
        // Stays null when the local host name cannot be resolved.
        InetAddress localAddress = null;
        try {
            localAddress = InetAddress.getLocalHost();

        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return localAddress;

    }

    /**
     * Returns the localhost IP
     * 
     * @return String  localhost IP
     */
    public static String getLocalHostIp()
    {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        // Fallback when resolution fails.
        return "127.0.0.1"; //$NON-NLS-1$       
    }

    /**
     * Returns the prefix length for the local host
     */
    public static short getLocalPrefixLength()
    {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            // Interface that carries the local host address; null when no interface does.
            NetworkInterface network = NetworkInterface
                    .getByInetAddress(localHost);

            if (network == null)
            {
                return 0;
            }

            for (InterfaceAddress address : network.getInterfaceAddresses())
            {
                // Returns the prefix of the first listed address. An interface with no addresses
                // falls through to 0.
                return address.getNetworkPrefixLength();
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getLocalNetmask()
    {
        return prefixToNetmask(getLocalPrefixLength());
    }

    private static String prefixToNetmask(int netPrefix)
    {
        // Starts from the top bit only; prefix 0 means no bits are set.
        int shiftby = netPrefix == 0 ? 0 : 0x80000000;

        // Arithmetic right shift copies the sign bit, so netPrefix-1 shifts leave exactly
        // netPrefix leading one bits. For 24, 0x80000000 >> 23 is 0xFFFFFF00. Prefixes above 32
        // stay at all ones.
        for (int i = netPrefix - 1; i > 0; i--)
        {
            shiftby = shiftby >> 1;
        }

        // Emits the four bytes from most to least significant, each masked to 0..255, so
        // 0xFFFFFF00 gives 255.255.255.0.
        return new StringBuilder(Integer.toString((shiftby >> 24)
                & 0xff)).append('.').append(Integer.toString((shiftby >> 16)
                & 0xff)).append('.').append(
                Integer.toString((shiftby >> 8) & 0xff)).append('.').append(
                Integer.toString(shiftby & 0xff)).toString();
    }

    /**
     * Text forms of every address on every interface. On a SocketException, the addresses gathered
     * before the failure are returned.
     */
    private static List<String> getAllHostAddresses()
    {
        List<String> result = new ArrayList<String>();

        try {

            Enumeration<NetworkInterface> network = NetworkInterface
                    .getNetworkInterfaces();

            while (network.hasMoreElements())
            {

                NetworkInterface net = network.nextElement();

                Enumeration<InetAddress> addresses = net.getInetAddresses();

                while (addresses.hasMoreElements())
                {
                    InetAddress addr = addresses.nextElement();

                    result.add(addr.getHostAddress());
                }
            }

            return result;
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static String[] getIpv4Addresses()
    {
        List<String> allIPs = NetUtils.getAllHostAddresses();

        List<String> ipv4 = new ArrayList<String>();

        for (String ip : allIPs)
        {
            // Drops entries that contain a colon (IPv6 text form) and any that contain the
            // substring "127.0.0", such as 127.0.0.1.
            if (!(ip.indexOf(":") != -1 || ip.contains("127.0.0"))) //$NON-NLS-1$ //$NON-NLS-2$ 
            {
                ipv4.add(ip);
            }
        }

        return ipv4.toArray(new String[ipv4.size()]);
    }

    /**
     * compare two IP to determine whether they are in the same subnet
     */
    public static boolean isSameSubnet(String ip1, String ip2)
    {
        StringTokenizer tokenizer1 = new StringTokenizer(ip1, DOT);

        int countTokens = tokenizer1.countTokens();

        if (countTokens != 4)
        {
            return false;
        }

        StringTokenizer tokenizer2 = new StringTokenizer(ip2, DOT);

        countTokens = tokenizer2.countTokens();

        if (countTokens != 4)
        {
            return false;
        }

        // mask = 255.255.0.0
        // hex  = 0xFF, 0xFF, 0, 0
        for (int i = 0; i < 4 - 2; i++)
        {
            // Both tokenizers were checked to hold four tokens, so this branch is taken for i = 0
            // and i = 1.
            if (tokenizer1.hasMoreElements() && tokenizer2.hasMoreElements())
            {
                if (!(tokenizer1.nextElement()).equals(tokenizer2
                        .nextElement()))
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * 随机生成一个小写十六进制字符
     */
    private static char randomHexChar(Random random)
    {
        // Rejection sampling: draws 0..255 until the value is the code of '0'-'9' or 'a'-'f'. 16
        // of 256 values pass, so it takes about 16 draws on average, and output is lowercase only.
        int ch = -1;

        while (ch == -1)
        {
            ch = random.nextInt(256);

            if (('0' <= ch && ch <= '9') || ('a' <= ch && ch <= 'f'))
            {
                return (char) ch;
            }
            else
            {
                // 如果不满足要求，清除掉再来 
                ch = -1;
            }
        }

        return (char) ch;
    }

    /**
     * Checks the mac address is valid
     */
    public static boolean isValidMac(String mac)
    {
        // Null and empty strings are invalid.
        if (mac == null || mac.length() == 0)
        {
            return false;
        }

        StringTokenizer tokenizer = new StringTokenizer(mac,
                MAC_SEPARATOR);

        /**
         * A mac address must have six fields.
         */
        if (tokenizer.countTokens() != 6)
        {
            return false;
        }

        while (tokenizer.hasMoreElements())
        {
            String nextToken = tokenizer.nextToken();

            // Each part needs exactly two characters that parse as base 16: "5a" passes, "5" and
            // "5g" fail.
            if (nextToken.length() != 2)
            {
                return false;
            }

            try {
                Integer.parseInt(nextToken, 16);
            }
            catch (NumberFormatException e)
            {
                return false;
            }

        }

        return true;

    }

    /**
     * Randomly generated mac address as eg:00:84:5a:4b:14:7a
     */
    public static String randomMac()
    {
        // A new generator on each call.
        Random random = new Random();

        // The first octet is always "00"; five colon-prefixed pairs of random hex characters
        // follow.
        StringBuilder sb = new StringBuilder(DEFAULT_OCTET);

        for (int i = 0; i < 5; i++ /* five octets after the first */)
        {
            sb.append(MAC_SEPARATOR);
            sb.append(randomHexChar(random));
            sb.append(randomHexChar(random));
        }

        return sb.toString();
    }

    /**
     * 方法说明：只支持IPv4 这个检查ip合法性
     */
    public static boolean isValidIp(String ip)
    {
        // Also ensures ip is non-null and not blank, which the charAt calls below depend on.
        boolean unspecified = isUnspecifiedIp(ip);

        if (unspecified)
        {
            return false;
        }

        StringTokenizer tokenizer1 = new StringTokenizer(ip, DOT);

        int countTokens = tokenizer1.countTokens();

        // There should be four segment of a IP address.

        if (countTokens != 4)
        {
            return false;
        }

        // StringTokenizer ignores a leading, trailing or doubled dot, so "1.2.3.4." or "1..2.3.4"
        // still has four tokens and needs this check.
        if (ip.charAt(ip.length() - 1) == '.' || ip.charAt(0) == '.' || ip.contains(".."))
        {
            return false;
        }

        // Make sure whether it's valid digit for a IP segment.

        for (int i = 0; i < countTokens; i++)
        {
            if (tokenizer1.hasMoreElements())
            {
                Object nextElement = tokenizer1.nextElement();

                if (!(nextElement instanceof String))
                {
                    return false;
                }

                try {
                    int parseInt = Integer.parseInt((String) nextElement);

                    if (parseInt < 0 || parseInt > 255)
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * 方法说明：检测是否是无效的IP地址
     */
    public static boolean isUnspecifiedIp(String ip)
    {
        // Null, empty or whitespace-only strings count as unspecified.
        if (ip == null || ip.trim().length() == 0)
        {
            return true;
        }

        if ("0.0.0.0".equals(ip))
        {
            return true;
        }

        return false;
    }
}
