package logic;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * A folder chooser to be put inside a confirm dialog: it has no buttons of its own, the dialog's
 * OK and Cancel decide.
 */
public class JFileChooserMV extends JFileChooser {

    public JFileChooserMV() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // With its own approve and cancel buttons hidden, only the enclosing dialog's OK or Cancel
        // can end the choice.
        setControlButtonsAreShown(false);
    }

    /**
     * The folder in the folder name field, picked or typed (a relative name is in the folder shown);
     * else the chosen folder, or the folder shown when none was chosen.
     */
    public File getSelection() {
        // Only a BasicFileChooserUI exposes the typed name. Under any other UI, typed text is
        // ignored and the selection or the shown folder is used.
        String named = getUI() instanceof BasicFileChooserUI ui ? ui.getFileName() : null;
        if (named != null && !named.isBlank()) {
            File file = new File(named);
            return file.isAbsolute() ? file : new File(getCurrentDirectory(), named);
        }
        return getSelectedFile() != null ? getSelectedFile() : getCurrentDirectory();
    }
}
