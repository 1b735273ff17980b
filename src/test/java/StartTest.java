import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest {
    @Test
    public void startFetchesAdsThenShowsSplashAndMenu() throws Exception {
        
        Emulator.choose("OK");
        System.out.println("current: " + Emulator.current());
        Thread.sleep(1000);
        System.out.println("current: " + Emulator.current() + " state " + ((MainCanvas) Emulator.current()).controller.state);
    }
}
