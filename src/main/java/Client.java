/*
 * A Swing window that works as a line-based text client for a TCP server. The user enters a host
 * and a port, opens a connection and sends the text of the lower text area as CRLF-terminated
 * lines. Every received line and every sent text are appended to the upper transcript area. A
 * background thread per connection connects and then reads lines until the stream ends. The Swing
 * handlers share the volatile server and printer fields with that thread: a null server means
 * unconnected, and a null printer means the connect has not finished yet. Alt-PgUp and Alt-PgDown
 * page through the texts sent earlier.
 */
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A JFrame that holds the connection state next to its components; all handlers except the reader
 * thread run on the Swing event thread.
 */
public class Client extends JFrame {
    /** Socket der Verbindung zum Server.*/
    private volatile Socket server;
    /** Referenz auf den Ausgabestrom zum Server. Set by the reading thread, null until the connect is done.*/
    private volatile PrintWriter printer;
    /** Wird gebraucht, um Eingabe-Thread abzubrechen.*/
    private boolean beenden;
    
    private final Vector<String> alteBefehle;  // hält alte Befehle
    /**
     * -1 means the user is not paging through the history; otherwise it is an index into
     * alteBefehle, which only briefly reaches size() before the draft is restored.
     */
    private int                  alteBefehleZähler; // zählt beim Vor- und Zurückblättern
    private String               aktuellerBefehl;   // neuer Befehl, der noch nicht abgesendet war
    
    /**Konstruktor, um Variablen zu initalisieren.*/
    public Client() {
    	initComponents();
    	
    	ButtonVerbinden.setText("verbinden");
    	
    	// Together these two nulls mark the unconnected state that ButtonVerbindenActionPerformed
    	// checks before it opens a socket.
    	server = null;
    	printer = null;
        
        // Paging starts outside the history with an empty saved draft, the same state that sending
        // and typing reset to.
        alteBefehle       = new Vector<String>();
        alteBefehleZähler = -1;
        aktuellerBefehl   = "";
    }
    
    /**
     * Creates the components and wires each listener to its handler method. It then places them
     * with a GroupLayout: the address row on top, the transcript in the middle, the hint and send
     * button below, and the input area at the bottom. pack() sizes the window to the preferred
     * sizes.
     */
    private void initComponents() {
        ButtonBeenden = new JButton();
        jScrollPane1 = new JScrollPane();
        TextAlles = new JTextArea();
        ButtonSenden = new JButton();
        jScrollPane2 = new JScrollPane();
        TextSenden = new JTextArea();
        jLabel1 = new JLabel();
        TextIP = new JTextField();
        jLabel2 = new JLabel();
        TextPort = new JTextField();
        ButtonVerbinden = new JButton();
        jLabel3 = new JLabel();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Client");
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        ButtonBeenden.setMnemonic('b');
        ButtonBeenden.setText("beenden");
        ButtonBeenden.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ButtonBeendenActionPerformed(evt);
            }
        });

        // The transcript is read-only and gets the disabled background colour of the look and
        // feel, so it reads as output only.
        TextAlles.setBackground(UIManager.getDefaults().getColor("TextPane.disabledBackground"));
        TextAlles.setColumns(20);
        TextAlles.setEditable(false);
        TextAlles.setRows(5);
        jScrollPane1.setViewportView(TextAlles);

        ButtonSenden.setMnemonic('s');
        ButtonSenden.setText("senden");
        ButtonSenden.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ButtonSendenActionPerformed(evt);
            }
        });

        TextSenden.setColumns(20);
        TextSenden.setRows(5);
        // keyReleased drives history paging and keyTyped ends it, so typing a character after
        // paging keeps the shown text but leaves paging mode.
        TextSenden.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                TextSendenKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                TextSendenKeyTyped(evt);
            }
        });
        jScrollPane2.setViewportView(TextSenden);

        jLabel1.setText("IP-Adresse:");

        TextIP.setFocusAccelerator('i');
        // Typing into the IP field while connected drops the connection, since the address no
        // longer matches the open socket.
        TextIP.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                TextIPKeyTyped(evt);
            }
        });

        jLabel2.setText("Port:");

        TextPort.setFocusAccelerator('p');
        // Pressing Enter in the port field also drops an open connection; it does not connect.
        TextPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                TextPortActionPerformed(evt);
            }
        });
        TextPort.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                TextPortKeyTyped(evt);
            }
        });

        ButtonVerbinden.setMnemonic('e');
        ButtonVerbinden.setText("verbinden");
        ButtonVerbinden.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ButtonVerbindenActionPerformed(evt);
            }
        });

        jLabel3.setFont(new Font("Tahoma", Font.PLAIN, 10));
        jLabel3.setText("Drücke Alt-PgUp / Alt-PgDown zum Vor- und Zurückblättern.");

        // The two 474 widths and the 340 and 96 heights are default sizes; Short.MAX_VALUE lets
        // the transcript and input area take up any extra space when the window is resized.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 474, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(TextIP, javax.swing.GroupLayout.PREFERRED_SIZE, 87, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(TextPort, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 69, Short.MAX_VALUE)
                        .addComponent(ButtonVerbinden)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(ButtonBeenden))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 125, Short.MAX_VALUE)
                        .addComponent(ButtonSenden))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 474, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ButtonBeenden)
                    .addComponent(jLabel1)
                    .addComponent(ButtonVerbinden)
                    .addComponent(TextIP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(TextPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(ButtonSenden)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }                        

    
    /**
     * Toggles the connection: with no socket it starts a connect thread, and with a finished
     * connect it closes the socket and resets the state.
     */
    private void ButtonVerbindenActionPerformed(ActionEvent evt) {                                                
        // A null server means no connection is open or being opened. The connect runs on a new thread
        // because both the connect and the read loop block.
        if (server == null) {
            // Nur verbinden, wenn zur Zeit nicht verbunden
            
            beenden = false;
            // The socket is set here, before the thread starts, so a second click during the connect
            // opens no second connection. The thread works only on its own socket.
            final Socket socket = new Socket();
            // From here on server is non-null, so the send button stays inert until printer is
            // also set, and the IP and port handlers can already close this socket during the
            // connect.
            server = socket;
            
            // The thread ends when the read loop exits through an exception. The socket is closed
            // at the end of the thread whatever the outcome.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // *************** Socket zum Server erzeugen ****************************
                        int port = Integer.decode(TextPort.getText());
                        // Integer.decode also takes hex and octal forms: "8080" and "0x1F90" both
                        // give 8080, while "010" gives 8. An unresolved host name makes connect
                        // throw UnknownHostException.
                        socket.connect(new InetSocketAddress(TextIP.getText(), port));

                        // The banner is cut to 70 characters, so the trailing dashes pad it to the
                        // same width as the other separator lines whatever the length of the host
                        // address.
                        TextAlles.append(("----------------- Verbunden mit " + socket.getInetAddress().getHostAddress() + " -----------------------------------------------------------").substring(0, 70) + "\n");
                        TextAlles.setCaretPosition(TextAlles.getText().length());

                        // Empfangs-Schnittstelle konfigurieren
                        Scanner s = new Scanner(socket.getInputStream());

                        // Sende-Schnittstelle konfigurieren
                        printer = new PrintWriter(socket.getOutputStream(), true);

                        // Only once printer is set does the button act as a disconnect; before
                        // that, a click on it does nothing.
                        ButtonVerbinden.setText("trennen");
                        TextSenden.requestFocus();

                        // **************** Auf Eingaben warten *******************
                        while (beenden == false) {
                            // nextLine throws NoSuchElementException at end of stream. Scanner
                            // also treats a read failure, such as the socket being closed by a
                            // disconnect on the Swing side, as end of input, so both paths end in
                            // the "Verbindung beendet" branch.
                            String antwort = s.nextLine();  // blockiert, bis neue Daten eintreffen

                            // Each received line is appended with a newline and the caret moved to
                            // the end, so the transcript scrolls to the latest output.
                            TextAlles.append(antwort + "\n");
                            TextAlles.setCaretPosition(TextAlles.getText().length());
                        }
                      }
                    // A port that is no number or out of range.
                    catch(IllegalArgumentException e) {
                        TextAlles.append("----------------- Verbindung nicht möglich ----------------------------\n");
                        TextAlles.setCaretPosition(TextAlles.getText().length());
                    }
                    catch(UnknownHostException e){
                        TextAlles.append("----------------- Verbindung nicht möglich ----------------------------\n");
                        TextAlles.setCaretPosition(TextAlles.getText().length());
                    }
                    catch(IOException e) {
                        TextAlles.append("----------------- Verbindung nicht möglich ----------------------------\n");
                        TextAlles.setCaretPosition(TextAlles.getText().length());
                    }
                    catch(NoSuchElementException e) {
                        TextAlles.append("----------------- Verbindung beendet ----------------------------------\n");
                        TextAlles.setCaretPosition(TextAlles.getText().length());
                    }

                    // This runs after every way out of the loop or the connect attempt, so the
                    // fields and the button label end up back in the unconnected state, unless a
                    // newer connection holds them by then.
                    try {
                        // Closing again after a disconnect on the Swing side is harmless; an
                        // IOException here is ignored because nothing more is done with the
                        // socket.
                        socket.close();
                    }
                    catch(IOException e) {
                    }

                    // If server is still this socket, or was already cleared by a disconnect, the
                    // unconnected state is restored. If a newer connection has replaced it, its
                    // fields and button label are left untouched.
                    if (server == socket || server == null) {
                        server = null;
                        printer = null;
                    
                        ButtonVerbinden.setText("verbinden");
                    }
                }
            }).start();
        }
        else if (printer != null) {
            // --------------------- Verbindung abbauen -----------------------------
            // While the connect still runs, printer is null and a click does nothing.
            try {
                // Closing the socket makes the blocked nextLine in the reader thread fail, which
                // ends that thread.
                server.close();
            }
            catch(IOException e) {
            }
            
            server = null;
            printer = null;

            ButtonVerbinden.setText("verbinden");
        }
    }                                               

    
    /**
     * Sets the stop flag and closes any socket before exiting the process, so the reader loop
     * would not start another read.
     */
    private void ButtonBeendenActionPerformed(ActionEvent evt) {                                              
        beenden = true;

        try {
            if (server != null) {
                server.close();
            }
        }
        catch(IOException e) {
        }

        server = null;
        System.exit(0);
    }                                             

    
    /**
     * Sends only when the connect has finished; otherwise the click is ignored and the typed text
     * stays in the input area.
     */
    private void ButtonSendenActionPerformed(ActionEvent evt) {                                             

        if (server != null && printer != null) {
            // Tastatureingabe in den Server-Output-Stream senden
            String text = TextSenden.getText();
            
            // Each sent text goes to the end of the history, and paging restarts from the newest
            // entry.
            alteBefehle.add(text);
            alteBefehleZähler = -1;
            aktuellerBefehl   = "";
            
            // The sent text is echoed into the transcript, so the transcript shows both directions
            // of the conversation.
            TextAlles.append(text + "\n");
            TextAlles.setCaretPosition(TextAlles.getText().length());
            
            // Unix-Windows-Konversion des Zeilenumbruchs
            printer.print(text.replaceAll("\n", "\r\n") + "\r\n");
            // The PrintWriter has autoflush, but that only acts on println, printf and format, so
            // the flush is needed for print.
            printer.flush();

            TextSenden.setText("");
            TextSenden.requestFocus();
        }
    }                                            

    /**
     * Runs after the window is disposed and releases the connection the same way as the exit
     * button, without calling System.exit.
     */
    private void formWindowClosed(WindowEvent evt) {                                  
        beenden = true;

        try {
            if (server != null) {
                server.close();
            }
        }
        catch(IOException e) {
        }

        server = null;
    }                                 

    /**
     * Shares its disconnect steps with TextIPKeyTyped and TextPortKeyTyped: close the socket,
     * clear both fields and reset the button label.
     */
    private void TextPortActionPerformed(ActionEvent evt) {                                         
        if (server != null) {
            try {
                server.close();
            }
            catch(IOException e) {
            }
            
            server = null;
            printer = null;

            ButtonVerbinden.setText("verbinden");
        }
    }                                        

    private void TextIPKeyTyped(KeyEvent evt) {                                
        if (server != null) {
            try {
                server.close();
            }
            catch(IOException e) {
            }
            
            server = null;
            printer = null;

            ButtonVerbinden.setText("verbinden");
        }
    }                               

    /**
     * Any character typed into the port field while connected or connecting drops the connection,
     * because the port no longer matches the open socket.
     */
    private void TextPortKeyTyped(KeyEvent evt) {                                  
        if (server != null) {
            try {
                server.close();
            }
            catch(IOException e) {
            }
            
            server = null;
            printer = null;

            ButtonVerbinden.setText("verbinden");
        }
    }                                 

    /**
     * Example with history ["a","b","c"] and draft "x": the first Alt-PgUp saves "x", sets the
     * counter to 2 and shows "c". Alt-PgUp then shows "b" (counter 1), and Alt-PgDown shows "c"
     * (counter 2). The next Alt-PgDown reaches 3, which equals size(), so "x" is restored and the
     * counter returns to -1.
     */
    private void TextSendenKeyReleased(KeyEvent evt) {                                   
        // Bei Alt-PgUp / Alt-PgDown neueren / älteren Befehl holen
        
        if (evt.getKeyChar() == KeyEvent.CHAR_UNDEFINED && evt.isAltDown()) {
            
            // PgUp and PgDown are action keys with an undefined key char, so the check above
            // limits handling to Alt combined with a non-character key.
            if (evt.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                // ------------------------- Alt-PgUp -> älterer Befehl ---------------------------------
                
                if (alteBefehleZähler >= 0) {
                    // Nachfrage, wenn man schon älteren Befehl hat
                    
                    if (alteBefehleZähler > 0) alteBefehleZähler--;
                }
                else {
                    // Nachfrage zum ersten Mal
                    
                    if (alteBefehle.size() <= 0) return;
                    
                    // The unsent text is saved here, on the first step back only, so paging past
                    // the newest entry can restore it.
                    aktuellerBefehl   = TextSenden.getText();
                    alteBefehleZähler = alteBefehle.size() - 1;
                }
            }
            else {
                // ------------------------- Alt-PgDown -> neuerer Befehl -------------------------------
                
                if (evt.getKeyCode() != KeyEvent.VK_PAGE_DOWN) return;  // PgDown?
                
                // Without paging in progress, Alt-PgDown has nothing newer to show and leaves the
                // text alone.
                if (alteBefehleZähler < 0 || alteBefehleZähler >= alteBefehle.size()) return;
                
                alteBefehleZähler++;
            }
            
            // Stepping past the newest entry leaves paging mode and puts the saved draft back.
            if (alteBefehleZähler == alteBefehle.size()) {
                TextSenden.setText(aktuellerBefehl);
                alteBefehleZähler = -1;
                aktuellerBefehl   = "";
            }
            else TextSenden.setText(alteBefehle.get(alteBefehleZähler));
            
            // Start and end are set to the same position, so the caret sits at the end of the
            // recalled text with nothing selected.
            TextSenden.setSelectionStart(TextSenden.getText().length());
            TextSenden.setSelectionEnd(TextSenden.getText().length());
        }
    }                                  

    /**
     * Any typed character ends paging. The shown text stays as it is and becomes the new draft,
     * and the saved draft is discarded.
     */
    private void TextSendenKeyTyped(KeyEvent evt) {                               
        // beim Tippen von Text die Blätterposition in den alten Befehlen zurücksetzen
        
        alteBefehleZähler = -1;
        aktuellerBefehl   = "";
    }                              

      
    /**
     * The window is built and shown on the event dispatch thread, as Swing requires.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
            	new Client().setVisible(true);
            }
        });
    }
             
    
    /**
     * The component fields are all created in initComponents. TextAlles holds the transcript,
     * TextSenden holds the text to send, and TextIP and TextPort hold the target of the next
     * connect.
     */
    private JButton ButtonBeenden;
    private JButton ButtonSenden;
    private JButton ButtonVerbinden;
    private JTextArea TextAlles;
    private JTextField TextIP;
    private JTextField TextPort;
    private JTextArea TextSenden;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
}
