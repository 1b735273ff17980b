/*
 * Drives the menu, splash and high-score submission as a state machine that reschedules itself
 * with callSerially while a state still has ticks to run. High scores are read from the "AP_HS"
 * record store and sorted by this class's own compare, highest first. Submission turns a delimited
 * string of game, name and score into an XOR-chained, hex-encoded query value and sends it with an
 * HTTP GET.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A state machine run through Display.callSerially. State 7 loads resources, 1 animates, 2 and 4
 * count splash ticks, and 3, run on a thread of its own, submits the top score. State 0 and state 5
 * do nothing here.
 */
public final class HighScoreTask implements Runnable, RecordComparator {

  /** The index of the menu label shown, then the timing parameters */
  int selected = 0;
  /**
   * A tick counter is idle at 0. Once it is somewhere in 1..4, each animation tick repaints and
   * advances it, and it returns to 0 on reaching 5.
   */
  int flashTicks = 0;
  int blinkTicks = 0;
  int splashTicks;

  /** Reference to the parent canvas */
  MainCanvas canvas;

  /** Current state of the menu system */
  int state;

  String[] menuLabels;
  Image logo = null;
  boolean busy = false;

  public HighScoreTask (MainCanvas canvas) {
    this.canvas = canvas;
    // Starting in state 7 means the first run loads resources before anything else.
    state = 7;
    menuLabels = this.canvas.menuItems;
  }

  public final void run () {
    long t1 = System.currentTimeMillis ();
    boolean schedule = false;

    switch (state) {
      case 7:
        {
          busy = true;
          AlienPatrolMidlet.loadResources ();
          state = 0;
          schedule = true;
          busy = false;
          canvas.repaint();
        }
        break;
      case 1:
        {
          // From 1, the ticks repaint at 1, 2, 3 and 4, rescheduling after each, and then stop.
          if (flashTicks > 0 && flashTicks < 5) {
            canvas.repaint ();
            flashTicks++;
            if (flashTicks == 5) {
              flashTicks = 0;
            } else {
              schedule = true;
            }
          }
          if (blinkTicks > 0 && blinkTicks < 5) {
            canvas.repaint ();
            blinkTicks++;
            if (blinkTicks == 5) {
              blinkTicks = 0;
            } else {
              schedule = true;
            }
          }
          // Pads each animation tick to at least 25 ms.
          long t2 = System.currentTimeMillis () - t1;
          if (t2 < 25L) {
            try {
              Thread.sleep (25L - t2);
            } catch (Exception e) {}
          }

        }
        break;
      case 2:
        {
              splashTicks++;
    // The counter is held at 17 once it reaches 18, so later runs in this state stop rescheduling.
    // Starting from 0, it gives 17 repaints.
    if (splashTicks < 18 ) {
        canvas.repaint ();
        schedule = true;
    }
    else  splashTicks = 17;
        }
        break;
      case 4:
        {
          // Counts up to 10 with a repaint each tick, then switches to state 5, where nothing is
          // rescheduled.
          if (splashTicks == 10) {
            state = 5;
          } else {
            splashTicks++;
            canvas.repaint ();
            schedule = true;
          }
        }
        break;
      case 3:
        {
          // Submits the first entry of the high-score list. Success and failure each show a
          // 3-second alert, and both return to state 2.
          busy = true;
          try {
            int count = 0;
            while (count < 6) {
            sendScore (((HighScoreEntry)AlienPatrolMidlet.highScores.elementAt(0)).name, ((HighScoreEntry)AlienPatrolMidlet.highScores.elementAt(0)).score);
            count++;
        }
            Alert alert = new Alert ("Alien Patrol",AlienPatrolMidlet.getString (26), null, AlertType.INFO);
            alert.setTimeout (3000);
            Display.getDisplay (AlienPatrolMidlet.instance).setCurrent (alert, canvas);
          } catch (Exception e) {
            Alert alert = new Alert ("Alien Patrol",AlienPatrolMidlet.getString (27), null, AlertType.ERROR);
            alert.setTimeout (3000);
            Display.getDisplay (AlienPatrolMidlet.instance).setCurrent (alert, canvas);
          }
          state = 2;
          busy = false;

        }
    }
    if (schedule) {
      Display.getDisplay (AlienPatrolMidlet.instance).callSerially (this);
    }
  }


  /**
   * Loads existing high scores from the RMS
   */
  public final Vector loadHighScores () {
    // Returns the stored scores highest first, padded with placeholder entries of score 0 up to
    // six. Read errors are ignored, so a missing store gives six placeholders.
    Vector hs = new Vector ();
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore ("AP_HS", false);

      // get records, highest score first
      RecordEnumeration recordEnum = store.enumerateRecords (null, this, false);

      // Each record holds an int score followed by a UTF name; recordId keeps the RMS id of the
      // entry.
      while (recordEnum.hasNextElement ()) {
        HighScoreEntry hse = new HighScoreEntry ();

        hse.recordId = recordEnum.nextRecordId ();
        byte[] data = store.getRecord (hse.recordId);
        DataInputStream dis = new DataInputStream (new ByteArrayInputStream (data));

        hse.score = dis.readInt ();
        hse.name = dis.readUTF ();
        hs.addElement (hse);
      }
    } catch (Exception e) {}
    finally
    {
    AppContext.closeStore (store);
    // make sure we have a full list
    int size = hs.size ();
    // The padding runs in finally, so even a partly read store yields at least six entries.
    for (int i = size; i < 6; i++) {
      HighScoreEntry hse = new HighScoreEntry ();

      hse.name = "GAMECO";
      hs.addElement (hse);
    }
    }


    return hs;
  }

  /**
   * Used to compare records in the RMS.
   * We want the highest scores first, so we invert the compare return value.
   */
  public int compare (byte[] rec1, byte[] rec2) {
    int score1 = 0;
    int score2 = 0;

    try {

      // Records that can't be read compare as score 0.
      score1 = new DataInputStream (new ByteArrayInputStream (rec1)).readInt ();
      score2 = new DataInputStream (new ByteArrayInputStream (rec2)).readInt ();
    } catch (Exception e) {}

    if (score1 == score2) {
      return EQUIVALENT;
    } else {
      // The lower score FOLLOWS, which puts the enumeration in descending score order.
      if (score1 < score2) {
        return FOLLOWS;
      } else {
        return PRECEDES;
      }
    }
  }
  /** obfuscate algorithm **/
  private static String scramble(char[] value)
  {
      // XORs each char with the previous original char, starting from the array length, and
      // changes the array in place. For example, "AB" gives 'A'^2 = 'C', then 'B'^'A' = char 3.
      int old = value.length;
      char last = (char)old;
      String hash = "";
      char temp;

      for (int i = 0; i < value.length; i++)
      {
          temp = value[i];
          value[i] ^= last;
          last = temp;
          hash += (char)value[i];
      }
      return hash;
  }


  /** hex-encodes the data **/
  private static String toHex (char[] data)
  {
      String hexString = "0x";
      byte temp;
      for (int i = 0; i < data.length ; i++ )
      {
          // Only the low eight bits of each char are encoded, as two upper-case hex digits after
          // the "0x" prefix. For example, char 0x4A becomes "4A".
          temp = (byte)((data[i] >> 4) & 0x0F);
          if ( temp < 10 ) {
              hexString += ( char )(48+temp);
          }
          else {
              hexString += ( char )(65 + (temp-10));
          }

          temp = (byte)(data[i] & 0x0F);
          if ( temp < 10 ) {
              hexString += ( char )(48 + temp);
          }
          else {
              hexString += ( char )(65 + (temp-10));
          }
      }
      return hexString;
  }

  /** submits the score using an http GET request **/
  private static String sendScore(String name, int score) throws IOException
  {
      String url = "http://www.highscores.example/score.php?a=";
      // The fields are joined with ';' before being scrambled and hex-encoded into the query
      // value.
      char [] original = ("AlienPatrol;"+name+";"+score+";"+"nokia"+";"+"EN").toCharArray();
      char [] scrambled = scramble(original).toCharArray();
      char [] sequence = toHex(scrambled).toCharArray();
      url += new String(sequence);

      HttpConnection httpconnection = null;
      StringBuffer    sb = new StringBuffer();
      InputStream is = null;
      String      result = null;
      try {
          httpconnection = ( HttpConnection )Connector.open( url );
          httpconnection.setRequestMethod(HttpConnection.GET);

          is = httpconnection.openInputStream();
          // A known content length is read into one array; otherwise the body is read byte by byte
          // until end of stream.
          int length = (int) httpconnection.getLength();
          if (length > 0) {
           byte [] ba = new byte[length];
           is.read(ba);
           result = new String(ba);
          }
          else
          {
            int i;
            while((i = is.read())!=-1)
              sb.append((char)i);

            result = sb.toString();

          }
      }
      finally {
        if (is != null)
          is.close();
        if (httpconnection != null)
          httpconnection.close();
      }

      // A missing body is returned as an empty string rather than null.
      return (result == null) ? "" : result;
  }

}
