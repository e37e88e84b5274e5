/*
 * Checks SntpClient against a one-shot NTP responder on the loopback address. A normal reply sets
 * the client's time to the server's time, while a reply with stratum 0 makes requestTime return
 * false.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SystemClock is native-backed in android-all, so this runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

    private static final long SERVER_TIME = 1700000000000L;

    /**
     * Answers one request on 127.0.0.1 with SERVER_TIME as receive and transmit time.
     * Returns the port.
     */
    private static int startResponder(final int stratum) throws Exception {
        // Port 0 lets the system pick a free port, which is returned to the test; the five-second
        // receive timeout ends the thread if no request comes.
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        new Thread() {
            @Override
            public void run() {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    server.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(48);
                    reply.put(0, (byte) 0x24); // LI 0, version 4, mode 4 (server)
                    reply.put(1, (byte) stratum);
                    reply.position(24);
                    // Offset 24 is the originate timestamp; copying the request's transmit
                    // timestamp there lets the client match the reply to its request.
                    reply.put(request.getData(), 40, 8); // originate = the client's transmit time
                    // NTP counts seconds from its own epoch, 2208988800 seconds before the Unix
                    // one, so that gap is added to the Unix seconds.
                    long seconds = SERVER_TIME / 1000 + 2208988800L;
                    // The receive and transmit timestamps get the same seconds with a zero
                    // fraction. The (int) cast keeps the low 32 bits: 1700000000 + 2208988800 =
                    // 3908988800 exceeds the int range, but its bits are still the unsigned NTP
                    // seconds.
                    reply.putInt((int) seconds).putInt(0).putInt((int) seconds).putInt(0);
                    server.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                } catch (Exception e) {
                    // The client then times out
                } finally {
                    // Closing after one exchange means each responder answers a single request.
                    server.close();
                }
            }
        }.start();
        return server.getLocalPort();
    }

    @Test
    public void requestTimeTakesServerTime() throws Exception {
        SntpClient client = new SntpClient();
        long before = SystemClock.elapsedRealtime();
        assertTrue(client.requestTime("127.0.0.1:" + startResponder(1), 3000));
        long after = SystemClock.elapsedRealtime();

        // The reply adds no delay, so the client's time should land within a second of
        // SERVER_TIME; the message shows both values on failure.
        assertTrue(client.getNtpTime() + " vs " + SERVER_TIME, Math.abs(client.getNtpTime() - SERVER_TIME) < 1000);
        // The time reference must be an elapsedRealtime value inside the window around the
        // request.
        assertTrue(client.getNtpTimeReference() >= before && client.getNtpTimeReference() <= after);
    }

    @Test
    public void kissOfDeathReplyIsRejected() throws Exception {
        // In NTP, a server reply with stratum 0 is a kiss-of-death message, which the client must
        // not take as a time.
        assertFalse(new SntpClient().requestTime("127.0.0.1:" + startResponder(0), 3000));
    }
}
