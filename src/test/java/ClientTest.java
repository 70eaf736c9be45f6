/*
 * Tests a Swing chat client end to end by starting a real Client window and reading and changing
 * its private fields through reflection on the Swing event thread. A loopback ServerSocket plays
 * the server, so each test can accept the client's connection and check what the client sends and
 * shows. The tests cover connecting, line ends, disconnecting, the history of sent texts and
 * quitting. Between steps, the test joins the client's connect thread, found by its default name,
 * so cleanup from one connection cannot undo the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives a real Client window through the listeners that initComponents registers, against a
 * ServerSocket on 127.0.0.1 that each test opens itself.
 */
public class ClientTest {
    private Client client;
    private ServerSocket serverSocket;
    /** Threads alive before the last verbinden, to find the connect thread it started.*/
    private Set<Thread> threadsBefore;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port with a backlog of 5, bound to loopback only so
        // no outside host can connect.
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The window is built on the event thread like any other Swing work.
        onEdt(() -> { client = new Client(); });
    }

    @After
    public void tearDown() throws Exception {
        // The window is disposed before the server socket closes, so any open connection is closed
        // by the client, not reset by the server.
        onEdt(() -> client.dispose());
        serverSocket.close();
    }

    @Test
    public void connectShowsServerLinesUntilServerCloses() throws Exception {
        Socket peer = connect();
        // The server sends CRLF line ends, and the asserts below expect them shown as plain LF.
        peer.getOutputStream().write("erste Zeile\r\nzweite Zeile\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> text("TextAlles").contains("zweite Zeile\n"));
        assertTrue(text("TextAlles").startsWith("----------------- Verbunden mit 127.0.0.1 ---"));
        assertTrue(text("TextAlles").contains("\nerste Zeile\nzweite Zeile\n"));
        assertEquals("trennen", text("ButtonVerbinden"));

        // Closing the server side must make the client print its end message and go back to the
        // connect state.
        peer.close();
        waitFor(() -> text("TextAlles").contains("Verbindung beendet")
                && text("ButtonVerbinden").equals("verbinden"));
    }

    @Test
    public void connectErrors() throws Exception {
        setText("TextIP", "127.0.0.1");
        // An empty port must fail before any connection, and joining the thread makes sure its
        // cleanup is done before the next case.
        setText("TextPort", "");
        clickVerbinden();
        joinConnectThread();
        assertTrue(text("TextAlles").contains("Verbindung nicht möglich"));
        assertEquals("verbinden", text("ButtonVerbinden"));

        setText("TextAlles", "");
        int freePort = serverSocket.getLocalPort();
        // Closing the listening socket frees its port, so connecting to it is refused and gives
        // the same error text.
        serverSocket.close();
        setText("TextPort", String.valueOf(freePort));
        clickVerbinden();
        waitFor(() -> text("TextAlles").contains("Verbindung nicht möglich"));
        joinConnectThread();
        assertEquals("verbinden", text("ButtonVerbinden"));
    }

    @Test
    public void sendConvertsLineEndsToCrLf() throws Exception {
        // While unconnected, sending must change nothing: the log stays empty and the typed text
        // stays in the field.
        setText("TextSenden", "ungesendet");
        click("ButtonSenden");
        assertEquals("", text("TextAlles"));
        assertEquals("ungesendet", text("TextSenden"));

        Socket peer = connect();
        String shown = text("TextAlles");
        setText("TextSenden", "a\nb");
        click("ButtonSenden");
        // Six bytes is exactly "a\r\nb\r\n"; the loop reads again because one read may return
        // fewer bytes than asked.
        byte[] received = new byte[6];
        int read = 0;
        while (read < received.length) {
            int n = peer.getInputStream().read(received, read, received.length - read);
            assertTrue("stream ended early", n > 0);
            read += n;
        }
        assertEquals("a\r\nb\r\n", new String(received, StandardCharsets.UTF_8));
        // The log is taken after connecting, so only the sent text with LF ends may be added to
        // it.
        assertEquals(shown + "a\nb\n", text("TextAlles"));
        assertEquals("", text("TextSenden"));
    }

    @Test
    public void disconnectClosesConnection() throws Exception {
        Socket peer = connect();
        // Three ways to disconnect are checked in turn: clicking the button while it reads
        // "trennen", typing into the IP field, and firing the port field's action as Enter does.
        click("ButtonVerbinden");
        assertClosedByClient(peer);

        peer = connect();
        typeKey("TextIP", '1');
        assertClosedByClient(peer);

        peer = connect();
        onEdt(() -> ((JTextField) field("TextPort")).postActionEvent());
        assertClosedByClient(peer);
    }

    @Test
    public void altPageUpAndDownBrowseSentTexts() throws Exception {
        connect();
        for (String sent : new String[] {"älter", "neuer"}) {
            setText("TextSenden", sent);
            click("ButtonSenden");
        }
        setText("TextSenden", "ungesendet");

        // Alt+PageUp walks from the newest sent text to older ones and stays on the oldest, which
        // is why "älter" comes twice.
        String[] expected = {"neuer", "älter", "älter"};
        for (String text : expected) {
            page(KeyEvent.VK_PAGE_UP);
            assertEquals(text, text("TextSenden"));
        }
        // PageDown walks back toward newer texts and then restores the unsent text that was in the
        // field before browsing.
        page(KeyEvent.VK_PAGE_DOWN);
        assertEquals("neuer", text("TextSenden"));
        page(KeyEvent.VK_PAGE_DOWN);
        assertEquals("ungesendet", text("TextSenden"));

        page(KeyEvent.VK_PAGE_UP);
        // The typed key reaches only Client's own listeners, so the field text stays "neuer", yet
        // the next PageDown must still show "neuer".
        typeKey("TextSenden", 'x');
        page(KeyEvent.VK_PAGE_DOWN);
        assertEquals("neuer", text("TextSenden"));
    }

    @Test
    public void quitAndDisposeCloseConnection() throws Exception {
        Socket peer = connect();
        // A one-element array lets the anonymous class write the exit status the test then reads.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the test run on and later remove this manager.
            public void checkPermission(Permission permission) {
            }
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing here keeps System.exit from ending the JVM that runs the tests.
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            click("ButtonBeenden");
            fail("beenden did not call System.exit");
        }
        catch(InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
        finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        assertClosedByClient(peer);

        peer = connect();
        onEdt(() -> client.dispose());
        assertClosedByClient(peer);
    }

    /** Verbindet mit dem Test-Server und gibt dessen Seite der Verbindung zurück.*/
    private Socket connect() throws Exception {
        setText("TextIP", "127.0.0.1");
        setText("TextPort", String.valueOf(serverSocket.getLocalPort()));
        clickVerbinden();
        // The timeouts make a client that never connects or never closes fail the test after 10
        // seconds instead of hanging it.
        serverSocket.setSoTimeout(10000);
        Socket peer = serverSocket.accept();
        peer.setSoTimeout(10000);
        // Accept can return before the client updates its window, so the test waits for the button
        // label to change.
        waitFor(() -> text("ButtonVerbinden").equals("trennen"));
        return peer;
    }

    private void clickVerbinden() throws Exception {
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        click("ButtonVerbinden");
    }

    /**
     * Waits until the connect thread has done its cleanup, so it cannot reset the next connection.
     */
    private void joinConnectThread() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads new since the snapshot that carry Java's default name for unnamed
            // threads are taken as the connect thread.
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
                assertFalse("connect thread still runs", thread.isAlive());
            }
        }
    }

    private void assertClosedByClient(Socket peer) throws Exception {
        // A read returning -1 means end of stream, which only happens once the client has closed
        // its side.
        assertEquals(-1, peer.getInputStream().read());
        joinConnectThread();
        assertEquals("verbinden", text("ButtonVerbinden"));
    }

    private void page(int keyCode) throws Exception {
        // The history keys are sent as a key release with Alt held and no character.
        key("TextSenden", KeyEvent.KEY_RELEASED, InputEvent.ALT_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    private void typeKey(String name, char c) throws Exception {
        key(name, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
    }

    /** Hands a key event to the KeyListeners that Client registered on the named component.*/
    private void key(String name, int id, int modifiers, int keyCode, char c) throws Exception {
        onEdt(() -> {
            JComponent component = (JComponent) field(name);
            KeyEvent evt = new KeyEvent(component, id, System.currentTimeMillis(), modifiers, keyCode, c);
            for (KeyListener listener : clientListeners(component)) {
                // Only two event kinds are sent here, so any id other than KEY_TYPED is treated as
                // a release.
                if (id == KeyEvent.KEY_TYPED) listener.keyTyped(evt);
                else listener.keyReleased(evt);
            }
        });
    }

    /** The KeyListeners that Client registered, without those of Swing itself.*/
    private KeyListener[] clientListeners(JComponent component) {
        // Only listeners whose class is nested in Client are kept, so Swing's own text editing
        // never sees these made-up events.
        return Arrays.stream(component.getKeyListeners())
                .filter(listener -> listener.getClass().getName().startsWith("Client$"))
                .toArray(KeyListener[]::new);
    }

    private Object field(String name) {
        try {
            Field field = Client.class.getDeclaredField(name);
            // Access checks are turned off so the test can read the client's fields whatever their
            // access.
            field.setAccessible(true);
            return field.get(client);
        }
        catch(ReflectiveOperationException e) {
            // A misspelled field name fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    private void setText(String name, String text) throws Exception {
        onEdt(() -> ((JTextComponent) field(name)).setText(text));
    }

    private void click(String button) throws Exception {
        onEdt(() -> ((JButton) field(button)).doClick());
    }

    private String text(String name) {
        return read(() -> {
            Object component = field(name);
            // Buttons are read by their label and every other named field as a text component.
            return component instanceof JButton ? ((JButton) component).getText()
                    : ((JTextComponent) component).getText();
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for at most 10 seconds before the test fails with
        // "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static void onEdt(Runnable task) throws Exception {
        // The call blocks until the task has run, and an exception thrown in the task comes back
        // as an InvocationTargetException.
        EventQueue.invokeAndWait(task);
    }

    /** Runs a read of the window's state on the event thread and returns its result.*/
    private static <T> T read(Callable<T> task) {
        FutureTask<T> future = new FutureTask<T>(task);
        // A FutureTask is used instead of invokeAndWait, so failures come back as an unchecked
        // AssertionError and text can be called inside a BooleanSupplier.
        EventQueue.invokeLater(future);
        try {
            return future.get();
        }
        catch(InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }
}
