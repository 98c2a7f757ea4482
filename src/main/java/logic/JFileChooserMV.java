package logic;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A folder chooser to be put inside a confirm dialog: it has no buttons of its own, the dialog's
 * OK and Cancel decide.
 */
public class JFileChooserMV extends JFileChooser {

    public JFileChooserMV() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        setControlButtonsAreShown(false);
    }

    /** The chosen folder, or the folder shown when none was chosen. */
    public File getSelection() {
        return getSelectedFile() != null ? getSelectedFile() : getCurrentDirectory();
    }
}
