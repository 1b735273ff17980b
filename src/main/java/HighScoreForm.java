/*
 * A form that asks for a nickname after a game, puts the score into the shared highScores list and
 * writes the whole list to the "AP_HS" record store. It then returns to the main canvas. The list
 * keeps its length: a new entry goes in before the first lower score, and the last entry is
 * dropped. The new entry reuses the dropped entry's record id, so the store's record count stays
 * the same.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreForm extends Form implements CommandListener {
    /**
     * Holds at most 8 characters.
     */
    private TextField nickField = new TextField(AlienPatrolMidlet.getString(16), "", 8, TextField.ANY);
    private int score;

    public HighScoreForm(final int newScore) {
        super("Alien Patrol");

        this.score = newScore;
        
        this.append(nickField);
        this.addCommand(new Command(AlienPatrolMidlet.getString(17), Command.BACK, 1));
        this.setCommandListener(this);
    }

    /**
     * The only command added is OK, which has type BACK, so this branch handles it.
     */
    public final void commandAction(final Command command, final Displayable displayable) {

        if (command.getCommandType() == Command.BACK) {
            int newScore = this.score;
            String nickName = this.nickField.getString().toUpperCase();

            // save new nick and high score
            int n = 0;
            // A score goes in before the first strictly lower one. For example, with scores 500,
            // 300, 100 a new 300 lands at index 2. If no score is lower, or the list is empty,
            // nothing is inserted, but the list is still saved.
            while (n < AlienPatrolMidlet.highScores.size()) {
                final HighScoreEntry e = (HighScoreEntry)AlienPatrolMidlet.highScores.elementAt(n);

                if (e.score < newScore) {
                    final HighScoreEntry newEntry = new HighScoreEntry();
                    // acquire record id from last entry
                    newEntry.recordId = ((HighScoreEntry)AlienPatrolMidlet.highScores.elementAt(AlienPatrolMidlet.highScores.size() - 1)).recordId;
                    newEntry.name = nickName;
                    newEntry.score = newScore;
                    AlienPatrolMidlet.highScores.insertElementAt(newEntry, n);

                    // pop last
                    AlienPatrolMidlet.highScores.removeElementAt(AlienPatrolMidlet.highScores.size() - 1);

                    break;
                }
                
                n++;
            }

            final Vector data = AlienPatrolMidlet.highScores;

            RecordStore recordStore = null;
            // Any failure ends the save silently, and the store is closed in finally on every
            // path.
            try {
                // open
                recordStore = RecordStore.openRecordStore("AP_HS", true);

                // save all records
                for (int i = 0; i < data.size(); i++) {
                    final HighScoreEntry entry = (HighScoreEntry)data.elementAt(i);

                    // write to output stream
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    final DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeInt(entry.score);
                    dos.writeUTF(entry.name);

                    if (entry.recordId == -1) {
                        // The id returned by addRecord is stored back, so the next save overwrites
                        // this record instead of adding another.
                        entry.recordId = recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                    } else {
                        recordStore.setRecord(entry.recordId, bos.toByteArray(), 0, bos.toByteArray().length);
                    }
                }
            } catch (final Exception ee) {
            } finally {
                // close
                AppContext.closeStore(recordStore);
            }

            AlienPatrolMidlet.showScreen();
        }

    }

}
