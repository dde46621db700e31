import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartLoadsThenAsksTheLanguage() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start();
        boolean loading = false;
        for (int i = 0; i < 100 && phone.state() != 8; i++) {
            loading |= ((Boolean) phone.get("midlet.busy")).booleanValue();
            phone.frames(1);
        }
        assertTrue("the loading bar showed", loading);
        assertEquals(8, phone.state());
        phone.draw();
        phone.close();
    }
}
