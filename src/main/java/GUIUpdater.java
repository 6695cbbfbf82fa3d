import java.awt.EventQueue;

/**
 * This class is used to update the GUI objects.
 */
public class GUIUpdater {
    String infoText;
    String buttonText;
    int buttonStatus;
    FileOpenInstaller mainInstallerFrame;

    /**
     * Constructor. Sets main frame's reference.
     *
     * @param mainInstallerFrame
     *            Main frame reference.
     */
    public GUIUpdater(FileOpenInstaller mainInstallerFrame) {
        this.mainInstallerFrame = mainInstallerFrame;
        infoText = "This program will install the FileOpen \nplug-in for Adobe Acrobat\u00ae. \nPlease click OK to continue.";
        buttonText = "OK";
    }

    /**
     * Set new info for text part.
     *
     * @param newInfoString
     *            New string.
     */
    public void setInfoString(String newInfoString) {
        // Replaces all text shown so far, including anything added by appendInfoString.
        mainInstallerFrame.infoTextArea.setText(newInfoString);
    }

    /**
     * Append new info for text part.
     *
     * @param newInfoString
     *            New string to append.
     */
    public void appendInfoString(String newInfoString) {
        // Every appended string starts on a new line, so an argument that itself begins with "\n"
        // leaves a blank line.
        mainInstallerFrame.infoTextArea.append("\n");
        mainInstallerFrame.infoTextArea.append(newInfoString);
        // Moving the caret to the end makes the scroll pane follow the newest line.
        mainInstallerFrame.infoTextArea.setCaretPosition(mainInstallerFrame.infoTextArea.getText().length());
    }

    /**
     * Set Ok button text.
     *
     * @param newButtonText
     *            New button text.
     */
    public void setOKButtonText(String newButtonText) {
        mainInstallerFrame.okButton.setText(newButtonText);
    }

    /**
     * Activate Ok button.
     */
    public void setOKButtonActive() {
        mainInstallerFrame.okButton.setEnabled(true);
    }

    /**
     * Deactivate Ok button.
     */
    public void setOKButtonInactive() {
        mainInstallerFrame.okButton.setEnabled(false);
    }

    /**
     * Set the new text for Cancel button.
     *
     * @param newButtonText
     *            New button text.
     */
    public void setCancelButtonText(String newButtonText) {
        mainInstallerFrame.cancelButton.setText(newButtonText);
    }

    /**
     * Activate Cancel button.
     */
    public void setCancelButtonActive() {
        mainInstallerFrame.cancelButton.setEnabled(true);
    }

    /**
     * Deactivate Cancel button.
     */
    public void setCancelButtonInactive() {
        mainInstallerFrame.cancelButton.setEnabled(false);
    }

    /**
     * Asks main frame to update itself.
     */
    public void update() {
        //schedule GUI update by the event dispatch thread from Installer
        Runnable doUpdateGUI = new Runnable() {
            @Override
            public void run() {
                // These calls only request a redraw. The text and button state must already be set
                // through the setters above.
                mainInstallerFrame.infoTextArea.repaint();
                mainInstallerFrame.okButton.repaint();
                mainInstallerFrame.cancelButton.repaint();
                mainInstallerFrame.repaint();
            }
        };

        EventQueue.invokeLater(doUpdateGUI);
    }
}
