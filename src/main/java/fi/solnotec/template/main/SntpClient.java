package fi.solnotec.template.main;

import android.os.SystemClock;

import fi.solnotec.log.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330). One request gives the server time, corrected by half the round trip,
 * and the elapsedRealtime at which the reply arrived.
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_VERSION = 4;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_LEAP_NOT_IN_SYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /** Seconds from 1900-01-01, where NTP time begins, to 1970-01-01 */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * Sends one request and waits for the reply. On failure the previous values are kept.
     *
     * @param host Server name or address, optionally followed by ":port"; the port defaults to 123
     * @param timeoutMs How long to wait for the reply
     * @return true if a valid reply arrived
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            String hostName = host;
            int port = NTP_PORT;
            int colon = host.lastIndexOf(':');
            // Only a single colon separates a port; an IPv6 address has several
            if (colon != -1 && host.indexOf(':') == colon) {
                hostName = host.substring(0, colon);
                port = Integer.parseInt(host.substring(colon + 1));
            }
            InetAddress address = InetAddress.getByName(hostName);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);

            byte[] request = new byte[NTP_PACKET_SIZE];
            request[0] = NTP_VERSION << 3 | NTP_MODE_CLIENT;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(request, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, request.length, address, port));

            byte[] response = new byte[NTP_PACKET_SIZE];
            DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            socket.receive(responsePacket);
            long responseTicks = SystemClock.elapsedRealtime();
            // The wall clock is read only once, so a clock change during the request does not count
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (response[0] >> 6) & 0x3;
            int mode = response[0] & 0x7;
            int stratum = response[1] & 0xff;
            // The originate time must echo our transmit time, and stratum 0 is a kiss-o'-death reply
            if (responsePacket.getLength() < NTP_PACKET_SIZE || leap == NTP_LEAP_NOT_IN_SYNC
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == 0 || stratum > NTP_STRATUM_MAX
                    || readUnsigned32(response, TRANSMIT_TIME_OFFSET) == 0
                    || readTimeStamp(response, ORIGINATE_TIME_OFFSET) != readTimeStamp(request, TRANSMIT_TIME_OFFSET)) {
                Logger.logW(TAG, "Invalid SNTP reply from " + host);
                return false;
            }

            long receiveTime = readTimeStamp(response, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(response, TRANSMIT_TIME_OFFSET);
            long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            Logger.logD(TAG, "Round trip " + roundTripTime + " ms, clock offset " + clockOffset + " ms");

            // Equals the server's transmit time plus half the round trip
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            Logger.logW(TAG, "SNTP request to " + host + " failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Returns the time from the last successful request, in milliseconds since 1970.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * Returns SystemClock.elapsedRealtime() at the time getNtpTime() was valid.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as milliseconds since 1970.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // RFC 4330 section 3: with the top bit clear, the seconds count from 2036-02-07 on
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
    }

    /**
     * Writes milliseconds since 1970 as an NTP timestamp. Past 2036 the seconds wrap around, as
     * RFC 4330 section 3 expects.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        writeUnsigned32(buffer, offset, seconds + OFFSET_1900_TO_1970);
        writeUnsigned32(buffer, offset + 4, milliseconds * 0x100000000L / 1000L);
    }
}
