/*
 * Exchanges a Pet between two devices over one Bluetooth L2CAP connection. serve is the sending
 * side: it becomes discoverable, waits for one client and sends an advert of the pet's pack ids.
 * It then answers one-byte requests until the client sends 'T'. fetch is the receiving side: it
 * finds the server and connects. handleAdvert checks the advertised packs and requests the pet,
 * and receiveCreebi reads and loads it. state and progress report each side's step to callers, and
 * stopRequested is polled between blocking calls to abort either side.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public class BluetoothExchange {

    private ResourceLoader resources;

    public int progress;

    /**
     * Values set here: 5 listening, 6 connected or sending, 7 served; 1 receiving, 2 received, 4
     * aborted for missing packs.
     */
    public int state;

    /**
     * Advertised pack ids that ResourceLoader reports as missing, left for callers after the 'D'
     * abort.
     */
    public int[] missingPacks;
    /**
     * Checked only between blocking calls, so a stop during accept, connect or receive takes
     * effect once that call returns.
     */
    public boolean stopRequested;
    /**
     * Read after connecting; sendPayload slices by transmitMtu and receiveCreebi reads in pieces
     * of at most receiveMtu.
     */
    private int transmitMtu;
    private int receiveMtu;

    public BluetoothExchange() {
        resources = ResourceLoader.instance;
        stopRequested = false;
    }

    public void log(String message) {

    }

    /**
     * Runs one sending session and blocks until the client finishes or aborts. Any failure,
     * including a stop, is rethrown after the finally block closes the connection and the
     * notifier.
     */
    public void serve(Pet pet) throws Exception {
        stopRequested = false;
        state = 5;
        L2CAPConnection conn = null;
        L2CAPConnectionNotifier serviceServer = null;

        try {
            // LIAC discoverability lets the client find this device through a limited inquiry.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
            String serviceUrl = new StringBuffer()
                .append(
                "btl2cap://localhost:18AAD7EE2BA84730B7871CAA6FC7E6CE")
                .append(";ReceiveMTU=512;TransmitMTU=512").toString();
            serviceServer = (L2CAPConnectionNotifier) Connector
                .open(serviceUrl);
            log("Listening...\n");
            // Blocks until a client connects.
            conn = serviceServer.acceptAndOpen();
            log("Connection!\n");

            if (stopRequested) {
                throw new ProtocolException("stopFlag!");
            }

            transmitMtu = conn.getTransmitMTU();
            receiveMtu = conn.getReceiveMTU();
            log(new StringBuffer().append("transmitMTU=").append(transmitMtu)
                .append(" receiveMTU=").append(receiveMtu).append("\n")
                .toString());
            state = 6;
            progress = 0;
            // The advert is sent unasked; a '?' request sends it again.
            sendAdvert(conn, pet);
            boolean exiting = false;

            while (!exiting) {
                if (stopRequested) {
                    throw new ProtocolException("stopFlag!");
                }

                // Requests are single bytes; an empty read is skipped.
                byte[] data = new byte[1];
                int bytesRead = conn.receive(data);

                if (bytesRead == 0) {
                    continue;
                }

                char type = (char) data[0];
                log(new StringBuffer().append("Incoming Request: '")
                    .append(type).append("'\n").toString());

                if (type == '?') {
                    sendAdvert(conn, pet);
                }

                if (type == 'J') {
                    sendPayload(conn, pet);
                }

                // 'F' and 'D' end the session with an exception, so the caller learns the client
                // refused.
                if (type == 'F') {
                    throw new ProtocolException("Client not interested");
                }

                if (type == 'D') {
                    throw new ProtocolException(
                        "Client lacks required datapacks");
                }

                if (type == 'T') {
                    log("Client says Thanks!\n");
                    exiting = true;
                    state = 7;
                }
            }
            // progress jumps from 0 to 100, with no values in between.
            progress = 100;
        } catch (Exception e) {
            log("EXCEPTION:");
            log(e.toString());
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }

            if (serviceServer != null) {
                serviceServer.close();
            }
        }
    }

    /**
     * Advert layout: 'A', 'J', the id count, then one byte per id.
     */
    private void sendAdvert(L2CAPConnection conn, Pet pet) throws Exception {
        int[] ids = pet.getUsedIds();
        byte[] buffer = new byte[3 + ids.length];
        buffer[0] = 65;
        buffer[1] = 74;
        buffer[2] = (byte) ids.length;

        for (int i = 0; i < ids.length; i++) {
            buffer[3 + i] = (byte) ids[i];
        }

        conn.send(buffer);
    }

    /**
     * Serializes the pet into memory and sends a three-byte header: 'J' plus the length in
     * big-endian order. The bytes follow in slices no larger than transmitMtu; 1200 bytes with MTU
     * 512 go as 512, 512 and 176.
     */
    private void sendPayload(L2CAPConnection conn, Pet pet) throws Exception {
        state = 6;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(outBytes);
        pet.save(outStream);
        outStream.close();
        byte[] data = outBytes.toByteArray();
        byte[] header = new byte[3];
        header[0] = 74;
        header[1] = (byte) ((data.length & 65280) >> 8);
        header[2] = (byte) (data.length & 255);
        conn.send(header);
        int offset = 0;

        while (offset < data.length) {
            if (stopRequested) {
                throw new ProtocolException("stopFlag!");
            }

            int size = data.length - offset;

            if (size > transmitMtu) {
                size = transmitMtu;
            }

            byte[] slice = new byte[size];
            System.arraycopy(data, offset, slice, 0, size);
            conn.send(slice);
            offset += size;
        }
        log("SENT!");
    }

    /**
     * Receiving side: returns the loaded Pet, closing the connection in finally; errors and stops
     * are rethrown.
     */
    public Pet fetch() throws Exception {
        stopRequested = false;
        Pet result = null;
        L2CAPConnection conn = null;

        try {
            ServerFinder finder = new ServerFinder();
            String serverUrl = finder.findServerUrl();

            if (stopRequested) {
                throw new ProtocolException("stopFlag!");
            }

            if (serverUrl == null) {
                throw new ProtocolException(
                    "Couldn't find Creebi server to connect to!");
            }

            String fullUrl = new StringBuffer().append(serverUrl)
                .append(";ReceiveMTU=512;TransmitMTU=512").toString();
            log(new StringBuffer().append("connecting: ").append(fullUrl)
                .append("\n").toString());
            conn = (L2CAPConnection) Connector.open(fullUrl);
            log("Connected!\n");

            if (stopRequested) {
                throw new ProtocolException("stopFlag!");
            }

            transmitMtu = conn.getTransmitMTU();
            receiveMtu = conn.getReceiveMTU();
            log(new StringBuffer().append("transmitMTU=").append(transmitMtu)
                .append(" receiveMTU=").append(receiveMtu).append("\n")
                .toString());
            state = 1;
            progress = 0;
            boolean finished = false;
            byte[] buffer = new byte[64];

            while (!finished) {
                if (stopRequested) {
                    throw new ProtocolException("stopFlag!");
                }

                int bytesRead = conn.receive(buffer);

                if (bytesRead < 1) {
                    continue;
                }
                log(new StringBuffer().append("pkt from server (")
                    .append(bytesRead).append(" bytes)\n").toString());
                log(new StringBuffer().append("pkt type: '")
                    .append((char) buffer[0]).append("'\n").toString());

                // 'A' gets a request in reply; 'J' starts the payload and ends the loop once the
                // pet is read; other packet types are ignored.
                if (buffer[0] == 65) {
                    handleAdvert(conn, buffer, bytesRead);
                }

                if (buffer[0] == 74) {
                    result = receiveCreebi(conn, buffer, bytesRead);
                    finished = true;
                }
            }
        } catch (Exception e) {
            log("EXCEPTION:");
            log(e.toString());
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        log("loadCreebi() exiting\n");

        return result;
    }

    public void handleAdvert(L2CAPConnection conn, byte[] buffer, int len)
        throws Exception {
        // Accepts only an advert whose second byte is 'J' and that has at least the three header
        // bytes.
        if (len < 3 || buffer[1] != 74) {
            throw new ProtocolException("Malformed advert packet\n");
        }
        byte count = buffer[2];

        // A count byte above 127 reads as negative and is rejected, as is a count that runs past
        // the received bytes.
        if (count < 0 || 3 + count > len) {
            throw new ProtocolException("Malformed advert packet\n");
        }
        int[] ids = new int[count];

        for (int i = 0; i < count; i++) {
            ids[i] = buffer[3 + i];
        }
        // Any pack id not installed here makes the client reply 'D' and abort with state 4.
        missingPacks = resources.findMissingPacks(ids);

        if (missingPacks.length > 0) {
            byte[] reply = new byte[1];
            reply[0] = 68;
            conn.send(reply);
            state = 4;
            throw new ProtocolException("Missing datapacks");
        }
        byte[] reply = new byte[1];
        reply[0] = 74;
        conn.send(reply);
        log("Asked server for Creebi\n");
    }

    /**
     * Reads the length from the 'J' header and receives packets until that many bytes arrive. It
     * then loads the Pet and replies 'T', which ends serve's loop.
     */
    public Pet receiveCreebi(L2CAPConnection conn, byte[] buffer, int len)
        throws Exception {
        state = 1;
        log("Incoming Creebi!\n");

        if (len < 3) {
            throw new ProtocolException("Malformed creebi header");
        }
        // Each byte is masked to 0..255 before combining; 0x04 and 0xB0 give 1200.
        int length = ((255 & buffer[1]) << 8 | 255 & buffer[2]);
        log(new StringBuffer().append("Expecting ").append(length)
            .append(" bytes...\n").toString());
        byte[] data = new byte[length];
        int pos = 0;

        while (pos < length) {
            int remaining = length - pos;

            if (remaining > receiveMtu) {
                remaining = receiveMtu;
            }

            byte[] chunk = new byte[remaining];
            // pos advances by the bytes actually read, so a short packet just leads to another
            // receive.
            len = conn.receive(chunk);
            System.arraycopy(chunk, 0, data, pos, len);
            pos += len;
        }
        log("Creating creebi...\n");
        DataInputStream stream = new DataInputStream(
            new ByteArrayInputStream(data));
        Pet result = new Pet();
        result.load(stream);
        stream.close();
        log("Sending 'thankyou'...\n");
        byte[] reply = new byte[1];
        reply[0] = 84;
        conn.send(reply);
        state = 2;
        progress = 100;

        return result;
    }
}
