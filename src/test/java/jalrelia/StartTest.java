package jalrelia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.RegisterForm;
import unnamed.UpdateCanvas;

public class StartTest {
    @Test
    public void firstLaunchShowsRegistration() throws Exception {
        assertTrue(new Phone().start().await(RegisterForm.class) instanceof RegisterForm);
    }

    @Test
    public void registeredLaunchChecksForUpdate() throws Exception {
        assertTrue(new Phone("registered", "1").start().await(UpdateCanvas.class) instanceof UpdateCanvas);
    }
}
