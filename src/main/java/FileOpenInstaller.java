import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Graphical installer for FileOpen Plug-In.
 * Calls Installer with the updater.
 */
public class FileOpenInstaller extends JDialog {
    public JButton cancelButton;
    public JTextArea infoTextArea;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    public JButton okButton;

    /**
     * Main constructor, creates form and centers it.
     */
    public FileOpenInstaller() {
        // call initialization method of visual objects
        initComponents();

        // assign logo image
        jLabel1.setIcon(new ImageIcon(getPathToIcon()));

        // center on screen, but shifted up by 20% of the screen height
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers horizontally. For a 1000x800 screen and a 400x300 dialog, x = (1000 - 400) / 2 =
        // 300.
        int x = (screenSize.width - getWidth()) / 2;
        // Same centering, then raised by 20% of screen height: (800 - 300) / 2 - 160 = 90.
        int y = ((screenSize.height - getHeight()) / 2) - ((int) (screenSize.height * 0.2));
        setLocation(x, y);

        // Modality takes effect the next time the dialog is made visible.
        setModal(true);
    }

    /**
     * Starts the installer: creates the dialog and shows it.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        new FileOpenInstaller().setVisible(true);
    }

    /**
     * Main GUI designer method.
     * All visual objects are initialized here.
     * Event handlers are set.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        infoTextArea = new JTextArea();
        jSeparator1 = new JSeparator();
        okButton = new JButton();
        cancelButton = new JButton();

        // Every component below is placed by AbsoluteConstraints. A width or height of -1 means
        // the component's preferred size.
        getContentPane().setLayout(new AbsoluteLayout());

        // This relative path is resolved against the working directory. The constructor replaces
        // the icon with the path from getPathToIcon.
        jLabel1.setIcon(new ImageIcon("logo_fos.gif")); // NOI18N
        jLabel1.setText("FileOpen Plug-in Installer");
        getContentPane().add(jLabel1, new AbsoluteConstraints(10, 10, 380, 50));

        infoTextArea.setBackground(SystemColor.control);
        infoTextArea.setColumns(20);
        infoTextArea.setEditable(false);
        infoTextArea.setLineWrap(true);
        infoTextArea.setRows(4);
        infoTextArea.setText("This program will install the FileOpen \nplug-in for Adobe Acrobat\u00ae. \nPlease click OK to continue.");
        infoTextArea.setWrapStyleWord(true);
        jScrollPane1.setViewportView(infoTextArea);

        getContentPane().add(jScrollPane1, new AbsoluteConstraints(10, 70, 380, 130));
        getContentPane().add(jSeparator1, new AbsoluteConstraints(10, 222, 380, 10));

        okButton.setText("OK");
        okButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                okButtonMouseClicked(evt);
            }
        });
        getContentPane().add(okButton, new AbsoluteConstraints(300, 250, -1, -1));

        cancelButton.setText("Cancel");
        cancelButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });
        getContentPane().add(cancelButton, new AbsoluteConstraints(200, 250, -1, -1));

        // The constructor centers the dialog from getWidth and getHeight, which are only
        // meaningful after this pack.
        pack();
    }

    /**
     * Cancel button pressed event handler.
     *
     * @param evt MouseEvent
     */
    final void cancelButtonMouseClicked(MouseEvent evt) {
        // A mouse listener hears clicks on a disabled button too, so a greyed-out Cancel is ignored.
        if (!cancelButton.isEnabled()) {
            return;
        }
        // Exiting ends the whole process, including a running installer thread.
        dispose();
        System.exit(0);
    }

    /**
     * OK button pressed event handler.
     *
     * @param evt MouseEvent
     */
    final void okButtonMouseClicked(MouseEvent evt) {
        // A greyed-out OK or Finish is ignored, as for Cancel.
        if (!okButton.isEnabled()) {
            return;
        }
        // The button label is the dialog's state: "OK" starts the install, and "Finish" exits.
        if (okButton.getText().equalsIgnoreCase("OK")) {
            okButton.setText("Finish");
            // The button is disabled before the installer starts, so a second click cannot start a
            // second installer. Only GUIUpdater enables it again.
            okButton.setEnabled(false);
            // The install runs off the event thread so the dialog can keep repainting while
            // scripts run.
            new Thread(new Installer(new GUIUpdater(this))).start();
        } else if (okButton.getText().equalsIgnoreCase("Finish")) {
            this.dispose();
            System.exit(0);
        }

    }

    /**
     * Return path to the logo_fos.gif image file.
     *
     * @return path (String)
     */
    private String getPathToIcon() {
        // The last four characters of user.dir are dropped. For example, "/x/App/Java" becomes
        // "/x/App/" and then "/x/App/logo_fos.gif". A user.dir shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String cwdString = System.getProperty("user.dir");
        // cut the last four characters of the working directory to get root
        cwdString = cwdString.substring(0, cwdString.length() - 4);
        // concatenate with the path from root folder to the file
        cwdString = cwdString.concat("logo_fos.gif");
        return cwdString;
    }
}
